package ak.im.ui.activity

import ak.im.module.ResetPwdData
import ak.im.sdk.manager.AccountManager
import android.os.Bundle
import android.view.View
import app.event.ResetPwdEvent
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base of the sign-up and password-reset steps (phone, SMS code, password). The step's purpose
 * comes with the intent ("purpose": "for_sign_up" or "for_reset_pwd"); errors show through
 * hintError; streams added with addDisposable end with the screen.
 */
abstract class BaseInputActivity : SwipeBackActivity() {
    var mPurpose: String = ""
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPurpose = intent.getStringExtra("purpose") ?: ""
        EventBusUtils.register(this)
    }

    /** The password was reset (BoxTalkResetPwdSuccessActivity): the steps that led there close. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ResetPwdEvent) {
        finish()
    }

    override fun onDestroy() {
        EventBusUtils.unregister(this)
        disposables.clear()
        super.onDestroy()
    }

    abstract fun hintError(str: String)

    open fun hintErrorRes(resId: Int) {
        hintError(getString(resId))
    }

    open fun showErrorRes(resId: Int) {
        hintErrorRes(resId)
    }

    open fun showErrorResource(resId: Int) {
        hintErrorRes(resId)
    }

    fun isSignUpPurpose(): Boolean = "for_sign_up" == mPurpose

    fun isSignUpMode(): Boolean = isSignUpPurpose()

    fun isSignUpFlow(): Boolean = isSignUpPurpose()

    fun isResetPwdPurpose(): Boolean = "for_reset_pwd" == mPurpose

    fun isResetPwdFlow(): Boolean = isResetPwdPurpose()

    /**
     * The answer to a password-reset code request: on success it is kept for the next steps and,
     * with goNext, the SMS code screen opens; a failure shows its description.
     */
    fun handleResetPwdData(data: ResetPwdData, goNext: Boolean) {
        if (data.returnCode == 0) {
            AccountManager.getInstance().setmReqsetPwdData(data)
            if (goNext) AkeyChatUtils.startInputSMSCodeActivity(iBaseActivity, mPurpose)
        } else {
            hintError(data.description ?: "")
        }
    }

    fun handleResetPwdResult(data: ResetPwdData) {
        handleResetPwdData(data, true)
    }

    fun addDisposable(d: Disposable) {
        disposables.add(d)
    }

    // JVM names apart from SlideBaseActivity's View.visible()/View.gone(), which compile to the same signatures
    @JvmName("visibleView")
    fun visible(v: View?) {
        v?.visibility = View.VISIBLE
    }

    @JvmName("goneView")
    fun gone(v: View?) {
        v?.visibility = View.GONE
    }
}
