package ak.im.modules.dlp

import android.app.Activity

/** Makes and shows the DLP dialog for files about to be sent to targets. */
object DlpDialogFactory {
    @JvmStatic
    fun newInstance(activity: Activity, targets: String, files: List<String>, isImage: Boolean, extra: Any?): DlpDialog {
        val dialog = DlpDialog(activity, targets, files)
        dialog.show()
        return dialog
    }
}
