package ak.im.sdk.manager

import ak.im.module.ChatMessage
import io.reactivex.Observable

/**
 * The approval notices: the messages of the approval notice session, newest first.
 */
class ApprovalNotificationManger private constructor() {

    companion object {
        private val single: ApprovalNotificationManger by lazy { ApprovalNotificationManger() }

        @JvmStatic
        fun getInstance(): ApprovalNotificationManger = single
    }

    /** The session of the approval notices, on the account's server. */
    val approvalNotificationWith: String
        get() = "notification_approval@notification." + AccountManager.getInstance().server.xmppDomain

    /** count notices after the newest offset ones. */
    fun queryApprovalNotificationListWithRx(offset: Int, count: Int): Observable<MutableList<ChatMessage>> {
        return Observable.fromCallable {
            MessageManager.getInstance().queryForList(
                MessageManager.getInstance().getChatMessageRowMapper(),
                "SELECT * FROM im_msg_his WHERE chatType = ? AND status != ? ORDER BY timestamp DESC LIMIT ?, ?",
                arrayOf("approval_notice", "hide", offset.toString(), count.coerceAtLeast(0).toString())
            ).toMutableList()
        }
    }
}
