/*
 * Uploads a new group avatar file to the cloud storage that the server config names ("seaweedfs",
 * "qiniu", "aliyun" or "aws"). It then writes the resulting storage key to the group's avatarUrl
 * on the server and posts a GroupAvatarUpdateEvent. execute picks the backend. Each backend first
 * obtains an upload token or URL, uploads the file, and on success calls updateAvatarUrl with the
 * key that backend uses: the seaweedfs fid, the key from the qiniu response, or the file name for
 * aliyun and aws. Upload errors post "failed" without touching the group. An unknown or missing
 * backend only logs.
 */
package ak.im.callback;

import ak.im.module.Attachment;
import ak.im.module.Group;
import ak.im.module.Server;
import ak.im.module.UploadFileResult;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.TokenManager;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.StringUtils;
import app.ids.AppContextHolder;
import app.crypto.Md5Util;
import event.GroupAvatarUpdateEvent;

import android.content.Context;
import android.net.Uri;

import com.asim.protobuf.Akeychat;

import java.io.File;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.HttpException;

import app.rx.RxObserver;

public class UploadGroupAvatarHandler implements Action {

    /**
     * Stays null until fetchUploadToken runs, which happens only in the qiniu branch, right before
     * uploadAvatar reads it.
     */
    private String uploadToken = null;
    private final Context context;
    private Group group;
    private String filePath;
    /**
     * Written by uploadToSeaweedfs before the upload starts, and read later in the seaweedfs
     * onNext as the avatar key.
     */
    private String fileId;

    /**
     * The group is resolved by turning the user name into a simple name and looking that up.
     * avatarId is used as a local file path, or in the qiniu branch as a URI string.
     */
    public UploadGroupAvatarHandler(String userName, String avatarId) {
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(userName));
        filePath = avatarId;
        context = AppContextHolder.get();
    }

    private void uploadAvatar(Uri avatarUrl) {
        // The key mixes the file path with System.nanoTime before hashing, so uploading the same
        // file twice still produces distinct "photo_" keys.
        String key = "photo_" + Md5Util.MD5Encode(avatarUrl.getPath()+"_"+System.nanoTime());
        qiniu.UploadParams params = new qiniu.UploadParams();
        params.params = new HashMap<>();
        Log.i("UploadGroupAvatarHandler", "upload group avatarUrl file = " + avatarUrl.toString());
        qiniu.QiniuUploader.putFile(context, uploadToken, key, avatarUrl, params, new qiniu.QiniuUploadCallback() {
            @Override
            public void onFailure(Exception e) {
                // Upload failures post "failed" through EventBusUtils. Success goes through
                // updateAvatarUrl, which posts on EventBus instead.
                e.printStackTrace();
                GroupAvatarUpdateEvent event = new GroupAvatarUpdateEvent();
                event.to = group.getSimpleName();
                event.result = "failed";
                EventBusUtils.sendEvent(event);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The avatar key comes from the parsed upload response. If parsing yields null,
                // only a warning is logged and no event is posted, so listeners hear nothing.
                Attachment attach = Attachment.loads(response);
                if (attach != null) {
                    updateAvatarUrl(attach.getKey());
                } else {
                    Log.w("UploadGroupAvatarHandler","attach is null");
                }
            }

            @Override
            public void onProcess(long current, long total) {
            }
        });
    }

    /**
     * Pushes the single avatarUrl field to the server and posts the outcome on the default
     * EventBus with the group's simple name as the target.
     */
    private void updateAvatarUrl(String key) {
        String[] keys = new String[]{"avatarUrl"};
        String[] vals = new String[]{key};
        String result = GroupManager.getInstance().updateGroupInfoToServer(group, keys, vals);
        GroupAvatarUpdateEvent event = new GroupAvatarUpdateEvent();
        event.to = group.getSimpleName();
        // Only the exact string "success" counts. Any other result, null included, posts "failed"
        // and leaves the local group's avatarUrl unchanged, so the local state never runs ahead of
        // the server.
        if ("success".equals(result)) {
            group.setAvatarUrl(key);
            event.result = "success";
        } else {
            event.result = "failed";
            EventBus.getDefault().post(event);
            return;
        }
        EventBus.getDefault().post(event);
    }

    private void fetchUploadToken() {
        // This call is synchronous. execute runs it before uploadAvatar because putFile reads the
        // uploadToken field.
        uploadToken = TokenManager.getSingleton().getUploadTokenByFree();
    }

    private io.reactivex.ObservableSource uploadToSeaweedfs(File file, Akeychat.GetSeaweedfsUploadTokenResponse resp) throws Exception {
        Log.i("UploadGroupAvatarHandler", "start upload original in thread:" + Thread.currentThread().getName());
        // The fid is saved before the upload observable is returned, so it is already set when
        // onNext passes it to updateAvatarUrl.
        fileId = resp.getFid();
        return FileUtil.uploadFileToSeaweedSF(resp, file, null, AppConfigManager.getInstance().getAccessToken());
    }

    private static io.reactivex.ObservableSource uploadToAliyunfs(String fileKey, File file, Akeychat.GetAliyunfsUploadTokenResponse getAliyunfsUploadTokenResponse) throws Exception {
        Log.i("UploadGroupAvatarHandler", "start upload original by aliyunfs in thread:" + Thread.currentThread().getName());
        // A non-zero return code becomes an error observable that carries the server's
        // description. The subscriber's onError then posts "failed" and no upload is attempted.
        if (getAliyunfsUploadTokenResponse.getResult().getReturnCode() != 0){
            return io.reactivex.Observable.error(new Exception(getAliyunfsUploadTokenResponse.getResult().getDescription()));
        }
        String uploadPath = getAliyunfsUploadTokenResponse.getUploadUrl();
        return FileUtil.uploadFileToAliyunfs(uploadPath, fileKey, file, null);
    }

    private static io.reactivex.ObservableSource uploadToS3(String fileKey, File file, Akeychat.GetAWSUploadUrlResponse getAWSUploadUrlResponse) throws Exception {
        Log.i("UploadGroupAvatarHandler", "start upload original by s3 in thread:" + Thread.currentThread().getName());
        // As with aliyun, a non-zero return code short-circuits into an error, and otherwise the
        // file is sent to the upload URL from the response.
        if (getAWSUploadUrlResponse.getResult().getReturnCode() != 0){
            return io.reactivex.Observable.error(new Exception(getAWSUploadUrlResponse.getResult().getDescription()));
        }
        String uploadPath = getAWSUploadUrlResponse.getUploadUrl();
        return FileUtil.uploadFileToAliyunfs(uploadPath, fileKey, file, null);
    }

    @Override
    public void execute() {
        Log.d("UploadGroupAvatarHandler", "Handler execute");
        Server server = AppConfigManager.getInstance().getServer();
        // The backend is chosen by exact string match on the server's cloud FS name, and each
        // branch also requires a non-null server.
        if ((server != null) && ("seaweedfs".equals(server.getCloudFS()))) {
            String username = AppConfigManager.getInstance().getUsername();
            StringUtils.getSessionIdByName(group.getSimpleName(), username);
            File file = new File(filePath);
            // The upload resource is requested for the file's byte length. flatMap chains the
            // upload so it starts only after the token response arrives.
            FileUtil.getFreeSeaWeedUploadResource(Akeychat.RecordType.LogRecord, file.length())
                    .flatMap(getSeaweedfsUploadTokenResponse -> uploadToSeaweedfs(file, getSeaweedfsUploadTokenResponse))
                    .subscribe(new RxObserver<UploadFileResult>() {

                        @Override
                        public void onComplete() {
                            Log.i("UploadGroupAvatarHandler", "group avatarUrl upload finish");
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The error is printed only when non-null, but the failure event is
                            // posted either way so the UI can stop waiting.
                            if (e != null) {
                                e.printStackTrace();
                            }
                            GroupAvatarUpdateEvent event = new GroupAvatarUpdateEvent();
                            event.to = group.getSimpleName();
                            event.result = "failed";
                            EventBusUtils.sendEvent(event);
                            Log.w("UploadGroupAvatarHandler", "group avatarUrl upload exception");
                        }

                        @Override
                        public void onNext(UploadFileResult uploadChatFileResult) {
                            // The UploadFileResult itself is ignored, and the key comes from the
                            // fileId field set in uploadToSeaweedfs.
                            updateAvatarUrl(fileId);
                        }
                    });
        } else if ((server != null) && ("qiniu".equals(server.getCloudFS()))) {
            // The token must be fetched first because uploadAvatar passes the uploadToken field
            // straight to the uploader.
            fetchUploadToken();
            // Only this branch parses filePath as a Uri. The other branches open it as a plain
            // File path.
            Uri uri = Uri.parse(filePath);
            uploadAvatar(uri);
        } else if ((server != null) && "aliyun".equals(server.getCloudFS())) {
            String username = AppConfigManager.getInstance().getUsername();
            File file = new File(filePath);
            // The bare file name serves both as the object key for the upload and as the avatar
            // key saved to the server.
            String fileName = file.getName();

            FileUtil.getAliyunFsUploadResource(fileName, 3600000L, "PUT",
                    Akeychat.RecordType.LogRecord, username, Akeychat.ChatType.GroupChat, file.length())
                    .flatMap(getAliyunfsUploadTokenResponse -> uploadToAliyunfs(fileName, file, getAliyunfsUploadTokenResponse))
                    .subscribe(new RxObserver<UploadFileResult>() {

                        @Override
                        public void onComplete() {
                            Log.i("UploadGroupAvatarHandler", "group avatarUrl upload finish");
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                // HTTP failures log the response message and status code, and any
                                // other error goes to the shared exception logger.
                                if (e instanceof HttpException) {
                                    HttpException he = (HttpException) e;
                                    Log.w("UploadGroupAvatarHandler", "HttpException message is " + he.response().message() +
                                            " and code is " + he.response().code());
                                } else {
                                    AkeyChatUtils.logException(e);
                                }
                            }
                            GroupAvatarUpdateEvent event = new GroupAvatarUpdateEvent();
                            event.to = group.getSimpleName();
                            event.result = "failed";
                            EventBusUtils.sendEvent(event);
                            Log.w("UploadGroupAvatarHandler", "group avatarUrl upload exception");
                        }

                        @Override
                        public void onNext(UploadFileResult uploadChatFileResult) {
                            // The stored avatar key is the file name, not a path or URL.
                            updateAvatarUrl(fileName);
                        }
                    });
        } else if ((server != null) && "aws".equals(server.getCloudFS())) {
            String username = AppConfigManager.getInstance().getUsername();
            File file = new File(filePath);
            String fileName = file.getName();

            // The request mirrors the aliyun one, with the same file name, method, record type,
            // chat type and file length, but asks for an S3 upload URL.
            FileUtil.getS3UploadResource(fileName, 3600000L, "PUT",
                    Akeychat.RecordType.LogRecord, username, Akeychat.ChatType.GroupChat, file.length())
                    .flatMap(getAWSUploadUrlResponse -> uploadToS3(fileName, file, getAWSUploadUrlResponse))
                    .subscribe(new RxObserver<UploadFileResult>() {

                        @Override
                        public void onComplete() {
                            Log.i("UploadGroupAvatarHandler", "group avatarUrl upload finish");
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                if (e instanceof HttpException) {
                                    HttpException he = (HttpException) e;
                                    Log.w("UploadGroupAvatarHandler", "HttpException message is " + he.response().message() +
                                            " and code is " + he.response().code());
                                } else {
                                    AkeyChatUtils.logException(e);
                                }
                            }
                            GroupAvatarUpdateEvent event = new GroupAvatarUpdateEvent();
                            event.to = group.getSimpleName();
                            event.result = "failed";
                            EventBusUtils.sendEvent(event);
                            Log.w("UploadGroupAvatarHandler", "group avatarUrl upload exception");
                        }

                        @Override
                        public void onNext(UploadFileResult uploadChatFileResult) {
                            // As in the aliyun branch, the file name becomes the avatar key.
                            updateAvatarUrl(fileName);
                        }
                    });
        } else {
            // Reached when the server is null or names an unrecognised backend. Nothing is
            // uploaded and no event is posted.
            Log.w("UploadGroupAvatarHandler", "unknown cloudfs type:" + (server != null ? server.getCloudFS() : null));
        }
    }

}
