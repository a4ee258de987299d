/*
 * Keeps a queue of attachments the user picks, lists them in a transmission view and uploads them
 * one at a time to the cloud store named by the account's server: seaweedfs, qiniu, aliyun or aws.
 * addOneUploadFileTask checks a picked Uri, copies it into app storage on newer Android, and
 * records a TransmissionBean both in the beans map and in the adapter.
 * checkWaitingTaskAndMayStartUpload then starts the oldest bean not marked failed, but only when
 * nothing is uploading. uploadAttachment can upload an image thumbnail first, then uploads the
 * file and reports progress to the adapter. Success stores a download url and drops the bean from
 * the map, while failure marks the bean failed; either way the next waiting bean is started.
 */
package app.presenter;

import adapter.ListTransmissionAdapter;

import ak.application.AKApplication;
import ak.im.module.AKImageInfo;
import ak.im.module.Attachment;
import ak.im.module.Server;
import ak.im.module.TokenException;
import ak.im.module.TransmissionBean;
import ak.im.module.UploadFileResult;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.TokenManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.FileTransmissionAdapter;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.MediaTypeUtils;
import im.utils.StringUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import app.crypto.Md5Util;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import app.view.ITransmissionAdapter;
import app.view.RecyclerViewHost;

import app.ids.StringRes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.disposables.Disposable;

import org.json.JSONObject;

import app.contract.IAttachUploadPresenter;

import qiniu.QiniuUploader;
import qiniu.UploadParams;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import qiniu.QiniuUploadCallback;
import callback.ProgressCallback;
import app.rx.RxObserver;

import com.tbruyelle.rxpermissions2.RxPermissions;

/**
 * Runs at most one upload at a time. beans holds only files still waiting, uploading or failed,
 * while the adapter's list holds every item shown, including finished ones.
 */
public class AttachUploadPresenter extends BasePresenter implements IAttachUploadPresenter {
    private RecyclerViewHost transmissionView;
    private String logTag = "IAttachUploadPresenterImpl";
    /**
     * Upper bound on the number of items the adapter may hold, checked in isAllowAddAttach; it
     * stays 5 until setMaxUploadCount changes it.
     */
    private int maxUploadCount = 5;
    /**
     * Long.MAX_VALUE lets a file of any length pass the size check in addOneUploadFileTask until
     * setMaxUploadFileSize lowers it.
     */
    private long maxUploadFileSize = Long.MAX_VALUE;
    /**
     * A non-null value makes init pick FileTransmissionAdapter; the value is also used to build
     * the session id and to request aliyun and aws upload tokens.
     */
    private String targetName;
    /**
     * recyclerAdapter and adapter are always the same object, assigned together in init: one view
     * serves the RecyclerView host, the other serves item and progress updates.
     */
    private RecyclerView.Adapter recyclerAdapter;
    private ITransmissionAdapter adapter;
    private IBaseActivity chatView;
    /**
     * 存放当前需要上传的文件
     */
    private SparseArray<TransmissionBean> beans;
    /**
     * Mode 1 requests group-chat tokens and groupchat_ keys, mode 2 turns on thumbnail upload for
     * images, and mode 3 allows only one attachment and shows item details. Other values take the
     * free-token and workflow_ paths.
     */
    private int uploadMode;
    /**
     * Each new upload chain overwrites this handle, so destroy disposes only the most recent
     * chain.
     */
    private Disposable uploadSubscription;

    /**
     * init runs last because it reads targetName, chatView and uploadMode to choose the adapter
     * and its detail mode.
     */
    public AttachUploadPresenter(RecyclerViewHost transmissionView, IBaseActivity chatView, String targetName, int uploadMode) {
        this.transmissionView = transmissionView;
        this.targetName = targetName;

        this.chatView = chatView;
        this.uploadMode = uploadMode;
        init();
    }

    /**
     * Runs inside the aliyun flatMap once the token response arrives. It records the random object
     * name as both fid and fileKey, which onNext later passes to handleSomethingAfterUploadSuccess
     * to build the url. It then uploads the file to the url from the response, reporting progress.
     */
    private ObservableSource<UploadFileResult> uploadAliyunFile(TransmissionBean bean, String path, File file, ProgressCallback<String> progressCallback, Akeychat.GetAliyunfsUploadTokenResponse response) throws Exception {
        Log.i(logTag, "start upload att in thread:" + Thread.currentThread().getName());
        bean.fid = path;
        bean.fileKey = bean.fid;
        return FileUtil.uploadFileToAliyunfs(response.getUploadUrl(), path, file, progressCallback);
    }

    /**
     * Thumbnail step of the aliyun chain: the name goes into thumbFid and thumbKey, and passing no
     * progress callback keeps the thumbnail from moving the progress bar.
     */
    private ObservableSource<UploadFileResult> uploadAliyunThumb(TransmissionBean bean, String aliyunObjectname, File file, Akeychat.GetAliyunfsUploadTokenResponse response) throws Exception {
        Log.i(logTag, "start upload att in thread:" + Thread.currentThread().getName());
        bean.thumbFid = aliyunObjectname;
        bean.thumbKey = bean.thumbFid;
        return FileUtil.uploadFileToAliyunfs(response.getUploadUrl(), aliyunObjectname, file, null);
    }

    /**
     * AWS thumbnail step. It uses the same FileUtil.uploadFileToAliyunfs call, fed with the upload
     * url from the AWS response, and stores the object name as thumbFid and thumbKey.
     */
    private ObservableSource<UploadFileResult> uploadThumbToAws(TransmissionBean bean, String thumbnail, File file, Akeychat.GetAWSUploadUrlResponse response) throws Exception {
        Log.i(logTag, "start upload att in thread:" + Thread.currentThread().getName());
        bean.thumbFid = thumbnail;
        bean.thumbKey = bean.thumbFid;
        return FileUtil.uploadFileToAliyunfs(response.getUploadUrl(), thumbnail, file, null);
    }

    /**
     * AWS file step. The parameter named thumbnail carries the main file's random object name,
     * which becomes fid and fileKey for the success handler.
     */
    private ObservableSource<UploadFileResult> uploadFileToAws(TransmissionBean bean, String thumbnail, File file, ProgressCallback<String> progressCallback, Akeychat.GetAWSUploadUrlResponse response) throws Exception {
        Log.i(logTag, "start upload att in thread:" + Thread.currentThread().getName());
        bean.fid = thumbnail;
        bean.fileKey = bean.fid;
        return FileUtil.uploadFileToAliyunfs(response.getUploadUrl(), thumbnail, file, progressCallback);
    }

    /**
     * Runs on the io scheduler from startQiniuUpload's map step. It fetches a token synchronously,
     * hands the file to QiniuUploader with a callback and returns the key it was given unchanged.
     * The callback, not this return value, drives the bean: a thumbnail success chains into the
     * original's upload, and an original success or any failure is posted back through handler. An
     * exception thrown here, for example while fetching the token, ends the Rx chain in
     * handleUploadError.
     */
    private String uploadToQiniu(long fileSize, Akeychat.RecordType type, final TransmissionBean transmissionBean, final File file, String key, final boolean isThumb, String result) throws Exception {
        String token;
        // Mode 1 asks for a group-chat token sized to the file; other modes ask for a free token
        // by record type and size.
        if (uploadMode == 1) {
            token = TokenManager.getSingleton().getUploadToken(targetName, Akeychat.ChatType.GroupChat, fileSize, -1);
        } else {
            token = TokenManager.getSingleton().getFreeQiNiuUploadToken(type, fileSize);
        }
        UploadParams uploadParams = new UploadParams();
        uploadParams.params = new HashMap<>();

        Log.i(logTag, "upload  file = " + transmissionBean.localUri.toString() + ",file path:" + file.getAbsolutePath());
        QiniuUploader.putFile(token, key, file, uploadParams, new
                QiniuUploadCallback() {
                    // Copies the final parameter into a field so the helper methods at the end of
                    // this callback can use it.
                    TransmissionBean bean = transmissionBean;

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        final Attachment attachment = Attachment.loads(jsonObject);
                        // A thumbnail success only records its key and starts a second Qiniu
                        // upload of the original at localPath with isThumb false. The queue
                        // handlers therefore run once, after the original finishes. A null
                        // attachment, thumbnail or not, reaches the code below, which only sets
                        // name and logs.
                        if (isThumb && attachment != null) {
                            bean.thumbKey = attachment.getKey();
                            File source = new File(transmissionBean.localPath);
                            Log.i(logTag, "upload thumb to QiNiu success");
                            startQiniuUpload(source, source.length(), type, transmissionBean, false);
                            return;
                        }
                        Log.i(logTag, "upload original file to QiNiu success,isThumb:" + isThumb);
                        bean.name = file.getName();
                        if (attachment != null) {
                            bean.fileKey = attachment.getKey();
                            // The queue update is posted through handler rather than run in the
                            // upload callback, so adapter changes and the next task start happen
                            // on the handler's thread.
                            handler.post(() -> onUploadSuccess(attachment));
                            Log.w(logTag, "after upload to qiniu key:" + attachment.getKey());
                        } else {
                            Log.w(logTag, "after upload to qiniu key is null");
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        handler.post(() -> onUploadFailed());
                    }

                    @Override
                    public void onProcess(long current, long total) {
                        // Thumbnail progress is dropped so the bar tracks only the original file.
                        if (isThumb) {
                            return;
                        }
                        // Example: current 512 and total 2048 give 0.25 * 100 = 25. The cast
                        // truncates, and an unchanged percent returns early, so the adapter
                        // refreshes at most once per whole percent.
                        int percent = (int) (current * 1.0f / total * 100);
                        if (bean.progress == percent) {
                            return;
                        }
                        bean.progress = percent;
                        Log.i(logTag, "upload file to qiniu:" + (current * 100.0f / total));
                        handler.post(() -> updateProgress());
                    }

                    private void onUploadSuccess(final Attachment attachment) {
                        handleSomethingAfterUploadSuccess(bean, attachment.getKey());
                    }

                    private void onUploadFailed() {
                        handleSomethingAfterUploadFailed(bean);
                    }

                    private void updateProgress() {
                        adapter.updateProgress(bean);
                    }
                });
        return result;
    }

    /**
     * Keys the map by the local path's hashCode. This is how addOneUploadFileTask spots a repeated
     * path, and removeBean and onRemoveClick must use the same key. Two paths with equal hashes
     * would share one slot.
     */
    private void putBean(@NonNull TransmissionBean bean) {
        beans.put(bean.localPath.hashCode(), bean);
    }

    /**
     * Attached to each item's remove button in init; the clicked view's tag holds its bean. Fixed
     * size is turned off around the removal so the list can shrink by one row, then turned back
     * on.
     */
    private void onRemoveClick(View v) {
        RecyclerView recyclerView = transmissionView.recyclerView();
        recyclerView.setHasFixedSize(false);
        TransmissionBean bean = (TransmissionBean) v.getTag();
        beans.remove(bean.localPath.hashCode());
        adapter.removeOneItem(bean);
        recyclerView.setHasFixedSize(true);

    }

    @Override
    public void addOneUploadFileTask(Uri uri) {
        if (!isAllowAddAttach()) {
            return;
        }
        // 添加之前先把文件复制一次到APP的私有目录
        File copyFile = null;
        // On API 29 and later the content is copied to a file named DateUtils.getRightTime(), an
        // underscore and the document's display name. The rest of the method then works from that
        // copy's path. A failure here is only printed.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                DocumentFile documentFile = DocumentFile.fromSingleUri(chatView.getContext(), uri);
                copyFile = new File(chatView.getContext().getExternalFilesDir(null) + "/" + DateUtils.getRightTime() + '_' + documentFile.getName());
                Log.i(logTag, documentFile.getName() + "***" + documentFile.getType() + "send file from local:***" + copyFile.getAbsolutePath());
                FileUtil.copyFile(chatView.getContext().getContentResolver().openInputStream(uri), copyFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Only a copy that actually exists replaces the Uri; otherwise the original Uri is
        // resolved to a path as before.
        if (copyFile != null && copyFile.exists()) {
            uri = Uri.fromFile(copyFile);
        }
        String path = FileUtil.getPath(chatView.getContext(), uri);
        Log.i(logTag, "will upload file:" + path);
        // A path that does not pass the check shows a dialog naming it, and nothing is added.
        if (!FileUtil.checkPathValid(path)) {
            chatView.showHintDialog(String.format(StringUtils.getStrByResId(StringRes.attachment_can_not_upload_x), path));
            return;
        }
        File file = new File(path);
        if (file.length() > maxUploadFileSize) {
            if (chatView != null) {
                chatView.showToast(chatView.getContext().getString(StringRes.file_size_over_limit_upload_attach_xx, FileUtil.longSizeToStr(maxUploadFileSize)));
            }
            return;
        }
        // A path already in beans or already shown by the adapter is refused with a toast, so the
        // same file can't be listed twice.
        TransmissionBean bean = beans.get(path.hashCode());
        if (bean != null || adapter.isAttachInList(path)) {
            if (chatView != null) {
                chatView.showToast(StringRes.attach_choose_again);
            }
            return;
        }
        // id and startTime both come from System.nanoTime(); getHighestPriorityBean orders by
        // startTime, so earlier-added files go first. Status 1 marks the bean as waiting.
        bean = new TransmissionBean();
        bean.id = Long.toString(System.nanoTime());
        bean.localPath = path;
        bean.name = file.getName();
        bean.startTime = System.nanoTime();
        bean.localUri = uri;
        bean.fileSize = file.length();
        bean.status = 1;
        putBean(bean);
        // The bean is in both beans and the adapter before the check, so if nothing is uploading
        // it can start right away.
        adapter.addOneItem(bean);
        checkWaitingTaskAndMayStartUpload();
    }

    @Override
    public void checkWaitingTaskAndMayStartUpload() {
        int currentUploadingTaskCount = getCurrentUploadingTaskCount();
        if (currentUploadingTaskCount >= 1) {
            Log.w(logTag, "there is uploading task running enough");
            return;
        }

        if (beans == null || beans.size() == 0) {
            Log.w(logTag, "there is nothing waiting task ");
            return;
        }
        // Because success removes beans and this point is reached only when no bean has status 2,
        // the bean returned is one that is still waiting.
        TransmissionBean transmissionBean = getHighestPriorityBean();
        if (transmissionBean != null) {
            uploadAttachment(transmissionBean);
        } else {
            Log.w(logTag, "there is nothing waiting task");
        }
    }

    @Override
    public void destroy() {
        if (uploadSubscription != null) {
            uploadSubscription.dispose();
        }
    }

    /**
     * Error consumer of the Qiniu Rx chain. It logs the error and marks the bean failed, which
     * also starts the next waiting bean. For a TokenException it also shows the server's
     * description text.
     */
    private void handleUploadError(TransmissionBean bean, Throwable e) throws Exception {
        AkeyChatUtils.logException(e);
        handleSomethingAfterUploadFailed(bean);
        if (e instanceof TokenException) {
            chatView.showToast(((TokenException) e).mResult.getDescription());
        }
    }

    /**
     * Builds a unique object key, runs uploadToQiniu on the io scheduler and observes the result
     * on the main thread. Example: in mode 1 a file a.jpg gets groupchat_ plus the MD5 of
     * nanoTime, an underscore and a.jpg, so two uploads of the same name get different keys.
     */
    private void startQiniuUpload(final File file, final long fileSize, final Akeychat.RecordType type, final TransmissionBean transmissionBean, final boolean isThumb) {
        String key;
        if (isThumb) {
            Log.i(logTag, "start upload thumb to QiNiu");
        } else {
            Log.i(logTag, "start upload original to QiNiu");
        }

        if (uploadMode == 1) {
            key = "groupchat_" + Md5Util.MD5Encode(System.nanoTime() + "_" + file.getName());
        } else {
            key = "workflow_" + Md5Util.MD5Encode(System.nanoTime() + "_" + file.getName());
        }
        //准备Rx流程需要的类
        uploadSubscription = io.reactivex.Flowable.just(key)
                .subscribeOn(Schedulers.io())
                .map((v) -> uploadToQiniu(fileSize, type, transmissionBean, file, key, isThumb, v))
                // 在Main线程响应回调
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (v) -> onQiniuSuccess(v),
                        v -> handleUploadError(transmissionBean, v));
    }

    /**
     * Takes the key that uploadToQiniu returns and does nothing with it; Qiniu results are handled
     * by QiniuUploadCallback instead.
     */
    private static void onQiniuSuccess(String v) throws Exception {
    }

    @Override
    public int getCurrentUploadingTaskCount() {
        int count = beans.size();
        int realCount = 0;
        for (int i = 0; i < count; i++) {
            TransmissionBean bean = beans.get(beans.keyAt(i));
            if (2 == bean.status) {
                realCount++;
            }
        }
        return realCount;
    }

    @Override
    public TransmissionBean getHighestPriorityBean() {
        int count = beans.size();
        TransmissionBean trans = null;
        for (int i = 0; i < count; i++) {
            TransmissionBean bean = beans.get(beans.keyAt(i));
            if (4 == bean.status) {
                continue;
            }
            if (trans == null || trans.startTime > bean.startTime) {
                trans = bean;
            }
        }
        return trans;
    }

    @Override
    public ITransmissionAdapter getIAdapter() {
        return adapter;
    }

    @Override
    public int getMaxUploadCount() {
        return maxUploadCount;
    }

    @Override
    public long getMaxUploadFileSize() {
        return maxUploadFileSize;
    }

    @Override
    public RecyclerView.Adapter getTransmissionAdapter() {
        return recyclerAdapter;
    }

    @Override
    public List<TransmissionBean> getUploadFailedAttachs() {
        List<TransmissionBean> attachList = adapter.getList();
        List<TransmissionBean> failedItems = new ArrayList<>(attachList.size());
        for (TransmissionBean attach : attachList) {
            if (TextUtils.isEmpty(attach.name) || TextUtils.isEmpty(attach.url)) {
                failedItems.add(attach);
            }
        }
        return failedItems;
    }

    @Override
    public List<Akeychat.AttachmentInfo> getUploadedAttachs() {
        List<TransmissionBean> attachList = getUploadedTransmissionBean();
        List<Akeychat.AttachmentInfo> attachmentInfoList = new ArrayList<>(attachList.size());
        for (TransmissionBean attach : attachList) {
            if (!TextUtils.isEmpty(attach.name) && !TextUtils.isEmpty(attach.url)) {
                Akeychat.AttachmentInfo.Builder attachment = Akeychat.AttachmentInfo.newBuilder();
                attachment.setAttachmentName(attach.name);
                attachment.setAttachmentUrl(attach.url);
                attachmentInfoList.add(attachment.build());
            }
        }
        return attachmentInfoList;
    }

    @Override
    public List<TransmissionBean> getUploadedTransmissionBean() {
        return adapter.getList();
    }

    @Override
    public void handleSomethingAfterUploadFailed(@NonNull TransmissionBean bean) {
        bean.status = 4;
        adapter.updateProgress(bean);
        checkWaitingTaskAndMayStartUpload();
    }

    @Override
    public void handleSomethingAfterUploadSuccess(@NonNull TransmissionBean bean, @NonNull String key) {
        bean.url = FileUtil.getDownloadUrlByKey(key);
        removeBean(bean);
        checkWaitingTaskAndMayStartUpload();
    }

    @Override
    public void init() {
        beans = new SparseArray<>();
        // A chat target gets FileTransmissionAdapter. Without one a ListTransmissionAdapter is
        // built, given this presenter, and set to show details in mode 3.
        if (targetName != null) {
            FileTransmissionAdapter fileTransmissionAdapter = new FileTransmissionAdapter(chatView.getContext());
            this.recyclerAdapter = fileTransmissionAdapter;
            this.adapter = fileTransmissionAdapter;
        } else {
            ListTransmissionAdapter listAdapter = new ListTransmissionAdapter(chatView.getContext(), new ArrayList<>());
            this.recyclerAdapter = listAdapter;

            listAdapter.setMUploadPresenter(this);
            if (uploadMode == 3) {
                listAdapter.setNeedShowDetails(true);
            }
            this.adapter = listAdapter;
        }
        // Without a view host the adapter is still built and used; it just isn't inflated into a
        // view.
        if (transmissionView != null)
            transmissionView.inflateRecyclerView(recyclerAdapter);
        // The remove listener is added last so it lands on whichever adapter was chosen above.
        adapter.addRemoveClickListener(this::onRemoveClick);
    }

    @Override
    public boolean isAllowAddAttach() {
        if (!AccountManager.getInstance().isSupportFileSend()) {
            Log.w(logTag, "forbidden send file");
            if (transmissionView != null) {
                chatView.showToast(StringRes.forbidden_send_file);
            }
            return false;
        }
        if (adapter.getRealCount() >= maxUploadCount) {
            if (transmissionView != null) {
                chatView.showToast(chatView.getContext().getString(StringRes.attachment_count_overflow_x, maxUploadCount));
            }
            return false;
        }
        if (uploadMode == 3) {
            if (adapter.getRealCount() >= 1) {
                chatView.showToast(chatView.getContext().getString(StringRes.attachment_count_overflow_x, 1));
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isUploading() {
        if (beans == null) {
            return false;
        }
        int count = beans.size();
        for (int i = 0; i < count; i++) {
            TransmissionBean bean = beans.get(beans.keyAt(i));
            if (2 == bean.status) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeBean(TransmissionBean bean) {
        beans.remove(bean.localPath.hashCode());
    }

    @Override
    public void setMaxUploadCount(int mMaxUploadCount) {
        this.maxUploadCount = mMaxUploadCount;
    }

    @Override
    public void setMaxUploadFileSize(long mMaxUploadFileSize) {
        this.maxUploadFileSize = mMaxUploadFileSize;
    }

    @SuppressLint("CheckResult")
    @Override
    public void startPickFile(final String mimeType) {
        //检查权限
        boolean hasPermissionRationale = AkeyChatUtils.handlePermissionDenied(chatView, chatView.getContext().getString(StringRes.boxtalk_request_store, AKApplication.getAppName()), Manifest.permission.READ_EXTERNAL_STORAGE, true);
        if (AkeyChatUtils.judgeThePermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            AkeyChatUtils.startFilePickActivity(chatView.getActivity(), mimeType);
        } else {
            if (hasPermissionRationale) {
                RxPermissions rxPermissions = chatView.getRxPermissions();
                Observable<Boolean> requestResult = null;
                if (Build.VERSION.SDK_INT >= 33) {
                    requestResult = rxPermissions
                            .request(
                                    Manifest.permission.READ_MEDIA_IMAGES,
                                    Manifest.permission.READ_MEDIA_VIDEO,
                                    Manifest.permission.READ_MEDIA_AUDIO
                            );
                } else {
                    requestResult = rxPermissions
                            .request(
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                requestResult.subscribe((result) -> onPermissionResult(mimeType, result));
            }
        }
    }

    @Override
    public void updateBean(TransmissionBean bean) {
        adapter.updateProgress(bean);
    }

    @Override
    public void uploadAttachment(@NonNull final TransmissionBean transmissionBean) {
        transmissionBean.status = 2;
        final File file = new File(transmissionBean.localPath);
        final long fileSize = file.length();
        String myName = AccountManager.getInstance().getUsername();
        String sessionId = StringUtils.getSessionIdByName(targetName, myName);
        Server server = AccountManager.getInstance().getServer();
        // Without a server there is no storage type to choose, so the bean is failed at once,
        // which also moves the queue on.
        if (server == null) {
            Log.w(logTag, "empty server so return");
            handleSomethingAfterUploadFailed(transmissionBean);
            return;
        }
        // Every token request in this method uses the ApprovalRecord record type.
        Akeychat.RecordType type = Akeychat.RecordType.ApprovalRecord;

        // Thumbnails are made only in mode 2 and only for images. If generation returns null, each
        // branch skips its thumbnail step.
        final boolean isUploadThumbnail = uploadMode == 2 && MediaTypeUtils.isImage(transmissionBean.localPath);
        AKImageInfo akImageInfo = null;
        if (isUploadThumbnail) {
            akImageInfo = AkeyChatUtils.generateAKImageThumb(transmissionBean.localPath);
        }
        Observable<UploadFileResult> obsChainBridge = null;
        if ("seaweedfs".equals(server.getCloudFS())) {
            if (akImageInfo != null) {
                transmissionBean.thumbnailPath = akImageInfo.thumbnailPath;
                final File thumbnailFile = new File(akImageInfo.thumbnailPath);
                long tlength = thumbnailFile.length();
                // The thumbnail gets its own token, sized to the thumbnail file, and is uploaded
                // before the main file.
                obsChainBridge = FileUtil.getFreeSeaWeedUploadResource(type, tlength)
                        .flatMap((v) -> uploadSeaweedThumb(transmissionBean, thumbnailFile, v));
            }
            //注意,这个回调会在子线程回调
            ProgressCallback<String> progressCallback = new ProgressCallback<String>() {
                @Override
                public void onFailure(retrofit2.Call<String> call, Throwable t) {

                }

                @Override
                public void onLoading(long total, long current) {
                    // The cast truncates, so current 999 of total 1000 gives 99, not 100; an
                    // unchanged percent skips the refresh.
                    int percent = (int) (1.0f * current / total * 100);
                    if (transmissionBean.progress == percent) {
                        return;
                    }
                    transmissionBean.progress = percent;
                    Log.i(logTag, "upload file to seaweed current percent:" + percent + ",c:" + current + ",t:" + total + ",b:" + transmissionBean.hashCode());
                    handler.post(() -> notifyBean(transmissionBean));
                }

                private void notifyBean(TransmissionBean bean) {
                    updateBean(bean);
                }

                @Override
                public void onSuccess(retrofit2.Call<String> call, retrofit2.Response<String> response) {

                }
            };
            Observable<Akeychat.GetSeaweedfsUploadTokenResponse> tempBridge;
            // Mode 1 asks for a group-chat resource by session id and file size; other modes use
            // the free resource by record type.
            if (uploadMode == 1) {
                tempBridge = FileUtil.getUploadResource(sessionId, fileSize, Akeychat.ChatType.GroupChat, -1);
            } else {
                tempBridge = FileUtil.getFreeSeaWeedUploadResource(type, fileSize);
            }
            // With a thumbnail chain, tempBridge is subscribed only after the thumbnail upload
            // emits, so the file token is fetched after the thumbnail is stored. The thumbnail's
            // result value is ignored.
            Observable<Akeychat.GetSeaweedfsUploadTokenResponse> finalBridge = obsChainBridge == null ? tempBridge : obsChainBridge.flatMap((v) -> tempBridge);
            // doOnSubscribe stores the disposable so that destroy can cancel this chain.
            finalBridge.flatMap((response) -> uploadSeaweedFile(transmissionBean, file, progressCallback, response))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(d -> uploadSubscription = d)
                    .subscribe(new RxObserver<UploadFileResult>() {
                        @Override
                        public void onError(Throwable e) {
                            Log.w(logTag, "upload file:" + file.getName() + " failed");
                            if (e != null) {
                                e.printStackTrace();
                            }
                            transmissionBean.status = 4;
                            handleSomethingAfterUploadFailed(transmissionBean);
                            if (e instanceof TokenException) {
                                chatView.showToast(((TokenException) e).mResult.getDescription());
                            }
                        }

                        @Override
                        public void onNext(UploadFileResult result) {
                            transmissionBean.name = file.getName();
                            // uploadSeaweedFile stored fid from the token response before the
                            // transfer, so this is the key that becomes the url.
                            handleSomethingAfterUploadSuccess(transmissionBean, transmissionBean.fid);
                        }
                    });
        } else if ("qiniu".equals(server.getCloudFS())) {
            // Qiniu chains the two uploads through callbacks instead of Rx: the thumbnail goes
            // first, and its success callback starts the original.
            if (akImageInfo != null) {
                final File thumbnailFile = new File(akImageInfo.thumbnailPath);
                transmissionBean.thumbnailPath = akImageInfo.thumbnailPath;
                startQiniuUpload(thumbnailFile, thumbnailFile.length(), type, transmissionBean, true);
            } else {
                startQiniuUpload(file, fileSize, type, transmissionBean, false);
            }
        } else if ("aliyun".equals(server.getCloudFS())) {
            // Each object gets a random name from FileUtil.getRandomFileNameForAliyun, and the
            // token request passes the fixed 3600000L and PUT arguments that the aws branch also
            // uses.
            if (akImageInfo != null) {
                transmissionBean.thumbnailPath = akImageInfo.thumbnailPath;
                final File thumbnailFile = new File(akImageInfo.thumbnailPath);
                String fileName = FileUtil.getRandomFileNameForAliyun(thumbnailFile.getName());
                obsChainBridge = FileUtil.getAliyunFsUploadResource(fileName, 3600000L, "PUT", type, targetName, Akeychat.ChatType.GroupChat, thumbnailFile.length())
                        .flatMap((v) -> uploadAliyunThumb(transmissionBean, fileName, thumbnailFile, v));
            }
            ProgressCallback<String> progressCallback = new ProgressCallback<String>() {
                @Override
                public void onFailure(retrofit2.Call<String> call, Throwable t) {

                }

                @Override
                public void onLoading(long total, long current) {
                    int percent = (int) (1.0f * current / total * 100);
                    if (transmissionBean.progress == percent) {
                        return;
                    }
                    transmissionBean.progress = percent;
                    Log.i(logTag, "upload file  current percent:" + percent + ",c:" + current + ",t:" + total + ",b:" + transmissionBean.hashCode());
                    handler.post(() -> notifyBean(transmissionBean));
                }

                private void notifyBean(TransmissionBean bean) {
                    updateBean(bean);
                }

                @Override
                public void onSuccess(retrofit2.Call<String> call, retrofit2.Response<String> response) {

                }
            };
            // The main file's name is drawn before the chain starts and is captured by
            // uploadAliyunFile, which stores it as fid for onNext.
            final String fileName = FileUtil.getRandomFileNameForAliyun(file.getName());
            Observable<Akeychat.GetAliyunfsUploadTokenResponse> finalBridge = null;
            Observable<Akeychat.GetAliyunfsUploadTokenResponse> tempBridge = FileUtil.getAliyunFsUploadResource(fileName, 3600000L, "PUT", type, targetName, Akeychat.ChatType.GroupChat, fileSize);
            // As in the seaweedfs branch, the file's token request starts only after the thumbnail
            // upload emits.
            finalBridge = obsChainBridge == null ? tempBridge : obsChainBridge.flatMap((v) -> tempBridge);
            finalBridge.flatMap((response) -> uploadAliyunFile(transmissionBean, fileName, file, progressCallback, response))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(d -> uploadSubscription = d)
                    .subscribe(new RxObserver<UploadFileResult>() {
                        @Override
                        public void onError(Throwable e) {
                            Log.w(logTag, "upload file:" + file.getName() + " failed");
                            if (e != null) {
                                e.printStackTrace();
                            }
                            transmissionBean.status = 4;
                            handleSomethingAfterUploadFailed(transmissionBean);
                            if (e instanceof TokenException) {
                                chatView.showToast(((TokenException) e).mResult.getDescription());
                            }
                        }

                        @Override
                        public void onNext(UploadFileResult result) {
                            transmissionBean.name = file.getName();
                            handleSomethingAfterUploadSuccess(transmissionBean, transmissionBean.fid);
                        }
                    });
        } else if ("aws".equals(server.getCloudFS())) {
            // aws requests an S3 upload url but uses the same random naming and upload helper as
            // aliyun.
            if (akImageInfo != null) {
                transmissionBean.thumbnailPath = akImageInfo.thumbnailPath;
                final File thumbnailFile = new File(akImageInfo.thumbnailPath);
                String fileName = FileUtil.getRandomFileNameForAliyun(thumbnailFile.getName());
                obsChainBridge = FileUtil.getS3UploadResource(fileName,
                        3600000L,
                        "PUT",
                        type, targetName,
                        Akeychat.ChatType.GroupChat,
                        thumbnailFile.length())
                        .flatMap((v) -> uploadThumbToAws(transmissionBean, fileName, thumbnailFile, v));
            }
            ProgressCallback<String> progressCallback = new ProgressCallback<String>() {
                @Override
                public void onFailure(retrofit2.Call<String> call, Throwable t) {

                }

                @Override
                public void onLoading(long total, long current) {
                    int percent = (int) (1.0f * current / total * 100);
                    if (transmissionBean.progress == percent) {
                        return;
                    }
                    transmissionBean.progress = percent;
                    Log.i(logTag, "upload file  current percent:" + percent + ",c:" + current + ",t:" + total + ",b:" + transmissionBean.hashCode());
                    handler.post(() -> notifyBean(transmissionBean));
                }

                private void notifyBean(TransmissionBean bean) {
                    updateBean(bean);
                }

                @Override
                public void onSuccess(retrofit2.Call<String> call, retrofit2.Response<String> response) {

                }
            };
            final String fileName = FileUtil.getRandomFileNameForAliyun(file.getName());
            Observable<Akeychat.GetAWSUploadUrlResponse> tempBridge = FileUtil.getS3UploadResource(fileName,
                    3600000L,
                    "PUT",
                    type, targetName, Akeychat.ChatType.GroupChat, fileSize);
            Observable<Akeychat.GetAWSUploadUrlResponse> finalBridge = obsChainBridge == null ? tempBridge : obsChainBridge.flatMap((v) -> tempBridge);
            finalBridge
                    .flatMap((response) -> uploadFileToAws(transmissionBean, fileName, file, progressCallback, response))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(d -> uploadSubscription = d)
                    .subscribe(new RxObserver<UploadFileResult>() {
                        @Override
                        public void onError(Throwable e) {
                            Log.w(logTag, "upload file:" + file.getName() + " failed");
                            if (e != null) {
                                e.printStackTrace();
                            }
                            transmissionBean.status = 4;
                            handleSomethingAfterUploadFailed(transmissionBean);
                            if (e instanceof TokenException) {
                                chatView.showToast(((TokenException) e).mResult.getDescription());
                            }
                        }

                        @Override
                        public void onNext(UploadFileResult result) {
                            transmissionBean.name = file.getName();
                            handleSomethingAfterUploadSuccess(transmissionBean, transmissionBean.fid);
                        }
                    });
        } else {
            // An unrecognised storage type fails the bean right away so the queue does not stall
            // on it.
            Log.w(logTag, "unknown cloudfs type:" + server.getCloudFS());
            handleSomethingAfterUploadFailed(transmissionBean);
        }

    }

    /**
     * Opens the picker only when permission was granted; a denial does nothing further.
     */
    private void onPermissionResult(String mimeType, Boolean pemissionResult) throws Exception {
        if (pemissionResult) {
            AkeyChatUtils.startFilePickActivity(chatView.getActivity(), mimeType);
        }
    }

    /**
     * Seaweedfs supplies the file id in the token response, so fid comes from the response rather
     * than from a local name. The upload also sends the account's access token.
     */
    private ObservableSource<UploadFileResult> uploadSeaweedFile(TransmissionBean bean, File file, ProgressCallback<String> progressCallback, Akeychat.GetSeaweedfsUploadTokenResponse response) throws Exception {
        Log.i(logTag, "start upload att in thread:" + Thread.currentThread().getName());
        bean.fid = response.getFid();
        bean.fileKey = bean.fid;
        return FileUtil.uploadFileToSeaweedSF(response, file, progressCallback, AccountManager.getInstance().getAccessToken());
    }

    /**
     * Thumbnail version of uploadSeaweedFile: it stores the response fid as thumbFid and thumbKey
     * and uploads with no progress callback.
     */
    private ObservableSource<UploadFileResult> uploadSeaweedThumb(TransmissionBean bean, File file, Akeychat.GetSeaweedfsUploadTokenResponse response) throws Exception {
        Log.i(logTag, "start upload att in thread:" + Thread.currentThread().getName());
        bean.thumbFid = response.getFid();
        bean.thumbKey = bean.thumbFid;
        return FileUtil.uploadFileToSeaweedSF(response, file, null, AccountManager.getInstance().getAccessToken());
    }

}
