package ak.im.module

import ak.db.KeyValueStorage
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/**
 * What a discovery node answered for one search key (a server id): the server's network entries
 * (server_net_info, each a way to reach the server), where the lookup came from (location, geo,
 * the node and the device's address as the node saw it) and which entry is best to use.
 * Instances are cached by search key.
 */
class AKCDiscoverInstance {
    var searchKey: String = ""
    var server_id: String = ""
    var server_net_info: MutableList<ServerNetInfo> = mutableListOf()
    /** Index of the best entry of server_net_info, or -1 when none is usable. */
    var bestAccessServerNetInfo: Int = -1
    var location: String = ""
    var geo: String = ""
    var nodeId: String = ""
    var deviceIp: String = ""

    /** Whether one of the server's box-network entries is online. */
    val isBoxOnline: Boolean
        get() = server_net_info.any { it.isBoxNet() && it.isOnline() }

    /** Reads a discovery answer (return_ob with location, geo, nodeId and deviceIp added). */
    fun load(json: JsonObject) {
        if (json.has("server_id")) server_id = json.get("server_id").asString
        if (json.has("location")) location = json.get("location").asString
        if (json.has("geo")) geo = json.get("geo").asString
        if (json.has("nodeId")) nodeId = json.get("nodeId").asString
        if (json.has("deviceIp")) deviceIp = json.get("deviceIp").asString
        val nets = json.get("server_net_info")
        server_net_info = if (nets != null && nets.isJsonArray) {
            Gson().fromJson(nets, object : TypeToken<MutableList<ServerNetInfo>>() {}.type)
        } else {
            mutableListOf()
        }
        bestAccessServerNetInfo = -1
        if (server_id.isEmpty() && server_net_info.isNotEmpty()) server_id = server_net_info[0].server_id
        if (location.isNotEmpty()) currentLocation = location
    }

    /**
     * Compares with the copy cached for the search key: whether the entries differ (by node,
     * ports, location and type), and that cached copy (null when there is none).
     */
    fun isChange(): Pair<Boolean, AKCDiscoverInstance?> {
        val old = load(searchKey)
        val changed = old == null || old.server_net_info != server_net_info
        return Pair(changed, old)
    }

    /**
     * Scores the entries: the location match always; with flag 2 each usable entry is also probed,
     * all of them with flag 16, else only until one answers (flag 8).
     */
    fun scoreServerNetInfo(policy: Int) {
        for (net in server_net_info) {
            net.locationMatchScore = if (location.isNotEmpty() && net.location.equals(location, ignoreCase = true)) 1L else 0L
        }
        if (policy.hasFlag(2)) {
            for (net in server_net_info) {
                if (!net.isOnline() || !net.isUse()) continue
                val answered = net.detect()
                if (answered && !policy.hasFlag(16)) break
            }
        }
    }

    /** Picks the best usable entry in ServerNetInfo.sort's order; -1 when none is usable. */
    fun configBestAccessServerNetInfo() {
        val ordered = server_net_info.toMutableList()
        ServerNetInfo.sort(ordered)
        val best = ordered.firstOrNull { it.isOnline() && it.isUse() }
        bestAccessServerNetInfo = if (best == null) -1 else server_net_info.indexOf(best)
    }

    /** The server as reached through the best entry (discovered when not cached yet). */
    fun bestAccessServer(): AKCDiscoverGlobal.DiscoverServerResponse {
        if (bestAccessServerNetInfo !in server_net_info.indices) configBestAccessServerNetInfo()
        if (bestAccessServerNetInfo !in server_net_info.indices) {
            return AKCDiscoverGlobal.DiscoverServerResponse(false, null, AKCDiscoverGlobal.DiscoverError(300007, "no usable server net info"))
        }
        return server_net_info[bestAccessServerNetInfo].accessServer(searchKey, true)
    }

    fun save() {
        KeyValueStorage.KV().putString(AKCDiscoverGlobal.DISCOVERINSTANCE_CACHE_PERFIX + searchKey, Gson().toJson(this))
    }

    override fun toString(): String =
        "AKCDiscoverInstance(searchKey=$searchKey, server_id=$server_id, location=$location, best=$bestAccessServerNetInfo, nets=$server_net_info)"

    companion object {
        /** The location the last discovery answer gave for this device ("CN" until one came). */
        @JvmStatic
        var currentLocation: String = "CN"

        /** The cached instance for searchKey, or null when it was never discovered. */
        @JvmStatic
        fun queryDiscoverInstanceBy(searchKey: String?): AKCDiscoverInstance? {
            if (searchKey.isNullOrEmpty()) return null
            return load(searchKey)
        }

        private fun load(searchKey: String): AKCDiscoverInstance? =
            AKCDiscoverGlobal.getDiscoverInstance(AKCDiscoverGlobal.DISCOVERINSTANCE_CACHE_PERFIX + searchKey) { null }
    }
}
