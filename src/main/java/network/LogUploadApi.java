package network;

import java.util.Map;

import ak.im.module.NotifyLogUploadResultBean;
import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** Tells the server where a collected log was uploaded (collect_id, status, logurl). */
public interface LogUploadApi {

    @FormUrlEncoded
    @POST("app/notify_log_upload")
    Observable<NotifyLogUploadResultBean> notifyResult(@FieldMap Map<String, String> params);
}
