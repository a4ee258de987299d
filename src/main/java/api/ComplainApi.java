package api;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Complaints about a user or a group, with the evidence pictures as parts: to the account's own
 * server (apply) or to the service that handles other servers' users (applyOther).
 */
public interface ComplainApi {

    @Multipart
    @POST("app/complain")
    Observable<ApiResponse> apply(@Part List<MultipartBody.Part> files, @PartMap Map<String, RequestBody> fields);

    @Multipart
    @POST("app/complain_other")
    Observable<ApiResponse> applyOther(@Part List<MultipartBody.Part> files, @PartMap Map<String, RequestBody> fields);
}
