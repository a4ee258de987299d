package ak.im.module

import ak.db.KeyValueStorage
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/** Whether every bit of flag is set in value (see Int.hasFlag). */
fun hasFlag(value: Int, flag: Int): Boolean = value.hasFlag(flag)

fun addFlag(value: Int, flag: Int): Int = value.addFlag(flag)

/** Whether searchKey is a server id rather than a host name (see String.isID). */
fun isID(searchKey: String): Boolean = searchKey.isID()

/**
 * What server discovery shares: the cache keys (node list, each node, each discovered instance),
 * the answers and errors of a lookup, and the HTTP calls made to discovery nodes and servers.
 */
object AKCDiscoverGlobal {
    /** Version of the cached formats; part of every cache key so that a new format starts clean. */
    const val VER = "1"
    const val NODES_IDS_CACHE_KEY = "AKCDiscoverNodes:ids:$VER"
    const val NODE_CACHE_PERFIX = "AKCDiscoverNode:$VER:"
    const val DISCOVERINSTANCE_CACHE_PERFIX = "AKCDiscoverInstance:$VER:"

    /** code -1 means no error; httpStatusCode is set when a node answered with an HTTP error. */
    data class DiscoverError(var code: Int, var description: String?, var httpStatusCode: Int = 0)

    class DiscoverGlobalException(val error: DiscoverError) : Exception(error.description)

    /** The instance a node found for a search key; status holds the AKCDiscoverInstanceStatus flags. */
    data class DiscoverInstanceResponse(var status: Int, var instance: AKCDiscoverInstance?, var error: DiscoverError)

    /** The server a lookup found; changed tells that it differs from the cached one. */
    data class DiscoverServerResponse(var changed: Boolean, var server: Server?, var error: DiscoverError)

    /**
     * The instance cached under key, or a new one from create when none is cached (or the cache
     * cannot be read).
     */
    @JvmStatic
    fun getDiscoverInstance(key: String, create: () -> AKCDiscoverInstance?): AKCDiscoverInstance? {
        val json = KeyValueStorage.KV().getString(key, "")
        if (!json.isNullOrEmpty()) {
            try {
                val cached = Gson().fromJson(json, AKCDiscoverInstance::class.java)
                if (cached != null) return cached
            } catch (e: Exception) {
                // an unreadable cache entry is replaced by a new instance
            }
        }
        return create()
    }

    /**
     * A GET call to base + path with the given headers. The server's certificate must chain to
     * the system's or the enterprise's private CA and name the host (or IP address) it is reached
     * by, whatever the tlsMode.
     */
    @JvmStatic
    fun apiGetCall(base: String, path: String, tlsMode: Int, timeoutSeconds: Long, headers: List<Pair<String, String>>): Call? {
        val url = HttpUrl.parse(base + path) ?: return null
        val builder = Request.Builder().url(url).get()
        for ((name, value) in headers) builder.addHeader(name, value)
        return client(url, tlsMode, timeoutSeconds).newCall(builder.build())
    }

    /**
     * A call to base + path with params: as query parameters for GET, else as a JSON body (json
     * true) or a form.
     */
    @JvmStatic
    fun apiCall(base: String, path: String, tlsMode: Int, method: String, params: Map<String, Any>, json: Boolean, timeoutSeconds: Int): Call? {
        val parsed = HttpUrl.parse(base + path) ?: return null
        val builder = Request.Builder()
        if ("GET".equals(method, ignoreCase = true)) {
            val url = parsed.newBuilder()
            for ((k, v) in params) url.addQueryParameter(k, v.toString())
            builder.url(url.build()).get()
        } else {
            val body = if (json) {
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(params))
            } else {
                val form = FormBody.Builder()
                for ((k, v) in params) form.add(k, v.toString())
                form.build()
            }
            builder.url(parsed).method(method.uppercase(), body)
        }
        return client(parsed, tlsMode, timeoutSeconds.toLong()).newCall(builder.build())
    }

    private fun client(url: HttpUrl, tlsMode: Int, timeoutSeconds: Long): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
        if (url.isHttps) {
            val trust: X509TrustManager = AkeyChatX509PrivateCA(url.url())
            val ssl = SSLContext.getInstance("TLS")
            ssl.init(null, arrayOf(trust), SecureRandom())
            builder.sslSocketFactory(ssl.socketFactory, trust)
        }
        return builder.build()
    }
}
