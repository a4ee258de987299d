package ak.im.module

/** A one-line text field of a workflow form; maxLen below 0 means no limit. */
open class InputField(id: String?, name: String?, type: String?) : BaseField(id, name, type) {
    var minLen = -1
    var maxLen = -1
    var hint: String? = null
}
