/*
 * Handles the user's accept or reject choice on a friend or group notification message. Each call
 * first resolves the requester name. Names for which isContainsSplicer is true take a direct path,
 * gated by judgeBoxIsConnect. Other names are first fetched from the server on a background
 * thread, and the checks then continue on the UI thread. Friend requests are answered by sending
 * an XMPP presence subscription in the background, after which the view gets the outcome and a
 * friendship event is logged; group requests are posted as a HandleJoinGroupRequestEvent. The
 * fields notificationType, requester and requesterUser are overwritten by each call and read later
 * by the async blocks.
 */
package ak.presenter.impl

import ak.im.module.ChatMessage
import ak.im.module.User
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.uitls.AKCCheckPoint
import im.utils.EventBusUtils
import im.utils.Log
import im.utils.StringUtils
import ak.view.AKeyDialog
import android.content.Context
import android.view.View
import event.HandleJoinGroupRequestEvent
import event.ToastEventFactory
import org.jetbrains.anko.attempt
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jivesoftware.smack.packet.Presence
import presenter.FriendNotificationHandler
import res.StringRes
import toast.ToastUtils
import app.view.NotificationView

/**
 * mContext supplies strings, toasts and dialogs, while mViewHandle receives the loading and result
 * callbacks and is also the receiver for the background work.
 */
class HandleNotificationImpl(val mContext: Context, val mViewHandle: NotificationView) : FriendNotificationHandler {
    companion object {

    }


    /**
     * 获取请求加好友的用户
     */
    private var requesterUser: User? = null

    /**
     * 申请加好友人的用户名
     */
    private lateinit var requester: String

    /**
     * 通知的类型
     */
    private lateinit var notificationType: String

    /**
     * Positive-button handler for the dialog built in judgeBoxIsConnect; it only dismisses the
     * dialog.
     */
    private fun dismissDialog(aKeyDialog: AKeyDialog, view: View) {
        aKeyDialog.dismiss()
    }

    override fun accept(chatMessage: ChatMessage) {
        notificationType = chatMessage.notificationBean.notificationType
        // When requesterJid is non-null and non-empty, the user name is resolved from it;
        // otherwise the raw requester field of the notification is used.
        requester = if (chatMessage.notificationBean.requesterJid.isNullOrEmpty()) {
            chatMessage.notificationBean.requester
        } else {
            UserManager.getInstance().getUserNameByJid(chatMessage.notificationBean.requesterJid)
        }
        Log.i("HandleNotificationImpl", "devtest is " + chatMessage.notificationBean)
        // This branch skips the server lookup and uses the jid from the notification directly;
        // only friend-type notifications act here, and any other type returns with no effect.
        if (StringUtils.isContainsSplicer(requester)) {//别的服务器的陌生人
            if (!judgeBoxIsConnect(chatMessage.notificationBean.requesterJid)) {
                return
            }
            if (notificationType.startsWith("friendsandmucrooms_notification.friend")) {//为好友关系
                // Checked before any background work starts, so the offline case shows a toast at
                // once and sends nothing.
                if (!XMPPConnectionManager.getInstance().isEffective) {
                    ToastUtils.showToast(mContext, mContext.getString(StringRes.add_new_user_failure))
                    Log.i("HandleNotificationImpl", "net err")
                    return
                }
                // Copied into a local so that the log below keeps this call's name even if a later
                // accept or reject reassigns requester.
                val requesterName = requester
                mViewHandle.doAsync {
                    // attempt captures any exception from sendSubscribeWithResponse. A non-null
                    // error yields "1"; otherwise the view is told "allow" on the UI thread and
                    // the result is "0".
                    val res = if (attempt { UserManager.getInstance().sendSubscribeWithResponse(chatMessage.notificationBean.requesterJid) }.error != null) {
                        Log.i("HandleNotificationImpl", "accept friend request failed, requesterUser?.jid is " + chatMessage.notificationBean.requesterJid)
                        "1"
                    } else {
                        Log.i("HandleNotificationImpl", "start chat aty")
                        uiThread {
                            mViewHandle.handleFriendRequestResult(chatMessage, "allow")
                        }
                        "0"
                    }

                    // Friendship log: e "2" marks an accept, pn is the requester and res the
                    // result; a successful subscribe for alice logs {e=2, pn=alice, res=0}.
                    val map = hashMapOf<String, String>()
                    map.put("e", "2")
                    map.put("pn", requesterName)
                    map.put("res", res)
                    AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.value)
                }
            }
            return
        }
        // Other requesters are fetched from the server off the main thread, and the checks below
        // run back on the UI thread.
        doAsync {
            //服务器获取陌生人
            val getUserInfo = UserManager.getInstance().getAStrangerFromServer(requester)
            uiThread {
                // A null result means the lookup failed, so a failure toast is posted through the
                // event bus.
                if (getUserInfo == null) {
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.add_new_user_failure))
                    return@uiThread
                }
                // A return code of 0 with no queried users is reported with the account-logged-out
                // message, and nothing is sent.
                if (getUserInfo.strangersResponse.result.returnCode == 0 && getUserInfo.getmQueryedUsers() == null) {
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.the_account_was_logout))
                    return@uiThread
                }
                // Looked up locally after the server fetch; if it is null, the friend branch below
                // sends nothing.
                requesterUser = UserManager.getInstance().getUserInfoByName(requester)
                if (notificationType.startsWith("friendsandmucrooms_notification.friend")) {//为好友关系
                    if (!XMPPConnectionManager.getInstance().isEffective) {
                        ToastUtils.showToast(mContext, mContext.getString(StringRes.add_new_user_failure))
                        Log.i("HandleNotificationImpl", "net err")
                        return@uiThread
                    }
                    if (requesterUser != null) {
                        // Same subscription flow as the direct branch, but it uses the jid of the
                        // looked-up user, and requesterUser is read from the field again inside
                        // this block.
                        mViewHandle.doAsync {
                            val res = if (attempt { UserManager.getInstance().sendSubscribeWithResponse(requesterUser?.jid) }.error != null) {
                                Log.i("HandleNotificationImpl", "accept friend request failed, requesterUser?.jid is " + requesterUser?.jid)
                                "1"
                            } else {
                                Log.i("HandleNotificationImpl", "start chat aty")
                                uiThread {
                                    mViewHandle.handleFriendRequestResult(chatMessage, "allow")
                                }
                                "0"
                            }

                            val map = hashMapOf<String, String>()
                            map.put("e", "2")
                            map.put("pn", requesterUser!!.name)
                            map.put("res", res)
                            AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.value)
                        }
                    }
                } else if (notificationType.startsWith("friendsandmucrooms_notification.mucroom")) {//群通知
                    mViewHandle.showLoading()
                    EventBusUtils.sendEvent(HandleJoinGroupRequestEvent(chatMessage, chatMessage.getNotificationBean(), "allow"))
                }
            }
        }

    }

    /**
     * When the jid maps to a server id that is not in friendServers, this shows a dialog naming
     * that id and returns false. The dialog cannot be closed by touching outside it. A null or
     * empty server id, or a known server, returns true.
     */
    fun judgeBoxIsConnect(jid: String): Boolean {
        val serverId = AppConfigManager.getInstance().getServerIdByJid(jid)
        if (!serverId.isNullOrEmpty() && !AppConfigManager.getInstance().friendServers.containsKey(serverId)) {
            val dialog = AKeyDialog(mContext)
            dialog.tip = mContext.getString(StringRes.box_content_60, serverId)
            dialog.setPositiveButton(mContext.getString(StringRes.know)) { view: View -> dismissDialog(dialog, view) }
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            return false
        }
        return true
    }

    /**
     * Mirrors accept but declines with an unsubscribed presence and reports "reject". Unlike
     * accept, requester is always the notification's requester field and is never resolved from
     * the jid.
     */
    override fun reject(chatMessage: ChatMessage) {
        notificationType = chatMessage.notificationBean.notificationType
        requester = chatMessage.notificationBean.requester
        if (StringUtils.isContainsSplicer(requester)) {//别的服务器的陌生人
            if (!judgeBoxIsConnect(chatMessage.notificationBean.requesterJid)) {
                return
            }
            // In this branch reject uses the local user record without a server fetch; if none is
            // found, nothing is sent and no toast is shown.
            requesterUser = UserManager.getInstance().getUserInfoByName(requester)
            if (notificationType.startsWith("friendsandmucrooms_notification.friend")) {//为好友关系
                // The offline case is reported through an event-bus toast rather than a direct
                // ToastUtils call.
                if (!XMPPConnectionManager.getInstance().isEffective) {
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.add_new_user_failure))
                    return
                }
                if (requesterUser != null) {
                    mViewHandle.doAsync {
                        // Failure logs the jid and yields "1"; success tells the view "reject" on
                        // the UI thread and yields "0".
                        val res = if (attempt { UserManager.getInstance().sendSubscribe(Presence.Type.unsubscribed, requesterUser?.jid) }.error != null) {
                            Log.i("HandleNotificationImpl", "rejected friend request failed, requesterUser?.jid is " + requesterUser?.jid)
                            "1"
                        } else {
                            uiThread {
                                mViewHandle.handleFriendRequestResult(chatMessage, "reject")
                            }
                            "0"
                        }

                        // e "3" marks a reject, so a declined request for bob that succeeds logs
                        // {e=3, pn=bob, res=0}.
                        val map = hashMapOf<String, String>()
                        map.put("e", "3")
                        map.put("pn", requesterUser!!.name)
                        map.put("res", res)
                        AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.value)
                    }
                }
            }
            return
        }
        // Same server-fetch path as in accept, with identical null and logged-out checks before
        // any reply is sent.
        doAsync {
            val getUserInfo = UserManager.getInstance().getAStrangerFromServer(requester)
            uiThread {
                if (getUserInfo == null) {
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.add_new_user_failure))
                    return@uiThread
                }
                if (getUserInfo.strangersResponse.result.returnCode == 0 && getUserInfo.getmQueryedUsers() == null) {
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.the_account_was_logout))
                    return@uiThread
                }
                requesterUser = UserManager.getInstance().getUserInfoByName(requester)
                if (notificationType.startsWith("friendsandmucrooms_notification.friend")) {//为好友关系
                    if (!XMPPConnectionManager.getInstance().isEffective) {
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.add_new_user_failure))
                        return@uiThread
                    }
                    if (requesterUser != null) {
                        mViewHandle.doAsync {
                            val res = if (attempt { UserManager.getInstance().sendSubscribe(Presence.Type.unsubscribed, requesterUser?.jid) }.error != null) {
                                Log.i("HandleNotificationImpl", "rejected friend request failed, requesterUser?.jid is " + requesterUser?.jid)
                                "1"
                            } else {
                                uiThread {
                                    mViewHandle.handleFriendRequestResult(chatMessage, "reject")
                                }
                                "0"
                            }
                            val map = hashMapOf<String, String>()
                            map.put("e", "3")
                            map.put("pn", requesterUser!!.name)
                            map.put("res", res)
                            AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.value)
                        }
                    }
                } else if (notificationType.startsWith("friendsandmucrooms_notification.mucroom")) {//群通知
                    // The group rejection is handed off like the accept case, with "reject" as the
                    // action.
                    mViewHandle.showLoading()
                    EventBusUtils.sendEvent(HandleJoinGroupRequestEvent(chatMessage, chatMessage.getNotificationBean(), "reject"))
                }
            }

        }
    }
}
