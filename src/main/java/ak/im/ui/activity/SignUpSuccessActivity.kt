/*
 * Shown after sign-up; a non-empty "type" extra switches it to a variant with other title text
 * whose back and main buttons only close the screen. Otherwise the throttled main button and a
 * two-second timer both lead to autoLogin, which cancels both subscriptions first so the login
 * runs once, then stores credentials from the sign-up result and posts an auto-login event.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AppConfigManager
import im.utils.EventBusUtils
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import io.reactivex.disposables.Disposable
import app.event.LoginType
import io.reactivex.Flowable
import app.ids.LayoutRes
import ids.StringRes
import app.ids.ViewIds
import io.reactivex.android.schedulers.AndroidSchedulers
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.schedulers.Schedulers
import app.crypto.Md5Util
import java.util.concurrent.TimeUnit

class SignUpSuccessActivity : SlideBaseActivity() {
    private var clickDisposable: Disposable? = null
    var type = ""

    /**
     * Cancels the timer, stored through setDisposable, and the click stream; called from autoLogin
     * and onDestroy, and repeating it has no further effect because disposing an already disposed
     * Disposable does nothing.
     */
    private fun disposeSubscriptions() {
        getDisposable()?.dispose()
        clickDisposable?.dispose()
    }

    private fun startAutoLoginTimer() {
        setDisposable(Flowable.timer(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { timer -> onTimerTick(timer) })
    }

    private fun onTimerTick(timer: Long) {
        autoLogin()
    }

    private fun onCloseClick(v: View) {
        finish()
    }

    private fun onLoginClick(v: View) {
        finish()
    }

    private fun onLoginClicked(v: Any?) {
        autoLogin()
    }

    private fun autoLogin() {
        disposeSubscriptions()
        finish()
        val instance = AppConfigManager.getInstance()
        // The login key becomes the stored phone; the password is saved only when a sign-up result
        // exists, as an MD5 hash plus a copy encrypted with the public key, and only then is the
        // auto-login event sent.
        instance.setLoginKey(instance.phone)
        val result = instance.reqSignUpResult
        if (result != null) {
            instance.savePassword(Md5Util.MD5Encode(result.password),
                    AKeyManager.getInstance().encryptPasswordByPublicKey(result.password))
            EventBusUtils.sendEvent(LoginType("auto_login_after_sign_up"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_sign_up_success)

        if (intent.getStringExtra("type") != null)
            type = intent.getStringExtra("type") ?: ""

        val buttonClickView = findViewById<Button>(ViewIds.gotoLogin)!!
        if (type.isNotEmpty()) {
            val sign_success_title_one = findViewById<TextView>(ViewIds.one)!!
            sign_success_title_one.gone()

            val sign_success_title_two = findViewById<TextView>(ViewIds.complain_one)!!
            sign_success_title_two.visible()

            val sign_success_title_three = findViewById<TextView>(ViewIds.complain_two)!!
            sign_success_title_three.visible()

            // Title back
            val tv_closed_dialog = findViewById<TextView>(ViewIds.tv_title_back)
            tv_closed_dialog?.text = ""
            tv_closed_dialog?.setOnClickListener {
                onCloseClick(it)
            }

            // Login button
            buttonClickView.text = getString(StringRes.emoticon_add_complete)
            buttonClickView.setOnClickListener {
                onLoginClick(it)
            }
        } else {
            // throttleFirst passes the first tap and drops further taps within the default
            // response window, so a quick double tap does not log in twice.
            clickDisposable = RxView.clicks(buttonClickView)
                    .throttleFirst(iBaseActivity.defaultClickEventResponseTime(), TimeUnit.MILLISECONDS)
                    .subscribe{obj->
                        onLoginClicked(obj)
                        }
            startAutoLoginTimer()
        }
    }

    override fun onDestroy() {
        disposeSubscriptions()
        super.onDestroy()
    }
}
