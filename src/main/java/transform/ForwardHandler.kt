package transform

import ak.im.callback.DownloadListener
import ak.im.module.ChatMessage
import ak.im.sdk.manager.DownloadManager
import ak.im.sdk.manager.MessageManager
import ak.im.uitls.newtransform.AKCForwardModel
import ak.im.uitls.newtransform.NewTransformData
import ak.application.AKApplication
import callback.ForwardResult
import im.utils.FileUtil
import im.utils.Log
import java.util.Collections

/**
 * The steps of one forward that ForwardHandler reports to its owner (AKCForwardCreator).
 */
interface ForwardCallback {
    /** An attachment is not on this device: the owner asks whether to download it first. */
    fun needDownLoad()
    fun downLoading()
    fun downLoadFailed()
    /** Everything is at hand; the copies are being sent. */
    fun waiting()
    fun onSuccess()
    fun onFail(flag: NewTransformData.ForwardFailed)
    fun onCancel()
}

/**
 * One forward task: the model's messages (its contents, else all its forwarded messages) go to
 * the chosen peers through MessageManager.newTransform. Attachments that are not on this device
 * yet are downloaded first, once the owner agreed (prepare with ask false); each finished
 * download is reported with remindOneMsgFinish, and the copies leave when none is left.
 */
class ForwardHandler(private val model: AKCForwardModel, private val callback: ForwardCallback, val taskName: String) {

    var chooseMore = false
    private var peers: Array<String> = arrayOf()
    private var messages: List<ChatMessage> = emptyList()
    private val downloading: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    /**
     * Starts the forward to peers. With ask, a missing attachment stops here with needDownLoad;
     * keepOpen (whether the owner's screen stays open afterwards) is the owner's business.
     */
    @Suppress("UNUSED_PARAMETER")
    fun prepare(peers: Array<String>, ask: Boolean, keepOpen: Boolean = false) {
        this.peers = peers
        messages = model.contents?.map { it.message } ?: model.forwarded?.values?.flatMap { it.asList() } ?: emptyList()
        if (messages.isEmpty() || peers.isEmpty()) {
            callback.onFail(NewTransformData.ForwardFailed.NO_CONTENT)
            return
        }
        val missing = messages.filter { it.attachment != null && !FileUtil.checkPathValid(it.attachment.srcUri) }
        if (missing.isEmpty()) {
            send()
            return
        }
        if (ask) {
            callback.needDownLoad()
            return
        }
        downloading.clear()
        missing.forEach { downloading.add(it.uniqueId) }
        callback.downLoading()
        for (message in missing) {
            DownloadManager.getInstance().addDownloadFileRunnable(message, message.uniqueId, null, object : DownloadListener {
                override fun onRecvProgress(current: Long, total: Long, url: String?): Boolean = true

                override fun onRecvResult(result: Boolean, url: String?, reason: String?) {
                    if (result) {
                        remindOneMsgFinish(message.uniqueId)
                    } else if (synchronized(downloading) { downloading.remove(message.uniqueId).also { if (it) downloading.clear() } }) {
                        Log.w(TAG, "$taskName download failed:$reason")
                        callback.downLoadFailed()
                    }
                }

                override fun receiveFileName(fileName: String?) {
                }
            })
        }
    }

    /** The attachment of the message with this unique id is on this device now. */
    fun remindOneMsgFinish(id: String) {
        if (synchronized(downloading) { downloading.remove(id) && downloading.isEmpty() }) {
            send()
        }
    }

    private fun send() {
        callback.waiting()
        MessageManager.getInstance().newTransform(AKApplication.appContext, messages, null, object : ForwardResult {
            override fun onSuccess() {
                callback.onSuccess()
            }

            override fun onFailed() {
                callback.onFail(NewTransformData.ForwardFailed.SEND_FAILED)
            }
        }, ArrayList<Any>(peers.asList()), chooseMore)
    }

    companion object {
        private const val TAG = "ForwardHandler"
    }
}
