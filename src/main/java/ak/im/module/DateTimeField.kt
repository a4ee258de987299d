package ak.im.module

/** A date-and-time field of a workflow form. */
class DateTimeField(id: String?, name: String?, type: String?) : BaseField(id, name, type)
