/*
 * Describes one discovery node of an organization's server and keeps a latency score used to rank
 * nodes against each other. detect and detect2 each increment detectTimes, measure one round trip
 * (an HTTPS GET to the detect port, or an XMPP ping to the server found through discovery) and
 * pass it to calculateDetectScore, which trims the samples to at most MAX_DETECT_SAMPLES_NUM and
 * sets detectScore to a weighted moving average of the newest five. sort then orders a node list
 * by up state, location match, overload and that score. discoverServer fetches the server
 * description from the node's discovery port, rejects blacklisted license keys and caches the raw
 * response under cacheKey; accessServer reads that cache back and runs discovery first only when
 * the cache is empty.
 */
package ak.im.module

import ak.application.AKApplication
import ak.db.KeyValueStorage
import ak.im.sdk.manager.AccountManager
import im.utils.AkeyChatUtils
import im.utils.DateUtils
import im.utils.Log
import android.text.TextUtils
import app.ids.AppContextHolder
import app.ids.StringRes
import com.alibaba.fastjson.JSONObject
import com.view.universalping.UniversalPing
import app.net.NetworkUtils
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import com.google.gson.annotations.SerializedName

class ServerNetInfo {
    /**
     * Cap on latencySamples applied by calculateDetectScore and copyScores; lowering it shrinks
     * the list on the next recorded sample.
     */
    var MAX_DETECT_SAMPLES_NUM=15
    //server_id	是	表示组织ID
    var server_id: String = ""
    //net_type	是	表示网络类型: internet|boxnet
    var net_type: String = ""
    //node_type	是	表示节点类型
    var node_type: String = ""
    //location	是	表示节点地址
    var location: String =""
    //node_id	是	节点ID
    var node_id: String =""
    //public_ip	是	节点公网地址
    var public_ip: String =""
    //discovery_port	是	服务查询端口号
    var discovery_port: String =""
    //	detect_port	是	可探测端口号,空为10443
    var detect_port: String =""
    var reset_duration: Long = 0L
    @SerializedName("normal_ip")
    var normal_ip: String? = null
    //BOXNET特有内容
    @SerializedName("boxnet_ip")
    var boxnet_ip: String? = null
    //BOXNET特有内容
    @SerializedName("boxnet_private_network_id")
    private var boxnet_private_network_id: String? = null
    //BOXNET特有内容
    @SerializedName("boxnet_mars_network_id")
    var boxnet_mars_network_id: String? = null
    //	BOXNET特有内容
    @SerializedName("boxnet_id")
    var boxnet_id: String? = null
    //	online_status	是	表示节点在线状态: online & offline
    @SerializedName("online_status")
    var online_status: String? = null
    //	use_status	是	表示节点使用状态: use & stop
    @SerializedName("use_status")
    var use_status: String? = null
    //以下是节点评分信息
    //所在地址匹配得分
    var locationMatchScore: Long = 0L
    //检测次数
    var detectTimes: Long = 0L
    //检测成功次数
    var detectSuccessTimes: Long = 0L
    //探测得分
    var detectScore: Double = 0.0
    //最近一段时间的响应时间样本
    var latencySamples: MutableList<Double> = mutableListOf()
    //在线状态
    @SerializedName("up")
    var up: Boolean = true
    //负载过重
    @SerializedName("overload")
    var overload: Boolean = false
    //是默认节点，供本地排序
    var is_default: Boolean = false

    /**
     * Host from ip() plus detect_port, falling back to port 10443 when detect_port is null or
     * empty.
     */
    private fun detectBase(): String {
        Log.d(TAG,"detect_port:$detect_port")
        return if (detect_port.isNullOrEmpty()) {
            "https://${ip()}:10443"
        } else {
            "https://${ip()}:$detect_port"
        }
    }

    /**
     * Unlike detectBase there is no fallback port here; discovery_port is used as stored.
     */
    private fun discoverServerBase(): String {
        return "https://${ip()}:$discovery_port"
    }

    /**
     * Synchronized on this node so two probes can't interleave the trim and append below. Returns
     * without recording while detectTimes is 0, so callers must count the attempt first, as detect
     * and detect2 do.
     */
    @Synchronized
    fun calculateDetectScore(score: Double){
        if(detectTimes==0L) return
        Log.d(TAG,"calculateDetectScore:$node_id,$score")
        // The list can exceed the cap after copyScores appended to existing samples, so keep only
        // the newest MAX_DETECT_SAMPLES_NUM.
        if(latencySamples.size>MAX_DETECT_SAMPLES_NUM){
            val list = latencySamples.subList(latencySamples.size-MAX_DETECT_SAMPLES_NUM, latencySamples.size).toList()
            latencySamples.clear()
            latencySamples.addAll(list)
        }
        // At the cap, drop the oldest so the add below leaves exactly MAX_DETECT_SAMPLES_NUM
        // entries.
        if(latencySamples.size==MAX_DETECT_SAMPLES_NUM)
            latencySamples.removeAt(0)
        // Samples are stored rounded half-up to two decimals, e.g. 123.456 becomes 123.46.
        latencySamples.add(BigDecimal(score).setScale(2, RoundingMode.HALF_UP).toDouble())
        showSamples()
        detectScore = calculateDetectScoreWMA(5)
    }

    /**
     * Averages the newest n = min(period, size) samples, the newest weighted n and each older one
     * one less down to 1, over n(n+1)/2. Example: samples [100, 200, 300] with period 5 give n 3,
     * denominator 6 and (300*3 + 200*2 + 100*1) / 6 = 233.33.
     */
    fun calculateDetectScoreWMA(period: Int) :Double{
        var tempPeriod = period
        if(latencySamples.size<period) tempPeriod = latencySamples.size
        //分母
        val sumWeightedIntegers = (tempPeriod + 1) * tempPeriod / 2
        // No samples means n is 0; returning 0.0 avoids dividing by zero, and sort treats a score
        // of 0 as unmeasured.
        if(sumWeightedIntegers==0) return 0.0
        var sumTimePeriodValues:Double = 0.0
        val debugInfo = StringBuffer().apply {
            append("calc WMA = (")
        }
        // newest sample gets the highest weight
        for (value in latencySamples.reversed()) {
            sumTimePeriodValues += value * tempPeriod
            debugInfo.append("$value * $tempPeriod")
            // Weights fall by one per sample and the loop stops at 0, so samples older than the
            // newest n add nothing.
            tempPeriod--
            if(tempPeriod<1){
                break
            }
            debugInfo.append(" + ")
        }
        val res = BigDecimal(sumTimePeriodValues/sumWeightedIntegers).setScale(2, RoundingMode.HALF_UP).toDouble()

        debugInfo.append(") / $sumWeightedIntegers = $res")
        Log.w(TAG,debugInfo.toString())
        return res
    }
    private fun showSamples(){
        Log.d(TAG,"Samples:$latencySamples")
    }
    /**
     * The value sort compares; a lower positive value means a faster node, 0 means no measurement
     * yet.
     */
    fun realDetectScore():Double{
        return detectScore
    }

    /**
     * Carries o's counters, score and at most its newest MAX_DETECT_SAMPLES_NUM samples into this
     * node. Samples are appended to any already held rather than replacing them; the next
     * calculateDetectScore trims the list back to the cap.
     */
    fun copyScores(o:ServerNetInfo){
        this.locationMatchScore=o.locationMatchScore
        this.detectTimes=o.detectTimes
        this.detectSuccessTimes=o.detectSuccessTimes
        this.detectScore=o.detectScore
        val list= if(o.latencySamples.size>MAX_DETECT_SAMPLES_NUM){
            o.latencySamples.subList(o.latencySamples.size-MAX_DETECT_SAMPLES_NUM, o.latencySamples.size)
        }else{
            o.latencySamples
        }
        this.latencySamples.addAll(list)
        Log.d(TAG,"copyScores:${o} " +
                " TO :${this}")
    }

    companion object {
        fun sort(nets: MutableList<ServerNetInfo>){
            fun compareServerNetInfo(
                info0: ServerNetInfo,
                info1: ServerNetInfo
            ) = when {
                // Nodes marked up always precede nodes marked down, whatever their scores.
                info0.up != info1.up -> if (info0.up) -1 else 1
                (info0.realDetectScore() > 0 || info1.realDetectScore() > 0) -> {
                    // At least one node has a measured latency: a higher locationMatchScore wins
                    // first, then overload state, then latency.
                    when {
                        (info0.locationMatchScore != info1.locationMatchScore) -> if (info0.locationMatchScore > info1.locationMatchScore) -1 else 1
                        (info0.overload == info1.overload) -> {
                            // Same overload state. Example: scores 120 and 300 put the 120 node
                            // first; scores 120 and 0 also put the 120 node first, since an
                            // unmeasured node follows a measured one; equal scores fall through to
                            // node_type, where "main" goes first.
                            when {
                                (info0.realDetectScore() > 0 && info1.realDetectScore() > 0 && info0.realDetectScore() != info1.realDetectScore()) -> if (info0.realDetectScore() < info1.realDetectScore()) -1 else 1
                                (info0.realDetectScore() != info1.realDetectScore()) -> if (info0.realDetectScore() > 0) -1 else 1
                                (info0.realDetectScore() != info1.realDetectScore() && info1.realDetectScore() > 0) -> 1
                                (info0.node_type != info1.node_type) -> if (info0.node_type == "main") -1 else 1
                                else -> 0
                            }

                        }
                        else -> {
                            // Overload states differ, so the node that is not overloaded goes
                            // first.
                            if (!info0.overload) -1 else 1
                        }
                    }
                }
                (info0.locationMatchScore <= 0 && info1.locationMatchScore <= 0) -> {
                    // Neither node measured nor location-matched: only is_default separates them,
                    // otherwise they tie and keep their input order because sortWith is stable.
                    when {
                        (info0.is_default != info1.is_default) -> if (info0.is_default) -1 else 1
                        else -> 0
                    }
                }
                (info0.locationMatchScore != info1.locationMatchScore) -> if (info0.locationMatchScore > info1.locationMatchScore) -1 else 1
                (info0.node_type != info1.node_type) -> if (info0.node_type == "main") -1 else 1
                else -> 0
            }
            // Sorts the caller's list in place; nothing is returned.
            nets.sortWith(Comparator{ a, b ->
                compareServerNetInfo(a, b)
            })

        }
        const val TAG = "DISCOVER|ServerNetInfo"
    }

    /**
     * Two entries count as the same node when these identity fields match; IPs, statuses and
     * scores are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if(other==null) return false
        if(other !is ServerNetInfo) return false
        return (this.node_id==other.node_id && this.discovery_port==other.discovery_port&&this.detect_port==other.detect_port
                &&this.location==other.location&&this.node_type==other.node_type)
    }

    fun setBoxnet_private_network_id(boxnet_private_network_id:String){
        this.boxnet_private_network_id = boxnet_private_network_id
    }
    /**
     * Reads the id as hex when that yields a positive Long, e.g. "1f" gives 31. A zero or negative
     * value, or one that fails to parse (too many digits for a Long), falls back to
     * parseMd5L16ToLong, which wraps instead of rejecting length. A null id reaches that fallback
     * too, and its NumberFormatException escapes this method.
     */
    fun getBoxnet_private_network_id():Long {
        return try {
            if (java.lang.Long.valueOf(boxnet_private_network_id!!, 16) > 0) {
                java.lang.Long.valueOf(boxnet_private_network_id!!, 16)
            } else {
                parseMd5L16ToLong(boxnet_private_network_id)
            }
        }catch (e:Exception){
            parseMd5L16ToLong(boxnet_private_network_id)
        }
    }

    // reads the string as hex digits into a long, overflowing past 16 digits
    fun parseMd5L16ToLong(md5L16: String?): Long {
        if (md5L16 == null) throw NumberFormatException("null")
        val lower = md5L16.lowercase(Locale.getDefault())
        val bytes = lower.toByteArray(Charsets.UTF_8)
        var result = 0L
        for (b in bytes) {
            // '0'..'9' map to 0..9; after lowercasing, 'a'..'f' give 49..54 here, and subtracting
            // 39 below brings them to 10..15.
            var digit = (b - 48).toByte()
            if (digit > 9) {
                digit = (digit - 39).toByte()
            }
            // Any other character, '-' included, lands outside 0..15 and is rejected.
            if (digit > 15 || digit < 0) {
                throw NumberFormatException("For input string '$lower")
            }
            // Each digit shifts four bits in: "1f" gives 1, then 16 + 15 = 31, and sixteen 'f'
            // digits give -1.
            result = (result shl 4) + digit
        }
        return result
    }

    /**
     * Host shared by both base URLs: boxnet_ip for boxnet nodes, public_ip for every other
     * net_type.
     */
    fun ip():String?{
        return if (isBoxNet()) boxnet_ip else public_ip
    }

    fun isBoxNet():Boolean{
        return "boxnet" == net_type
    }

    fun isOnline():Boolean{
        //兼容服务段没有填充用户online_status数据时默认用户为online
        return "online" == online_status || online_status.isNullOrEmpty()
    }

    /**
     * Like isOnline, a missing use_status counts as in use.
     */
    fun isUse():Boolean{
        return "use" == use_status || use_status.isNullOrEmpty()
    }
    /**
     * Clears all ranking state and the cached discovery response for searchKey, so the next
     * accessServer with discover set asks this node again.
     */
    fun reSet(searchKey:String){
        this.locationMatchScore=0
        this.detectTimes=0
        this.detectSuccessTimes=0
        this.detectScore=0.0
        this.latencySamples.clear()
        KeyValueStorage.KV().remove(cacheKey(searchKey))
        Log.d(TAG,"reSet:$this")
    }

    /**
     * Probes the detect endpoint once and returns whether the response was successful. Latencies
     * above otsec seconds are discarded. Skipped without counting an attempt while the app is in
     * the background or the device has no network.
     */
    fun detect(otsec: Long = 5):Boolean{
        if(AKApplication.isAppRunBackground){
            Log.e(TAG,"do detect isAppRunBackground")
            return false
        }
        if(!NetworkUtils.isNetWorkAvailableInPhysical()){
            Log.e(TAG,"do detect !isNetWorkAvailableInPhysical")
            return false
        }
        Log.d(TAG,"AKCServerNetInfo detect start,$this")
        var second:Long = 0
        var result:Boolean = false
        val start = System.currentTimeMillis()
        // Counted before the request so calculateDetectScore, which ignores calls while
        // detectTimes is 0, accepts the sample; the interrupted and out-of-range paths below undo
        // it.
        detectTimes++
        try {
            val call = AKCDiscoverGlobal.apiGetCall(detectBase(),
                "/app/detect", 0, otsec, listOf<Pair<String,String>>("X-AK-Server-ID" to server_id))
            call?.let {
                val response=call.execute()
                second = System.currentTimeMillis()
                result = response.isSuccessful
                response.close()
            }?:run{
                result = true
            }
        }catch (i:InterruptedException){
            Log.e(TAG,"AKCServerNetInfo detect error Interrupted")
            detectTimes--
            return false
        }
        catch (e:Exception){
            // Other failures leave result false and fall through to the penalty branch.
            Log.e(TAG,"AKCServerNetInfo detect error:${e.message}")
        }
        if(result){
            // Latency in milliseconds; outside 0..otsec*1000 (0..5000 with the default) it is
            // dropped and the attempt uncounted.
            val score = (second - start).toDouble()
            if(score <0 || score >(otsec*1000))
            {
                Log.e(TAG,"AKCServerNetInfo detect invalid score :${score}")
                detectTimes--
            }
            else{
                calculateDetectScore(score)
                detectSuccessTimes++
            }
        }else{
            // A failed probe is recorded as (otsec + 1) * 1000 ms, 6000 with the default, just
            // above any accepted latency, but only while the device still has a network, so a
            // local outage doesn't penalise the node.
            if(NetworkUtils.isNetWorkAvailableInPhysical()){
                calculateDetectScore((otsec+1)*1000.0)
            }
        }
        Log.d(TAG,"AKCServerNetInfo detect end,res:$result,$this")
        return result
    }

    /**
     * Alternative probe: resolves the server through accessServer with discovery allowed, then
     * pings its XMPP endpoint. A failed lookup or ping records a fixed 5000 ms sample.
     */
    fun detect2(searchkey:String):Boolean{
        if(AKApplication.isAppRunBackground){
            Log.e(TAG,"do detect2 isAppRunBackground")
            return false
        }
        if(!NetworkUtils.isNetWorkAvailableInPhysical()){
            Log.e(TAG,"do detect2 !isNetWorkAvailableInPhysical")
            return false
        }
        Log.d(TAG,"AKCServerNetInfo detect2 start,$this")
        var result:Boolean = false
        detectTimes++
        try {
            val res = accessServer(searchkey, true)
            // Code -1 is the untouched initial value and so means the lookup succeeded.
            if(res.error.code== -1 && res.server!=null){
                res.server?.run {
                    val latency = UniversalPing.getInstance().XmppPing(xmppDomain,xmppIP,xmppPort)
                    // A non-positive ping result is treated as failure.
                    if(latency>0){
                        result = true
                        calculateDetectScore(latency)
                        detectSuccessTimes++
                    }else{
                        calculateDetectScore(5000.0)
                    }

                }
            }else{
                calculateDetectScore(5000.0)
            }
        }catch (i:InterruptedException){
            // An interrupted attempt is uncounted; other exceptions keep the count but add no
            // sample.
            Log.e(TAG,"AKCServerNetInfo detect error Interrupted")
            detectTimes--
        }
        catch (e:Exception){
            Log.e(TAG,"AKCServerNetInfo detect error:${e.message}")
        }
        Log.d(TAG,"AKCServerNetInfo detect2 end,res:$result,$this")
        return result
    }

    override fun toString(): String {
        return "ServerNetInfo(node_type=$node_type," +
                " location=$location," +
                " node_id=$node_id," +
                " public_ip=$public_ip," +
                " discovery_port=$discovery_port," +
                " detect_port=$detect_port," +
                " reset_duration=$reset_duration," +
                " boxnet_ip=$boxnet_ip," +
                " boxnet_private_network_id=$boxnet_private_network_id," +
                " boxnet_mars_network_id=$boxnet_mars_network_id," +
                " boxnet_id=$boxnet_id," +
                " online_status=$online_status," +
                " use_status=$use_status," +
                " locationMatchScore=$locationMatchScore," +
                " detectTimes=$detectTimes," +
                " detectSuccessTimes=$detectSuccessTimes," +
                " detectScore=$detectScore," +
                " latencySamples=$latencySamples," +
                " up=${up}," +
                " overload=${overload}," +
                " realDetectScore=${realDetectScore()}," +
                " is_default=$is_default)"
    }

    /**
     * Returns code -1 (no error) with changed false when nothing failed. If apiGetCall yields no
     * call, that initial result comes back unchanged and nothing is cached.
     */
    fun discoverServer(
        searchKey: String
    ):AKCDiscoverGlobal.DiscoverServerResponse{
        val res = AKCDiscoverGlobal.DiscoverServerResponse(false, null, AKCDiscoverGlobal.DiscoverError(-1, ""))
        try {
            Server.setTmpDiscoverUrl(ip())
            val call = AKCDiscoverGlobal.apiGetCall( discoverServerBase(),
                "/app/get_server_https", 1, 5L, listOf<Pair<String,String>>("X-AK-Server-ID" to server_id))
            call?.let {
                Log.d(TAG,"discoverServer will execute")
                val httpResponse=call.execute()
                Log.d(TAG,"discoverServer executed:${httpResponse}")
                if(httpResponse.isSuccessful){
                    val result = httpResponse.body()?.run {
                        this.string()
                    }
                    if(result!=null){
                        var changed = true
                        val server = Server.loads(result)
                        val manager = AccountManager.getInstance()
                        //check blacklist
                        if (manager.blacklist.size > 0 && !TextUtils.isEmpty(server.license_key)) {
                            manager.uploadBlackListToServer(server)

                            // A blacklisted license queues a report and returns 600003 without
                            // caching the response.
                            if (manager.blacklist.contains(server.license_key)) {
                                try {
                                    if (manager.blacklist.contains(server.license_key)) {

                                        //准备添加到待上传块
                                        val serverJSON = JSONObject()
                                        serverJSON["serverId"] = server.enterpriseId
                                        serverJSON["serverIp"] = server.xmppIP
                                        serverJSON["accessTime"] = DateUtils.getCurDateLong() / 1000
                                        serverJSON["licenseKey"] = server.license_key

                                        //待上传的存在一条相同
                                        var theSameJson: JSONObject? = null
                                        // Looks for a queued report with the same serverId and
                                        // licenseKey so the new one replaces it rather than
                                        // duplicating it.
                                        for (needUploadBlJsonObj in manager.needUploadBlacklist) {
                                            val needUploadBlJson = needUploadBlJsonObj as JSONObject
                                            if (needUploadBlJson.containsKey("serverId")) {
                                                if (server.enterpriseId == needUploadBlJson.get("serverId")) {
                                                    if ((server.license_key == needUploadBlJson.get("licenseKey"))) {
                                                        theSameJson = needUploadBlJson
                                                        break
                                                    }
                                                }
                                            }
                                        }
                                        if (theSameJson != null) {
                                            manager.needUploadBlacklist.remove(theSameJson)
                                        }

                                        manager.needUploadBlacklist.add(serverJSON)
                                        manager.saveNeedUploadListValue()
                                        manager.uploadBlackListErrorToOSS()
                                    }

                                } catch (th: Throwable) {
                                    th.printStackTrace()
                                    Log.i(TAG, "check black list error is ${th.message}")
                                }
                                // Set even when queuing the report threw.
                                res.error.code = 600003
                                res.error.description =
                                    AppContextHolder.get().getString(StringRes.lng_server_blacklist_license_invalid)

                                return res
                            }

                        }

                        // changed stays true unless the previously cached text loads to an
                        // effective Server equal to the new one.
                        val old=KeyValueStorage.KV().getString(cacheKey(searchKey), "")
                        if(Server.loads(old)!=null){
                            val oldServer = Server.loads(old)
                            if(oldServer.isEffective()){
                                changed = !oldServer.equals(server)
                            }
                        }
                        // The raw response text is cached, not the parsed Server; accessServer
                        // parses it again.
                        KeyValueStorage.KV().putString(cacheKey(searchKey), result)
                        res.changed = changed
                    }else{
                        // Successful status but no body gives 400003.
                        res.error.code = 400003
                        res.error.description = AppContextHolder.get().getString(StringRes.login_failed_hint_7)
                    }
                }
                else{
                    // Any other status gives 400002 with the HTTP code in the message.
                    res.error.code = 400002
                    res.error.description = AppContextHolder.get().getString(StringRes.login_failed_hint_21,httpResponse.code().toString())
                    httpResponse.close()
                }
            }
        }catch (th:Exception){
            th.printStackTrace()
            Log.e(TAG, "discoverServer Error:${th.message}");
            // Generic 400007, replaced below by a specific cause; a missing network (600001) takes
            // precedence over certificate errors (400005, 400006).
            res.error.code = 400007
            res.error.description = AppContextHolder.get().getString(StringRes.Login_failed_hint_23)
            //网络情况判断
            if(!NetworkUtils.isNetWorkAvailableInPhysical()){
                res.error.code = 600001
                res.error.description = AppContextHolder.get().getString(StringRes.login_failed_hint_8)
            }else if(AkeyChatUtils.IsOrContainCertificateException(th)){
                res.error.code = 400005
                // The message wording depends on whether isID accepts searchKey.
                if(isID(searchKey)){
                    res.error.description = AppContextHolder.get().getString(StringRes.certificate_failed)
                }else{
                    res.error.description = AppContextHolder.get().getString(StringRes.certificate_failed_search)
                }
            }else if(AkeyChatUtils.IsCertificateDateValidException(th)){
                res.error.code = 400006
                res.error.description = AppContextHolder.get().getString(StringRes.local_certificate_failed)
            }
        }
        return res
    }

    /**
     * Returns the cached server for searchKey, running discoverServer first only when nothing is
     * cached and discover is true. An empty searchKey throws IllegalArgumentException.
     */
    fun accessServer(searchKey:String,discover:Boolean):AKCDiscoverGlobal.DiscoverServerResponse{
        if(searchKey.length==0) throw IllegalArgumentException("check searchKey")
        var res = AKCDiscoverGlobal.DiscoverServerResponse(false, null, AKCDiscoverGlobal.DiscoverError(-1, ""))
        var cached = KeyValueStorage.KV().getString(cacheKey(searchKey), "")
        if(cached.length==0 && discover){
            res=discoverServer(searchKey)
            // Any discovery error, including the blacklist code 600003, is returned as is with no
            // server.
            if(res.error.code != -1){
                return res
            }
            // Read again because discoverServer delivers the response only through the cache.
            cached=KeyValueStorage.KV().getString(cacheKey(searchKey), "")
        }
        val server = Server.loads(cached)
        // Cached text that doesn't load to an effective Server gives code 0 "load err" unless an
        // error is already set, so code -1 is returned only alongside a server.
        if(!server.isEffective()){
            if(res.error.code == -1){
                res.error.code = 0
                res.error.description = "load err"
            }
        }else{
            res.server=server
        }
        return res
    }

    /**
     * Lowercased and scoped by node, organization, search key and AKCDiscoverGlobal.VER; e.g. node
     * "N1", server "S7", key "Abc" give "n1:s7:abc:" followed by VER, so a VER change never finds
     * older entries.
     */
    fun cacheKey(searchKey:String):String{
        return node_id.lowercase(Locale.getDefault())+":"+server_id.lowercase(Locale.getDefault())+":"+searchKey.lowercase(Locale.getDefault())+":"+AKCDiscoverGlobal.VER
    }

}
