package ak.im.module

/** A field holding up to maxCount uploaded files of at most maxSize bytes each. */
class AttachField(id: String?, name: String?, type: String?) : BaseField(id, name, type) {
    var maxCount = 0
    var maxSize = 0L
}
