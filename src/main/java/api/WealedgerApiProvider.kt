package api

import ak.im.sdk.manager.AppConfigManager
import im.utils.HttpURLTools
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import wallet.PocketDetailResponse
import wealedger.RedPacketThemeResponse

/** The red packet (wallet ledger) endpoints of the app's HTTP server. */
interface WealedgerAPI {
    /** One red packet: who sent it and who took how much. */
    @GET("wealedger/pocket/detail")
    fun getPocketDetail(@Query("wallet_id") walletId: String): Observable<PocketDetailResponse>

    /** The covers a red packet can be sent with. */
    @GET("wealedger/pocket/themes")
    fun getPocketTheme(): Observable<RedPacketThemeResponse>
}

/** Builds the WealedgerAPI client over the app's HTTP server, with its access token. */
object WealedgerApiProvider {
    @JvmStatic
    fun getWealedgerAPI(): WealedgerAPI {
        val url = AppConfigManager.getInstance().ossBaseURL
        val base = if (url.endsWith("/")) url else "$url/"
        return Retrofit.Builder()
            .baseUrl(base)
            .client(HttpURLTools.getOkHttpClientBuilder(base, AppConfigManager.getInstance().accessToken, false, false).build())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WealedgerAPI::class.java)
    }
}
