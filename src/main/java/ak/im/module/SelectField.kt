package ak.im.module

/** A field whose value is picked from the listed values. */
class SelectField(id: String?, name: String?, type: String?) : BaseField(id, name, type) {
    var values: ArrayList<String> = ArrayList()
}
