package ak.im.module

import java.io.File

/** A picked photo on the preview screen: its path, whether it stays selected, name and size (KB). */
class PhotoModel(var originalPath: String, var isChecked: Boolean) {
    var imageName: String? = null
    var imageSize: Long = 0
    lateinit var mFile: File
    /** Whether the photo goes out at its original size. */
    private var source: Boolean = false

    fun setSource(source: Boolean) {
        this.source = source
    }

    fun isSource(): Boolean = source
}
