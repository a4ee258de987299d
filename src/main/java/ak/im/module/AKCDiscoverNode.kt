/*
 * Keeps a list of discovery nodes in a key-value store, probes each node to keep a running timing
 * score, and asks a chosen node to resolve a server key into a discovery instance. The companion
 * reads the node list back from a stored JSON id list, falling back to a built-in JSON list when
 * nothing usable is cached. It also saves and clears that list, and can fetch a fresh list from a
 * central host. detectBackground loads the list, schedules staggered detect calls and reports
 * every failure once the last probe finishes. Each node writes itself under a prefix plus its id
 * whenever its score changes, but only ids present in the stored id list are read back by
 * loadNodesSync. queryDiscoverInstance makes a blocking HTTPS request to one node, merges the
 * reply with the previously cached instance's scores and returns status flags or an error code.
 */
package ak.im.module

import ak.application.AKApplication
import ak.db.KeyValueStorage.KV
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import im.utils.AkeyChatUtils
import im.utils.HttpURLTools
import im.utils.Log
import android.annotation.SuppressLint
import android.os.Build
import android.text.TextUtils
import api.ApiProvider
import app.ids.AppContextHolder
import ak.im.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import model.NodeListResponse
import model.NodeScoreRecord
import app.net.NetworkUtils
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.StreamResetException
import retrofit2.HttpException
import app.rx.RxObserver

/**
 * Gson-mapped node record: fields with SerializedName follow the server's JSON keys, while the
 * detect counters below are local state that save() also serializes, so they survive reloads.
 */
class AKCDiscoverNode {
    companion object {
        const val INDEBUG = false
        const val TAG = "DISCOVER|AKCDiscoverNode"

        @SuppressLint("CheckResult")
        fun detectBackground(once: Int, uploadLog: Boolean = false) {
            // Becomes true once any failing node has reached 5 consecutive failures; it is only
            // ever set, never reset within a pass, and read by the last callback.
            var update = false
            val catchError = ArrayList<NodeScoreRecord>()
            // Set to the node count before any probe is scheduled, so the decrement that reaches
            // zero marks the final probe, whichever node it belongs to.
            val remaining = AtomicInteger(0)
            loadNodes()
                .subscribeOn(Schedulers.io()).map {
                    // Ascending success count, so the least successful nodes are probed first;
                    // sortedBy is stable, so ties keep the cached order.
                    val nodesOrdered = it.sortedBy { node ->
                        node.detectSuccessCount
                    }
                    remaining.set(nodesOrdered.size)
                    for ((index, value) in nodesOrdered.withIndex()) {
                        // Only the last probe to finish triggers the upload and the optional
                        // online refresh. catchError and update are shared across all scheduled
                        // probes so that the last callback sees every earlier result.
                        // Probes are staggered one node per "once" seconds. With once = 3 and four
                        // nodes, they start at 0, 3, 6 and 9 s.
                        Observable.timer(index * once.toLong(), TimeUnit.SECONDS, Schedulers.io())
                            .subscribe {
                                Log.d(
                                    TAG,
                                    "detectBackground:${value.id}，IN THREAD:${Thread.currentThread().name}"
                                )
                                // A false emission means the probe failed. detect returns true
                                // without probing when probing is skipped or the device is
                                // offline, and such nodes count as successes here.
                                value.detect(true).subscribe({ b -> synchronized(catchError) {
                                    if (!b) {
                                        catchError.add(NodeScoreRecord(value.id, value.detectScore))
                                        // Example: a node whose failure count reaches 5 in this
                                        // probe sets update; a later success elsewhere does not
                                        // clear it.
                                        if (!update) update = value.detectFailedCount >= 5
                                    }
                                    if (remaining.decrementAndGet() == 0) {
                                        // The upload is keyed by the server's enterprise id when a
                                        // server config exists, otherwise by the server id, and
                                        // carries the id and current score of each node that
                                        // failed in this pass.
                                        AKCDiscoverManager.upLoadDiscoverError(
                                            (if (AppConfigManager.getInstance().server != null) {
                                                AppConfigManager.getInstance().server.enterpriseId
                                            } else {
                                                AppConfigManager.getInstance().serverId
                                            }
                                        ), "detect", catchError)
                                        catchError.clear()
                                        // The node list is fetched again only when the device is
                                        // physically online, the caller passed uploadLog, and some
                                        // node reached 5 failures in a row (a success resets the
                                        // count to 0).
                                        if (NetworkUtils.isNetWorkAvailableInPhysical() && uploadLog && update) {
                                            updateNodesOnline().subscribe()
                                        }
                                    }
                                } }, { synchronized(catchError) {
                                    // An error from detect is handled exactly like a false result,
                                    // including the countdown, so an erroring probe cannot stop
                                    // the final upload.
                                    catchError.add(NodeScoreRecord(value.id, value.detectScore))
                                    if (!update) update = value.detectFailedCount >= 5
                                    if (remaining.decrementAndGet() == 0) {
                                        AKCDiscoverManager.upLoadDiscoverError(
                                            (if (AppConfigManager.getInstance().server != null) {
                                                AppConfigManager.getInstance().server.enterpriseId
                                            } else {
                                                AppConfigManager.getInstance().serverId
                                            }
                                        ), "detect", catchError)
                                        catchError.clear()
                                        if (NetworkUtils.isNetWorkAvailableInPhysical() && uploadLog && update) {
                                            updateNodesOnline().subscribe()
                                        }
                                    }
                                } })
                            }
                    }
                }.subscribe()
        }


        /**
         * Wraps loadNodesSync so that the store is read on whatever scheduler subscribes, which is
         * io in detectBackground; each subscription emits one freshly read list.
         */
        fun loadNodes(): Observable<List<AKCDiscoverNode>> {
            return Observable.create<List<AKCDiscoverNode>> { ob ->
                Log.d(TAG, "loadNotes IN: ${Thread.currentThread().name}")
                ob.onNext(loadNodesSync())
            }
        }

        /**
         * Reads the stored id list, then each node's JSON under the node prefix plus id, keeping
         * the id order and skipping ids with no entry. It falls back to the built-in list when no
         * ids are stored or none of them resolve.
         */
        fun loadNodesSync(): MutableList<AKCDiscoverNode> {

            val nodesCacheKeysString = KV().getString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, "")
            val cachedIds = if (!TextUtils.isEmpty(nodesCacheKeysString)) {
                // Parsed as a raw list; its elements are the strings written by saveNodes as a
                // JSON array of ids.
                Gson().fromJson(
                    nodesCacheKeysString,
                    List::class.java
                ) as List<String>
            } else {
                listOf()
            }
            var nodes = mutableListOf<AKCDiscoverNode>()
            if (cachedIds.isEmpty()) {
                Log.d(TAG, "init nodes use def config")
                // Falling back also rewrites the stored id list to the built-in node ids, via
                // saveNodes.
                saveNodes(AKCDiscoverNode.defaultNode(),nodes)
            } else {
                Log.d(TAG, "init nodes use cache")
                for (id in cachedIds) {
                    val nodejson = KV().getString(AKCDiscoverGlobal.NODE_CACHE_PERFIX + id, "")
                    if (!TextUtils.isEmpty(nodejson)) {
                        val node =
                            Gson().fromJson(nodejson, AKCDiscoverNode::class.java)
                        if (node != null) nodes.add(node)
                    }
                }
                // Ids were stored but every entry was missing, for example after the per-node keys
                // were removed, so the built-in list is used instead.
                if (nodes.isEmpty()) {
                    saveNodes(AKCDiscoverNode.defaultNode(),nodes)
                }
            }
            Log.d(TAG, "nodes size is ${nodes.size},nodes:" + nodes)

            return nodes
        }


        /**
         * Parses a JSON array of nodes, appends the nodes to the given list and stores the ids of
         * the whole list, including anything it already held. Unlike the list overload it writes
         * no per-node entries; those appear only when a node calls save, for example after a
         * probe.
         */
        fun saveNodes(nodejsons: String, nodes: MutableList<AKCDiscoverNode>): Boolean {

            nodes.addAll(Gson().fromJson<MutableList<AKCDiscoverNode>>(nodejsons, object : TypeToken<MutableList<AKCDiscoverNode>>() {}.type))
            val nodesCacheKeysStringOld =
                KV().getString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, "")


            val ids = nodes.map{it.id}
            val idsJson = Gson().toJson(ids)



            KV().putString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, idsJson)
            // True only when the stored id JSON is identical, that is, the same ids in the same
            // order: ["a","b"] against ["b","a"] returns false.
            return nodesCacheKeysStringOld == idsJson
        }
        /**
         * Takes the built-in list and overrides the first node's address, then stores every node
         * and the id list. For "host:9000" the ip becomes "host" and both ports become "9000";
         * without a colon only the ip changes.
         */
        fun saveTestDiscoveryNodeIpForBnet(ip: String) {
            val nodes = Gson().fromJson<MutableList<AKCDiscoverNode>>(
                AKCDiscoverNode.defaultNode(), object : TypeToken<MutableList<AKCDiscoverNode>>() {}.type
            )
            Log.i(TAG, "nodes ip is ${nodes[0].ip}")
            if(ip.contains(":")){
                val ipPort = ip.split(":")
                nodes[0].ip = ipPort[0]
                // Both ports get the same value, and httpPort reads the https entry, so this is
                // the port that probes and queries use.
                nodes[0].discoveryServerNodePort.http = ipPort[1]
                nodes[0].discoveryServerNodePort.https = ipPort[1]
            }else{
                nodes[0].ip = ip
            }
            AKCDiscoverNode.saveNodes(nodes)
        }
        /**
         * Asks the central host for top-level loadBalance nodes and stores them. It emits true
         * when the stored id list changed and false when it stayed the same; failures arrive as
         * DiscoverGlobalException with a numeric code.
         */
        fun updateNodesOnline(): Observable<Boolean> {

            return Observable.create<Boolean> { result ->
                if (AppConfigManager.getInstance().allowFindSatellite) {
                    result.onComplete()
                    return@create
                }

                val params = JsonObject()
                params.addProperty("nodeParentId", 0)
                params.addProperty("nodeType", "loadBalance")

                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    params.toString()
                )
                ApiProvider(
                    "https://${AppConfigManager.getInstance().ossCenterHost}/",
                    false,
                    false
                )
                    .getAKAPI(10)
                    .updateNodes(body)
                    .subscribe(object : RxObserver<NodeListResponse>() {
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            e.printStackTrace()
                            Log.i(TAG, "updateNodesOnline error is ${e.message}")

                            // 200007 stays the code when no branch below matches. Offline is
                            // tested first, so an offline device reports 600001 even for HTTP or
                            // certificate errors.
                            var error =
                                AKCDiscoverGlobal.DiscoverError(200007, AppContextHolder.get().getString(R.string.login_failed_hint_17))

                            if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
                                error.code = 600001
                                error.description = AppContextHolder.get().getString(R.string.login_failed_hint_8)
                            } else if (e is HttpException) {
                                error.code = 210000
                                error.description = AppContextHolder.get().getString(R.string.login_failed_hint_20, e.code().toString())
                                // Each classified failure is logged with the current location
                                // under "l" and its code under "t".
                                AKCCheckPoint.aliyunLog(
                                    mapOf(
                                        "l" to AKCDiscoverInstance.currentLocation.toString(),
                                        "t" to "200002"
                                    ),
                                    AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value
                                )
                            } else if (AkeyChatUtils.IsOrContainCertificateException(e)) {
                                error.code = 200005
                                error.description = AppContextHolder.get().getString(R.string.certificate_failed_node)
                                AKCCheckPoint.aliyunLog(
                                    mapOf(
                                        "l" to AKCDiscoverInstance.currentLocation.toString(),
                                        "t" to "200005"
                                    ),
                                    AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value
                                )
                            } else if (AkeyChatUtils.IsCertificateDateValidException(e)) {
                                error.code = 200006
                                error.description = AppContextHolder.get().getString(R.string.local_certificate_failed)
                                AKCCheckPoint.aliyunLog(
                                    mapOf(
                                        "l" to AKCDiscoverInstance.currentLocation.toString(),
                                        "t" to "200006"
                                    ),
                                    AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value
                                )
                            } else {
                                AKCCheckPoint.aliyunLog(
                                    mapOf(
                                        "l" to AKCDiscoverInstance.currentLocation.toString(),
                                        "t" to "200007"
                                    ),
                                    AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value
                                )
                            }
                            // The observer only maps the error; the caller sees a single onError
                            // carrying the chosen code and description.
                            result.onError(AKCDiscoverGlobal.DiscoverGlobalException(error))
                        }


                        override fun onNext(t: NodeListResponse) {
                            // Success needs both code 200 and a non-empty list; a 200 with no data
                            // falls into the error branch as 200004.
                            if (t.code == 200 && t.data.isNotEmpty()) {
                                // saveNodes returns true when the ids are unchanged, so needretry
                                // is true exactly when the stored list changed.
                                val needretry = !AKCDiscoverNode.Companion.saveNodes(t.data)
                                Log.i(TAG, "updateNodesOnline need retry is ${needretry}")
                                result.onNext(needretry)
                            } else {
                                val e = AKCDiscoverGlobal.DiscoverError(200002, t.message)
                                // 500 keeps 200002 with a fixed message; an empty message or code
                                // 200 becomes 200004; anything else keeps 200002 with the server's
                                // message.
                                if (t.code == 500) {
                                    e.description = AppContextHolder.get().getString(R.string.login_failed_hint_18)
                                } else if (t.message.isNullOrEmpty() || t.code == 200) {
                                    e.code = 200004
                                    e.description = AppContextHolder.get().getString(R.string.login_failed_hint_4)
                                }
                                // Positive codes are logged offset by 210000, so 404 is logged as
                                // "210404"; zero or negative codes are logged as "200002".
                                if (t.code > 0) {
                                    AKCCheckPoint.aliyunLog(
                                        mapOf(
                                            "l" to AKCDiscoverInstance.currentLocation.toString(),
                                            "t" to (t.code + 210000).toString()
                                        ),
                                        AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value
                                    )
                                } else {
                                    AKCCheckPoint.aliyunLog(
                                        mapOf(
                                            "l" to AKCDiscoverInstance.currentLocation.toString(),
                                            "t" to "200002"
                                        ),
                                        AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value
                                    )
                                }
                                result.onError(AKCDiscoverGlobal.DiscoverGlobalException(e))
                            }
                        }

                    })
            }
        }

        /**
         * Reads the id list before removing its key, since the ids name the per-node keys to
         * delete. Afterwards loadNodesSync falls back to the built-in list.
         */
        fun clearNodesCache() {
            val kv = KV()
            val CACHEKEY = AKCDiscoverGlobal.NODES_IDS_CACHE_KEY
            val nodesCacheKeysString = kv.getString(CACHEKEY, "")
            val cachedIds =
                if (!TextUtils.isEmpty(nodesCacheKeysString)) Gson().fromJson(
                    nodesCacheKeysString,
                    List::class.java
                ) as List<String> else listOf()
            KV().remove(CACHEKEY)
            for (id in cachedIds) {
                KV().remove(AKCDiscoverGlobal.NODE_CACHE_PERFIX + id)
            }
        }

        /**
         * Writes every node's own entry first and then the id list, so each stored id has an entry
         * to load; the return value has the same meaning as in the string overload.
         */
        fun saveNodes(list: List<AKCDiscoverNode>): Boolean {
            val nodesCacheKeysStringOld =
                KV().getString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, "")


            val ids = list.map { it.id }
            val idsJson = Gson().toJson(ids)

            Log.i("nodesdate", "odl is :" + nodesCacheKeysStringOld)
            Log.i("nodesdate", "new is :" + idsJson)

            for (node in list) {
                node.save()
            }

            KV().putString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, idsJson)
            return nodesCacheKeysStringOld == idsJson
        }

        private fun init(json: String): AKCDiscoverNode {
            return Gson().fromJson(json, AKCDiscoverNode::class.java)
        }


        /**
         * Built-in list of six loadBalance nodes in the server's JSON shape. Each entry's keys map
         * onto the SerializedName fields, with createTime going to creatTime by its alternate
         * name. nodePort matches no field and is ignored, and the numeric dataValid is read into
         * its String field.
         */
        public fun defaultNode(): String {

            return "[{\n" +
                    "\t\"nodeId\": \"1466332767924150273\",\n" +
                    "\t\"nodeParentId\": \"0\",\n" +
                    "\t\"nodeType\": \"loadBalance\",\n" +
                    "\t\"nodeName\": \"香港CLB\",\n" +
                    "\t\"nodeIp\": \"203.0.113.1\",\n" +
                    "\t\"nodePort\": \"8336/8663\",\n" +
                    "\t\"nodeManageIp\": \"\",\n" +
                    "\t\"nodeManagePort\": \"\",\n" +
                    "\t\"nodeLocation\": \"APAC\",\n" +
                    "\t\"nodeVendor\": \"aliyun\",\n" +
                    "\t\"nodeStatus\": \"\",\n" +
                    "\t\"dataValid\": 1,\n" +
                    "\t\"createTime\": \"2021-12-02 17:05:49\",\n" +
                    "\t\"updateTime\": \"2021-12-02 17:05:49\",\n" +
                    "\t\"discoveryServerNodePort\": {\n" +
                    "\t\t\"http\": \"8336\",\n" +
                    "\t\t\"https\": \"8663\"\n" +
                    "\t},\n" +
                    "\t\"nodeParentName\": null\n" +
                    "},{\n" +
                    "\t\"nodeId\": \"1466333754919378946\",\n" +
                    "\t\"nodeParentId\": \"0\",\n" +
                    "\t\"nodeType\": \"loadBalance\",\n" +
                    "\t\"nodeName\": \"华东CLB\",\n" +
                    "\t\"nodeIp\": \"203.0.113.2\",\n" +
                    "\t\"nodePort\": \"8336/8663\",\n" +
                    "\t\"nodeManageIp\": \"\",\n" +
                    "\t\"nodeManagePort\": \"\",\n" +
                    "\t\"nodeLocation\": \"CN\",\n" +
                    "\t\"nodeVendor\": \"aliyun\",\n" +
                    "\t\"nodeStatus\": \"\",\n" +
                    "\t\"dataValid\": 1,\n" +
                    "\t\"createTime\": \"2021-12-02 17:09:44\",\n" +
                    "\t\"updateTime\": \"2021-12-02 17:09:44\",\n" +
                    "\t\"discoveryServerNodePort\": {\n" +
                    "\t\t\"http\": \"8336\",\n" +
                    "\t\t\"https\": \"8663\"\n" +
                    "\t},\n" +
                    "\t\"nodeParentName\": null\n" +
                    "},{\n" +
                    "\t\"nodeId\": \"1466333852801851394\",\n" +
                    "\t\"nodeParentId\": \"0\",\n" +
                    "\t\"nodeType\": \"loadBalance\",\n" +
                    "\t\"nodeName\": \"华北CLB\",\n" +
                    "\t\"nodeIp\": \"203.0.113.3\",\n" +
                    "\t\"nodePort\": \"8336/8663\",\n" +
                    "\t\"nodeManageIp\": \"\",\n" +
                    "\t\"nodeManagePort\": \"\",\n" +
                    "\t\"nodeLocation\": \"CN\",\n" +
                    "\t\"nodeVendor\": \"aliyun\",\n" +
                    "\t\"nodeStatus\": \"\",\n" +
                    "\t\"dataValid\": 1,\n" +
                    "\t\"createTime\": \"2021-12-02 17:10:08\",\n" +
                    "\t\"updateTime\": \"2021-12-02 17:10:08\",\n" +
                    "\t\"discoveryServerNodePort\": {\n" +
                    "\t\t\"http\": \"8336\",\n" +
                    "\t\t\"https\": \"8663\"\n" +
                    "\t},\n" +
                    "\t\"nodeParentName\": null\n" +
                    "},{\n" +
                    "\t\"nodeId\": \"1466334005306744834\",\n" +
                    "\t\"nodeParentId\": \"0\",\n" +
                    "\t\"nodeType\": \"loadBalance\",\n" +
                    "\t\"nodeName\": \"华南CLB\",\n" +
                    "\t\"nodeIp\": \"203.0.113.4\",\n" +
                    "\t\"nodePort\": \"8336/8663\",\n" +
                    "\t\"nodeManageIp\": \"\",\n" +
                    "\t\"nodeManagePort\": \"\",\n" +
                    "\t\"nodeLocation\": \"CN\",\n" +
                    "\t\"nodeVendor\": \"aliyun\",\n" +
                    "\t\"nodeStatus\": \"\",\n" +
                    "\t\"dataValid\": 1,\n" +
                    "\t\"createTime\": \"2021-12-02 17:10:44\",\n" +
                    "\t\"updateTime\": \"2021-12-02 17:10:44\",\n" +
                    "\t\"discoveryServerNodePort\": {\n" +
                    "\t\t\"http\": \"8336\",\n" +
                    "\t\t\"https\": \"8663\"\n" +
                    "\t},\n" +
                    "\t\"nodeParentName\": null\n" +
                    "},{\n" +
                    "\t\"nodeId\": \"1466334065750859778\",\n" +
                    "\t\"nodeParentId\": \"0\",\n" +
                    "\t\"nodeType\": \"loadBalance\",\n" +
                    "\t\"nodeName\": \"新加坡CLB\",\n" +
                    "\t\"nodeIp\": \"203.0.113.5\",\n" +
                    "\t\"nodePort\": \"8336/8663\",\n" +
                    "\t\"nodeManageIp\": \"\",\n" +
                    "\t\"nodeManagePort\": \"\",\n" +
                    "\t\"nodeLocation\": \"APAC\",\n" +
                    "\t\"nodeVendor\": \"aliyun\",\n" +
                    "\t\"nodeStatus\": \"\",\n" +
                    "\t\"dataValid\": 1,\n" +
                    "\t\"createTime\": \"2021-12-02 17:10:59\",\n" +
                    "\t\"updateTime\": \"2021-12-02 17:10:59\",\n" +
                    "\t\"discoveryServerNodePort\": {\n" +
                    "\t\t\"http\": \"8336\",\n" +
                    "\t\t\"https\": \"8663\"\n" +
                    "\t},\n" +
                    "\t\"nodeParentName\": null\n" +
                    "},{\n" +
                    "\t\"nodeId\": \"1466334378952122370\",\n" +
                    "\t\"nodeParentId\": \"0\",\n" +
                    "\t\"nodeType\": \"loadBalance\",\n" +
                    "\t\"nodeName\": \"迪拜CLB\",\n" +
                    "\t\"nodeIp\": \"203.0.113.6\",\n" +
                    "\t\"nodePort\": \"8336/8663\",\n" +
                    "\t\"nodeManageIp\": \"\",\n" +
                    "\t\"nodeManagePort\": \"\",\n" +
                    "\t\"nodeLocation\": \"MENA\",\n" +
                    "\t\"nodeVendor\": \"aliyun\",\n" +
                    "\t\"nodeStatus\": \"\",\n" +
                    "\t\"dataValid\": 1,\n" +
                    "\t\"createTime\": \"2021-12-02 17:12:13\",\n" +
                    "\t\"updateTime\": \"2021-12-02 17:12:13\",\n" +
                    "\t\"discoveryServerNodePort\": {\n" +
                    "\t\t\"http\": \"8336\",\n" +
                    "\t\t\"https\": \"8663\"\n" +
                    "\t},\n" +
                    "\t\"nodeParentName\": null\n" +
                    "}]"
        }
    }

    /**
     * Port strings from the server; getServerNodePort turns them into numbers, which fails for
     * empty or non-numeric values.
     */
    class DiscoverPort {
        var http: String = ""
        var https: String = ""
    }

    /**
     * Names the node's own key-value entry and is the value stored in the id list.
     */
    @SerializedName("nodeId")
    var id: String = ""

    @SerializedName("nodeIp")
    var ip: String = ""
    @SerializedName("nodeLocation")
    var location: String = ""
    @SerializedName("nodeVendor")
    var vendor: String = ""

    var port = mapOf("http" to 8336L, "https" to 8663L)

    @SerializedName("nodeParentId")
    var nodeParentId = ""

    @SerializedName("nodeType")
    var nodeType = ""

    @SerializedName("nodeName")
    var nodeName = ""

    @SerializedName("nodeManageIp")
    var nodeManageIp = ""

    @SerializedName("nodeManagePort")
    var nodeManagePort = ""

    @SerializedName("nodeStatus")
    var nodeStatus = ""

    /**
     * Kept as a String even though the server JSON sends a number here; Gson reads numbers into
     * String fields as text.
     */
    @SerializedName("dataValid")
    var dataValid = ""

    /**
     * Reads either creatTime or createTime, but writes only creatTime when the node is saved.
     */
    @SerializedName(value = "creatTime", alternate = ["createTime"])
    var creatTime = ""

    @SerializedName("updateTime")
    var updateTime = ""

    @SerializedName("discoveryServerNodePort")
    var discoveryServerNodePort: DiscoverPort = DiscoverPort()

    /**
     * Running average of probe time in milliseconds, starting at 300; each failed probe or failed
     * query counts as 5000. It is sent with every report.
     */
    var detectScore: Int = 300
    /**
     * Total successful probes; detectBackground sorts on it.
     */
    var detectSuccessCount = 0
    var detectSuccessLastTime = 0L
    /**
     * Incremented at the start of every real probe and used as the divisor of the running average,
     * so skipped probes do not dilute the score.
     */
    var detectCount: Int = 0
    /**
     * Consecutive failures: success resets it to 0, and detectBackground treats 5 as the trigger
     * for a list refresh.
     */
    var detectFailedCount: Int = 0
    var detectSuccessType: String = ""


    /**
     * Probes the node's speed-test endpoint over HTTPS. It returns true at once, touching no
     * counters, when need is false, probing is globally skipped, or the device is physically
     * offline. Otherwise the count is taken at call time, the request runs on io when subscribed,
     * and exactly one Boolean is emitted after the node has been saved.
     */
    fun detect(need: Boolean = true): Observable<Boolean> {
        if (!need) return Observable.just(true)

        if (AKApplication.skipDetect) return Observable.just(true)

        if (!NetworkUtils.isNetWorkAvailableInPhysical()
        ) return Observable.just(true)

        // Counting before the request means the divisor already includes this probe when the score
        // is recalculated.
        detectCount++

        val startTime = System.currentTimeMillis()

        // The base URL uses the node's ip and httpPort, which is its https port.
        val retrofit =
            ApiProvider(
                "https://$ip:${this.httpPort()}",
                false,
                false
            )

        var ob = Observable.create<Boolean> { result ->
            retrofit.getAKAPI(5)
                .speedTest()
                .subscribeOn(Schedulers.io())
                .subscribe(object : RxObserver<retrofit2.Response<ResponseBody>>() {

                    // Any failure counts as a 5000 ms probe. HTTP errors report 100002,
                    // certificate errors 100006 and other errors 100007; when the device went
                    // offline, nothing is reported but the failure is still counted.
                    override fun onError(e: Throwable) {
                        Log.d(TAG, "abcdetect onError ${this@AKCDiscoverNode.ip}:${this@AKCDiscoverNode.httpPort()}")
                        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
                        } else if (e is HttpException) {
                            report(100002)
                        } else if (AkeyChatUtils.IsOrContainCertificateException(e)) {
                            report(100006)
                        } else if (AkeyChatUtils.IsCertificateDateValidException(e)) {
                            report(100007)
                        } else {
                            report(100007)
                        }
                        this@AKCDiscoverNode.detectFailedCount++
                        calculateTheDetectScoreByRule(5000)
                        save()
                        result.onNext(false)
                    }


                    override fun onNext(t: retrofit2.Response<ResponseBody>) {
                        // any status other than 200/204 counts as a failed probe
                        if (204 != t.code() && 200 != t.code()) {
                            if (t.code() > 0) {
                                // Non-success statuses are reported offset by 110000, so a 503
                                // becomes 110503.
                                report(110000 + t.code())
                            } else {
                                report(100002)
                            }
                            this@AKCDiscoverNode.detectFailedCount++
                            this@AKCDiscoverNode.calculateTheDetectScoreByRule(5000)
                            Log.e(TAG, "abcdetect fail ${this@AKCDiscoverNode.id}")
                            save()
                            result.onNext(false)
                        } else {
                            this@AKCDiscoverNode.detectSuccessLastTime = System.currentTimeMillis()
                            // The elapsed time is measured from when detect was called, not from
                            // subscription, so any delay before subscribing counts toward the
                            // score.
                            calculateTheDetectScoreByRule((detectSuccessLastTime - startTime).toInt())
                            this@AKCDiscoverNode.detectSuccessCount++
                            this@AKCDiscoverNode.detectFailedCount = 0
                            Log.d(
                                TAG,
                                "${this@AKCDiscoverNode.ip}:${this@AKCDiscoverNode.httpPort()} abcdetect success,detectScore:${this@AKCDiscoverNode.detectScore},detectSuccessCount:${this@AKCDiscoverNode.detectSuccessCount}"
                            )
                            this@AKCDiscoverNode.save()
                            result.onNext(true)
                        }

                    }
                })
        }

        return ob
    }

    // running average of the probe time over all detect attempts
    fun calculateTheDetectScoreByRule(detectTime: Int) {
        // a node never probed (detectCount 0) counts this as its first probe
        val count = maxOf(this@AKCDiscoverNode.detectCount, 1)

        // Integer division truncates. With score 300, count 3 and 120 ms the result is (600 + 120)
        // / 3 = 240; a failure instead gives (600 + 5000) / 3 = 1866.
        this.detectScore =
            (this@AKCDiscoverNode.detectScore * (count - 1) + detectTime) / count

    }

    /**
     * Throws NumberFormatException when either port string is empty or not numeric; httpPort
     * catches it.
     */
    fun getServerNodePort(): Map<String, Long> {
        return mapOf(
            "http" to discoveryServerNodePort.http.toLong(),
            "https" to discoveryServerNodePort.https.toLong()
        )
    }

    /**
     * getServerNodePort always returns both keys, so the result is the https port, 8663 for the
     * built-in nodes. When parsing fails, the local defaults are used instead, which gives 8663 as
     * well.
     */
    fun httpPort(): Long {
        var port: Map<String, Long> = mapOf("http" to 8336L, "https" to 8663L)
        try {
            port = getServerNodePort()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        if (port.containsKey("https")) {
            return port.get("https") as Long
        }
        return port.get("http") as Long
    }


    /**
     * Blocking call, since call.execute runs on the calling thread. Bit 8 of policys forces every
     * matched net info to reset, and bit 4 selects the scoring policy. The response starts with
     * status 1 and error code -1. Status gains flag 2 when the instance changed and flag 4 when
     * the earlier best net info is still present and equal.
     */
    fun queryDiscoverInstance(policys: Int, searchKey: String): AKCDiscoverGlobal.DiscoverInstanceResponse {


        Log.i(
            TAG,
            "discover server " + searchKey + " in node " + this.ip + ",in" + Thread.currentThread().name
        )

        // Times the request phase as "idp" under the login checkpoint, but only while that
        // checkpoint is active.
        if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
            AKCCheckPoint.actionPointStart("CHECKPOINT_LOGIN", "idp")
        }
        var response =
            AKCDiscoverGlobal.DiscoverInstanceResponse(1, null, AKCDiscoverGlobal.DiscoverError(-1, ""))
        try {
            // A null call from apiCall returns the default response (status 1, code -1) without
            // sending anything.
            var call = AKCDiscoverGlobal.apiCall(
                "https://${this.ip}:${this.httpPort()}",
                "/discovery",
                0,
                "GET",
                hashMapOf<String, Any>(
                    "serverId" to searchKey,
                    "product" to "luobo",
                    "deviceType" to "android",
                    "deviceId" to AppConfigManager.getInstance().getmLoginCfg().uuid,
                    "ver" to AppConfigManager.getInstance().getVersion()
                ),
                false, 5
            ) ?: return response
            Log.d(TAG, "discover instance will execute")
            val resp = call.execute()
            Log.d(TAG, "discover instance executed." + resp.code())

            if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
                AKCCheckPoint.actionPointEnd("CHECKPOINT_LOGIN", "idp")
            }
            // A non-200 reply lowers the node's standing as a 5000 ms probe and returns 300001,
            // keeping the HTTP status for the caller.
            if (resp.code() != 200) {
                Log.e(TAG, "discover instance err " + resp.code())
                resp.close()
                this.calculateTheDetectScoreByRule(5000)
                this.save()
                response.error.code = 300001
                response.error.description = AppContextHolder.get().getString(R.string.login_failed_hint_20, resp.code().toString())
                response.error.httpStatusCode = resp.code()
            } else {
                // The geo header defaults to "CN" and the client ip header defaults to empty; both
                // are added to the reply object below.
                val geo = resp.header("x-ak-geo", "CN")
                val ip = resp.header("x-ak-ip", "")
                val res = JsonParser.parseString(resp.body()?.string())
                    .asJsonObject
                Log.e("返回数据", res.toString())
                // A body missing return_code or description is a malformed reply and returns
                // 300003 without touching the node's score.
                if (!res.has("return_code") || !res.has("description")) {
                    response.error.code = 300003
                    response.error.description = AppContextHolder.get().getString(R.string.login_failed_hint_5)
                } else {
                    val ret = res.get("return_code").asInt

                    // A nonzero return_code becomes the error code itself; return_code 0 without
                    // return_ob becomes 300002. Both cases penalize the node.
                    if (ret != 0 || !res.has("return_ob")) {
                        this.calculateTheDetectScoreByRule(5000)
                        this.save()
                        response.error.code = if (ret == 0) {
                            300002
                        } else {
                            ret
                        }
                        response.error.description = res.get("description").asString
                    } else {
                        val return_ob = res.get("return_ob").asJsonObject
                        Log.d(TAG, "discover instance success will load")
                        var loc: String
                        val headers = resp.headers()
                        // A missing or empty location header falls back to "CN".
                        loc = if (!TextUtils.isEmpty(headers["X-AK-Loc"])) {
                            headers["X-AK-Loc"]!!
                        } else {
                            "CN"
                        }
                        Log.d(TAG, "discover instance loc:$loc")
                        return_ob.addProperty("location", loc)
                        return_ob.addProperty("geo", geo)
                        // Returns the cached instance for this search key, or a new one holding
                        // the key when none is cached.
                        val instance = AKCDiscoverGlobal.getDiscoverInstance(
                            AKCDiscoverGlobal.DISCOVERINSTANCE_CACHE_PERFIX + searchKey
                        ) {
                            val instance = AKCDiscoverInstance()
                            instance.searchKey = searchKey
                            return@getDiscoverInstance instance
                        }!!

                        // Scores the instance before load so that bestNetInfo refers to the best
                        // entry from the earlier data, for the comparison made after merging.
                        instance.scoreServerNetInfo(1)
                        val bestNetInfo = if (instance.bestAccessServerNetInfo != -1) {
                            instance.server_net_info[instance.bestAccessServerNetInfo]
                        } else null

                        // The reply object, extended with location, geo, nodeId and deviceIp, is
                        // what instance.load receives.
                        return_ob.addProperty("nodeId", this.id)
                        return_ob.addProperty("deviceIp", ip)
                        instance.load(return_ob)
                        // The pair's first value flags a change and its second is the earlier
                        // stored instance, which may be null.
                        val oldInstance = instance.isChange()
                        if (oldInstance.first) {
                            Log.e(
                                TAG,
                                "instance changed,current:$instance,local:${oldInstance.second}"
                            )
                        }
                        if (oldInstance.second != null) {
                            // Each entry takes the stored scores of the entry with the same
                            // node_id. It is reset when its ip, discovery port or detect port
                            // differs; otherwise it is reset when reset_duration is later than the
                            // current epoch second. Policy bit 8 resets it in every case.
                            for (index in 0 until instance.server_net_info.size) {
                                val localNetinfo = oldInstance.second!!.server_net_info.find {
                                    it.node_id == instance.server_net_info[index].node_id
                                }
                                if (localNetinfo != null) {
                                    instance.server_net_info[index].copyScores(localNetinfo)

                                    if (instance.server_net_info[index].ip() != localNetinfo.ip() ||
                                        instance.server_net_info[index].discovery_port != localNetinfo.discovery_port ||
                                        instance.server_net_info[index].detect_port != localNetinfo.detect_port
                                    ) {
                                        instance.server_net_info[index].reSet(searchKey)
                                    } else {
                                        // Epoch seconds are computed either way; Instant is used
                                        // only where the API level provides it.
                                        val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            Instant.now().epochSecond
                                        } else {
                                            System.currentTimeMillis() / 1000
                                        }
                                        if (instance.server_net_info[index].reset_duration > current) {
                                            instance.server_net_info[index].reSet(searchKey)
                                        }

                                    }
                                    if (hasFlag(policys, 8)) {
                                        instance.server_net_info[index].reSet(searchKey)
                                    }
                                }
                            }
                        }
                        // Flag 4 is added only when an entry with the same node_id still exists
                        // after load and equals the earlier best entry.
                        if (bestNetInfo != null) {
                            val oldbestInfo = instance.server_net_info.find {
                                it.node_id == bestNetInfo.node_id
                            }
                            if (oldbestInfo != null) {
                                if (oldbestInfo == bestNetInfo) {
                                    response.status = addFlag(
                                        response.status,
                                        4
                                    )
                                }
                            }
                        }
                        if (oldInstance.first) {
                            response.status = addFlag(
                                response.status,
                                2
                            )
                        }
                        // Bit 4 of policys pairs flag 16 with base 2; otherwise flag 8 is paired
                        // with 2.
                        val scorePolicy =
                            if (hasFlag(policys, 4)) {
                                addFlag(2, 16)
                            } else {
                                addFlag(2, 8)
                            }

                        if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
                            AKCCheckPoint.actionPointStart("CHECKPOINT_LOGIN", "as")
                        }
                        // Scoring must run before the best entry is chosen, and the instance is
                        // saved only after both, so the cache holds the final choice.
                        instance.scoreServerNetInfo(scorePolicy)
                        instance.configBestAccessServerNetInfo()

                        if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
                            AKCCheckPoint.actionPointEnd("CHECKPOINT_LOGIN", "as")
                        }
                        instance.save()
                        response.instance = instance

                    }
                }
            }
        } catch (err: Exception) {
            // Any exception defaults to 300007. Offline becomes 600001. A certificate error
            // becomes 300005, with its message chosen by whether searchKey passes isID. A
            // certificate-date error, or an HTTP/2 protocol-error stream reset while mTLS is
            // expired, becomes 300006.
            err.printStackTrace()
            Log.e(TAG, "discover server err " + err.message)
            response.error.code = 300007
            response.error.description = AppContextHolder.get().getString(R.string.Login_failed_hint_23)
            if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
                response.error.code = 600001
                response.error.description = AppContextHolder.get().getString(R.string.login_failed_hint_8)
            } else if (AkeyChatUtils.IsOrContainCertificateException(
                    err
                )
            ) {
                response.error.code = 300005
                if (isID(searchKey)) {
                    response.error.description = AppContextHolder.get().getString(R.string.certificate_failed)
                } else {
                    response.error.description = AppContextHolder.get().getString(R.string.certificate_failed_search)
                }

            } else if (AkeyChatUtils.IsCertificateDateValidException(
                    err
                )|| (err is StreamResetException && err.errorCode == ErrorCode.PROTOCOL_ERROR && AKCAppConfiguration.mtlsIsExpires())
            ) {
                response.error.code = 300006
                response.error.description = AppContextHolder.get().getString(R.string.local_certificate_failed)
            }
        }
        return response
    }

    /**
     * Sends the node id, its score, the current location and the code; a failure to send is only
     * logged, so a probe never fails because of its report.
     */
    fun report(error: Int) {
        try {
            AKCCheckPoint.aliyunLog(
                mapOf<String, String>(
                    "id" to this.id,
                    "s" to this.detectScore.toString(),
                    "l" to AKCDiscoverInstance.currentLocation.toString(),
                    "t" to error.toString()
                ), AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value
            )
        } catch (e: Throwable) {
            Log.i(TAG, "report ${error} failed,e is ${e.message}")

        }
    }

    /**
     * Registers the ip with HttpURLTools, then stores the whole node, counters included, under the
     * node prefix plus id. The id list is not touched, so loadNodesSync finds this entry only if
     * its id is already listed.
     */
    fun save() {


        HttpURLTools.initIdNodeHosts(ip)
        KV().putString(
            AKCDiscoverGlobal.NODE_CACHE_PERFIX + this.id,
            Gson().toJson(this)
        )
    }


    override fun toString(): String {
        return "AKCDiscoverNode(location=$location, id=$id, ip=$ip, detectScore=$detectScore, detectSuccessCount=$detectSuccessCount, detectSuccessLastTime=$detectSuccessLastTime, detectCount=$detectCount, detectFailedCount=$detectFailedCount, nodeName=$nodeName, nodeType=$nodeType)"
    }


}
