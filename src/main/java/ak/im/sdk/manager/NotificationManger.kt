/*
 * Builds the notification list and the display text for friend, group and complaint notifications.
 * A single shared NotificationManger reads notification messages a page at a time from the
 * im_msg_his table, filtered by a type prefix, and wraps that read in an RxJava Observable. For a
 * NotificationBean, handleStrangerUser first swaps JIDs for user names and asks UserManager for
 * their info. parseNotificationBean2Hint then resolves requester, operator and receiver, compares
 * them with the current user's name and picks a localized string. setNotificationMoreInfo uses the
 * same comparisons to store the type and whether to alert the user.
 */
package ak.im.sdk.manager

import ak.im.module.ChatMessage
import ak.im.module.NotificationBean
import ak.im.module.User
import im.utils.Log
import android.text.TextUtils
import app.ids.AppContextHolder
import app.ids.StringRes
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import helper.DisplayNameHelper

/**
 * 通知管理类
 */
class NotificationManger private constructor() {

    /**
     * Both instance and getInstance() hand out InstanceHolder.INSTANCE, which the JVM creates
     * once, on first use of the holder object, so every caller shares one manager.
     */
    companion object {

        @get:JvmName("instanceValue")
        val instance: NotificationManger by lazy {
            InstanceHolder.INSTANCE
        }

        /** The same instance, under the name the Java code and some screens use. */
        @JvmStatic
        fun getInstance(): NotificationManger = instance
    }

    /**
     * Its object initializer runs only when INSTANCE is first read, which makes the lazy creation
     * in the companion thread-safe without extra locking here.
     */
    private object InstanceHolder {
        val INSTANCE = NotificationManger()
    }


    var notificationChatMsg: ChatMessage? = null
    var notificationWith: String = ""
        get() {
            if (field.isEmpty()) {
                field = "notification_friendsandmucrooms@notification." + AccountManager.getInstance().server.xmppDomain
            }
            return field
        }
        private set

    /**
     * 通过类型查询数据库内指定类型的通知消息
     *
     * @param frontIndex                 查询本地时，从第几条开始查数据库
     * @param offset                     一共从数据库查询几条数据
     * @param notificationListType       查询的Notification 的类型
     */
    private fun queryNotificationList(
        frontIndex: Int,
        offset: Int, notificationListType: String
    ): MutableList<ChatMessage> {
        // Only the three fragment types map to a type prefix; any other string, including an empty
        // one, leaves the prefix empty so that every notification type is returned.
        var sqlFilterType: String
        when (notificationListType) {
            "type_notification_fragment_friend" -> {
                Log.d("NotificationManger", "sqlFilterType is friendsandmucrooms_notification.friend")
                sqlFilterType = "friendsandmucrooms_notification.friend"
            }
            "type_notification_fragment_group" -> {
                Log.d("NotificationManger", "sqlFilterType is friendsandmucrooms_notification.mucroom")
                sqlFilterType = "friendsandmucrooms_notification.mucroom"
            }
            "type_notification_fragment_complaint" -> {
                Log.d("NotificationManger", "sqlFilterType is friendsandmucrooms_notification.complain")
                sqlFilterType = "friendsandmucrooms_notification.complain"
            }
            else -> {
                Log.d("NotificationManger", "sqlFilterType is All")
                sqlFilterType = ""
            }
        }

        // The pattern matches by prefix, so the friend filter also picks up friend_request,
        // friend_deleted and the other friend subtypes; it is appended only when a prefix was
        // chosen.
        val sqlFilter =  " AND type LIKE \"$sqlFilterType%\" "
        var count = offset
        var chatMessageList = mutableListOf<ChatMessage>()

        val sql = StringBuilder()
        try {
            // Only rows with chatType session_type_notification whose status is not hide are read,
            // newest first, and the two placeholders are filled with frontIndex and count.
            sql.append("SELECT * from(SELECT * FROM ")
                .append("im_msg_his")
                .append(" WHERE ")
                .append("chatType = \"session_type_notification\" ")
                .append(" AND status!=\"hide\" ")
            if (sqlFilterType.isNotEmpty()){
                sql.append(sqlFilter)
                Log.d("NotificationManger","sqlFilter is $sqlFilter")
            }

            // With frontIndex 20 and offset 10, the rows come back as the 21st to 30th newest
            // notifications.
            sql.append(" ORDER BY timestamp DESC  LIMIT ? , ? )")
            Log.i("NotificationManger","query approval notification sql:"+sql)

            val queryStartTime = System.currentTimeMillis()

            // A negative offset is turned into 0, so the row count passed to LIMIT is never
            // negative.
            if (offset < 0) count = 0
            val chatList = MessageManager.getInstance().queryForList(
                MessageManager.getInstance().getChatMessageRowMapper(),
                sql.toString(), arrayOf(frontIndex.toString() + "", count.toString() + ""))
            // A null result from queryForList becomes an empty list, so callers never receive
            // null.
            chatMessageList = chatList ?: mutableListOf()

            val queryEndTime = System.currentTimeMillis()
            Log.d("NotificationManger","sql is "+sql)
            Log.w("NotificationManger",
                (                    "query time diff:"                            + (queryEndTime - queryStartTime)                            + ",count:"                            + chatMessageList.size                            + ",left limit:"                            + frontIndex                            + ",right limit:"                            + count
                )            )
        } catch (e: Exception) {
            // Any failure is logged and swallowed; the method then returns the list as it stood,
            // which is empty if the query itself failed.
            Log.e("NotificationManger","query message list excp")
            e.printStackTrace()
        }

        return chatMessageList
    }

    /**
     * 处理陌生人的信息
     * */
    fun handleStrangerUser(notificationBean: NotificationBean) {
        // Mutates the bean in place. A JID is replaced by a user name only when AccountManager
        // maps it to a server id. Afterwards, each non-empty requester, operator or receiver name
        // is looked up with the first flag set to true, unlike the lookups in
        // parseNotificationBean2Hint, which pass false. Both parseNotificationBean2Hint and
        // setNotificationMoreInfo call this, so the lookups repeat on each call.
        val receiverJid = notificationBean.receiverJid
        val requesterJid = notificationBean.requesterJid
        val accountManger = AccountManager.getInstance()
        val userManger = UserManager.getInstance()
        if (!receiverJid.isNullOrEmpty()) {
            val akeyId = accountManger.getServerIdByJid(receiverJid)
            if (!akeyId.isNullOrEmpty()) {
                val name: String = userManger.getUserNameByJid(receiverJid)
                notificationBean.receiver = name
            }
        }
        if (!requesterJid.isNullOrEmpty()) {
            val akeyId = accountManger.getServerIdByJid(requesterJid)
            if (!akeyId.isNullOrEmpty()) {
                val name: String = userManger.getUserNameByJid(requesterJid)
                notificationBean.requester = name
            }
        }
        val requester = notificationBean.requester
        val receiver = notificationBean.receiver
        val operator = notificationBean.operator
        if (requester.isNotEmpty()) {
            userManger.getUserInfoByName(requester, true, false)
        }
        if (operator.isNotEmpty()) {
            userManger.getUserInfoByName(operator, true, false)
        }
        if (receiver.isNotEmpty()) {
            userManger.getUserInfoByName(receiver, true, false)
        }


    }

    fun isOperator(operator: String): Boolean {
        // An empty name returns false before the comparison, so an empty operator never counts as
        // the current user.
        if (TextUtils.isEmpty(operator)) {
            Log.d("NotificationManger","operator is empty")
            return false
        }
        // The match is an exact comparison of name strings with the logged-in user's name.
        return UserManager.getInstance().userMe.name == operator
    }

    /**
     * Same rule as isOperator, applied to the receiver name: empty gives false, otherwise an exact
     * match with the current user's name.
     */
    fun isReceiver(receiver: String): Boolean {
        if (TextUtils.isEmpty(receiver)) {
            Log.d("NotificationManger","receiver is empty")
            return false
        }
        return UserManager.getInstance().userMe.name == receiver
    }

    /**
     * Same rule again, for the requester name.
     */
    fun isRequester(requester: String): Boolean {
        if (TextUtils.isEmpty(requester)) {
            Log.d("NotificationManger","requester is empty")
            return false
        }
        return UserManager.getInstance().userMe.name == requester
    }

    /**
     * Picks a title by type prefix, checking friend before mucroom. Any other type, complaints
     * included, keeps the default hint and logs an error.
     */
    fun getSystemNoticeTile(notificationType: String): String {
        var hint = AppContextHolder.get()
            .getString(StringRes.notification_default_hint)

        if (notificationType.startsWith("friendsandmucrooms_notification.friend")) {
            hint = AppContextHolder.get()
                .getString(StringRes.friend_notify)
        } else if (notificationType.startsWith("friendsandmucrooms_notification.mucroom")) {
            hint = AppContextHolder.get()
                .getString(StringRes.group_notify)
        } else {
            Log.e("NotificationManger","unKnow notification type : $notificationType")
        }

        return hint
    }

    /**
     * 把通知转换成要展示的Notification文本
     * @param notificationBean  通知内容
     * @param notificationType  通知类型
     * @param needPrefix  是否需要前缀
     * @return Notification 文本
     */
    fun parseNotificationBean2Hint(
        notificationBean: NotificationBean,
        notificationType: String,
        needPrefix: Boolean = false
    ): String {
        // Names must be resolved before the lookups below, because those lookups use the
        // requester, operator and receiver fields that this call may rewrite.
        handleStrangerUser(notificationBean)
        // These lookups may return null for users the app does not know; every branch below checks
        // for that.
        var requester =
            UserManager.getInstance().getUserInfoByName(notificationBean.requester, false, false)
        val operator =
            UserManager.getInstance().getUserInfoByName(notificationBean.operator, false, false)
        var receiver =
            UserManager.getInstance().getUserInfoByName(notificationBean.receiver, false, false)
        val groupName = notificationBean.groupNickName
        // These three flags tell which role the current user plays in the event, and each branch
        // below chooses its wording from them.
        val receiverBoolean = instance.isReceiver(notificationBean.receiver)
        val requesterBoolean = instance.isRequester(notificationBean.requester)
        val operatorBoolean = notificationBean.operator == UserManager.getInstance().userMe.name

        //查不到用户信息时用 remoteUser 补上
        if (receiverBoolean && requester == null && notificationBean.remoteUser != null) {
            requester = User()
            requester.nickName = notificationBean.remoteUser!!.nick
            requester.akeyId = notificationBean.remoteUser!!.akeyid
        }
        if (requesterBoolean && receiver == null && notificationBean.remoteUser != null) {
            receiver = User()
            receiver.nickName = notificationBean.remoteUser!!.nick
            receiver.akeyId = notificationBean.remoteUser!!.akeyid
        }
        var notificationContent: String

        // Each type tries the resolved user's display name first and falls back to the raw name
        // string in the bean. When the current user plays none of the roles the branch expects, or
        // the needed user is null, the text is the empty string.
        when (notificationType) {

            "friendsandmucrooms_notification.mucroom_request" ->
                notificationContent =
                if (requesterBoolean) {
                    AppContextHolder.get().getString(
                        StringRes.notification_mucroom_request_requester,
                        groupName
                    )
                } else {
                    if (requester != null) {
                        AppContextHolder.get().getString(
                            StringRes.notification_mucroom_request_receiver,
                            DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(requester),
                            groupName
                        )
                    } else ""
                }

            "friendsandmucrooms_notification.mucroom_request_accepted" ->
                notificationContent = if (requesterBoolean && null != operator) {
                    AppContextHolder.get().getString(
                        StringRes.notification_mucroom_request_accepted_requester,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(operator)
                    )
                } else if (operatorBoolean && requester != null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_mucroom_request_accepted_receiver_me,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(requester)
                    )
                } else if (requester != null && operator != null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_mucroom_request_accepted_receiver_other,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(operator),
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(requester)
                    )
                } else ""

            "friendsandmucrooms_notification.mucroom_request_rejected" ->
                notificationContent = if (requesterBoolean && operator != null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_mucroom_request_rejected_requester,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(operator)
                    )
                } else if (requesterBoolean && operator == null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_mucroom_request_rejected_requester,
                        notificationBean.operator
                    )
                } else if (operatorBoolean && requester != null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_mucroom_request_accepted_rejected_me,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(requester)
                    )
                } else if (operatorBoolean && requester == null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_mucroom_request_accepted_rejected_me,
                        notificationBean.requester
                    )
                } else if (requester != null && operator != null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_mucroom_request_accepted_rejected_other,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(operator),
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(requester)
                    )
                } else ""

            "friendsandmucrooms_notification.mucroom_quit" ->
                notificationContent = if (notificationBean.exitGroupType == "kick") {
                    AppContextHolder.get().getString(
                        StringRes.notification_mucroom_quit_receiver,
                        groupName
                    )
                } else {
                    Log.e("NotificationManger","please check data, type value ${notificationBean.exitGroupType} should not be here")
                    ""
                }

            "friendsandmucrooms_notification.mucroom_destroyed" ->
                notificationContent = AppContextHolder.get().getString(
                    StringRes.notification_mucroom_destroyed_receiver,
                    groupName
                )

            "friendsandmucrooms_notification.friend_request" ->
                notificationContent = if (requesterBoolean && receiver != null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_hint_friend_request_requester,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(receiver)
                    )
                } else if (requesterBoolean && receiver == null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_hint_friend_request_requester,
                        notificationBean.receiver
                    )
                } else if (receiverBoolean && requester != null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_hint_friend_request_receiver,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(requester)
                    )
                } else if (receiverBoolean && requester == null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_hint_friend_request_receiver,
                        notificationBean.requester
                    )
                } else ""

            "friendsandmucrooms_notification.friend_request_forbidden" ->
                notificationContent = AppContextHolder.get()
                    .getString(StringRes.forbidden_add_friend)

            "friendsandmucrooms_notification.friend_request_accepted" ->
                notificationContent = if (requesterBoolean && receiver != null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_friend_request_accepted_requester,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(receiver)
                    )
                } else if (requesterBoolean && receiver == null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_friend_request_accepted_requester,
                        notificationBean.receiver
                    )
                } else if (receiverBoolean && requester != null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_friend_request_accepted_receiver,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(requester)
                    )
                } else if (receiverBoolean && requester == null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_friend_request_accepted_receiver,
                        notificationBean.requester
                    )
                } else ""

            "friendsandmucrooms_notification.friend_request_rejected" ->
                notificationContent = if (requesterBoolean && receiver != null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_friend_request_rejected_requester,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(receiver)
                    )
                } else if (requesterBoolean && receiver == null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_friend_request_rejected_requester,
                        notificationBean.receiver
                    )
                } else if (receiverBoolean && requester != null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_friend_request_rejected_receiver,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(requester)
                    )
                } else if (receiverBoolean && requester == null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_friend_request_rejected_receiver,
                        notificationBean.requester
                    )
                } else ""

            "friendsandmucrooms_notification.friend_deleted" ->
                notificationContent = if (receiverBoolean && requester != null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_friend_deleted_receiver,
                        DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(requester)
                    )
                } else if (receiverBoolean && requester == null) {
                    AppContextHolder.get().getString(
                        StringRes.notification_friend_deleted_receiver,
                        notificationBean.requester
                    )
                } else if (requesterBoolean) {
                    Log.e("NotificationManger","please check data, notification_friend_deleted_requester should not have notification")
                    ""
                } else ""


            "friendsandmucrooms_notification.complain" -> {
                //投诉申请
                val targetType: String = notificationBean.target_type
                // For a user target, the name is the receiver's nickName, or the raw receiver
                // string if that user is unknown. For other targets, it is the group's nickName
                // found through target_mucroom. An empty result falls back to target_username or
                // target_mucroom.
                var target_username: String
                if (targetType == "user") {
                    target_username = if (receiver == null) notificationBean.receiver else receiver.nickName
                    if (target_username.isEmpty()) target_username =
                        notificationBean.target_username
                } else {
                    val allGroup = GroupManager.getInstance().getGroupBySimpleName(notificationBean.target_mucroom)
                    target_username = if (allGroup == null) notificationBean.target_mucroom else allGroup.nickName
                    if (target_username.isEmpty()) target_username = notificationBean.target_mucroom
                }
                val status = notificationBean.status
                val sb = StringBuilder()
                sb.append(AppContextHolder.get().getString(StringRes.lng_notification_complain))
                // A complaint that is handled or canceled shows the result wording without a name;
                // any other status shows the request wording with the target name, both after the
                // common complaint prefix.
                if ("handled" == status || "canceled" == status) {
                    sb.append(
                        AppContextHolder.get().getString(
                            StringRes.lng_notification_complain_have_result
                        )
                    )
                } else {
                    sb.append(
                        AppContextHolder.get().getString(
                            StringRes.lng_notification_complain_request,
                            target_username
                        )
                    )
                }
                notificationContent = sb.toString()
            }

            else ->{
                // Unknown types still produce text, the default hint, so callers get a non-empty
                // string.
                Log.e("NotificationManger","unKnow notification type : $notificationType")
                notificationContent = AppContextHolder.get()
                    .getString(StringRes.notification_default_hint)
            }
        }

        // A prefix is added only when needPrefix is true. Complaint and unknown types match
        // neither prefix, so they get no prefix and reach the error log here whatever needPrefix
        // is.
        if (notificationType.startsWith("friendsandmucrooms_notification.friend")) {
            if (needPrefix) {
                notificationContent = AppContextHolder.get().getString(StringRes.friend_notify_prefix) + notificationContent
            }
        } else if (notificationType.startsWith("friendsandmucrooms_notification.mucroom")) {
            if (needPrefix) {
                notificationContent = AppContextHolder.get().getString(StringRes.group_notify_prefix) + notificationContent
            }
        } else {
            Log.e("NotificationManger","unKnow notification type : $notificationType")
        }

        return notificationContent.toString()
    }

    /**
     * 通过类型查询数据库内指定类型的通知消息
     *
     * @param frontIndex                 查询本地时，从第几条开始查数据库
     * @param offset                     一共从数据库查询几条数据
     * @param notificationListType       Notification 的类型
     * @return 通知消息列表的 Observable
     */
    fun queryNotificationListWithRx(
        frontIndex: Int, offset: Int,
        notificationListType: String
    ): Observable<List<ChatMessage>> {
        // The query runs on each subscription, on whatever thread subscribes, and emits exactly
        // one list followed by completion. Errors inside the query are caught by
        // queryNotificationList, so subscribers get an empty list instead of onError.
        return Observable.create { s: ObservableEmitter<List<ChatMessage>> ->
            s.onNext(queryNotificationList(frontIndex, offset, notificationListType))
            s.onComplete()
        }
    }

    /**
     * 设置通知的类型以及是否需要提醒用户
     * @param notificationBean 要设置的通知内容
     * @param notificationType 通知类型，存入 notificationBean 的 notificationType
     */
    fun setNotificationMoreInfo(
        notificationBean: NotificationBean,
        notificationType: String
    ) {
        // Names are resolved first so that the role checks below compare user names rather than
        // JIDs.
        handleStrangerUser(notificationBean)
        notificationBean.notificationType = notificationType

        val receiver = instance.isReceiver(notificationBean.receiver)
        val requester = instance.isRequester(notificationBean.requester)
        // Types not listed below keep the default, true, so those notifications always alert the
        // user.
        var needNoticeUser = true
        when (notificationType) {
            "friendsandmucrooms_notification.friend_request",
            "friendsandmucrooms_notification.mucroom_request" -> needNoticeUser = !requester
            "friendsandmucrooms_notification.mucroom_request_accepted",
            "friendsandmucrooms_notification.mucroom_request_rejected" -> needNoticeUser = requester
            "friendsandmucrooms_notification.friend_request_rejected",
            "friendsandmucrooms_notification.friend_request_accepted" -> needNoticeUser = !receiver
        }

        // The result is stored on the bean; this method returns nothing.
        notificationBean.isNeedNoticeUser = needNoticeUser

    }


}
