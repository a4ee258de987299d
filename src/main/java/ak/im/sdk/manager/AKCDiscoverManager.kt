package ak.im.sdk.manager

import ak.im.module.AKCDiscoverGlobal
import ak.im.module.AKCDiscoverInstance
import ak.im.module.AKCDiscoverNode
import ak.im.uitls.AKCCheckPoint
import com.google.gson.Gson
import im.utils.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import model.NodeScoreRecord

/**
 * Finds the server of an id (the search key the user typed, or the stored server id): asks the
 * discovery nodes for the server's instance, then reaches the server through the instance's
 * access entries, best first. The answer goes to the caller on the main thread.
 */
class AKCDiscoverManager private constructor() {

    companion object {
        private const val TAG = "DISCOVER|AKCDiscoverManager"

        private val single: AKCDiscoverManager by lazy { AKCDiscoverManager() }

        @JvmStatic
        fun getInstance(): AKCDiscoverManager = single

        /** Reports the nodes that failed a probe or a lookup to the log service. */
        @JvmStatic
        fun upLoadDiscoverError(serverId: String?, type: String, records: List<NodeScoreRecord>) {
            if (records.isEmpty()) {
                return
            }
            try {
                AKCCheckPoint.aliyunLog(
                    mapOf(
                        "t" to type,
                        "id" to (serverId ?: ""),
                        "msg" to Gson().toJson(records)
                    ),
                    AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_APPERROR.value
                )
            } catch (e: Exception) {
                Log.w(TAG, "upload discover error failed:" + e.message)
            }
        }
    }

    /** The same instance, under the names the Java callers use. */
    object Holder {
        @JvmStatic
        fun getInstance(): AKCDiscoverManager = AKCDiscoverManager.getInstance()
    }

    object InstanceHolder {
        @JvmStatic
        fun getInstance(): AKCDiscoverManager = AKCDiscoverManager.getInstance()
    }

    /** The key of the last lookup; the discovery instance is cached under it. */
    var lastServerSearchKey: String = ""

    /**
     * Looks up searchKey and hands the answer to callback on the main thread. Error code -1 means
     * success, with the server in the answer. A cached instance is used unless refresh is true.
     */
    @JvmOverloads
    fun getServer(
        searchKey: String,
        environment: Int,
        callback: (AKCDiscoverGlobal.DiscoverServerResponse) -> Unit,
        refresh: Boolean = false
    ) {
        lastServerSearchKey = searchKey
        Observable.fromCallable { discover(searchKey, environment, refresh) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback(it) }, {
                Log.e(TAG, "discover failed:" + it.message)
                callback(AKCDiscoverGlobal.DiscoverServerResponse(false, null,
                    AKCDiscoverGlobal.DiscoverError(300007, it.message ?: "")))
            })
    }

    /** The lookup itself, on the calling thread. */
    fun discover(searchKey: String, environment: Int, refresh: Boolean): AKCDiscoverGlobal.DiscoverServerResponse {
        var error = AKCDiscoverGlobal.DiscoverError(300007, "")
        var discoverInstance: AKCDiscoverInstance? =
            if (refresh) null else AKCDiscoverInstance.queryDiscoverInstanceBy(searchKey)
        if (discoverInstance == null || discoverInstance.server_net_info.isEmpty()) {
            val failed = ArrayList<NodeScoreRecord>()
            for (node in AKCDiscoverNode.loadNodesSync().sortedByDescending { it.detectScore }) {
                val res = node.queryDiscoverInstance(environment, searchKey)
                if (res.error.code == -1 && res.instance != null) {
                    discoverInstance = res.instance
                    break
                }
                error = res.error
                failed.add(NodeScoreRecord(node.id, node.detectScore))
                // the server's own answer (e.g. 300004, no such server), not a failure to reach a
                // node: the other nodes would answer the same
                if (res.error.code !in setOf(300001, 300003, 300005, 300006, 300007, 600001)) break
            }
            upLoadDiscoverError(searchKey, "discovery", failed)
        }
        val found = discoverInstance
            ?: return AKCDiscoverGlobal.DiscoverServerResponse(false, null, error)
        val nets = found.server_net_info
        val best = found.bestAccessServerNetInfo
        val order = if (best in nets.indices) listOf(nets[best]) + nets.filterIndexed { i, _ -> i != best } else nets
        var res = AKCDiscoverGlobal.DiscoverServerResponse(false, null, error)
        for (net in order) {
            res = net.accessServer(searchKey, true)
            if (res.error.code == -1 && res.server != null) {
                return res
            }
        }
        return res
    }

    /**
     * After the server said that nodes are switching: looks the current server up again and
     * tells callback whether its address changed (the connection must then be made again).
     * jidList names the switching servers; an empty list means the current one.
     */
    fun checkServer(callback: (Boolean) -> Unit, jidList: List<String>) {
        val config = AppConfigManager.getInstance()
        val current = config.server
        val serverId = config.serverId
        if (current == null || serverId.isEmpty() || (jidList.isNotEmpty() && !jidList.contains(serverId))) {
            callback(false)
            return
        }
        Observable.fromCallable { discover(serverId, 1, true) }
            .subscribeOn(Schedulers.io())
            .subscribe({ res ->
                val server = res.server
                val changed = res.error.code == -1 && server != null &&
                        (server.xmppIP != current.xmppIP || server.xmppPort != current.xmppPort)
                if (changed) {
                    config.setAndSaveServerInfo(server)
                }
                callback(changed)
            }, {
                Log.e(TAG, "check server failed:" + it.message)
                callback(false)
            })
    }
}
