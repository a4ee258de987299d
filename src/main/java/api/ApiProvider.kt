package api

import ak.im.sdk.manager.AppConfigManager
import im.utils.HttpURLTools
import im.utils.Log
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the Retrofit client of one of the app's HTTP servers. The OkHttp client comes from
 * HttpURLTools (TLS, language, access token and server id headers); needLog adds request logging
 * and mobileType asks for the server's certificate to be checked against the private CA.
 */
class ApiProvider(private val url: String, private val needLog: Boolean, private val mobileType: Boolean) {

    /** The API with the default 30 s timeouts. */
    val akapi: AKAPI
        get() = getAKAPI()

    @JvmOverloads
    fun getAKAPI(timeoutSeconds: Int = 30): AKAPI {
        val base = if (url.endsWith("/")) url else "$url/"
        val builder = HttpURLTools.getOkHttpClientBuilder(base, AppConfigManager.getInstance().accessToken, false, mobileType)
            .connectTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
        if (needLog) {
            builder.addInterceptor(HttpLoggingInterceptor { Log.d("ApiProvider", it) }
                .setLevel(HttpLoggingInterceptor.Level.BODY))
        }
        return Retrofit.Builder()
            .baseUrl(base)
            .client(builder.build())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AKAPI::class.java)
    }
}
