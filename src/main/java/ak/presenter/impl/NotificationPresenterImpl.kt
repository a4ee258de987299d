package ak.presenter.impl

import ak.im.module.ChatMessage
import ak.im.sdk.manager.NotificationManger
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.XMPPConnectionManager
import im.utils.AkeyChatUtils
import im.utils.DateUtils
import app.presenter.NotificationPresenter
import app.view.ChatListView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Loads the notifications of the view's list type from the local store, ten a page, newest first.
 */
class NotificationPresenterImpl(private val view: ChatListView) : NotificationPresenter {

    companion object {
        private const val PAGE_SIZE = 10
    }

    /**
     * How many notifications the list holds, which is where the next page starts.
     */
    private var loadedCount = 0

    override fun loadNotifications() {
        NotificationManger.instance.queryNotificationListWithRx(0, PAGE_SIZE, view.notificationListType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(view.bindAutoDispose<List<ChatMessage>>())
                .subscribe({
                    loadedCount = it.size
                    view.refreshData(it)
                }, {
                    AkeyChatUtils.logException(it)
                    view.refreshData(null)
                })
    }

    override fun loadNextPage() {
        NotificationManger.instance.queryNotificationListWithRx(loadedCount, PAGE_SIZE, view.notificationListType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(view.bindAutoDispose<List<ChatMessage>>())
                .subscribe({
                    loadedCount += it.size
                    view.addData(it)
                }, {
                    AkeyChatUtils.logException(it)
                })
    }

    /**
     * Clears the unread count of the notification session, on the server too when connected.
     */
    override fun clearUnread() {
        val with = NotificationManger.instance.notificationWith
        val time = DateUtils.getRightTime().toString()
        Observable.fromCallable {
            if (XMPPConnectionManager.getInstance().isEffective) {
                SessionManager.getInstance().cleanUnreadMsgOnRemoteAndLocalByWith(with, 0, time)
            } else {
                SessionManager.getInstance().updateSessionUnreadCountByWith(with, 0, time)
            }
            true
        }.subscribeOn(Schedulers.io()).subscribe({}, { AkeyChatUtils.logException(it) })
    }

    /**
     * The same type prefixes the local query filters by: every notification for the "all" list.
     */
    override fun isCurrentPageMsg(message: ChatMessage): Boolean {
        val prefix = when (view.notificationListType) {
            "type_notification_fragment_friend" -> "friendsandmucrooms_notification.friend"
            "type_notification_fragment_group" -> "friendsandmucrooms_notification.mucroom"
            "type_notification_fragment_complaint" -> "friendsandmucrooms_notification.complain"
            else -> return true
        }
        return message.type?.startsWith(prefix) == true
    }
}
