/*
 * Shows friend, group and complaint notifications in a RecyclerView list, one row per ChatMessage,
 * and routes row and button clicks to listeners the host sets. The adapter keeps its own mutable
 * copy of the messages. Callers change it through refreshData, addData, addMessageInTop and
 * deleteChatMessage, and each of these tells RecyclerView what changed. On each bind,
 * onBindViewHolder stores the message's NotificationBean in the shared notificationBean field
 * before calling the holder's bind, and bind reads that field to fill the row. Filling happens in
 * two passes over the notification type: a prefix match chooses icon, title and avatar, and an
 * exact match sets status, hints and which controls show.
 */
package adapter

import ak.im.module.ChatMessage
import ak.im.module.NotificationBean
import ak.im.module.User
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.AvatarManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.NotificationManger
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.ComplaintDetailsActivity
import ak.im.ui.activity.NewComplaintListActivity
import ak.im.uitls.AKTools
import im.utils.Log
import im.utils.DateUtils as TimeUtils
import app.event.ReadStatusEvent
import app.ids.AppContextHolder
import app.ids.ColorRes
import app.ids.DrawableRes
import app.ids.DrawableResources
import app.ids.LayoutRes
import app.ids.StringRes
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import helper.DisplayNameHelper
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_notification.*
import org.greenrobot.eventbus.EventBus
import app.util.ViewUtils

/**
 * Listeners are stored in fields and copied onto each row when it binds, so every setter has to be
 * called before rows bind for its listener to reach them.
 */
class NotificationListAdapter(private val mContext: Context,
                              list: List<ChatMessage>) : androidx.recyclerview.widget.RecyclerView.Adapter<NotificationListAdapter.NotificationViewHolder>() {

    /**
     * With containerView returning itemView, the synthetic properties from item_notification, such
     * as tvName and btnAgree, are looked up inside this row.
     */
    inner class NotificationViewHolder(itemView: View):RecyclerView.ViewHolder(itemView),LayoutContainer{
        override val containerView: View?
            get() = itemView

        /**
         * Reattaches every listener on each bind because rows are recycled: the complaint and
         * unknown-type branches later replace the row and agree-button listeners, and the next
         * bind has to restore the host's listeners.
         */
        fun bind(chatMessage: ChatMessage){
            tvNotificationTime.text = TimeUtils.getDisplayTime(mContext, chatMessage.timestamp)
            btnAgree.tag = (chatMessage)
            btnReject.tag = (chatMessage)
            ivNoticeDelete.tag = (chatMessage)
            // The row click goes to mClick, which reads the same field that setItemClickListener
            // writes.
            itemView.setOnClickListener((mClick))
            btnAgree.setOnClickListener((onAgreeClickListener))
            btnReject.setOnClickListener((onRejectClickListener))
            ivNoticeDelete.setOnClickListener((onDeleteClickListener))
            itemView.setOnLongClickListener((onContentLongClickListener))
            // Only received messages are marked as read. The change is made in memory, and the
            // ReadStatusEvent is posted so that subscribers can persist or count it. An unread
            // received message flips to "read" the first time its row binds.
            if("recv_message" == chatMessage.dir){
                if(chatMessage.readStatus == "unread"){
                    chatMessage.readStatus = "read"
                    EventBus.getDefault().post(ReadStatusEvent(chatMessage))
                }
            }
            // Reads the adapter-wide field that onBindViewHolder assigned just before this call.
            // If the message has no bean, only the time, tags and listeners are set, and the other
            // views keep whatever a recycled row last showed.
            if(notificationBean != null){
                bindNotificationItem(this, notificationBean!!)
            }
            // The complaint click handlers read this tag when the click happens, so it only has to
            // be set before the user taps, not before bindNotificationItem runs.
            itemView.tag=(chatMessage)
        }
    }

    /**
     * Runs from the DB handler queued in deleteChatMessage. The row is removed from the list at
     * once, and this database delete follows later. The return value is only logged.
     */
    private fun deleteNotificationRecord(chatMessage: ChatMessage) {
        val ret = MessageManager.getInstance().delChatHisById(chatMessage.id)
        Log.i(TAG, "we delete notification:${chatMessage.mSeqNO},uid:${chatMessage.uniqueId},ret:$ret")
    }

    /**
     * Shared between onBindViewHolder and bind, so it holds the bean of the most recently bound
     * row and is only valid during that bind.
     */
    private var notificationBean:NotificationBean? = null

    /**
     * Chooses the older complaint layout when the account is on an old server, or when the bean
     * has neither a content_type nor a canceled_count. If either field is non-empty on a new
     * server, the typed complaint layout is used.
     */
    fun useOldUi(notificationBean : NotificationBean) : Boolean{
        return AccountManager.getInstance().isOldServer() ||
                (notificationBean.content_type.isEmpty() && notificationBean.canceled_count.isEmpty())
    }

    /**
     * Fills one row from the bean in three steps. First it resolves the users involved, then a
     * prefix-based when sets the type icon, title and avatar. Next comes a reset of every optional
     * view to its default visibility, and last an exact-type when adjusts status, hints and
     * controls. The reset has to stay between the two when blocks, because the second block relies
     * on the defaults and recycled rows carry visibility over from earlier binds.
     */
    private fun bindNotificationItem(holder : NotificationViewHolder, bean :NotificationBean){
        val context = holder.itemView.context
        val type = bean.notificationType
        val isReasonEmpty = TextUtils.isEmpty(bean.reason)
        // Requester, operator and receiver are looked up as local users and may be null. The later
        // branches fall back to raw names from the bean when they are.
        var requesterUser: User? =  UserManager.getInstance().getUserInfoByName(bean.requester,false,false)
        var    operator: User? =  UserManager.getInstance().getUserInfoByName(bean.operator,false,false)
        var    receiverUser: User? =  UserManager.getInstance().getUserInfoByName(bean.receiver,false,false)
        val groupNickname = bean.groupNickName
        // Whether the current account sent or received the request. Both can be false, and several
        // branches below then set nothing for that role.
        val isRequester = NotificationManger.getInstance().isRequester(bean.requester)
        val isReceiver = NotificationManger.getInstance().isReceiver(bean.receiver)
        var isReceiveThumb = false
        // When the receiver doesn't have the requester locally, a temporary User is built from the
        // bean's remoteUser. isReceiveThumb then makes the avatar load by thumb key and server id
        // instead of by user name.
        if (isReceiver && requesterUser == null && bean.remoteUser != null) {
            requesterUser = User()
            requesterUser.nickName = bean.remoteUser!!.nick
            requesterUser.akeyId = bean.remoteUser!!.akeyid
            requesterUser.headImgThumb = bean.remoteUser!!.thumbkey
            isReceiveThumb = true
        }
        // Same fallback for the requester's view of the receiver. Only one of the two blocks
        // builds a user when isRequester and isReceiver differ, and either one sets
        // isReceiveThumb.
        if (isRequester && receiverUser == null && bean.remoteUser != null) {
            receiverUser = User()
            receiverUser.nickName = bean.remoteUser!!.nick
            receiverUser.akeyId = bean.remoteUser!!.akeyid
            receiverUser.headImgThumb = bean.remoteUser!!.thumbkey
            isReceiveThumb = true
        }
        when {
            // A prefix match, so every friend subtype (request, accepted, rejected, forbidden,
            // deleted) takes this branch for icon, title and the other party's avatar and name.
            type.startsWith("friendsandmucrooms_notification.friend") -> {
                AvatarManager.getInstance().loadImageFromResource(holder.ivNotificationType,
                        DrawableRes.ic_avatar_notice_friends)
                holder.tvNotificationTypeName.setText(StringRes.friend_notify_message)
                if (!isReasonEmpty) {
                    holder.tvNotificationHint.text = bean.reason
                }
                when {
                    // The receiver is shown the requester, and the requester is shown the
                    // receiver. The avatar source depends on whether the user came from
                    // remoteUser.
                    isReceiver && requesterUser != null -> {
                        if (isReceiveThumb) {
                            AvatarManager.getInstance().displayUserThumbAvatar(bean.remoteUser!!.thumbkey, holder.ivAvatar,bean.remoteUser!!.serverId)
                        } else {
                            AvatarManager.getInstance().displayUserAvatar(bean.requester, holder.ivAvatar)
                        }
                        holder.tvName.text = DisplayNameHelper.getUserDisplayNameWithOrg(requesterUser)
                        holder.btnAgree?.apply {
                            isEnabled = true
                        }
                        holder.btnReject?.apply {
                            isEnabled = true
                        }
                        holder.containerView?.apply {
                            isEnabled = true
                        }
                    }
                    isRequester && receiverUser != null -> {
                        if (isReceiveThumb) {
                            AvatarManager.getInstance().displayUserThumbAvatar(bean.remoteUser!!.thumbkey, holder.ivAvatar,bean.remoteUser!!.serverId)
                        } else {
                            AvatarManager.getInstance().displayUserAvatar(bean.receiver, holder.ivAvatar)
                        }
                        holder.tvName.text = DisplayNameHelper.getUserDisplayNameWithOrg(receiverUser)
                        holder.btnAgree?.apply {
                            isEnabled = true
                        }
                        holder.btnReject?.apply {
                            isEnabled = true
                        }
                        holder.containerView?.apply {
                            isEnabled = true
                        }
                    }
                    else -> {
                        // Neither side resolved to a user, so a generic avatar and the raw account
                        // name of the other side are shown, and a warning is logged.
                        AvatarManager.getInstance().displayResourceImage(holder.ivAvatar,
                                DrawableRes.ic_user_avatar)
                        // The receiver sees the requester's raw name. Every other case, including
                        // neither role, gets the receiver's raw name.
                        holder.tvName.text = if (isReceiver) bean.requester else bean.receiver
                        holder.btnAgree?.apply {
                            isEnabled = true
                        }
                        holder.btnReject?.apply {
                            isEnabled = true
                        }
                        holder.containerView?.apply {
                            isEnabled = true
                        }
                        Log.w(TAG, "the notification msg is illegal")
                    }
                }
                // Styling of the approval buttons for friend rows. The agree text is set again in
                // the reset below for every type.
                holder.btnAgree.text = (context.getString(StringRes.approval_agree))
                holder.btnReject.setTextColor(context.resources.getColor(ColorRes.gray_99))
                holder.btnReject.text = (context.getString(StringRes.approval_reject))
                holder.btnReject.background = (context.resources.getDrawable(DrawableRes.btn_approval_reject_sel))
            }
            // Group subtypes also match by prefix. Only the requester gets the group avatar and
            // nickname here, and the exact-type branches below fill in name and avatar for the
            // other roles.
            type.startsWith("friendsandmucrooms_notification.mucroom") -> {
                AvatarManager.getInstance().loadImageFromResource(holder.ivNotificationType,
                        DrawableRes.ic_avatar_notice_groups)
                holder.tvNotificationTypeName.setText(StringRes.group_notify_message)
                if (!isReasonEmpty) {
                    holder.tvNotificationHint.text = bean.reason
                }
                if (isRequester) {
                    AvatarManager.getInstance().displayGroupAvatar(bean.groupAvatarUrl, holder.ivAvatar)
                    holder.tvName.text = groupNickname
                }
            }
            // For complaints the avatar is the reported user when target_type is "user" and the
            // reported group otherwise. The group avatar set first is replaced in both cases.
            type.startsWith("friendsandmucrooms_notification.complain") -> {
                AvatarManager.getInstance().loadImageFromResource(holder.ivNotificationType, DrawableResources.complaint_icon)
                holder.tvNotificationTypeName.setText(StringRes.lng_complain_item)
                AvatarManager.getInstance().displayGroupAvatar(bean.groupAvatarUrl, holder.ivAvatar)
                // content is the display name of the complaint target. It falls back to the raw
                // user name or room name when the local nickname is null or empty.
                var  content:String?
                if ("user" == bean.target_type) {
                    AvatarManager.getInstance().displayUserAvatar(bean.target_username, holder.ivAvatar)
                    val user = UserManager.getInstance().getUserByNameFromLoacl(bean.target_username)
                    Log.i(TAG, "notificationBean.receiver is " + bean.target_username + ","
                            + (user == null))
                    content = user?.nickName
                    if (content == null || content.isEmpty()) {
                        content = bean.target_username
                    }
                } else {
                    val group = GroupManager.getInstance().getGroupBySimpleName(bean.target_mucroom)
                    AvatarManager.getInstance().displayGroupAvatar(group?.avatarUrl?:"", holder.ivAvatar)
                    content = group?.nickName
                    if (content == null || content.isEmpty()) {
                        content = bean.target_mucroom
                    }
                }
                // The old layout shows a generic complaint title and the free-text reason. The new
                // layout titles the row by content_type.
                if (useOldUi(bean)){
                    holder.tvName.text= context.getString(StringRes.lng_complain_item_title, content)
                    if (!isReasonEmpty) {
                        holder.tvNotificationHint.text  = bean.reason
                    }
                }else{
                    // For example, "canceled" with canceled_count "2" gives the recalled-complaint
                    // title built from "2". An unknown content_type leaves the title empty.
                    val typeTitle = when(bean.content_type){
                        "added" -> {
                            context. getString(StringRes.lng_complain_item_title, content)
                        }
                        "handled"  ->{
                            context.getString(StringRes.new_complaint_reply)
                        }
                        "canceled" ->{
                            context.getString(StringRes.new_complaint_recalled, bean.canceled_count)
                        }
                        else -> ""
                    }

                    holder.tvName.text = typeTitle
                    // The hint names the complaint category only for newly added complaints. For
                    // replies and recalls it is a fixed label followed by the target name.
                    holder.tvNotificationHint.text = if (bean.content_type=="added"){
                        context.getString(
                            StringRes.lng_complain_item_type,
                            AKTools.getStrForComplaint(bean.complain_type, mContext)
                        )
                    }else {
                        context.getString(StringRes.lng_complain_info_ee) + content
                    }
                }
            }
        }
        // Resets every optional view so a recycled row starts from the default layout: the
        // name-plus-hint layout with a status line, and no approval bar, server id, group remark
        // or count line.
        ViewUtils.gone(holder.unknown)
        ViewUtils.visible(holder.content1)
        ViewUtils.visible(holder.content2)
        ViewUtils.visible(holder.split1)
        ViewUtils.visible(holder.split2)
        ViewUtils.visible(holder.tvName)
        ViewUtils.visible(holder.tvNotificationHint)
        ViewUtils.gone(holder.tvNameOnly)
        ViewUtils.gone(holder.tvRemark4Group)
        ViewUtils.gone(holder.layoutApproval)
        ViewUtils.visible(holder.btnReject)
        holder.btnAgree.text = (context.getString(StringRes.approval_agree))
        ViewUtils.visible(holder.tvStatus)
        ViewUtils.gone(holder.serverId)
        ViewUtils.gone(holder.tvFriendBefore)

        // Unlike the first when, this one matches whole type strings. A type that only shares a
        // prefix, or is unknown, falls to the else branch and is shown as an unknown message.
        when (type) {
            "friendsandmucrooms_notification.complain" -> {
                ViewUtils.gone(holder.tvStatus)
                // In the old complaint layout the hint always names the complaint category,
                // overriding the reason set earlier. Only a count other than null, empty or "0"
                // shows the extra line.
                if (useOldUi(bean)){
                    holder.tvNotificationHint.text  = context.getString(
                        StringRes.lng_complain_item_type,
                        AKTools.getStrForComplaint(bean.complain_type, mContext)
                    )
                    // show friend_before about how many complain
                    val add_complain_count = bean.added_complain_count
                    if (add_complain_count.isNullOrEmpty() || add_complain_count == "0") {
                        ViewUtils.gone(holder.tvFriendBefore)
                    } else {
                        holder.tvFriendBefore.text = context.getString(
                            StringRes.lng_complain_item_add_complain,
                            add_complain_count
                        )
                        ViewUtils.visible(holder.tvFriendBefore)
                    }
                }


                // hide reject btn and change agree btn
                ViewUtils.gone(holder.btnReject)
                // Complaint rows reuse the approval bar: the reject button is hidden and the agree
                // button opens the details.
                ViewUtils.visible(holder.layoutApproval)
                // change agree btn to show the complaint detail
                holder.btnAgree.text =
                    context.getString(StringRes.lng_complain_item_show_detail)
                // open the complaint details on click
                updateComlaintButtonListener(holder.btnAgree, context)
                // Replaces the host's row listener for complaint rows. Old servers open
                // ComplaintDetailsActivity and new ones NewComplaintListActivity, and both get the
                // message's uniqueId under "message.prop.id".
                holder.itemView.setOnClickListener {
                    val message = it.tag as ChatMessage
                    val intent =
                        if ( AccountManager.getInstance().isOldServer()) {
                            Intent(context, ComplaintDetailsActivity::class.java)
                        } else {
                            Intent(context, NewComplaintListActivity::class.java)
                        }
                    intent.putExtra("message.prop.id", message.uniqueId)
                    context.startActivity(intent)
                }
            }
            "friendsandmucrooms_notification.friend_request" -> {
                // The receiver gets the approval bar instead of a status line, and the default
                // receiver hint only when no reason was given.
                if (isReceiver) {
                    ViewUtils.visible(holder.layoutApproval)
                    ViewUtils.gone(holder.tvStatus)
                    if (isReasonEmpty) {
                        holder.tvNotificationHint.text  = context.getString(StringRes.hint_item_notification_receiver)
                    }
                    requesterUser?.apply {
                        // Shows the requester's server part, taken from the name after "#", under
                        // the name as "@" + akeyId + ":" + server, shortened to about 30
                        // characters. For example, name "bob#node1" with akeyId "42" gives
                        // ":node1" and "@42:node1", shown in full. With a 25-character akeyId,
                        // temp is 32 characters long, so its first 24 characters are kept, then
                        // "...", then ":node1".
                        if (name.contains("#")) {
                            if (name.split("#").size > 1) {
                                ViewUtils.visible(holder.serverId)
                                holder.serverId.text  =
                                        (":" + name.split("#")[1]).let {
                                            var temp = "@" +
                                                    (if (!akeyId.isNullOrEmpty()) akeyId else "") + it
                                            if (temp.length < 30)
                                                temp
                                            else if (it.length < 30)
                                                temp.substring(0, 30 - it.length) + "..." + it
                                            else {
                                                temp.substring(0, 5) + "..." + it.substring(0, 25)
                                            }
                                        }
                            }
                        }
                    }
                    showRequesterNickHint(bean, holder, context)
                } else if (isRequester) {
                    holder.tvStatus.text = context.getString(StringRes.wait_verification)
                    if(isReasonEmpty){
                        holder.tvNotificationHint.text  = context.getString(StringRes.hint_item_notification_requester)
                    }

                    // Same shortened server display as for the receiver, applied to the receiver's
                    // name when the current user sent the request.
                    receiverUser?.apply {
                        if (name.contains("#")) {
                            if (name.split("#").size > 1) {
                                ViewUtils.visible(holder.serverId)
                                holder.serverId.text =
                                        (":" + name.split("#")[1]).let {
                                            val temp = "@" +
                                                    (if (!akeyId.isNullOrEmpty()) akeyId else "") +  "" + it
                                            if (temp.length < 30)
                                                temp
                                            else if (it.length < 30)
                                                temp.substring(0, 30 - it.length) + "..." + it
                                            else {
                                                temp.substring(0, 5) + "..." + it.substring(0, 25)
                                            }
                                        }
                            }
                        }
                    }
                }
            }
            "friendsandmucrooms_notification.friend_request_accepted" -> {
                // Accepted and rejected requests show the outcome as status. The receiver also
                // sees the nickname the requester gave.
                if (isReceiver) {
                    holder.tvStatus.text = context.getString(StringRes.had_accept)
                    if(isReasonEmpty){
                        holder.tvNotificationHint.text  = context.getString(StringRes.hint_item_notification_receiver)
                    }
                    showRequesterNickHint(bean, holder, context)
                } else if (isRequester) {

                    holder.tvStatus.text = (context.getString(StringRes.item_notification_friend_request_accepted_requester))

                    if(isReasonEmpty){
                        holder.tvNotificationHint.text  = context.getString(StringRes.hint_item_notification_requester)
                    }
                }
            }
            "friendsandmucrooms_notification.friend_request_rejected" -> {
                if (isReceiver) {
                    holder.tvStatus.text  = context.getString(StringRes.had_reject)
                    if(isReasonEmpty){
                        holder.tvNotificationHint.text  = context.getString(StringRes.hint_item_notification_receiver)
                    }
                    showRequesterNickHint(bean, holder, context)
                } else if (isRequester) {
                    holder.tvStatus.text = (context.getString(StringRes.item_notification_friend_request_rejected_requester))
                    if(isReasonEmpty){
                        holder.tvNotificationHint.text  = context.getString(StringRes.hint_item_notification_requester)
                    }
                }
            }
            "friendsandmucrooms_notification.friend_request_forbidden" -> {
                // The status string comes from the application context held by AppContextHolder,
                // not the row's context.
                holder.tvStatus.text = (AppContextHolder.get().getString(StringRes.forbidden_add_friend))
                showRequesterNickHint(bean, holder, context)
            }
            "friendsandmucrooms_notification.friend_deleted" -> {
                // The name comes from the local user when there is one, and from the raw requester
                // name when there isn't or when the display name is empty.
                val name: CharSequence?
                if (requesterUser == null) {
                    name = bean.requester
                    holder.containerView?.apply {
                        isEnabled=true
                    }
                } else {
                    holder.containerView?.apply {
                        isEnabled=true
                    }
                    name = DisplayNameHelper.getUserDisplayNameWithOrg(requesterUser).toString()
                }
                val displayName = if (name.isNullOrEmpty()) {
                    bean.requester
                } else name
                Log.i(TAG, "notificationBean.requester is " + bean.requester)
                // By default the deleted friend is shown in the single-line name view, with name
                // and hint hidden.
                holder.tvNameOnly.text = displayName
                ViewUtils.gone(holder.tvName)
                ViewUtils.gone(holder.tvNotificationHint)
                ViewUtils.visible(holder.tvNameOnly)
                // Content, when the notification has some, switches from the single-line name to
                // the name-plus-hint layout, with the content as the hint.
                if (!bean.content.isNullOrEmpty()) {
                    holder.tvName.text = displayName
                    ViewUtils.visible(holder.tvName)
                    ViewUtils.gone(holder.tvNameOnly)
                    ViewUtils.visible(holder.tvNotificationHint)
                    holder.tvNotificationHint.text  = bean.content
                }
                // The same deletion status is shown whatever the current user's role.
                holder.tvStatus.text = (context.getString(StringRes.item_notification_friend_deleted_receiver))
            }
            "friendsandmucrooms_notification.mucroom_request" -> {
                // The applicant sees a pending status. Any other member, typically an approver,
                // sees the applicant, the optional reason in the group remark line, and the
                // approval bar.
                if (isRequester) {
                    holder.tvStatus.text = (context.getString(StringRes.wait_verification))
                    if(isReasonEmpty){
                        holder.tvNotificationHint.text  = context.getString(StringRes.item_notification_mucroom_request_requester)
                    }

                } else {
                    AvatarManager.getInstance().displayUserAvatar(requesterUser, holder.ivAvatar)
                    if (null == requesterUser) {
                        holder.tvName.text = bean.requester
                    } else {
                        holder.tvName.text = DisplayNameHelper.getUserDisplayNameWithOrg(requesterUser)
                    }
                    if(!isReasonEmpty){
                        ViewUtils.visible(holder.tvRemark4Group)
                        holder.tvRemark4Group.text = bean.reason
                    }
                    holder.tvNotificationHint.text  = (context.getString(StringRes.item_notification_mucroom_request_receiver, groupNickname))
                    ViewUtils.visible(holder.layoutApproval)
                    ViewUtils.gone(holder.tvStatus)
                }
            }
            "friendsandmucrooms_notification.mucroom_request_accepted" -> {
                // The applicant sees which operator accepted, when the operator is known locally.
                // Otherwise, with a known requester, the row shows the requester and an accepted
                // status. With neither, the defaults stay.
                if (isRequester && operator != null) {
                    holder.tvStatus.text = (context.getString(StringRes.item_notification_mucroom_request_accepted_requester, DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(operator)))
                    if(isReasonEmpty){
                        holder.tvNotificationHint.text  = context.getString(StringRes.item_notification_mucroom_request_requester)
                    }
                } else if (requesterUser != null) {
                    AvatarManager.getInstance().displayUserAvatar(requesterUser, holder.ivAvatar)
                    holder.tvName.text  = DisplayNameHelper.getUserDisplayNameWithOrg(requesterUser)
                    holder.tvStatus.text = (context.getString(StringRes.had_accept))
                    if(isReasonEmpty){
                        holder.tvNotificationHint.text  = context.getString(StringRes.item_notification_mucroom_request_accepted_receiver, groupNickname)
                    }
                }
            }
            "friendsandmucrooms_notification.mucroom_request_rejected" -> {
                // Mirrors the accepted case with rejected texts: operator name for the applicant,
                // or requester plus rejected status for others.
                if (isRequester && operator != null) {
                    holder.tvStatus.text = context.getString(StringRes.item_notification_mucroom_request_rejected_requester, DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(operator))
                    if(isReasonEmpty){
                        holder.tvNotificationHint.text  = context.getString(StringRes.item_notification_mucroom_request_requester)
                    }
                } else if (requesterUser != null) {
                    AvatarManager.getInstance().displayUserAvatar(requesterUser, holder.ivAvatar)
                    holder.tvName.text = DisplayNameHelper.getUserDisplayNameWithOrg(requesterUser)
                    holder.tvStatus.text = (context.getString(StringRes.had_reject))
                    if(isReasonEmpty){
                        holder.tvNotificationHint.text  = context.getString(StringRes.item_notification_mucroom_request_rejected_receiver, groupNickname)
                    }
                }
            }
            "friendsandmucrooms_notification.mucroom_quit" -> {
                // Quit and destroyed rows show only the group avatar and nickname in the
                // single-line view, with the event as status.
                AvatarManager.getInstance().displayGroupAvatar(bean.groupAvatarUrl, holder.ivAvatar)
                holder.tvNameOnly.text = groupNickname
                ViewUtils.visible(holder.tvNameOnly)
                ViewUtils.gone(holder.tvName)
                ViewUtils.gone(holder.tvNotificationHint)
                // A member who quit (not a removal) is named: "Bob left the group team".
                holder.tvStatus.text = if (bean.exitGroupType == "quit") context.getString(StringRes.x_quit_group, groupNickname,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(bean.requester))
                else (context.getString(StringRes.item_notification_mucroom_quit_receiver))
            }
            "friendsandmucrooms_notification.mucroom_destroyed" -> {
                AvatarManager.getInstance().displayGroupAvatar(bean.groupAvatarUrl, holder.ivAvatar)
                holder.tvNameOnly.text = groupNickname
                ViewUtils.visible(holder.tvNameOnly)
                ViewUtils.gone(holder.tvName)
                ViewUtils.gone(holder.tvNotificationHint)
                holder.tvStatus.text = (context.getString(StringRes.item_notification_mucroom_destroyed_receiver))
            }
            else -> {
                // An unknown type gets the unknown-message hint, and both content rows, the
                // approval bar and the separators are hidden. Its row click replaces the host's
                // listener.
                holder.itemView.setOnClickListener { onEmptyItemClick(it) }
                holder.unknown.text = (context.getString(StringRes.unknown_msg_hint))
                ViewUtils.visible(holder.unknown)
                ViewUtils.gone(holder.content1)
                ViewUtils.gone(holder.content2)
                ViewUtils.gone(holder.layoutApproval)
                ViewUtils.gone(holder.split1)
                ViewUtils.gone(holder.split2)
            }
        }
    }

    private fun onEmptyItemClick(v: View) {

    }

    /**
     * Points the agree button at the complaint screen, chosen the same way as the row click. The
     * message comes from the button's tag, which bind sets before this runs.
     */
    private fun updateComlaintButtonListener(btnAgree: Button, context: Context) {
        btnAgree.setOnClickListener {
            val message = it.tag as ChatMessage
            val intent =
                if (AccountManager.getInstance().isOldServer()) {
                    Intent(context, ComplaintDetailsActivity::class.java)
                } else {
                    Intent(context, NewComplaintListActivity::class.java)
                }
            intent.putExtra("message.prop.id", message.uniqueId)
            context.startActivity(intent)
        }
    }

    /**
     * Shows the nickname the requester gave. A missing or empty nickname leaves tvFriendBefore in
     * whatever state it already has.
     */
    private fun showRequesterNickHint(bean: NotificationBean, holder: NotificationViewHolder,
                                      context: Context) {
        if (!bean.requesterNickName.isNullOrEmpty()) {
            holder.tvFriendBefore.text = 
                    (context.getString(StringRes.notification_hint_friend_before, bean.requesterNickName))
            ViewUtils.visible(holder.tvFriendBefore)
        }
    }

    /**
     * The adapter's own list. init fills a fresh ArrayList, so later refreshData calls copy into
     * it and don't keep the caller's list.
     */
    private var messages: MutableList<ChatMessage>? = null
    /**
     * Backing field for both mClick and setItemClickListener.
     */
    private var itemClickListener: View.OnClickListener? = null
    private var onAgreeClickListener : View.OnClickListener? = null
    private var onRejectClickListener : View.OnClickListener? = null
    private var onDeleteClickListener : View.OnClickListener? = null
    private var onWithdrawClickListener : View.OnClickListener? = null
    private var onContentLongClickListener : View.OnLongClickListener? = null

    companion object {
        private const val TAG = "NotificationListAdapter"
    }

    /**
     * Runs after the property initializers above, so messages already exists when refreshData
     * copies the constructor list into it.
     */
    init {
        messages = ArrayList()
        refreshData(list)
    }

    /**
     * Appends and redraws the whole list. The list passed in is copied, not kept.
     */
    fun addData(list: List<ChatMessage>) {
        if (this.messages == null) {
            this.messages = list as MutableList<ChatMessage>?
            notifyDataSetChanged()
        } else {
            this.messages?.addAll(list)
            notifyDataSetChanged()
        }
    }

    /**
     * Inserts at position 0 and announces one insertion, so rows already shown shift down by one.
     */
    fun addMessageInTop(chatMessage: ChatMessage) {
        if (this.messages != null) {
            this.messages!!.add(0, chatMessage)
        }
        notifyItemInserted(0)
    }


    /**
     * Looks the message up by equality first and falls back to matching uniqueId. If neither finds
     * it, a warning is logged and nothing changes. When found, the row is removed and announced,
     * and the database delete is queued on the MessageManager DB handler. Synchronized on the
     * adapter, so two concurrent deletes don't compute indexes against a list the other is
     * changing.
     */
    @Synchronized
    fun deleteChatMessage(chatMessage: ChatMessage) {
        var index: Int? = messages?.indexOf(chatMessage)
        if (index == -1) {
            index = getChatMessageIndex(chatMessage)
        }
        Log.i(TAG, "" + hashCode() + "deleteChatMessage " + index)

        if (null == index || index == -1) {
            Log.w(TAG, "delete failed, notification message not found in list")
        } else {
            messages?.apply {
                removeAt(index)
            }

            notifyItemRemoved(index)
            MessageManager.getInstance().addDBHandler {
                deleteNotificationRecord(chatMessage)
            }
        }
    }

    /**
     * Returns the index of the first message with the same uniqueId, or -1 when none matches.
     */
    fun getChatMessageIndex(msg: ChatMessage): Int {
        messages?.forEach {
            if ((it).uniqueId == msg.uniqueId) {
                return messages!!.indexOf(it)
            }
        }
        return -1
    }

    /**
     * Zero when there is no list.
     */
    override fun getItemCount(): Int {
        return if (messages == null) 0 else messages!!.size
    }

    /**
     * Read by bind at bind time, so a new value reaches only rows bound after it is set.
     */
    var mClick: View.OnClickListener?
        get() = itemClickListener
        set(clickListener) {
            itemClickListener = clickListener
        }

    /**
     * A null list is logged and ignored, leaving the current rows. Otherwise the contents are
     * replaced in place and the whole list redrawn.
     */
    fun refreshData(chatMessages: List<ChatMessage>?) {
        if (null == chatMessages) {
            Log.w(TAG, "ApprovalList is null cancel update")
            return
        }
        if (messages == null) {
            this.messages = chatMessages as MutableList<ChatMessage>?
        } else {
            messages?.clear()
            messages?.addAll(chatMessages)
        }
        notifyDataSetChanged()
    }


    /**
     * Stored and attached to each row's long click in bind.
     */
    fun setContentOnLongClickListener(contentOnLongClickListener :View.OnLongClickListener){
        onContentLongClickListener = contentOnLongClickListener
    }

    fun setItemClickListener(listener : View.OnClickListener){
        itemClickListener = listener
    }

    /**
     * Attached to btnAgree on every bind, except that complaint rows replace it with the complaint
     * details listener.
     */
    fun setOnAgreeClickListener(onAgreeClickListener: View.OnClickListener){
        this.onAgreeClickListener = onAgreeClickListener
    }

    /**
     * Attached to the delete icon. Its tag holds the row's ChatMessage, so the listener can pass
     * it on, for example to deleteChatMessage.
     */
    fun setOnDeleteClickListener(clickListener : View.OnClickListener){
        onDeleteClickListener = clickListener
    }


    /**
     * Attached to btnReject on every bind. The button is hidden on complaint rows.
     */
    fun setOnRejectCLickListener(onRejectClickListener: View.OnClickListener){
        this.onRejectClickListener = onRejectClickListener

    }

    fun setWithdrawClickListener(withdraw: View.OnClickListener) {
        this.onWithdrawClickListener = withdraw
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val chatMsg = messages!![position]
        notificationBean = chatMsg.notificationBean
        holder.bind(chatMsg)
    }

    /**
     * Inflated against the parent for layout params but not attached, since RecyclerView attaches
     * the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(mContext).inflate(LayoutRes.item_notification, parent, false)
        return NotificationViewHolder(view)
    }
}
