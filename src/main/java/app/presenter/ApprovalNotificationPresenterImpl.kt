/*
 * Presents the approval-notification conversation: it loads notification messages in pages of 20,
 * shows them at once, then refreshes them from the server. For the first page the data goes from a
 * local query on an IO thread, through a lookup that requests unknown users, to the view on the
 * main thread, then back to IO. There it checks message status and merges in server messages
 * before the view is refreshed a second time. `messagePool` is shared by the status check and the
 * merge, and each of them clears and refills it. `destroy` clears every pending subscription.
 */
package app.presenter

import ak.im.module.AKSessionBean
import ak.im.module.ChatMessage
import ak.im.module.MessagePool
import ak.im.module.User
import ak.im.sdk.manager.ApprovalNotificationManger
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.WorkflowManager
import ak.im.sdk.manager.XMPPConnectionManager
import im.utils.AkeyChatUtils
import im.utils.DateUtils
import im.utils.Log
import app.contract.ApprovalPresenter
import app.rx.RxObserver
import app.view.ChatMessageListView
import android.annotation.SuppressLint
import com.google.gson.internal.LinkedTreeMap
import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * @description 默认加载20条显示，然后更新消息状态并合并服务器消息
 */
class ApprovalNotificationPresenterImpl (private val view: ChatMessageListView): ApprovalPresenter{

    companion object{
        private const val TAG = "ApprovalNotificationPresenterImpl"
    }

    /**
     * Count of extra pages loaded since the last successful first-page load; `loadNextPage` uses
     * it to work out its offset.
     */
    private var pageCount = 0
    private var nextOffset = 0
    private val disposables = CompositeDisposable()

    private val messagePool = MessagePool()

    /**
     * Read once, when the presenter is built; when it is null, the status pull and the server
     * merge both fall back to returning the local list.
     */
    private val session: AKSessionBean? = SessionManager.getInstance().getAKSession(ApprovalNotificationManger.getInstance().approvalNotificationWith)

    /**
     * Only `mergeServerMessages` appends to it, so it stays empty until a server pull returns
     * messages.
     */
    private val messages = mutableListOf<ChatMessage>()

    private fun isConnected(): Boolean {
        return XMPPConnectionManager.getInstance().isEffective
    }

    /**
     * When connected, unread is cleared both remotely and locally; offline, only the local session
     * count is reset to 0. Both stamp the current time.
     */
    override fun clearUnread() {
        if (isConnected()){
            SessionManager.getInstance().cleanUnreadMsgOnRemoteAndLocalByWith(getWith(),0,DateUtils.getRightTime().toString())
        }else{
            SessionManager.getInstance().updateSessionUnreadCountByWith(getWith(),0,DateUtils.getRightTime().toString())
        }
    }

    override fun destroy() {
        disposables.clear()
    }

    private fun getWith() : String {
        return ApprovalNotificationManger.getInstance().approvalNotificationWith
    }


    /**
     * The view is refreshed twice: first with the local page, then after the server merge.
     */
    override fun loadApprovals() {
        val disposable = ApprovalNotificationManger.getInstance().queryApprovalNotificationListWithRx(0, 20)
                .subscribeOn(Schedulers.io())
                .map {  //查询所有和陌生人相关的人员信息
                    loadStrangerUsers(it)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .map{view.refreshData(it)}  //默认先显示
                .observeOn(Schedulers.io())
                .map{updateMessageStatus(it as MutableList<ChatMessage>)} //更新消息状态
                .observeOn(Schedulers.io())
                .map{mergeServerMessages(it)}  //查询并且合并服务器消息
                .map {  //查询合并后消息中陌生人的人员信息
                    loadStrangerUsers(it)
                }.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The second refresh happens only once some server pull has filled `messages`.
                    if (messages.lastOrNull() != null) {
                        view.refreshData(it)
                    }
                    // A fresh first page restarts paging, so the next `loadNextPage` asks for
                    // offset 20.
                    pageCount = 0
                }, {
                       AkeyChatUtils.logException(it)
                })

        // 把当前disposable添加到合集中.
        disposables.add(disposable)

        // Logged as soon as the chain is subscribed, not when it finishes.
        Log.i(TAG, "load-msg-complete")
    }

    override fun loadNextPage() {
        // Example: with pageCount 0 the offset is 20; after success pageCount is 1, so the next
        // offset is 40.
        nextOffset=(pageCount+1)*20
        val disposable = ApprovalNotificationManger.getInstance().queryApprovalNotificationListWithRx(nextOffset, 20)
                .subscribeOn(Schedulers.io())
                .map {  //查询所有和陌生人相关的人员信息
                    loadStrangerUsers(it)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .map { view.addData(it) }   //默认先显示
                .observeOn(Schedulers.io())
                .map{updateMessageStatus(it as MutableList<ChatMessage>)} //更新消息状态
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    pageCount++
                }, {
                       AkeyChatUtils.logException(it)
                })
        // 把当前disposable添加到合集中.
        disposables.add(disposable)
    }

    /**
     * 服务器返回的消息和数据库消息合并
     */
    private fun mergeServerMessages(list: MutableList<ChatMessage>): MutableList<ChatMessage> {
        // Offline, the local list is returned unchanged.
        if (!isConnected()) {
            return list
        }
        messagePool.clear()
        for (msg in list) {
            messagePool.addOneMessage(msg)
        }
        val session = this.session ?: return list
        var isPull = false
        // The pull always starts at the session's newest sequence number and counts backwards.
        var lastSeqNo = session.lastMessageSeqNo
        var pullMsgsLength = 20L

        // Synced means the newest local message has reached the session's last sequence number; an
        // empty pool is never synced.
        val isSyncedDone = messagePool.size() != 0 && messagePool.biggestSeqNOMessage.mSeqNO >= session.lastMessageSeqNo
        if (!isSyncedDone) {
            isPull = true
        }

        if (messagePool.size() == 0) {
            // With nothing local, the whole session is requested, e.g. first 1 and last 100 gives
            // 100.
            pullMsgsLength = session.lastMessageSeqNo - session.firstMessageSeqNo + 1
        } else {
            // Example: last 100 and newest local 70 gives 30, which replaces the default 20; with
            // newest local 95 the gap is 5, so 20 is kept.
            val alreadyHasMsgsLength = session.lastMessageSeqNo - messagePool.biggestSeqNOMessage.mSeqNO
            if (alreadyHasMsgsLength > pullMsgsLength) {
                pullMsgsLength = alreadyHasMsgsLength
            }
        }

        if (isPull) {
            // The negative count asks for messages before `lastSeqNo`.
            val serverMessages = MessageManager.pullSingleChatMessage(session.sessionId, lastSeqNo, (-pullMsgsLength).toInt(),"approval_notice")
            if (serverMessages != null && serverMessages.size > 0) {
                // The local page is replaced by at most the first 20 server messages, while every
                // pulled message goes into `messages`.
                list.clear()
                //构造新的数据
                for (i in 1..20) {
                    if (serverMessages.size < i) break

                    val msg = serverMessages[i - 1]

                    list.add(msg)
                }
                //add to data list
                messages.addAll(serverMessages)

            }
        }
        return list
    }


    /**
     * 拉取所有消息的状态改变
     */
    private fun pullStatusChanges(startSeqNo: Long, endSeqNo: Long) {
        // Work runs on IO and results arrive on the main thread; the subscription is stored so
        // that `destroy` can cancel it.
        Observable.create(ObservableOnSubscribe<List<ChatMessage>> { pullStatusInRange(startSeqNo, endSeqNo, it) }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).doOnSubscribe { disposables.add(it) }.subscribe(object :RxObserver<List<ChatMessage>>(){
                    override fun onNext(statusList: List<ChatMessage>) {
                        for (message in statusList) {
                            val msgUniqueId = message.uniqueId
                            val msgInPool = messagePool.getOneMessage(msgUniqueId)
                            if (msgInPool == null) {
                                Log.w(TAG, "msgInPool is empty,some error happen,this msg should be exist in message pool：" + msgUniqueId)
                                continue
                            }
                            val status = message.status
                            // Only "delete" and "hide" statuses act, by removing the message from
                            // the pool and the view; other statuses are ignored.
                            if ("delete" == status || "hide" == status) {
                                messagePool.removeOneMessage(msgUniqueId)
                                view.deleteMessage(msgInPool)
                            }
                        }
                        // Called once per batch, after all removals.
                        view.notifyDataChanged()
                    }
                })

    }


    /**
     * Emits the status list for the range once, if the server returns one; with no session it
     * emits nothing.
     */
    private fun pullStatusInRange(startSeqNo: Long, endSeqNo: Long, subscriber: ObservableEmitter<List<ChatMessage>>) {
        if (session == null) {
            Log.w(TAG, "session info is null")
            return
        }
        val messages = MessageManager.pullChatMessageStatus(session.sessionId, startSeqNo, endSeqNo)
        if (messages != null) {
            subscriber.onNext(messages)
        }
        subscriber.onComplete()
    }


    private fun updateMessageStatus(list: MutableList<ChatMessage>): MutableList<ChatMessage> {
        if (session == null) {
            Log.w(TAG, "updateMsgsStatus session is null")
            return list
        }
        if (!isConnected()) {
            Log.w(TAG, "updateMsgsStatus network is not available")
            return list
        }
        // An empty list is skipped, because the pool would have no smallest or biggest message.
        if (list.size == 0) {
            Log.w(TAG, "updateMsgsStatus list is empty")
            return list
        }
        messagePool.clear()
        for (msg in list) {
            messagePool.addOneMessage(msg)
        }
        // The pool range spans the lowest to the highest sequence number on the page, and the pull
        // runs asynchronously.
        pullStatusChanges(messagePool.smallestSeqNOMessage.mSeqNO, messagePool.biggestSeqNOMessage.mSeqNO)
        return list
    }


    /**
     * Adds to `list` the value of every field whose workflow definition has type "user" and which
     * no cached user matches; fields with no definition count as type "" and are skipped. The same
     * id may be added more than once.
     */
    private fun collectUnknownUsers(workId:String, list: ArrayList<String>, data: LinkedTreeMap<*, *>) {
        for (key in data.keys) {
            val userId = data[key].toString()
            val field = WorkflowManager.getInstance().getBaseFieldByWorkflowIdAndFieldId(workId,key as String)
            val fieldType = field?.type ?: ""
            val userInfo = if (fieldType == "user") {
                //是否存在user的资料
                UserManager.getInstance().getUserInfoByName(userId , false, false)
            }else{
                null
            }
            if (fieldType == "user" && userInfo == null) {
                list.add(userId)
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun loadStrangerUsers(chatMessageList: List<ChatMessage>):List<ChatMessage>{
        // Returns its input unchanged in every case; the lookup only has a side effect.
        if(chatMessageList==null || chatMessageList.size==0) return chatMessageList
        val mgr = UserManager.getInstance()
        val list = arrayListOf<String>() //存储需要查询的id
        for (msg in chatMessageList) {
            val author = mgr.getUserInfoByName(msg.approvalNoticeInfo.author,false,false)
            if (author == null) {
                list.add(msg.approvalNoticeInfo.author)
            }
            if(msg.approvalNoticeInfo.data==null) continue
            val data = msg.approvalNoticeInfo.data as LinkedTreeMap<*, *>
            val workflowId = msg.approvalNoticeInfo.workflowdefineid
            collectUnknownUsers(workflowId,list, data)
        }
        if (list.size > 0) {
            // Fire-and-forget: the found strangers reach the in-memory cache later, so a display
            // already made may lack them.
            disposables.add(UserManager.getInstance().queryStrangerUser(list)
                    .subscribe({ addStrangersToRam(it) }, { AkeyChatUtils.logException(it) }))
        }
        return chatMessageList
    }

    private fun addStrangersToRam(list: List<User>) {
        for (u in list) {
            UserManager.getInstance().addOneStrangerIntoRam(u)
        }
    }

}
