package ak.im.module

/** A field whose value is a department of the organisation. */
class DepartmentField(id: String?, name: String?, type: String?) : BaseField(id, name, type)
