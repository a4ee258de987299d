package app.view

/**
 * The manual login screen, as IManualLoginPresenterImpl drives it: what the user typed, and the
 * states the form goes through while a login runs.
 */
interface ILoginView : LoginView {
    fun getLoginKey(): String
    fun getPassword(): String
    fun setCurrentAkey(key: String?)
    fun isCodeLoginType(): Boolean
    fun selectLoginCategory(category: Int)
    fun refreshViewWhenStartLogin(isAutoLogin: Boolean)
    fun refreshViewWhenNetError()
    fun hideLoginAnimation()
    fun enableLoginView()
    fun displayLoginView()
    fun clearPwd()
    fun showToast(message: String?)
    fun quiteFeedbackRestart()
    fun showBindDialog(message: String?)
    fun showVerifyDialog(message: String?, trustDevice: Boolean, description: String?)
    fun showUpdateDialog(fromLogin: Boolean, force: Boolean)
    fun dealGetCodeForLogin(code: Int, description: String?)
}
