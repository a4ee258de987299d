package app.view

import ak.smack.AKLoginException

/**
 * What a login presenter shows on its screen: the result of a login and the hints about it.
 */
interface LoginView {
    fun showLoginResultDialog(message: String?, code: Int)
    fun showLoginResultDialogHasDetailErrorInfo(exception: AKLoginException?, code: Int)
    fun showUpgradeHintDialog(message: String?)
    fun dismissLoginResultDialog()
}
