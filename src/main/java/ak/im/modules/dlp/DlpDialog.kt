/*
 * Builds one AlertDialog when constructed, titled with the targets and listing each file's name.
 * Its OK and neutral buttons call whichever listener is set at click time, so listeners may be set
 * after show(); cancel only closes the dialog.
 */
package ak.im.modules.dlp

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import java.io.File

/**
 * Asks how DLP-labelled files are sent to targets: with their labels (confirm) or without them
 * (send directly).
 */
class DlpDialog(activity: Activity, targets: String, files: List<String>) {
    /**
     * This listener is called with a null view. A click does nothing while it is unset.
     */
    private var sendDirectlyListener: View.OnClickListener? = null
    private var confirmSendListener: (() -> Unit)? = null
    private val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setTitle(targets)
        .setMessage(files.joinToString("\n") { File(it).name })
        .setPositiveButton(android.R.string.ok) { _, _ -> confirmSendListener?.invoke() }
        .setNeutralButton("Send without label") { _, _ -> sendDirectlyListener?.onClick(null) }
        .setNegativeButton(android.R.string.cancel, null)
        .create()

    fun setSendDirectlyListener(listener: View.OnClickListener) {
        sendDirectlyListener = listener
    }

    fun setConfirmSendListener(listener: () -> Unit) {
        confirmSendListener = listener
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
