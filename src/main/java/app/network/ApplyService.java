package app.network;

import java.util.Map;

import ak.im.module.RestfulResult;
import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

/** The account application: a multipart form with the ID pictures. */
public interface ApplyService {

    @Multipart
    @POST("{path}")
    Observable<RestfulResult> apply(@Path("path") String path, @PartMap Map<String, RequestBody> parts);
}
