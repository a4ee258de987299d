/*
 * Declares one Retrofit GET to app/get_auth_info, which sends the server id, server IP, discovery
 * URL, resource and app version as query parameters and returns an Observable of RestfulResult.
 */
package api;

import ak.im.module.RestfulResult;
import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Asks the OSS center whether the account's server is a licensed one.
 */
public interface AuthInfoService {

    @GET("app/get_auth_info")
    Observable<RestfulResult> getAuthInfo(@Query("server_id") String enterpriseId,
                                          @Query("server_ip") String serverIp,
                                          @Query("discovery_url") String discoveryUrl,
                                          @Query("resource") String resource,
                                          @Query("app_version") String appVersion);
}
