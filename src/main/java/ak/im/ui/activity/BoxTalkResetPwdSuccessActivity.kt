/*
 * Shows the password-reset success screen. The back and go buttons share one handler. If the app
 * has a logged-in session, the handler shows a progress dialog and starts `SecurityExitThread`
 * with fixed arguments. Otherwise it closes the screen and posts a `ResetPwdEvent` for listeners.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.callback.SecurityExitThread
import app.event.ResetPwdEvent
import ak.im.R
import im.utils.EventBusUtils

import android.os.Bundle
import android.view.View
import android.view.Window

import kotlinx.android.synthetic.main.activity_box_reset_pwd_success.*

class BoxTalkResetPwdSuccessActivity : SwipeBackActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_reset_pwd_success)

        val clickListener = View.OnClickListener {
            // The branch decides between leaving the session through the exit thread and just
            // returning to the login flow.
            if (AKApplication.isAppHadLogin()) {
                iBaseActivity.showPGDialog(getString(R.string.waiting))
                SecurityExitThread(this, 6, false, true, null).start()
            } else {
                finish()
                EventBusUtils.sendEvent(ResetPwdEvent())
            }
        }

        back.setOnClickListener(clickListener)

        go.setOnClickListener(clickListener)

    }

}
