/*
 * Shows the settings for one contact: the receive-message switch, a read-only screenshot-punish
 * switch, share card, delete friend and complain. onCreate reads the user id from the intent,
 * resolves the contact, creates a presenter and then binds views and click handlers in that order.
 * The presenter handles sharing and toggling, and it reads or sets the switch through the
 * ReceiveMessageSettingView methods this activity implements. EventBus is registered only between
 * onStart and onStop; a matching removal event closes the screen and a matching update event
 * refreshes the switches. The share card appears only in security mode and is rechecked on resume
 * and on security changes.
 */
package ak.im.ui.activity

import ak.im.module.User
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.RoleManager
import ak.im.sdk.manager.UserManager
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import ak.view.AKSwitchBtn
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.contract.UserInfoPresenter
import app.event.UserRemovedEvent
import app.event.UserUpdateEvent
import app.ids.LayoutRes
import app.ids.ViewIds
import app.presenter.UserInfoPresenterImpl
import app.view.ReceiveMessageSettingView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MoreUserInfoActivity : SlideBaseActivity(), ReceiveMessageSettingView {

    private var userId: String? = null
    private var user: User? = null
    private var presenter: UserInfoPresenter? = null

    private fun initData() {
        readIntentExtras()
        // The assistant account is looked up under the contact id "customerservice" rather than
        // its own id.
        user = if (AkeyChatUtils.isAKeyAssistant(userId)) {
            UserManager.getInstance().getUserIncontacters("customerservice")
        } else {
            UserManager.getInstance().getUserIncontacters(userId)
        }

        // Without an id no presenter is created, so the share and switch handlers, which call
        // presenter?., do nothing.
        if (userId != null)
            presenter = UserInfoPresenterImpl(userId!!, this)
    }

    private fun initView() {
        // A null user shows both switches as off.
        findViewById<AKSwitchBtn>(ViewIds.mRecvMessageSwitch).setCheckedImmediatelyNoEvent(user?.pushStatus ?: false)
        findViewById<AKSwitchBtn>(ViewIds.mScreenShotPunishSwitch).setCheckedImmediatelyNoEvent(user?.isScreenShotPunish ?: false)
        // The screenshot switch only displays the stored setting; it is disabled and dimmed to 0.4
        // alpha.
        findViewById<AKSwitchBtn>(ViewIds.mScreenShotPunishSwitch).setEnabled(false)
        findViewById<AKSwitchBtn>(ViewIds.mScreenShotPunishSwitch).alpha = 0.4f
        // initView also runs again on UserUpdateEvent, and setting this listener a second time
        // just replaces the first one.
        findViewById<TextView>(ViewIds.tv_title_back).setOnClickListener { view -> onBackClicked(view) }
    }

    private fun readIntentExtras() {
        val bundle = intent
        // The contact id is passed under the extra "aim_user"; it stays null if the extra is
        // missing.
        userId = bundle?.getStringExtra("aim_user")
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun bindClickListeners() {
        findViewById<TextView>(ViewIds.tvShareCard).setOnClickListener { view -> onShareCardClicked(view) }
        findViewById<AKSwitchBtn>(ViewIds.mRecvMessageSwitch).setOnClickListener { view -> onRecvMessageSwitchClicked(view) }
        // The delete button is shown when no role is found for the current user or when the role
        // allows deleting friends, and hidden otherwise.
        val role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().userMe.user_role_id)
        if (role == null)
            findViewById<Button>(ViewIds.btnDeleteFriend).visible()
        else if (role.isAllow_delete_friend)
            findViewById<Button>(ViewIds.btnDeleteFriend).visible()
        else
            findViewById<Button>(ViewIds.btnDeleteFriend).gone()
        // The listener is bound even while the button is hidden.
        findViewById<Button>(ViewIds.btnDeleteFriend).setOnClickListener { onDeleteFriendClicked(it) }
        // The complain entry is hidden when the account requires it, but its click listener is
        // still bound.
        if (AccountManager.getInstance().needHideComplain()) {
            findViewById<TextView>(ViewIds.complain).gone()
        }
        findViewById<TextView>(ViewIds.complain).setOnClickListener { onComplainClicked(it) }
    }

    private fun onShareCardClicked(view: View) {
        presenter?.shareCard2Friends()
    }

    private fun onRecvMessageSwitchClicked(view: View) {
        presenter?.switchRecvMessage()
    }

    private fun onDeleteFriendClicked(view: View) {
        AkeyChatUtils.deleteOneFriend(user, getIBaseActivity())
    }

    private fun onComplainClicked(view: View) {
        // ComplainActivity receives target "user" and this contact's id.
        val intent = Intent()
        intent.putExtra("target", "user")
        intent.putExtra("id", this@MoreUserInfoActivity.userId)
        intent.setClass(this, ComplainActivity::class.java)
        this@MoreUserInfoActivity.startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_more_info)
        initData()
        initView()
        bindClickListeners()
        // Keeps the share card in step with security changes that happen while the screen is open.
        getIBaseActivity().registerSecurityChangedListener { onSecurityChanged() }
    }

    override fun onResume() {
        super.onResume()
        // Rechecks visibility on every resume, since the security mode may have changed while the
        // screen was in the background.
        updateShareCardVisibility()
    }

    override fun onStart() {
        super.onStart()
        // Events are delivered only between onStart and onStop, so an event posted while the
        // screen is stopped is not seen here.
        EventBusUtils.register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserRemovedEvent) {
        // Contacts are matched by name; removing the shown contact closes the screen.
        if (event.user != null && user != null && event.user.name == user?.name) {
            finish()
        }
    }

    private fun onSecurityChanged() {
        updateShareCardVisibility()
    }

    private fun updateShareCardVisibility() {
        if (!AKeyManager.isSecurity()) {
            findViewById<TextView>(ViewIds.tvShareCard).gone()
        } else
            findViewById<TextView>(ViewIds.tvShareCard).visible()
    }

    /**
     * Lets the presenter read the current switch position when it toggles message receiving.
     */
    override fun isChecked4ReceiveMessage(): Boolean {
        return findViewById<AKSwitchBtn>(ViewIds.mRecvMessageSwitch).isChecked
    }

    override fun setCheckedImmediatelyNoEvent(checked: Boolean) {
        findViewById<AKSwitchBtn>(ViewIds.mRecvMessageSwitch).setCheckedImmediately(checked)
    }

    /**
     * 接收用户更新事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserUpdateEvent) {
        // Refreshes only when the updated contact has the same name. initView reads the user
        // object held by this activity, not the one carried by the event.
        if (user != null && event.user.name == user?.name) {
            initView()
        }
    }
}
