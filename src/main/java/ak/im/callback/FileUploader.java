/*
 * Uploads a pair of files, files[0] as the original and files[1] as its thumbnail, to the cloud
 * storage named by the server's cloudFS setting. Each stored name is reported to an UploadCallback
 * under the key numorder_1 or numorder_2. For seaweedfs, aliyun and aws, exec builds one RxJava
 * chain that gets an upload resource for the original and uploads it, then does the same for the
 * thumbnail, all on the io scheduler, with results delivered on the Android main thread. For qiniu
 * it fetches a token into uploadToken and starts two separate uploads through uploadFile.
 */
package ak.im.callback;

import ak.im.module.AKSessionBean;
import ak.im.module.Server;
import ak.im.module.UploadFileResult;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.TokenManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.StringUtils;

import android.content.Context;
import android.net.Uri;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;

import app.rx.RxObserver;

import okhttp3.ResponseBody;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONException;
import org.json.JSONObject;

import qiniu.QiniuUploader;
import qiniu.UploadParams;

import retrofit2.HttpException;

import qiniu.QiniuUploadCallback;

import app.crypto.Md5Util;

public class FileUploader {
    private Context context;
    private UploadCallback callback;
    private Uri[] files;
    /**
     * Filled by fetchUploadToken and read by every uploadFile call; it keeps its earlier value,
     * null at first, if fetching the token throws.
     */
    private String uploadToken = null;
    /**
     * Set by uploadSeaweedOriginal to the granted fid, or by the aliyun and aws original steps to
     * the generated object name; only the seaweedfs onNext reads it back.
     */
    private String originalFileId;
    /**
     * Set only by uploadSeaweedThumb, so it has a value only once the seaweedfs chain reaches the
     * thumbnail upload.
     */
    private String thumbFileId;

    public FileUploader(Context context, Uri[] files, UploadCallback callback) {
        this.context = context;
        this.files = files;
        this.callback = callback;
    }

    /**
     * Returns the key field of an upload response, or null when the JSON is null, empty or has no
     * key. For {"key":"photo_ab12","hash":"x"} it returns photo_ab12; for {"hash":"x"} getString
     * throws, the exception is caught, and it returns null.
     */
    public static String loads(JSONObject json) {
        if (null != json && json.length() != 0) {
            try {
                return json.getString("key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }



    private void uploadFile(final String key, Uri pathName) {
        // The name hashes the path together with System.nanoTime(), so uploading the same Uri
        // twice still gives two different names.
        String mFileName = "photo_" + Md5Util.MD5Encode(pathName.getPath() + System.nanoTime());
        UploadParams params = new UploadParams();
        params.params = new HashMap();
        // Taken once here, so onProcess keeps checking this same connection object even if the
        // manager later returns a different one.
        final XMPPConnection xmppConnection=XMPPConnectionManager.Companion.getInstance().getConnection();
        Log.d("Dopload", "upload file = " + pathName.toString());
        QiniuUploader.putFile(context, uploadToken, mFileName, pathName, params, new QiniuUploadCallback() {
            // Each uploadFile call creates its own callback object, so numorder_1 and numorder_2
            // can each report at most one connection failure.
            private boolean failureReported = false;

            @Override
            public void onSuccess(JSONObject json) {
                Log.d("Dopload", "onSuccess");
                Log.d("Dopload", json.toString() + " onSuccess " );
                if (null != callback) {
                    // The reported value comes from the response through loads, not from
                    // mFileName, and may be null.
                    callback.onSuccess(key, loads(json));
                    // The shared FileUtil.uploadingFile is cleared when the numorder_2 upload
                    // succeeds, whether or not numorder_1 has finished, because the two uploads
                    // run independently.
                    if (key.equals("numorder_2")) {
                        FileUtil.uploadingFile = null; //上传成功后，清空文件
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("Dopload", "onFailure");
                if (null != callback) {
                    // Also reached from onProcess with a null exception when the connection is
                    // lost.
                    callback.onFailure(e);
                }
            }

            @Override
            public void onProcess(long current, long total) {
                // Progress is forwarded only while the connection captured at the start is
                // connected and authenticated. Otherwise the first such tick reports a failure with
                // a null exception.
                if (xmppConnection != null && xmppConnection.isConnected() && xmppConnection.isAuthenticated()) {
                    callback.onProcess(current, total);
                }else if (!failureReported) {
                    failureReported = true;
                    onFailure(null);
                }
            }
        });
    }

    private void fetchUploadToken() throws JSONException {
        // Runs on the caller's thread; exec calls it before it starts either qiniu upload.
        uploadToken = TokenManager.getSingleton().getUploadTokenByFree();
    }


    private ObservableSource<UploadFileResult> uploadSeaweedOriginal(File uploadFile,
                                                    Akeychat.GetSeaweedfsUploadTokenResponse resp) throws Exception {
        Log.i("Dopload","start upload original in thread:" + Thread.currentThread().getName());
        // The fid is recorded before the upload starts, so the field holds it even if the upload
        // then fails.
        this.originalFileId=resp.getFid();
        return FileUtil.uploadFileToSeaweedSF(resp, uploadFile, null
                , AppConfigManager.getInstance().getAccessToken());

    }

    private ObservableSource<UploadFileResult> uploadSeaweedThumb(File thumbFile, Akeychat.GetSeaweedfsUploadTokenResponse resp)
            throws Exception {
        Log.i("Dopload", "start upload thumb in thread:" + Thread.currentThread().getName());
        this.thumbFileId=resp.getFid();
        return FileUtil.uploadFileToSeaweedSF(resp, thumbFile, null
                , AppConfigManager.getInstance().getAccessToken());
    }

    /**
     * The original upload's result is ignored; this step only makes the thumbnail request wait
     * until the original is done, and asks for a resource sized to the thumbnail.
     */
    private ObservableSource<UploadFileResult> requestSeaweedThumbUpload(File thumbFile, UploadFileResult unused)
            throws Exception {
        return FileUtil.getFreeSeaWeedUploadResource(
                Akeychat.RecordType.LogRecord, thumbFile.length()
        ).flatMap((resp) -> uploadSeaweedThumb(thumbFile, resp));
    }

    private ObservableSource<UploadFileResult> uploadAliyunOriginal(String uploadName, File uploadFile,
                                                   Akeychat.GetAliyunfsUploadTokenResponse resp) throws Exception {
        Log.i("Dopload","start upload original in thread:" + Thread.currentThread().getName());
        // A nonzero return code ends the chain with an error that carries the server's
        // description, and exec's onError reports it as a failure.
        if (resp.getResult().getReturnCode() != 0) {
            return Observable.error(new Exception(resp.getResult().getDescription()));
        }
        this.originalFileId = uploadName;
        // observeOn(Schedulers.io()) keeps the next thumbnail request on an io thread after the
        // original upload emits.
        return Observable.wrap(FileUtil.uploadFileToAliyunfs(resp.getUploadUrl(), uploadName, uploadFile, null))
                .observeOn(Schedulers.io());
    }

    private static ObservableSource<Akeychat.GetAliyunfsUploadTokenResponse> requestAliyunThumbUpload(String uploadName, String session,
                                                      File uploadFile, UploadFileResult unused)
            throws Exception {
        Log.i("Dopload", "start get thumb resource in thread:" + Thread.currentThread().getName());
        // Uses the same validity value, record type and chat type as the original request in exec,
        // but is sized to the thumbnail and uses the thumbnail's pre-generated name.
        return FileUtil.getAliyunFsUploadResource(uploadName, 3600*1000L, "PUT",
                Akeychat.RecordType.LogRecord, session, Akeychat.ChatType.SingleChat, uploadFile.length());
    }

    private static ObservableSource<UploadFileResult> uploadAliyunThumb(String uploadName, File uploadFile,
                                                       Akeychat.GetAliyunfsUploadTokenResponse resp)
            throws Exception {
        Log.i("Dopload","start upload thumb in thread:" + Thread.currentThread().getName());
        if (resp.getResult().getReturnCode() != 0) {
            return Observable.error(new Exception(resp.getResult().getDescription()));
        }
        // Unlike the original step, this upload is not moved to another scheduler; exec's
        // observeOn moves its result to the main thread.
        return FileUtil.uploadFileToAliyunfs(resp.getUploadUrl(), uploadName, uploadFile, null);
    }

    /**
     * 上传原始文件
     */
    private ObservableSource<UploadFileResult> uploadAwsOriginal(String uploadName, File uploadFile,
                                                   Akeychat.GetAWSUploadUrlResponse resp) throws Exception {
        Log.i("Dopload","start upload original in thread:" + Thread.currentThread().getName());
        if (resp.getResult().getReturnCode() != 0) {
            return Observable.error(new Exception(resp.getResult().getDescription()));
        }
        this.originalFileId = uploadName;
        // S3 uploads reuse the aliyun uploader, with the URL returned by the S3 resource request.
        return Observable.wrap(FileUtil.uploadFileToAliyunfs(resp.getUploadUrl(), uploadName, uploadFile, null))
                .observeOn(Schedulers.io());
    }

    /**
     * request aws upload thumb
     * @param uploadName 上传名字
     * @param session session
     */
    private static ObservableSource<Akeychat.GetAWSUploadUrlResponse> requestAwsThumbUpload(String uploadName, String session,
                                                      File uploadFile, UploadFileResult unused)
            throws Exception {
        Log.i("Dopload", "start get thumb resource in thread:" + Thread.currentThread().getName());
        // Same request as requestAliyunThumbUpload, but the URL comes from getS3UploadResource.
        return FileUtil.getS3UploadResource(uploadName, 3600*1000L, "PUT",
                Akeychat.RecordType.LogRecord, session, Akeychat.ChatType.SingleChat, uploadFile.length());
    }

    private static ObservableSource<UploadFileResult> uploadAwsThumb(String uploadName, File uploadFile,
                                                       Akeychat.GetAWSUploadUrlResponse resp)
            throws Exception {
        Log.i("Dopload","start upload thumb in thread:" + Thread.currentThread().getName());
        if (resp.getResult().getReturnCode() != 0) {
            return Observable.error(new Exception(resp.getResult().getDescription()));
        }
        return FileUtil.uploadFileToAliyunfs(resp.getUploadUrl(), uploadName, uploadFile, null);
    }

    public void exec() {
        final Server server = AppConfigManager.getInstance().getServer();
        // Only the exact names seaweedfs, qiniu, aliyun and aws are matched; a null server drops
        // through to the warning at the end.
        if (server != null && "seaweedfs".equals(server.getCloudFS())) {
            Log.i("Dopload", "start upload task");
            User user = UserManager.getInstance().getUserMe();
            String session;

            AKSessionBean akSession = SessionManager.getInstance().getAKSession(user.getJID());
            if (akSession != null) {
                session = akSession.getSessionId();
            } else {
                String username = AppConfigManager.getInstance().getUsername();
                session = StringUtils.getSessionIdByName(user.getName(), username);
            }

            // Both files are read from their decoded Uri paths; files must hold at least two
            // entries.
            final File originalFile = new File(files[0].getPath());
            final File thumbFile = new File(files[1].getPath());
            // The steps run strictly in order: resource for the original, original upload,
            // resource for the thumbnail, thumbnail upload. A failure at any step skips the
            // remaining steps and goes to onError.
            FileUtil.getFreeSeaWeedUploadResource(
                    Akeychat.RecordType.LogRecord, originalFile.length()
            ).flatMap((resp) -> uploadSeaweedOriginal(originalFile, resp))
                    .flatMap((unused) -> requestSeaweedThumbUpload(thumbFile, unused))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxObserver<UploadFileResult>() {
                        @Override
                        public void onComplete() {
                            Log.i("Dopload", "original avatarUrl file upload task complete");
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null ) {
                                e.printStackTrace();
                            }
                            // Every error reaches the callback as onFailure(null); the throwable
                            // itself is only printed.
                            callback.onFailure(null);
                            Log.w("Dopload", "upload original avatarUrl failed");
                        }

                        @Override
                        public void onNext(UploadFileResult uploadFileResult) {
                            // onNext fires after the thumbnail upload and reports both ids
                            // together, reading the fields the upload steps filled in.
                            if (callback != null && uploadFileResult != null) {
                                callback.onSuccess("numorder_1", originalFileId);
                                callback.onSuccess("numorder_2", thumbFileId);
                            }
                        }
                    });
        }
        else if (server != null && "qiniu".equals(server.getCloudFS())) {
            try {
                // If fetching the token throws, the uploads below still start, using the earlier
                // uploadToken.
                fetchUploadToken();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The two uploads run in parallel, so their callbacks can come back in either order,
            // each under its own key.
            uploadFile("numorder_1", files[0]);
            uploadFile("numorder_2", files[1]);
        }
        else if (server != null && "aliyun".equals(server.getCloudFS())) {
            final String currentUser = AppConfigManager.getInstance().getUsername();
            final File originalFile = new File(files[0].getPath());
            final File thumbFile = new File(files[1].getPath());
            // The names are generated before any request, so the same values go to both the
            // request and upload steps and are reported in onNext.
            final String originalFileName =
                    FileUtil.getRandomFileNameForAliyun(originalFile.getName());
            final String thumbFileName =
                    FileUtil.getRandomFileNameForAliyun(thumbFile.getName());
            // currentUser, the configured username, is passed as the session argument for both
            // requests.
            FileUtil.getAliyunFsUploadResource(originalFileName, 3600*1000L, "PUT",
                    Akeychat.RecordType.LogRecord, currentUser, Akeychat.ChatType.SingleChat,
                    originalFile.length())
                    .flatMap((resp) -> uploadAliyunOriginal(originalFileName, originalFile, resp))
                    .flatMap((unused) -> requestAliyunThumbUpload(thumbFileName, currentUser, thumbFile, unused))
                    .flatMap(resp -> uploadAliyunThumb(thumbFileName, thumbFile, resp))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxObserver<UploadFileResult>() {
                        @Override
                        public void onComplete() {
                            Log.i("Dopload", "original avatarUrl file upload task complete");
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                // For HTTP errors the response message, code and error body are
                                // logged; a failure while reading the body is ignored.
                                if (e instanceof HttpException) {
                                    HttpException httpException = (HttpException) e;
                                    ResponseBody body = httpException.response().errorBody();
                                    Log.d("Dopload", "HttpException message is " + httpException.response().message() + " and code is " + httpException.response().code());
                                    if (body != null) {
                                        try {
                                            Log.d("Dopload", "ResponseBody is " + body.string());
                                        }
                                        catch (Exception e1) {

                                        }
                                    }
                                }
                                else {
                                    Log.d("Dopload", "exception is " + e.toString());
                                }
                            }
                            callback.onFailure(null);
                            Log.w("Dopload", "upload original avatarUrl failed");
                        }

                        @Override
                        public void onNext(UploadFileResult uploadFileResult) {
                            if (callback != null && uploadFileResult != null) {
                                // The reported values are the names generated on the device, not
                                // values returned by the server.
                                callback.onSuccess("numorder_1",
                                        originalFileName);
                                callback.onSuccess("numorder_2", thumbFileName);
                            }
                        }
                    });
        }
        else if (server != null && "aws".equals(server.getCloudFS())) {
            final String currentUser = AppConfigManager.getInstance().getUsername();
            final File originalFile = new File(files[0].getPath());
            final File thumbFile = new File(files[1].getPath());
            final String originalFileName =
                    FileUtil.getRandomFileNameForAliyun(originalFile.getName());
            final String thumbFileName =
                    FileUtil.getRandomFileNameForAliyun(thumbFile.getName());
            // Same flow as the aliyun branch, except that the upload URLs come from the S3
            // resource requests.
            FileUtil.getS3UploadResource(originalFileName, 3600*1000L, "PUT",
                    Akeychat.RecordType.LogRecord, currentUser, Akeychat.ChatType.SingleChat,
                    originalFile.length())
                    .flatMap((resp) -> uploadAwsOriginal(originalFileName, originalFile, resp))
                    .flatMap((unused) -> requestAwsThumbUpload(thumbFileName, currentUser, thumbFile, unused))
                    .flatMap(resp -> uploadAwsThumb(thumbFileName, thumbFile, resp))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxObserver<UploadFileResult>() {
                        @Override
                        public void onComplete() {
                            Log.i("Dopload", "original avatarUrl file upload task complete");
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                if (e instanceof HttpException) {
                                    HttpException httpException = (HttpException) e;
                                    ResponseBody body = httpException.response().errorBody();
                                    Log.d("Dopload", "HttpException message is " + httpException.response().message() + " and code is " + httpException.response().code());
                                    if (body != null) {
                                        try {
                                            Log.d("Dopload", "ResponseBody is " + body.string());
                                        }
                                        catch (Exception e1) {

                                        }
                                    }
                                }
                                else {
                                    Log.d("Dopload", "exception is " + e.toString());
                                }
                            }
                            callback.onFailure(null);
                            Log.w("Dopload", "upload original avatarUrl failed");
                        }

                        @Override
                        public void onNext(UploadFileResult uploadFileResult) {
                            if (callback != null && uploadFileResult != null) {
                                callback.onSuccess("numorder_1",
                                        originalFileName);
                                callback.onSuccess("numorder_2", thumbFileName);
                            }
                        }
                    });
        }
        else {
            // An unknown or missing cloudFS value starts no upload and never calls the callback.
            Log.w("Dopload", "unknown cloudfs type:"
                    + (server != null ? server.getCloudFS() : null));
        }
    }
}
