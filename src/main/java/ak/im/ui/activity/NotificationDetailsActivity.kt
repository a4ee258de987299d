/*
 * Shows the details of one friend or group notification, taken from the message NotificationManger
 * currently holds, and offers accept and reject buttons when the notification still awaits a
 * decision. refreshView reads the NotificationBean and works out whether the current account is
 * the requester or the receiver. It then fills the header, the counterpart card and the status
 * line, and picks the card's click behaviour by notification type. Accept and reject go to a
 * HandleNotificationImpl built with this activity as its NotificationView. Operation results come
 * back as EventBus events handled on the main thread. The activity registers with EventBus in init
 * and unregisters in onDestroy.
 */
package ak.im.ui.activity

import ak.im.module.ChatMessage
import ak.im.module.Group
import ak.im.module.NotificationBean
import ak.im.module.User
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.AvatarManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.NotificationManger
import ak.im.sdk.manager.UserManager
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.Log
import im.utils.StringUtils
import ak.presenter.impl.HandleNotificationImpl
import ak.view.CircleImageView
import android.annotation.SuppressLint
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.event.ChatMessageHolder
import app.event.DensityUtils
import app.event.DigestDirective
import app.event.FriendAddedEvent
import event.FriendRequestResultEvent
import event.ToastEventFactory
import app.ids.ColorRes
import app.ids.DrawableRes
import app.ids.LayoutRes
import res.StringRes
import app.ids.ViewIds
import app.view.NotificationView
import app.util.ViewUtils
import helper.DisplayNameHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import app.presenter.HandleNotification

/**
 * Swipe-back activity that also serves as the NotificationView for the notification handler it
 * creates.
 */
class NotificationDetailsActivity:SwipeBackActivity(), NotificationView {
    companion object

    /**
     * Read once in init and used by the accept, reject and user-card click handlers, which do
     * nothing while it is null; ChatMessageHolder events redraw the views but leave this field
     * unchanged.
     */
    private var chatMessage: ChatMessage? = null
    private var notificationHandler: HandleNotification? = null
    /**
     * Assigned at the top of refreshView, and showFriendBeforeHint reads it only after that
     * assignment.
     */
    private lateinit var notificationBean: NotificationBean

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature must be requested before content is added, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_notification_detail)
        // init runs after setContentView because every step in it looks up views in the inflated
        // layout.
        init()
    }

    private fun closePage() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in init, so no events reach the views of a finished
        // activity.
        EventBusUtils.unregister(this)
    }

    private fun init() {
        bindBackButton()
        EventBusUtils.register(this)
        // When the manager holds no message, refreshView is skipped and the layout keeps its
        // default contents.
        chatMessage = NotificationManger.getInstance().notificationChatMsg
        chatMessage?.let {
            refreshView(it)
        }
        // The handler is created before the buttons are bound, so their click lambdas find it
        // non-null.
        notificationHandler = HandleNotificationImpl(this, this)
        bindActionButtons()
    }

    private fun bindActionButtons() {
        findViewById<Button>(ViewIds.mBtnAccept).setOnClickListener {
            // Accepting is blocked while the contact count is outside the account's allowed
            // maximum. The dialog shows the friend limit; its confirm action goes to the main
            // activity and posts a DensityUtils event, and accept is not called on this path.
            if (!AccountManager.getInstance().isWithinScopeOfMaxNum(UserManager.getInstance().contactCount)) {
                iBaseActivity.showAlertDialog(getString(StringRes.friend_num_hint, AccountManager.getInstance().limitNumForFriend), getString(
                    StringRes.do_delete), getString(StringRes.cancel), {
                    iBaseActivity.dismissAlertDialog()
                    AkeyChatUtils.switchToMainActivity(this)
                    EventBusUtils.sendEvent(DensityUtils())
                }, {
                    iBaseActivity.dismissAlertDialog()
                })
                return@setOnClickListener
            }
            chatMessage?.let {
                notificationHandler?.accept(it)
            }
        }
        findViewById<Button>(ViewIds.mBtnReject).setOnClickListener {
            chatMessage?.let {
                notificationHandler?.reject(it)
            }
        }
    }

    private fun bindBackButton() {
        findViewById<ImageView>(ViewIds.mIVBack).setOnClickListener {
            finish()
        }
    }

    /**
     * Prefixes the tips string to the reason when one exists, otherwise to the nothing_attach
     * string; a reason of "hi" gives the tips text followed directly by "hi".
     */
    private fun updateAdditionalMsg(hasReason: Boolean, bean: NotificationBean) {
        var tips = getString(StringRes.tips_msg)
        var nothingAttach = getString(StringRes.nothing_attach)
        if (hasReason == true) {
            findViewById<TextView>(ViewIds.mTVAdditionalMsg).setText(tips + bean.reason)
        } else {
            findViewById<TextView>(ViewIds.mTVAdditionalMsg).text = tips + nothingAttach
        }
    }

    /**
     * Reveals the hint only for a non-empty requester nickname and never hides it, so a hint shown
     * by an earlier refresh stays visible.
     */
    private fun showFriendBeforeHint() {
        if (notificationBean.requesterNickName.isNotEmpty()) {
            findViewById<TextView>(ViewIds.tvFriendBefore).run {
                text = getString(StringRes.notification_hint_friend_before, notificationBean.requesterNickName)
                ViewUtils.visible(this)
            }
        }
    }

    /**
     * A view holds one click listener, so this replaces any user-card listener bound earlier; the
     * click opens group info or preview by the room's simple name.
     */
    private fun bindGroupInfoClick(group: Group?, simpleName: String) {
        findViewById<ConstraintLayout>(ViewIds.mCLInfoRoot).setOnClickListener {
            AkeyChatUtils.startGroupInfoOrGroupPreviewActivity(this, simpleName)
        }
    }

    /**
     * The user name comes from the jid when there is one, otherwise from the bean's requester.
     * Server queries then run off the main thread and their results are handled back on it.
     */
    private fun bindUserInfoClick(jid: String) {
        findViewById<ConstraintLayout>(ViewIds.mCLInfoRoot).setOnClickListener {
            val chatMsg = chatMessage
            if (chatMsg != null) {
                val userName = if (jid.isNotEmpty()) {
                    UserManager.getInstance().getUserNameByJid(jid)
                } else {
                    chatMsg.notificationBean?.requester
                }
                // The server calls run in doAsync. Inside uiThread, `it` is the activity Anko
                // passes in, which is used to start the user info screen.
                doAsync {
                    // A null or empty name, or one without the splicer, goes to
                    // getAStrangerFromServer; only names containing the splicer take the
                    // getStrangerFromServer branch further down.
                    if (userName.isNullOrEmpty() || !StringUtils.isContainsSplicer(userName)) {
                        val userBasicIq = UserManager.getInstance().getAStrangerFromServer(userName)
                        uiThread {
                            try {
                                // A null reply shows the add-user failure toast, and the page is
                                // left as it is.
                                if (userBasicIq == null) {
                                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.add_new_user_failure))
                                    return@uiThread
                                }

                                // A return code of 0 with no queried users means the account no
                                // longer exists, so the logout toast is shown.
                                if (userBasicIq.getStrangersResponse().result.returnCode == 0 && userBasicIq.getmQueryedUsers() == null) {
                                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.the_account_was_logout))
                                    return@uiThread
                                }

                                // The local lookup uses only the part of the jid before the first
                                // "@", or the looked-up user name when the jid is empty.
                                val user = UserManager.getInstance().getUserInfoByName(if (jid.isNotEmpty()) jid.split("@")[0] else userName, false, false)
                                // The user info screen opens with the given jid, or with the
                                // locally found user's jid when the given one is empty.
                                if (user != null) {
                                    AkeyChatUtils.startUserInfoActivity(it, if (jid.isNotEmpty()) jid else user.jid)
                                } else {
                                    iBaseActivity.showToast(StringRes.the_account_was_logout)
                                }
                            } catch (ex: Throwable) {
                                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.add_new_user_failure))
                                AkeyChatUtils.logException(ex)
                            }
                        }
                    } else {
                        val robot = UserManager.getInstance().getStrangerFromServer(userName)
                        uiThread {
                            when {
                                robot == null -> {
                                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.add_new_user_failure))
                                }
                                // An empty result is reported as a logged-out account, and only a
                                // non-empty result opens the user info screen.
                                robot.isEmpty() -> {
                                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.the_account_was_logout))
                                }
                                else -> {
                                    // Opens with jid exactly as passed, even when it is empty.
                                    AkeyChatUtils.startUserInfoActivity(it, jid)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the card with the requesting user and adds a line naming the group, with the group
     * nickname in green.
     */
    private fun bindMucRoomRequest(user: User, groupNickName: String, group: Group?) {
        AvatarManager.getInstance().displayUserAvatar(user, findViewById(ViewIds.mIVAvatar))
        findViewById<TextView>(ViewIds.mTVName).text = DisplayNameHelper.getUserDisplayNameWithOrg(user)
        findViewById<TextView>(ViewIds.mTVMoreInfo).text = user.remark
        bindUserInfoClick(user.jid)

        val tips = context.getString(StringRes.item_notification_mucroom_request_receiver, groupNickName)
        val spannable = SpannableString(tips)
        // Colouring assumes the formatted string ends with the nickname. For a 20-character tip
        // ending in the 6-character nickname "Team A", start is 14 and end is 20, which covers
        // exactly "Team A".
        val start = tips.length - groupNickName.length
        val end = tips.length
        spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.green_68)), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        findViewById<TextView>(ViewIds.mTVGroupName).text = spannable
        // refreshView hides this view before its type switch; the switch calls this method
        // afterwards, so the view becomes visible again.
        ViewUtils.visible(findViewById<TextView>(ViewIds.mTVGroupName))
        // The group name is clickable only when the room is known locally.
        if (group != null) {
            findViewById<TextView>(ViewIds.mTVGroupName).setOnClickListener {
                AkeyChatUtils.startGroupInfoOrGroupPreviewActivity(this, group.simpleName)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun refreshView(chatMessage: ChatMessage) {
        this.notificationBean = chatMessage.notificationBean
        val type = notificationBean.notificationType
        val hasReason = !TextUtils.isEmpty(notificationBean.reason)
        // Local lookups with no server fetch; any of the three users may be null.
        var requesterUser = UserManager.getInstance().getUserInfoByName(notificationBean.requester, false, false)
        val operatorUser = UserManager.getInstance().getUserInfoByName(notificationBean.operator, false, false)
        var receiverUser = UserManager.getInstance().getUserInfoByName(notificationBean.receiver, false, false)
        val group = GroupManager.getInstance().getGroupBySimpleName(notificationBean.mucroom)
        val groupNickName = notificationBean.groupNickName
        // Both roles are worked out from the bean's names. When neither role matches, most type
        // branches below leave their views untouched.
        val iAmRequester = NotificationManger.getInstance().isRequester(notificationBean.requester)
        val iAmReceiver = NotificationManger.getInstance().isReceiver(notificationBean.receiver)
        var isRemote = false
        // As receiver, a requester missing locally is built from remoteUser's nick, akeyid and
        // thumbkey, and isRemote is set. The avatar code below then uses the thumb key and server
        // id instead of a local lookup.
        if (iAmReceiver && requesterUser == null && notificationBean.remoteUser != null) {
            isRemote = true
            requesterUser = User().apply {
                nickName = notificationBean.remoteUser!!.nick
                akeyId = notificationBean.remoteUser!!.akeyid
                headImgThumb = notificationBean.remoteUser!!.thumbkey
            }
        }
        // The same fallback applies to the receiver when the current account made the request.
        if (iAmRequester && receiverUser == null) {
            if (notificationBean.remoteUser != null) {
                isRemote = true
                receiverUser = User().apply {
                    nickName = notificationBean.remoteUser!!.nick
                    akeyId = notificationBean.remoteUser!!.akeyid
                    headImgThumb = notificationBean.remoteUser!!.thumbkey
                }
            }
        }
        if (type.startsWith("friendsandmucrooms_notification.friend")) {
            AvatarManager.getInstance().loadImageFromResource(findViewById(ViewIds.mIVTitleImg), DrawableRes.ic_avatar_notice_friends)
            findViewById<TextView>(ViewIds.mTVTitleName).setText(StringRes.friend_notify_message)
            if (iAmReceiver && requesterUser != null) {
                if (isRemote) {
                    AvatarManager.getInstance().displayUserThumbAvatar(notificationBean.remoteUser!!.thumbkey, findViewById(ViewIds.mIVAvatar), notificationBean.remoteUser!!.serverId)
                } else {
                    AvatarManager.getInstance().displayUserAvatar(notificationBean.requester, findViewById(ViewIds.mIVAvatar))
                }
                findViewById<TextView>(ViewIds.mTVName).text = DisplayNameHelper.getUserDisplayNameWithOrg(requesterUser)
                findViewById<TextView>(ViewIds.mTVMoreInfo).text = requesterUser.remark
                bindUserInfoClick(requesterUser.jid)
            } else if (iAmRequester && receiverUser != null) {
                if (isRemote) {
                    AvatarManager.getInstance().displayUserThumbAvatar(notificationBean.remoteUser!!.thumbkey, findViewById(ViewIds.mIVAvatar), notificationBean.remoteUser!!.serverId)
                } else {
                    AvatarManager.getInstance().displayUserAvatar(notificationBean.receiver, findViewById(ViewIds.mIVAvatar))
                }
                findViewById<TextView>(ViewIds.mTVName).text = DisplayNameHelper.getUserDisplayNameWithOrg(receiverUser)
                findViewById<TextView>(ViewIds.mTVMoreInfo).text = receiverUser.remark
                bindUserInfoClick(receiverUser.jid)
            } else {
                // Neither counterpart could be resolved, so the raw requester or receiver string
                // is shown with the default avatar, and the case is logged.
                findViewById<TextView>(ViewIds.mTVName).text = if (iAmReceiver) notificationBean.requester else notificationBean.receiver
                findViewById<TextView>(ViewIds.mTVMoreInfo).text = null
                AvatarManager.getInstance().displayResourceImage(findViewById<CircleImageView>(ViewIds.mIVAvatar), DrawableRes.ic_user_avatar)
                Log.e("NotificationDetailsActivity", "the notification msg is illegal")
            }
        } else if (type.startsWith("friendsandmucrooms_notification.mucroom")) {
            AvatarManager.getInstance().loadImageFromResource(findViewById(ViewIds.mIVTitleImg), DrawableRes.ic_avatar_notice_groups)
            findViewById<TextView>(ViewIds.mTVTitleName).setText(StringRes.group_notify_message)
            // Room notifications fill the card here only for the requester; the other roles get
            // their card from the type-specific branches below.
            if (iAmRequester) {
                AvatarManager.getInstance().displayGroupAvatar(notificationBean.groupAvatarUrl, findViewById(ViewIds.mIVAvatar))
                findViewById<TextView>(ViewIds.mTVName).text = groupNickName
                findViewById<TextView>(ViewIds.mTVMoreInfo).text = group?.news ?: ""
                bindGroupInfoClick(group, notificationBean.mucroom)
            }
        }
        // These resets must come before the type switch. Without them, a redraw could keep the
        // approval panel or group line left by an earlier notification type.
        updateAdditionalMsg(hasReason, notificationBean)
        ViewUtils.gone(findViewById<LinearLayout>(ViewIds.mLayoutApproval))
        ViewUtils.visible(findViewById<TextView>(ViewIds.mTVStatus))
        ViewUtils.gone(findViewById<TextView>(ViewIds.mTVGroupName))
        // The switch matches the full type string. A type not listed here, or a listed type where
        // no role condition holds, keeps the status line visible with its existing text.
        when (type) {
            "friendsandmucrooms_notification.friend_request_rejected" -> if (iAmReceiver) {
                findViewById<TextView>(ViewIds.mTVStatus).text = context.getString(StringRes.you_have_rejected_the_request)
                showFriendBeforeHint()
            } else if (iAmRequester) {
                findViewById<TextView>(ViewIds.mTVStatus).text = context.getString(StringRes.item_notification_friend_request_rejected_requester)
            }
            "friendsandmucrooms_notification.friend_request_accepted" ->
                if (iAmReceiver) {
                    findViewById<TextView>(ViewIds.mTVStatus).text = context.getString(StringRes.you_have_accepted_the_request)
                    showFriendBeforeHint()
                } else if (iAmRequester) {
                    findViewById<TextView>(ViewIds.mTVStatus).text = context.getString(StringRes.item_notification_friend_request_accepted_requester)
                }
            "friendsandmucrooms_notification.friend_deleted" ->
                findViewById<TextView>(ViewIds.mTVStatus).text = context.getString(StringRes.item_notification_friend_deleted_receiver)
            "friendsandmucrooms_notification.mucroom_quit" -> {
                AvatarManager.getInstance().displayGroupAvatar(notificationBean.groupAvatarUrl, findViewById(ViewIds.mIVAvatar))
                findViewById<TextView>(ViewIds.mTVName).text = groupNickName
                findViewById<TextView>(ViewIds.mTVMoreInfo).text = group?.news ?: ""
                bindGroupInfoClick(group, notificationBean.mucroom)
                // Only exitGroupType "quit" names the requester and the group in the status; any
                // other value gets the generic quit message.
                findViewById<TextView>(ViewIds.mTVStatus).text = if (notificationBean.exitGroupType == "quit") context.getString(StringRes.x_quit_group,
                    groupNickName, DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(notificationBean.requester))
                else context.getString(StringRes.item_notification_mucroom_quit_receiver)
            }
            "friendsandmucrooms_notification.mucroom_destroyed" -> {
                AvatarManager.getInstance().displayGroupAvatar(notificationBean.groupAvatarUrl, findViewById(ViewIds.mIVAvatar))
                findViewById<TextView>(ViewIds.mTVName).text = groupNickName
                findViewById<TextView>(ViewIds.mTVMoreInfo).text = group?.news ?: ""
                findViewById<TextView>(ViewIds.mTVStatus).text = context.getString(StringRes.item_notification_mucroom_destroyed_receiver)
            }
            "friendsandmucrooms_notification.mucroom_request" -> if (iAmRequester){
                findViewById<TextView>(ViewIds.mTVStatus).text = context.getString(StringRes.wait_verification)
            } else if (requesterUser != null) {
                bindMucRoomRequest(requesterUser, groupNickName, group)
                ViewUtils.visible(findViewById<LinearLayout>(ViewIds.mLayoutApproval))
                ViewUtils.gone(findViewById<TextView>(ViewIds.mTVStatus))
            }
            "friendsandmucrooms_notification.mucroom_request_accepted" ->
                if (iAmRequester && operatorUser != null) {
                    findViewById<TextView>(ViewIds.mTVStatus).text = context.getString(StringRes.item_notification_mucroom_request_accepted_requester,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(operatorUser))
                } else if (operatorUser != null && requesterUser != null) {
                    findViewById<TextView>(ViewIds.mTVStatus).text = context.getString(StringRes.detail_notification_mucroom_request_accepted_receiver,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(operatorUser))
                    bindMucRoomRequest(requesterUser, groupNickName, group)
                }
            "friendsandmucrooms_notification.mucroom_request_rejected" ->
                if (iAmRequester && operatorUser != null) {
                    findViewById<TextView>(ViewIds.mTVStatus).text = context.getString(StringRes.item_notification_mucroom_request_rejected_requester,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(operatorUser))
                } else if (operatorUser != null && requesterUser != null) {
                    findViewById<TextView>(ViewIds.mTVStatus).text = context.getString(StringRes.detail_notification_mucroom_request_rejected_receiver,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(operatorUser))
                    bindMucRoomRequest(requesterUser, groupNickName, group)
                }
            "friendsandmucrooms_notification.friend_request" -> {
                // Only the receiver gets the approval buttons, together with the earlier-friend
                // hint when a requester nickname exists.
                if (iAmReceiver) {
                    ViewUtils.visible(findViewById<LinearLayout>(ViewIds.mLayoutApproval))
                    ViewUtils.gone(findViewById<TextView>(ViewIds.mTVStatus))
                    showFriendBeforeHint()
                } else if (iAmRequester){
                    findViewById<TextView>(ViewIds.mTVStatus).text = context.getString(StringRes.wait_verification)
                }
            }
        }
    }

    /**
     * Swaps the approval panel for the status line and posts a FriendRequestResultEvent for the
     * message. Only "allow" and "reject" change the status text; any other type leaves the
     * previous text.
     */
    override fun handleFriendRequestResult(chatMessage: ChatMessage, type: String) {
        ViewUtils.visible(findViewById<TextView>(ViewIds.mTVStatus))
        ViewUtils.gone(findViewById<LinearLayout>(ViewIds.mLayoutApproval))
        EventBusUtils.sendEvent(FriendRequestResultEvent(chatMessage, true))
        if (type == "allow") {
            findViewById<TextView>(ViewIds.mTVStatus).text = context.getString(StringRes.you_have_accepted_the_request)
        } else if (type == "reject") {
            findViewById<TextView>(ViewIds.mTVStatus).text = context.getString(StringRes.you_have_rejected_the_request)
        }
    }

    override fun showLoading() {
        // The progress dialog opened here is dismissed in the DigestDirective handler.
        iBaseActivity.showPGDialog(StringRes.please_wait)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DigestDirective) {
        iBaseActivity.dismissPGDialog()
        if ("success" == event.message) {
            closePage()
        } else if (event.message != null && event.message.isNotEmpty()) {
            iBaseActivity.showToast(event.message)
        } else {
            iBaseActivity.showToast(getString(StringRes.net_err_op_failed))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FriendAddedEvent) {
        // Events without a user are ignored. Only type 2 opens a single chat with that user's jid
        // and closes this page.
        val user = event.user ?: return
        if (event.type == 2) {
            AkeyChatUtils.startChatActivity(this, user.jid, null, "single", null)
            closePage()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChatMessageHolder) {
        refreshView(event.chatMessage)
    }
}
