/*
 * Acts as a starting screen for adding contacts, opening the search, phone-add, address-book, bot,
 * channel and invite-code screens. onCreate sets the title, shows the user's akeyId and hides rows
 * according to app config. It then calls updateQrcodeDrawable, which uses the current user's role
 * to decide whether the id text carries a QR icon and is clickable. Between onCreate and
 * onDestroy, a RoleChangedEvent reruns that check and an AddressBookChangedEvent hides the
 * address-book row again.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.RoleManager
import ak.im.sdk.manager.UserManager
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.Log

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import app.event.AddressBookChangedEvent
import app.event.RoleChangedEvent

import app.ids.DrawableRes
import app.ids.LayoutRes
import res.StringRes
import app.ids.ViewIds

import app.util.ViewUtils
import app.util.ViewUtils.gone

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddUserActivity : SlideBaseActivity() {

    private var titleBackView: TextView? = null
    private var akeyIdText: TextView? = null
    private var otherOpView: ImageView? = null

    /**
     * 更新二维码的显示.
     */
    private fun updateQrcodeDrawable() {
        val role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().userMe.user_role_id)
        // The icon appears and the text becomes clickable only when the role is found and allows
        // sharing the invitation code. A role that cannot be found falls to the else branch.
        if (role != null && role.isShare_invitation_code) {

            val drawable = resources.getDrawable(DrawableRes.ic_qrcode_add_user, null)
            // setCompoundDrawables draws with the drawable's existing bounds, so these are set to
            // its minimum size first. Without this step the icon would not appear.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            akeyIdText?.setCompoundDrawables(null, null, drawable, null)
            akeyIdText?.isClickable = true
        } else {
            akeyIdText?.setCompoundDrawables(null, null, null, null)
            akeyIdText?.isClickable = false
        }
    }

    private fun closeOnClick(v: View) {
        finish()
    }

    fun clickAddAddress(view: View) {
        val intent = Intent(this, AddressBookActivity::class.java)
        startActivity(intent)
    }

    /**
     * Starts AddPhoneActivity with no extras. That screen gets any preselected users from
     * UserManager instead.
     */
    fun clickAddUser(view: View) {
        val intent = Intent(this, AddPhoneActivity::class.java)
        startActivity(intent)
    }

    fun findBot(view: View) {
        AkeyChatUtils.startBotListActivity(this)
    }

    fun findChannel(view: View) {
        AkeyChatUtils.startChannelListActivity(this)

    }

    /**
     * 跳转到二维码页面。
     */
    fun gotoQRCode(view: View) {
        val intent = Intent()
        intent.setClass(this, InviteCodeActivity::class.java)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.activity_add_user)
        EventBusUtils.register(this)
        titleBackView = find(this, ViewIds.tv_title_back) as TextView
        akeyIdText = find(this, ViewIds.tv_akey_id) as TextView
        otherOpView = find(this, ViewIds.iv_other_op) as ImageView
        ViewUtils.gone(otherOpView)
        titleBackView?.text = getString(StringRes.add_user_req)
        titleBackView?.setOnClickListener(View.OnClickListener { closeOnClick(it) })
        val user = UserManager.getInstance().userMe
        akeyIdText?.text = getString(StringRes.my_akey_id,user.akeyId)
        // The address-book row is hidden here in every case, and the AddressBookChangedEvent
        // handler hides it again.
        gone(find(this, ViewIds.ll_address))
        //根据是否支持机器人决定是否显示.
        if (!AppConfigManager.isSupportChannel()) {
            gone(find(this, ViewIds.ll_channel))
        }
        if (!AppConfigManager.isSupportBot()) {
            gone(find(this, ViewIds.ll_bot))
        }
        updateQrcodeDrawable()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    fun searchUser(view: View) {
        val hint = getString(StringRes.search_hint)
        AkeyChatUtils.startSearchActivity(this, "user_search", true, hint)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AddressBookChangedEvent) {
        gone(find(this, ViewIds.ll_address))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RoleChangedEvent) {
        Log.d("AddUserActivity", "role is changed,update the UI.")
        updateQrcodeDrawable()
    }

    companion object
}
