// Stand-in for the Qiniu upload SDK's result callback (the Qiniu SDK is not served): the server's JSON answer, a failure, or progress.
package qiniu;

import org.json.JSONObject;

public interface QiniuUploadCallback {
    void onSuccess(JSONObject response);

    void onFailure(Exception e);

    void onProcess(long current, long total);
}
