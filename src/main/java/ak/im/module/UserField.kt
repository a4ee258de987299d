package ak.im.module

/** A field whose value is one user, or up to maxCount users when multiple (0: no limit). */
class UserField(id: String?, name: String?, type: String?) : BaseField(id, name, type) {
    private var multiple = false
    var maxCount = 0

    fun isMultiple(): Boolean = multiple

    fun setMultiple(multiple: Boolean) {
        this.multiple = multiple
    }
}
