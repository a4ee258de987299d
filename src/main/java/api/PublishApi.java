package api;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * The OSS center's download page of the app, shared in invitation QR codes.
 */
public interface PublishApi {

    @GET("app/publish_url")
    Observable<PublishResult> getPublishUrl(@QueryMap Map<String, String> query);

    /** code 0 with the page in publishinfo. */
    class PublishResult {
        public int code;
        public String message;
        public PublishInfo publishinfo;
    }

    class PublishInfo {
        public String publishurl;
    }
}
