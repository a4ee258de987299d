package ak.im.module

/** A multi-line text field of a workflow form; maxLen below 0 means no limit. */
class TextAreaField(id: String?, name: String?, type: String?) : InputField(id, name, type)
