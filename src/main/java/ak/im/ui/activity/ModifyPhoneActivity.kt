/*
 * Shows the user's current phone number and opens identity verification to change it, closing
 * itself once a PhoneChangeSuccessEvent arrives on the event bus.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import im.utils.EventBusUtils

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import app.event.PhoneChangeSuccessEvent

import app.ids.LayoutRes
import app.ids.StringRes
import app.ids.ViewIds

import app.util.ViewUtils

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ModifyPhoneActivity:SlideBaseActivity() {

    private var titleBackView: TextView? = null

    private var phoneView: TextView? = null

    private var otherOpView: ImageView? = null

    private fun onBackClick(v: View){
        finish()
    }

    /**
     * Starts IdentityVerifyActivity and stays open underneath; the phone-change success event is
     * what finishes this screen.
     */
    fun changePhone(view: View){
        startActivity(Intent(this,IdentityVerifyActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_modify_phone)
        titleBackView = find<TextView>(this, ViewIds.tv_title_back)
        phoneView = find<TextView>(this, ViewIds.tv_phone)
        otherOpView = find<ImageView>(this, ViewIds.iv_other_op)
        ViewUtils.gone(otherOpView!!)
        titleBackView?.run {text = getString(StringRes.modify_phone)}
        titleBackView?.run { setOnClickListener { onBackClick(it) }}
        val mUserMe = UserManager.getInstance().userMe
        // Falls back to the number in AppConfigManager when no user is loaded, and to an empty
        // string when the loaded user has no phone.
        val phone = if(mUserMe==null) AppConfigManager.getInstance().phone else if (mUserMe.phone!=null) mUserMe.phone else ""
        phoneView?.run {
           // Eleven-character numbers are split 3-4-4, so "12345678901" shows as "123 4567 8901";
           // any other length shows unchanged.
           text = if (phone.length==11) "${phone.substring(0,3)} ${phone.subSequence(3,7)} ${phone.substring(7)}" else phone
       }
        // Registered here and unregistered in onDestroy, so the event can finish this screen even
        // while IdentityVerifyActivity is on top.
        EventBusUtils.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: PhoneChangeSuccessEvent) {
        finish()
    }
}
