/*
 * Uploads a chat message's attachment and its thumbnail, ready for a subclass to send the chat
 * message itself. handleAllAttachUpload resolves the session id and builds UploadInfo records for
 * the source file and for a reused or generated thumbnail. Both are encrypted to ".encr" cache
 * copies unless the message security is "plain". It then uploads them through seaweedfs, aliyun or
 * aws as RxJava chains, or through qiniu with callbacks, and the thumbnail starts only after the
 * original has finished. Each result writes keys, sizes and dimensions into the shared Attachment,
 * feeds the shared byte counters used for progress, and calls the onUploadSuccess hook once a
 * message type's required parts are in. buildMessageStorage later turns the recorded keys, names
 * and byte total into the storage JSON property of the XMPP message.
 */
package chat.worker;

import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.TokenException;
import ak.im.module.UploadFileResult;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.ImageBlurUtils;
import im.utils.Log;
import im.utils.MediaTypeUtils;
import im.utils.SessionIdHelper;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import app.ids.AppContextHolder;
import app.StringRes;

import callback.ProgressCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.view.akcencrypt.api.AKCEncryptWrapper;

import common.ByteArrayReverser;
import app.crypto.Md5Util;

import event.ProgressEvent;
import event.SendErrorResult;
import event.ToastEventFactory;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.io.File;
import java.util.HashMap;

import listener.EncryptProgressListener;

import retrofit2.Call;

import app.rx.RxObserver;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

import qiniu.QiniuUploader;
import qiniu.UploadParams;

import retrofit2.Response;

import ak.im.callback.Action;

import qiniu.QiniuUploadCallback;

public abstract class BaseSendMsgHandler implements Action {
    private static final String TAG = "BaseSendMsgHandler";
    /**
     * Upload kinds stored in UploadInfo.type and matched in uploadFile's onNext. 1 is a plain
     * image, 2 an image whose attachment antiShot is 1, and 3 and 5 are image and video
     * thumbnails. The code also uses bare 6 for files, 7 for image-file thumbnails and 8 for
     * audio.
     */
    final int TYPE_IMAGE = 1;
    final int TYPE_IMAGE_ORIGIN = 2;
    final int TYPE_IMAGE_THUMB = 3;
    final int TYPE_VIDEO = 4;
    final int TYPE_VIDEO_THUMB = 5;
    Message xmppMessage;
    /**
     * Sum of the result sizes of original uploads only; thumbnails never add to it.
     * buildMessageStorage writes it as the storage "size".
     */
    long uploadedBytes = 0;
    /**
     * Last path segment of the uploaded source. It is set before the thumbnail is built because
     * the image-file thumbnail cache path is derived from it, and it is listed under "files" in
     * the storage JSON.
     */
    String fileName;
    String thumbName;
    /**
     * Created lazily by the upload*Result methods. It maps an uploaded name to the key to store:
     * the seaweedfs fid, or the same name for aliyun and aws.
     */
    HashMap<String, String> uploadedNames;
    protected String uniqueId;
    private boolean needWaitConnection;
    protected String sessionId = null;
    protected final ChatMessage message;
    Attachment attachment;
    /**
     * Byte size of the source, parsed from the attachment size string or, when that leaves it not
     * positive, the file length. It is set in encryptFileIfNeeded and used as the attachment size
     * for video, file, audio and anti-shot results.
     */
    private long originSize;
    protected final AbstractSendProgressListener resultCallback;
    int attType;
    AKeyManager.AKeyInfo keyInfo;
    Akeychat.GetSeaweedfsUploadTokenResponse tokenResponse = null;
    /**
     * Set once an upload result has been applied. It gates the cloud thumbnail upload and the hook
     * call after a qiniu thumbnail.
     */
    private boolean uploaded;
    private final EncryptProgressListener progressListener;

    /**
     * Leaves message, attachment and resultCallback null, while the upload, storage and thumbnail
     * methods read message directly.
     */
    BaseSendMsgHandler(boolean needWaitConnection, String uniqueId) {
        this(needWaitConnection, null, null, uniqueId);
    }

    BaseSendMsgHandler(boolean needWaitConnection, ChatMessage chatMessage, AbstractSendProgressListener resultCallback) {
        // uniqueId falls back to an empty string when no message is given.
        this(needWaitConnection, chatMessage, resultCallback, chatMessage != null ? chatMessage.getUniqueId() : "");
    }

    BaseSendMsgHandler(boolean needWaitConnection, ChatMessage chatMessage, AbstractSendProgressListener resultCallback, String uniqueId) {
        this.message = chatMessage;
        if (chatMessage != null) {
            attachment = chatMessage.getAttachment();
        }
        this.resultCallback = resultCallback;
        this.needWaitConnection = needWaitConnection;
        // Only "file" messages get a listener, which turns encryption progress into SEND_PROGRESS
        // events; other types pass null into encryption.
        if (message != null && "file".equals(message.getType())) {
            progressListener = (current, countSize, percent) -> sendProgress(current, countSize, percent);
        } else {
            progressListener = null;
        }
        this.uniqueId = uniqueId;
    }

    @Override
    public abstract void execute();

    /**
     * Supplies the key material for encryptFileIfNeeded. A null result there throws
     * IllegalStateException before any byte is uploaded.
     */
    protected abstract AKeyManager.AKeyInfo getKeyInfo();

    /**
     * Run by uploadByQiniu before each qiniu upload with the session id and byte size. A
     * TokenException marks the message "error", reports a SendErrorResult and skips that upload.
     */
    protected void onPreUpload(String sessionId, long size) throws TokenException {}

    /**
     * Called from the result handlers once the parts a message type needs have been uploaded.
     */
    protected void onUploadSuccess() {}

    /**
     * 文件上传
     * @param observable   上传返回的observable
     * @param uploadInfo   上传数据封装类{@link UploadInfo}
     */
    private void uploadFile(Observable<UploadFileResult> observable, UploadInfo uploadInfo) {
        // Subscribes to one upload chain and applies its outcome to the attachment, with
        // uploadInfo.type choosing which fields the result fills. A null observable only logs, so
        // the message status stays unchanged.
        if (observable == null) {
            Log.w(TAG, "observable is null");
            return;
        }
        observable.subscribe(new RxObserver<UploadFileResult>() {
            @Override public void onComplete() {
                Log.i(TAG, "upload file finish");
            }

            // Every failure marks the message "error" and reports it. Only a TokenException also
            // passes its result on as a SendErrorResult. This is also where a null token response
            // from the flatMap chains ends up, as a NullPointerException raised by RxJava.
            @Override
            public void onError(Throwable t) {
                if (t != null)
                    AkeyChatUtils.logException(t);
                //对于错误的情况我们只通知发送"错误"状态，不走封装消息发送的流程
                boolean tokenException = t instanceof TokenException;
                TokenException tokenError = tokenException ? (TokenException) t : null;
                message.setStatus("error");
                MessageManager.remindSendEventFinish(message, tokenError);
                if (tokenException) {
                    SendErrorResult sendErrorResult = new SendErrorResult(tokenError.mResult);
                    Log.w(TAG, "upload file failed:" + tokenError.mResult.toString());
                    resultCallback.onSentResult(message, sendErrorResult);
                } else {
                    resultCallback.onSentResult(message, null);
                    Log.w(TAG, "upload file failed");
                }
            }

            @Override
            public void onNext(UploadFileResult uploadFileResult) {
                Log.i(TAG, "upload file success");
                String fileName = uploadFileResult.getmName();
                long resultSize = uploadFileResult.getmSize();
                // The upload counts as failed only when the name is empty and the size is
                // negative. Either value alone is enough to continue.
                if ((TextUtils.isEmpty(fileName) && resultSize < 0)) {
                    Log.w(TAG, "upload file failed1:" + uploadFileResult);
                    message.setStatus("error");
                    MessageManager.remindSendEventFinish(message, null);
                    resultCallback.onSentResult(message, null);
                    return;
                }
                // For seaweedfs the returned name is swapped for the value stored by
                // uploadSeaweedResult (the fid). A name absent from the map becomes null. aliyun
                // and aws keep the returned name.
                if (!"aliyun".equals(AppConfigManager.getInstance().getServer().getCloudFS()) && !"aws".equals(AppConfigManager.getInstance().getServer().getCloudFS())) {
                    fileName = uploadedNames.get(fileName);
                }
                try {
                    // Example: a video with a thumbnail arrives here twice. First comes
                    // TYPE_VIDEO, which sets key and size. Then TYPE_VIDEO_THUMB sets thumb key,
                    // width, height and thumb size and calls onUploadSuccess.
                    switch (uploadInfo.type) {
                        case TYPE_IMAGE:
                            uploadedBytes += resultSize;
                            attachment.setKey(fileName);
                            attachment.setSize(Long.toString(uploadInfo.size));
                            // Recorded so progressCallback can offset the thumbnail's percentage
                            // by the bytes already sent.
                            uploadedTotal = uploadInfo.size;
                            break;
                        case TYPE_IMAGE_ORIGIN:
                            uploadedBytes += resultSize;
                            // Anti-shot images store the same name as both origin key and key;
                            // their thumbnail later adds only the thumb key.
                            attachment.setOriginSize(Long.toString(originSize));
                            attachment.setOriginKey(fileName);
                            attachment.setKey(fileName);
                            attachment.setSize(Long.toString(uploadInfo.size));
                            break;
                        case TYPE_IMAGE_THUMB:
                        case TYPE_VIDEO_THUMB:
                        case 7:
                            attachment.setThumbKey(fileName);
                            attachment.setWidth(Integer.toString(uploadInfo.thumbWidth));
                            attachment.setHeight(Integer.toString(uploadInfo.thumbHeight));
                            attachment.setThumbSize(Long.toString(uploadInfo.size));
                            onUploadSuccess();
                            break;
                        case TYPE_VIDEO:
                            uploadedBytes += resultSize;
                            attachment.setKey(fileName);
                            attachment.setSize(Long.toString(originSize));
                            break;
                        case 6:
                            uploadedBytes += resultSize;
                            attachment.setKey(fileName);
                            attachment.setSize(Long.toString(originSize));
                            // Files that are images wait for their thumbnail (case 7) before the
                            // hook; other files finish here.
                            if (!message.isImageFile()) {
                                onUploadSuccess();
                            }
                            break;
                        case 8:
                            uploadedBytes += resultSize;
                            attachment.setKey(fileName);
                            attachment.setSize(Long.toString(originSize));
                            // Audio finishes here only when no thumbnail name was recorded.
                            if (TextUtils.isEmpty(thumbName)) {
                                onUploadSuccess();
                            }
                            break;
                    }
                    // Reached only when the switch did not throw. handleAllAttachUpload's
                    // doOnComplete reads it to decide whether to send the thumbnail.
                    uploaded = true;
                } catch (Exception error) {
                    error.printStackTrace();
                    Log.i(TAG, "handleUploadResult error is " + error.getMessage());
                    message.setStatus("error");
                    MessageManager.remindSendEventFinish(message, null);
                    resultCallback.onSentResult(message, null);
                }
                // The ".encr" copy made by encryptFileIfNeeded is deleted even if applying the
                // result failed; unencrypted sources are kept.
                String path = uploadInfo.file.getAbsolutePath();
                if (!TextUtils.isEmpty(path) && path.endsWith(".encr")) {
                    Log.i(TAG, "delet uploadInfo is " + path);
                    FileUtil.deleteFile(path);
                }
            }
        });
    }

    protected boolean canSendMessage(Attachment attachment, ChatMessage message) {
        // Only-read-session mode allows sending at once. Otherwise the method returns false only
        // when all six checks hold: the peer is neither the assistant nor the user's own JID; the
        // attachment is not an emoticon; the session's read status flag is set; the content is a
        // video, an image or a file FileUtil can preview; the read-only rule matches the file
        // name; and the peer is not a bot or channel.
        if (AppConfigManager.getInstance().isOnlyReadSession()) {
            Log.i(TAG, "force read send");
            return true;
        }
        //不是小助手和自己的会话
        boolean judgeIsSendWithNotAssistantOrNotSelfMsg = !(AkeyChatUtils.isAKeyAssistant(message.getWith()) || UserManager.getInstance().isUserMebyJID(message.getWith()));
        //不是动画表情
        boolean judgeIsSendWithOnlyVideo = !(attachment.isEmoticon());
        boolean judgeIsSendWithOnlyReadStatus = SessionManager.getInstance().getReadStatusByWith(message.getWith());
        boolean judgeCanFileViewByTypeURL =
                "video".equals(message.getType()) || "image".equals(message.getType()) || FileUtil.judgeCanReviewByFileName(attachment.getFilename(), "directory".equals(attachment.getAkcType()));
        boolean judgeOnlyReadByFileNameOrMime = AppConfigManager.getInstance().judgeOnlyReadByFileName(attachment.getFilename(), "directory".equals(attachment.getAkcType()), message);
        //不是机器人或频道
        boolean isSelf = !UserManager.getInstance().isBotOrChannel(message.getWith());
        Log.i(TAG, "judgeIsSendWithOnlyReadStatus " + judgeIsSendWithNotAssistantOrNotSelfMsg + "*" + judgeIsSendWithOnlyVideo + "*"
                + judgeIsSendWithOnlyReadStatus + "*" + judgeCanFileViewByTypeURL + "*" + judgeOnlyReadByFileNameOrMime + "*" + isSelf);
        if (judgeIsSendWithNotAssistantOrNotSelfMsg && judgeIsSendWithOnlyVideo && judgeIsSendWithOnlyReadStatus && judgeCanFileViewByTypeURL && judgeOnlyReadByFileNameOrMime && isSelf) {
            return false;
        }
        return true;
    }

    private void sendProgress(long current, long countSize, int percent) {
        // Only percent is forwarded; current and countSize are ignored.
        EventBusUtils.sendEvent(new ProgressEvent(ProgressEvent.SEND_PROGRESS, percent, message));
    }

    protected void removeTransformRecord() {
        // Drops this handler's uniqueId from the MessageManager transform table.
        MessageManager.getInstance().removeFromTransformTable(uniqueId);
    }

    void buildMessageStorage(Message xmppMessage, String fileType, boolean isForward) {
        com.alibaba.fastjson.JSONObject storage = new com.alibaba.fastjson.JSONObject();
        // A forward reuses the stored JSON and only ensures orig_msg_id is set. Example: a first
        // forward writes its own unique id, and a second forward of that copy keeps that id
        // instead of its own.
        if (isForward) {
            com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(message.getMsgStorage());
            String originMsgId = jsonObject.getString("orig_msg_id");
            jsonObject.put("orig_msg_id", TextUtils.isEmpty(originMsgId) ? message.getUniqueId() : originMsgId);
            String storageString = jsonObject.toJSONString();
            message.setMsgStorage(storageString);
            MessageManager.addProperty(xmppMessage, "message.prop.storage", storageString);
            return;
        }
        // keys and files are parallel arrays, with index 0 for the original and index 1 for the
        // thumbnail. "file" adds the thumbnail pair only when a thumb key exists. Image and video
        // always add two entries, even null ones; audio adds one; other types leave both empty.
        JSONArray keys = new JSONArray();
        JSONArray files = new JSONArray();
        if ("file".equals(fileType) || "audio".equals(fileType)) {
            keys.add(attachment.getKey());
            files.add(fileName);
            if ("file".equals(fileType) && !TextUtils.isEmpty(attachment.getThumbKey())) {
                keys.add(attachment.getThumbKey());
                files.add(thumbName);
            }
            // Encrypted messages delete the ".encr" copy of the source here as well.
            if ("encryption".equals(message.getSecurity())) {
                String srcUri = attachment.getSrcUri();
                FileUtil.deleteFile(srcUri + ".encr");
            }
        } else if ("image".equals(fileType) || "video".equals(fileType)) {
            keys.add(attachment.getKey());
            keys.add(attachment.getThumbKey());
            files.add(fileName);
            files.add(thumbName);
        }
        storage.put("keys", keys);
        storage.put("files", files);
        // The uploaded byte sum of originals, not the source file size.
        storage.put("size", uploadedBytes);
        storage.put("chattype", message.getChatType());
        storage.put("with", message.getWith());
        storage.put("src", UserManager.getInstance().getUserMe().getJID());
        storage.put("orig_msg_id", message.getUniqueId());
        storage.put("pre_msg_id", "");
        storage.put("file_encrypt_ver", AppConfigManager.getInstance().getServer().getFile_encrypt_ver());
        String storageString = storage.toJSONString();
        message.setMsgStorage(storageString);
        MessageManager.addProperty(xmppMessage, "message.prop.storage", storageString);
    }

    private UploadInfo buildLocalUploadInfo(String userFlag, EncryptProgressListener progressListener, String path, Akeychat.ChatType chatType, boolean isThumb) {
        UploadInfo uploadInfo = new UploadInfo();
        File originFile = new File(path);
        String originFileName = originFile.getName();
        // Hashing nanoTime with the file name makes two sends of the same file get different
        // names, prefixed by userFlag and an underscore.
        String uniqueName = userFlag + "_" + Md5Util.MD5Encode(System.nanoTime() + "_" + originFileName);
        // Throws IllegalStateException when encryption is needed and key info is missing or no
        // encrypted file appears. Neither caller catches it.
        String encodedPath = encryptFileIfNeeded(path, progressListener, uploadInfo, uniqueName);
        File file = new File(encodedPath);
        // originalSize and size are both the length of the file actually uploaded, which is the
        // encrypted copy when encryption ran.
        uploadInfo.originalSize = file.length();
        uploadInfo.file = file;
        uploadInfo.size = file.length();
        uploadInfo.chatType = chatType;
        uploadInfo.path = path;
        uploadInfo.isThumb = isThumb;
        uploadInfo.encrypted = !message.getSecurity().equals("plain");
        uploadInfo.uri = Uri.parse(encodedPath);
        uploadInfo.uniqueName = uniqueName;
        Log.i(TAG, "getAllUploadInfo path is " + encodedPath);
        return uploadInfo;
    }

    //根据消息类型返回上传类型
    private int getAttachmentType() {
        String messageType = message.getType();
        // image becomes 2 when antiShot is 1 and 1 otherwise; video becomes 4, file 6 and audio 8.
        // Any other type keeps -1, which makes handleAllAttachUpload fail the send.
        int type = -1;
        switch (messageType) {
            case "image":
                if (message.getAttachment().getAntiShot() == 1) {
                    type = TYPE_IMAGE_ORIGIN;
                } else {
                    type = TYPE_IMAGE;
                }
                break;
            case "video":
                type = TYPE_VIDEO;
                break;
            case "file":
                type = 6;
                break;
            case "audio":
                type = 8;
                break;
        }
        return type;
    }

    private String getAttachmentUri() {
        // Anti-shot images upload the origin file instead of the src file.
        if (message.getAttachment().getAntiShot() == 1) {
            return message.getAttachment().getOriginUri();
        }
        return message.getAttachment().getSrcUri();
    }

    UploadInfo buildThumbUploadInfo(String messageType, String userFlag, Akeychat.ChatType chatType) {
        // Builds the thumbnail record for videos, images and image files, or returns null when
        // there is no usable thumbnail. It also sets the thumbName, thumbWidth and thumbHeight
        // fields. The qiniu original result later copies those dimensions into the attachment, and
        // fileName must already be set for the image-file branch.
        Attachment attachment = message.getAttachment();
        if (attachment == null) {
            Log.i(TAG, "getAllUploadInfoForThumb attachment is null");
            return null;
        }
        String uri = attachment.getThumbUri();
        int type = -1;
        if ("video".equals(messageType)) {
            // Strips a trailing ".decr" (five characters), e.g. "v.jpg.decr" becomes "v.jpg".
            if (uri.endsWith(".decr")) {
                uri = uri.substring(0, uri.length() - 5);
            }
            thumbName = FileUtil.getFileNameByPath(uri);
            thumbWidth = message.getAttachment().getWidth();
            thumbHeight = message.getAttachment().getHeight();
            // Missing stored dimensions are read from the decoded thumbnail, and the bitmap is
            // recycled right after.
            if (thumbWidth <= 0 || thumbHeight <= 0) {
                Bitmap thumbBitmap = FileUtil.readBitmapFromLocalFile(uri);
                if (thumbBitmap != null) {
                    thumbWidth = thumbBitmap.getWidth();
                    thumbHeight = thumbBitmap.getHeight();
                    thumbBitmap.recycle();
                }
            }
            type = TYPE_VIDEO_THUMB;
        } else if ("file".equals(messageType) && message.isImageFile()) {
            thumbName = FileUtil.getFileNameByPath(uri);
            type = 7;
            // An image file without a valid thumbnail gets one generated into the global cache
            // path as fileName + ".thumb".
            if (!FileUtil.checkPathValid(uri)) {
                String path = message.getAttachment().getSrcUri();
                uri = FileUtil.getGlobalCachePath() + fileName + ".thumb";
                Bitmap origin = FileUtil.readBitmapFromLocalFile(path);
                // An unreadable source downgrades the message to a non-image file and clears its
                // thumb uri. The isImageFile checks in the result handlers then finish it after
                // the original upload.
                if (origin == null) {
                    message.setImageFile(false);
                    message.getAttachment().setThumbUri(ByteArrayReverser.getEmptyString());
                    Log.i(TAG, "readBitmapFromLocalFile failed");
                    return null;
                }
                // Scaled to the size from calculateScaledSize; the scaled bitmap's dimensions are
                // the ones sent.
                int[] sizes = AkeyChatUtils.calculateScaledSize(origin.getWidth(), origin.getHeight());
                Bitmap newBitmap = MediaTypeUtils.zoomBitmap(origin, sizes[0], sizes[1]);
                thumbName = FileUtil.getFileNameByPath(uri);
                thumbWidth = newBitmap.getWidth();
                thumbHeight = newBitmap.getHeight();
                try {
                    MediaTypeUtils.saveImage(newBitmap, uri);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The toast is shown only when checkSdcardCapability passes. It says the media
                    // file is missing when the source is gone, and that the card is full
                    // otherwise.
                    if (FileUtil.checkSdcardCapability()) {
                        File file = new File(message.getAttachment().getSrcUri());
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(!file.exists() ? StringRes.media_file_does_not : StringRes.sdcard_full_your_msg_can_not_display));
                    }
                    Log.i(TAG, "saveImage failed");
                    return null;
                }
                message.getAttachment().setThumbUri(uri);
            } else {
                thumbWidth = message.getAttachment().getWidth();
                thumbHeight = message.getAttachment().getHeight();
            }
        } else if ("image".equals(messageType)) {
            Bitmap thumnail = null;
            // The anti-shot thumbnail is made from the origin file and saved next to it with
            // ".thumb". It is scaled and passed through doBlur with 40, but it records the
            // unscaled origin dimensions.
            if (message.getAttachment().getAntiShot() == 1) {
                uri = message.getAttachment().getOriginUri() + ".thumb";
                Bitmap originBitmap = FileUtil.readBitmapFromLocalFile(message.getAttachment().getOriginUri());
                if (originBitmap == null) {
                    Log.w(TAG, "original bitmap is null");
                    return null;
                }
                thumbWidth = originBitmap.getWidth();
                thumbHeight = originBitmap.getHeight();
                int[] scales = AkeyChatUtils.calculateScaledSize(originBitmap.getWidth(), originBitmap.getHeight());
                thumnail = MediaTypeUtils.zoomBitmap(originBitmap, scales[0], scales[1]);
                thumnail = ImageBlurUtils.doBlur(thumnail, 40, false);
            } else {
                uri = message.getAttachment().getSrcUri() + ".thumb";
                // An existing thumbnail is reused. When the attachment has no stored width or
                // height, it is re-read (its size is the one sent) and re-saved.
                if (FileUtil.checkPathValid(uri)) {
                    thumbWidth = message.getAttachment().getWidth();
                    thumbHeight = message.getAttachment().getHeight();
                    if (thumbWidth <= 0 || thumbHeight <= 0) {
                        thumnail = FileUtil.readBitmapFromLocalFile(uri);
                        if (thumnail != null) {
                            thumbWidth = thumnail.getWidth();
                            thumbHeight = thumnail.getHeight();
                        }
                    }
                } else {
                    Bitmap bitmap = FileUtil.readBitmapFromLocalFile(message.getAttachment().getSrcUri());
                    if (bitmap == null) {
                        Log.w(TAG, "thumb nail is null");
                        return null;
                    }
                    int[] sizes = AkeyChatUtils.calculateScaledSize(bitmap.getWidth(), bitmap.getHeight());
                    thumnail = MediaTypeUtils.zoomBitmap(bitmap, sizes[0], sizes[1]);
                    thumbWidth = thumnail.getWidth();
                    thumbHeight = thumnail.getHeight();
                }
            }
            thumbName = FileUtil.getFileNameByPath(uri);
            // Unlike the image-file branch, a save failure here does not return; the existence
            // check below decides.
            if (thumnail != null) {
                try {
                    MediaTypeUtils.saveImage(thumnail, uri);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (FileUtil.checkSdcardCapability()) {
                        File file = new File(message.getAttachment().getSrcUri());
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(!file.exists() ? StringRes.media_file_does_not : StringRes.sdcard_full_your_msg_can_not_display));
                    }
                }
            }
            Log.i(TAG, "thumbUri is " + uri);
            // The thumb uri is recorded even if saving failed.
            message.getAttachment().setThumbUri(uri);
            type = TYPE_IMAGE_THUMB;
        }
        // A missing thumbnail file means no thumbnail upload. Message types matched by no branch
        // also reach this check, with the attachment's own thumb uri and type -1.
        if (!FileUtil.isFileExist(uri)) {
            Log.i(TAG, "thumbUri is not exist");
            return null;
        }
        // The thumbnail goes through the same encryption and unique naming as the original.
        UploadInfo info = buildLocalUploadInfo(userFlag, progressListener, uri, chatType, true);
        info.type = type;
        info.thumbWidth = thumbWidth;
        info.thumbHeight = thumbHeight;
        Log.i(TAG, "getAllUploadInfoForThumb finish");
        return info;
    }
    /**
     * Returns the path to upload: an encrypted ".encr" copy in the global cache when security is
     * not "plain", a temp copy for an existing vault file, or else the input. target receives the
     * ".encr" unique name when it is an UploadInfo.
     */
    private String encryptFileIfNeeded(String uri, EncryptProgressListener progressListener, Object target, String uniqueName) {
        String originPath;
        File originFile;
        if (FileUtil.checkPathValid(uri)) {
            originFile = new File(uri);
        } else {
            Uri parse = Uri.parse(uri);
            originFile = new File(parse.getEncodedPath());
        }
        originPath = originFile.getAbsolutePath();
        // Vault paths keep the raw string for reading.
        if (FileUtil.isVaultPath(uri)) {
            originPath = uri;
        }
        boolean needEncrypt = false;
        if (message != null) {
            needEncrypt = !message.getSecurity().equals("plain");
            if ((message != null) && (message.getAttachment() != null)) {
                String originSize = message.getAttachment().getSize();
                if (!TextUtils.isEmpty(originSize)) {
                    try {
                        this.originSize = Long.parseLong(originSize);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Here originSize is the field; the parsed string was local to the block above, so a
        // missing, unparsable or non-positive size falls back to the file length.
        if (originSize <= 0) {
            originSize = originFile.length();
        }
        if (needEncrypt) {
            AKeyManager.AKeyInfo keyInfo;
            keyInfo = getKeyInfo();
            if (keyInfo == null) {
                throw new IllegalStateException("null info do not upload");
            }
            Log.i(TAG, "encryption the file " + originPath + " start on " + DateUtils.getCurDateStr() + ",file is exist:" + FileUtil.isFileExist(originPath) + "");
            String newFileName = originFile.getName() + ".encr";
            // Example: source "a.png" is written to the global cache path plus "a.png.encr".
            String localPath = FileUtil.getGlobalCachePath() + newFileName;
            boolean isSuccess = false;
            // Two key schemes feed the same encryptor. The new one derives 32 bytes from
            // keyInfo.hkdfSeed with NativeHKDF and splits them in half; the old one passes the
            // stored fileKey1 and fileKey2.
            if (AppConfigManager.getInstance().isUseNewEncryptFile()) {
                byte[] key1;
                byte[] key2;
                byte[] key = AKCEncryptWrapper.getInstance().NativeHKDF(keyInfo.hkdfSeed, 32L);
                Log.d("rjk", "new key1 is " + key);
                key1 = new byte[16];
                key2 = new byte[16];
                // 派生密钥前16字节为key1，其余为key2
                for (int i = 0; i < key.length; i++) {
                    if (i < 16) {
                        key1[i] = key[i];
                    } else {
                        key2[i - 16] = key[i];
                    }
                }
                isSuccess = AKeyManager.getInstance().newEncryptFile(originPath, localPath, key1, key2, progressListener);
            } else {
                isSuccess = AKeyManager.getInstance().newEncryptFile(originPath, localPath, keyInfo.fileKey1, keyInfo.fileKey2, progressListener);
            }
            if (!TextUtils.isEmpty(uniqueName)) {
                uniqueName = uniqueName + ".encr";
                if (target instanceof UploadInfo) {
                    ((UploadInfo) target).uniqueName = uniqueName;
                }
            }
            Log.i(TAG, "encryption the file " + originPath + " end on " + DateUtils.getCurDateStr() + ",newEncryptFile is success:" + isSuccess);
            // A failed encryption fails the send and throws out of buildLocalUploadInfo, which
            // ends the caller as a missing key info does.
            if (!FileUtil.isFileExist(localPath)) {
                Log.i(TAG, "encryption the file failed ,path is " + localPath);
                message.setStatus("error");
                resultCallback.onSentResult(message, null);
                throw new IllegalStateException("encryption the file failed");
            }
            // Success is judged by the output file existing, not by the encryptor's boolean.
            return localPath;
        }
        // Unencrypted vault files are copied to a temp file; if the copy fails the vault path is
        // uploaded as is.
        if (FileUtil.isVaultPath(uri)) {
            if (FileUtil.isFileExist(uri)) {
                //用于复制隐私相册文件到缓存
                File copyVaultFileToTemp = FileUtil.copyVaultFileToTemp(uri);
                if (copyVaultFileToTemp != null && copyVaultFileToTemp.exists()) {
                    uri = copyVaultFileToTemp.getAbsolutePath();
                }
            }

        }
        return uri;
    }

    void waitForConnection() {
        // Polls once a second while disconnected and gives up after the tenth sleep. It blocks the
        // calling thread for about ten seconds at most, and returns the same way whether or not
        // the connection came back.
        if (needWaitConnection) {
            int i = 0;
            while (!XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().isConnected()) {
                Log.d(TAG, "xmpp disConnected ");
                try {
                    Thread.sleep(1000);
                    if (++i == 10) return;
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


    /**
     * Object key handed to QiniuUploader.putFile; nothing in this class assigns it.
     */
    String uploadKey = null;
    /**
     * Original plus thumbnail size, set by handleAllAttachUpload; the denominator for both
     * progress paths.
     */
    private long totalBytes = 0;
    /**
     * Bytes finished before the current upload, used to offset thumbnail progress.
     */
    private long uploadedTotal = 0;
    /**
     * Written by buildThumbUploadInfo. On qiniu, the original's success copies them into the
     * attachment when positive.
     */
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    /**
     * Volatile because a qiniu callback sets it while the thumbnail upload spins on it from
     * another call.
     */
    private volatile boolean uploadFinished = false;
    /**
     * Converts retrofit upload progress into UPLOAD_PROGRESS events for the cloud paths.
     * lastPercnt resets after each call ends.
     */
    private ProgressCallback<String> progressCallback = new ProgressCallback<String>() {
        int lastPercnt = 0;
        @Override
        public void onFailure(Call<String> call, Throwable t) {
            lastPercnt = 0;
        }

        @Override
        public void onSuccess(Call<String> call, Response<String> response) {
            lastPercnt = 0;
        }

        @Override
        public void onLoading(long totalBytes, long currentBytes) {
            // Example: totalBytes 1000, uploadedTotal 900 and 50 thumbnail bytes sent with a call
            // total of 100 give (950 * 100) / 1000 = 95.
            int percent = (int) (((uploadedTotal + currentBytes) * 100) / (Math.max(BaseSendMsgHandler.this.totalBytes, totalBytes)));
            // Repeated percentages are dropped so each value posts one event.
            if (lastPercnt == percent) return;
            lastPercnt = percent;
            EventBusUtils.sendEvent(new ProgressEvent(ProgressEvent.UPLOAD_PROGRESS, percent, message));
        }
    };


    Observable<UploadFileResult> uploadToAliyun(String appendPath, UploadInfo uploadInfo,ProgressCallback<String> progressCallback) {
        // Requests a PUT resource for a random name derived from the file name. It passes the
        // peer's user name as appendPath, plus chat type, length and attachment type (-1 without
        // attachment), then flatMaps into the upload.
        String fileName = FileUtil.getRandomFileNameForAliyun(uploadInfo.file.getName());
        int attachmentType = -1;
        if(message.getAttachment() != null){
           attachmentType = message.getAttachment().getAttType();
        }
        return FileUtil.getAliyunFsUploadResource(fileName, 3600 * 1000L, "PUT", Akeychat.RecordType.Chat, appendPath, uploadInfo.chatType, uploadInfo.file.length(),attachmentType)
            .flatMap(getAliyunfsUploadTokenResponse -> uploadAliyunResult(fileName, uploadInfo, progressCallback,getAliyunfsUploadTokenResponse));

    }

    Observable<UploadFileResult> uploadToAws(String appendPath, UploadInfo uploadInfo,ProgressCallback<String> progressCallback) {
        // Same flow as aliyun but with an S3 resource; the upload reuses the same PUT helper with
        // the returned URL.
        String fileName = FileUtil.getRandomFileNameForAliyun(uploadInfo.file.getName());
        int attachmentType = -1;
        if(message.getAttachment() != null){
           attachmentType = message.getAttachment().getAttType();
        }
        return FileUtil.getS3UploadResource(fileName, 3600 * 1000L, "PUT", Akeychat.RecordType.Chat, appendPath, uploadInfo.chatType, uploadInfo.file.length(),attachmentType)
            .flatMap(getAwsUploadTokenResponse -> uploadAwsResult(fileName, uploadInfo, progressCallback,getAwsUploadTokenResponse));

    }

    Observable<UploadFileResult> uploadToSeaweedfs(UploadInfo uploadInfo,ProgressCallback<String> progressCallback) {
        // Any exception while reading the attachment type, such as a missing attachment, leaves
        // -1.
        int attType = -1;
        try {
            attType = message.getAttachment().getAttType();
        } catch (Exception e) {
        }
        // The token request reads the sessionId field, so handleAllAttachUpload must have set it
        // before this runs.
        return FileUtil.getUploadResource(sessionId, uploadInfo.size, uploadInfo.chatType, attType)
            .flatMap(getSeaweedfsUploadTokenResponse -> uploadSeaweedResult(uploadInfo, progressCallback,getSeaweedfsUploadTokenResponse));

    }

    private ObservableSource uploadSeaweedResult(UploadInfo uploadInfo, ProgressCallback<String> progressCallback,Akeychat.GetSeaweedfsUploadTokenResponse getSeaweedfsUploadTokenResponse) throws Exception {
        Log.i(TAG, "we get result:" + getSeaweedfsUploadTokenResponse);
        // Returning null here makes RxJava's flatMap raise a NullPointerException, which reaches
        // uploadFile's onError and marks the message "error".
        if (getSeaweedfsUploadTokenResponse == null) {
            return null;
        }
        if (uploadedNames == null) {
            uploadedNames = new HashMap<>();
        }
        // Maps the local file name to the fid so uploadFile's onNext can store the fid as the key.
        uploadedNames.put(uploadInfo.file.getName(), getSeaweedfsUploadTokenResponse.getFid());
        return FileUtil.uploadFileToSeaweedSF(getSeaweedfsUploadTokenResponse, uploadInfo.file, progressCallback, AppConfigManager.getInstance().getAccessToken());

    }

    private ObservableSource uploadAliyunResult(String fileName, UploadInfo uploadInfo, ProgressCallback<String> progressCallback,Akeychat.GetAliyunfsUploadTokenResponse getAliyunfsUploadTokenResponse) throws Exception {
        Log.i(TAG, "we get result:" + getAliyunfsUploadTokenResponse);
        if (getAliyunfsUploadTokenResponse == null) {
            return null;
        }
        if (uploadedNames == null) {
            uploadedNames = new HashMap<>();
        }
        // The name maps to itself; onNext keeps aliyun names without a lookup.
        uploadedNames.put(fileName, fileName);
        return FileUtil.uploadFileToAliyunfs(getAliyunfsUploadTokenResponse.getUploadUrl(), fileName, uploadInfo.file, progressCallback);
    }

    private ObservableSource uploadAwsResult(String fileName, UploadInfo uploadInfo, ProgressCallback<String> progressCallback,Akeychat.GetAWSUploadUrlResponse awsUploadUrlResponse) throws Exception {
        Log.i(TAG, "we get result:" + awsUploadUrlResponse);
        if (awsUploadUrlResponse == null) {
            return null;
        }
        if (uploadedNames == null) {
            uploadedNames = new HashMap<>();
        }
        // Same identity mapping as the aliyun path.
        uploadedNames.put(fileName, fileName);
        return FileUtil.uploadFileToAliyunfs(awsUploadUrlResponse.getUploadUrl(), fileName, uploadInfo.file, progressCallback);
    }

    /**
     * 直接通过七牛云上传
     * @param uploadInfo 上传数据封装类
     * @param isThumb    是否为缩略图
     */
    private void uploadByQiniu(UploadInfo uploadInfo, boolean isThumb) {
        // Each part runs onPreUpload first, then one qiniu putFile whose callbacks apply the
        // result to the attachment.
        try {
            onPreUpload(sessionId, uploadInfo.size);
        } catch (TokenException e) {
            message.setStatus("error");
            SendErrorResult sendErrorResult = new SendErrorResult(e.mResult);
            MessageManager.remindSendEventFinish(message, e);
            resultCallback.onSentResult(message, sendErrorResult);
            return;
        }
        UploadParams uploadParams = new UploadParams();
        uploadParams.params = new HashMap<>();
        XMPPConnection xmppConnection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        Log.i(TAG, "rkj upload file = " + uploadInfo.uri.toString() + ",len:" + uploadInfo.size);
        // The thumbnail waits in 200 ms sleeps, with no limit, until the original's callback sets
        // uploadFinished on either success or failure.
        if (isThumb && !uploadFinished) {
            while (true) {
                if (uploadFinished) break;
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }//waiting for the original uploaded
        QiniuUploader.putFile(AppContextHolder.get(), uploadKey, uploadInfo.uniqueName, uploadInfo.uri, uploadParams, new QiniuUploadCallback() {
            @Override public void onFailure(Exception e) {
                uploadFinished = true;
                // Reports an error only if the message was not remotely destroyed and its stored
                // copy exists in a state other than error, send_message or success. A late failure
                // therefore does not overwrite a finished message.
                if (!isRemotelyDestroyed(message.getUniqueId())) {
                    Log.d(TAG, "we send file message failure,unique id is:" + message.getUniqueId() + ",isthumb" + uploadInfo.isThumb);
                    IMMessage oldMessage = MessageManager.getInstance().getOneMessageByUniqueId(message.getUniqueId());
                    if (oldMessage != null && !"error".equals(oldMessage.getStatus()) && !"send_message".equals(oldMessage.getStatus()) && !"success".equals(oldMessage.getStatus())) {
                        message.setStatus("error");
                        resultCallback.onSentResult(message, null);
                    }
                }
                if (e != null) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onSuccess(JSONObject result) {
                uploadFinished = true;
                IMMessage unstableMessageByUniqueID = null;
                // Unstable chats keep their messages in UnstableChatManager, so the status check
                // looks there.
                if ("unstable".equals(message.getChatType())) {
                    unstableMessageByUniqueID = UnstableChatManager.getIntance().getUnstableMessageByUniqueID(message.getUniqueId());
                } else {
                    unstableMessageByUniqueID = MessageManager.getInstance().getOneMessageByUniqueId(message.getUniqueId());
                }
                // The stored message must still be inprogress, download or success; if it is
                // missing or in any other state, the upload is reported as an error.
                if (unstableMessageByUniqueID == null || (!"inprogress".equals(unstableMessageByUniqueID.getStatus()) && !"download".equals(unstableMessageByUniqueID.getStatus()) && !"success".equals(unstableMessageByUniqueID.getStatus()))) {
                    Log.d(TAG, "message is null or message status is not progress in success:" + (unstableMessageByUniqueID == null ? "null" : unstableMessageByUniqueID.getStatus()));
                    sendErrorStatus();
                    return;
                }
                String name = Thread.currentThread().getName();
                Log.i(TAG, "check current thread:" + name + ",is ui-thread:" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                //在此检测下消息是否被远程销毁了。
                if (isRemotelyDestroyed(message.getUniqueId())) {
                    return;
                }
                Log.i("rkjtest", "resp is " + result.toString());
                Attachment attach = Attachment.loads(result);
                if (attach == null) {
                    Log.w(TAG, "attach is null");
                    sendErrorStatus();
                    return;
                }
                // Example: an original of 900 sets uploadedBytes to 900 and uploadedTotal to 900;
                // a thumbnail of 100 then raises uploadedTotal to 1000.
                long size = Long.parseLong(attach.getSize());
                if (uploadInfo.isThumb) {
                    uploadedTotal += size;
                } else {
                    uploadedBytes += size;
                    uploadedTotal = size;
                }
                if (!uploadInfo.isThumb) {
                    // The anti-shot original fills origin key and size instead of the main key.
                    if (BaseSendMsgHandler.this.message.getAttachment().getAntiShot() == 1) {
                        BaseSendMsgHandler.this.message.getAttachment().setOriginKey(attach.getKey());
                        if (uploadInfo.encrypted) {
                            BaseSendMsgHandler.this.message.getAttachment().setOriginSize(String.valueOf(uploadInfo.originalSize));
                        } else {
                            BaseSendMsgHandler.this.message.getAttachment().setOriginSize(attach.getSize());
                        }
                    } else {
                        BaseSendMsgHandler.this.message.getAttachment().setKey(attach.getKey());
                    }
                    BaseSendMsgHandler.this.message.getAttachment().setHash(attach.getHash());
                    BaseSendMsgHandler.this.message.getAttachment().setMimeType(attach.getMimeType());
                    if (thumbWidth > 0) {
                        BaseSendMsgHandler.this.message.getAttachment().setWidth(Integer.toString(thumbWidth));

                    }
                    if (thumbHeight > 0) {
                        BaseSendMsgHandler.this.message.getAttachment().setHeight(Integer.toString(thumbHeight));

                    }
                    // Encrypted uploads record originalSize from the UploadInfo; plain ones record
                    // the size the server returned.
                    if (uploadInfo.encrypted) {
                        BaseSendMsgHandler.this.message.getAttachment().setSize(String.valueOf(uploadInfo.originalSize));
                    } else {
                        BaseSendMsgHandler.this.message.getAttachment().setSize(attach.getSize());
                    }
                } else {
                    // The anti-shot thumbnail becomes both key and thumb key, so the main key
                    // points at the blurred thumbnail.
                    if (BaseSendMsgHandler.this.message.getAttachment().getAntiShot() == 1) {
                        BaseSendMsgHandler.this.message.getAttachment().setKey(attach.getKey());
                        BaseSendMsgHandler.this.message.getAttachment().setThumbKey(attach.getKey());
                        if (uploadInfo.encrypted) {
                            BaseSendMsgHandler.this.message.getAttachment().setThumbSize(String.valueOf(uploadInfo.originalSize));
                        } else {
                            BaseSendMsgHandler.this.message.getAttachment().setThumbSize(attach.getSize());
                        }
                    } else {
                        BaseSendMsgHandler.this.message.getAttachment().setThumbHash(attach.getHash());
                        BaseSendMsgHandler.this.message.getAttachment().setThumbKey(attach.getKey());
                        if (uploadInfo.encrypted) {
                            BaseSendMsgHandler.this.message.getAttachment().setThumbSize(String.valueOf(uploadInfo.originalSize));
                        } else {
                            BaseSendMsgHandler.this.message.getAttachment().setThumbSize(attach.getSize());
                        }
                    }
                    // A thumbnail result is reported to resultCallback before the hook check
                    // below.
                    resultCallback.onSentResult(message, null);
                }
                String type = message.getType();
                // Images, videos and image files finish on their thumbnail; audio and other files
                // finish on the original. A thumbnail triggers the hook only if its original
                // already succeeded.
                if (("video".equals(type) && uploadInfo.isThumb) || ("image".equals(type) && uploadInfo.isThumb) || "audio".equals(type) || ("file".equals(type) && !message.isImageFile()) || ("file".equals(type) && message.isImageFile() && uploadInfo.isThumb)) {
                    if (uploadInfo.isThumb) {
                        if (uploaded) {
                            BaseSendMsgHandler.this.onUploadSuccess();
                        } else {
                            Log.w(TAG, "g-original upload failed,do nou send chat msg");
                        }
                    } else {
                        BaseSendMsgHandler.this.onUploadSuccess();
                    }
                }
                // uploaded is set after the hook check, and only by originals; the thumbnail check
                // above reads the value set by its original.
                if (!uploadInfo.isThumb) {
                    uploaded = true;
                }
                String pathUri = uploadInfo.uri.toString();
                if (!TextUtils.isEmpty(pathUri) && pathUri.endsWith(".encr")) {
                    Log.i(TAG, "delet uploadInfo is " + pathUri);
                    FileUtil.deleteFile(pathUri);
                }
            }

            @Override public void onProcess(long current, long total) {
                Log.i(TAG, "check current:" + current + ",total:" + total + ",all total:" + BaseSendMsgHandler.this.totalBytes + ",all cur:" + uploadedTotal + "**" + BaseSendMsgHandler.this.message.getUniqueId());
                // A lost or unauthenticated connection turns each progress tick into a failure
                // call.
                if (xmppConnection == null || !xmppConnection.isConnected() || !xmppConnection.isAuthenticated()) {
                    onFailure(null);
                } else {
                    // Example: totalBytes 1000, uploadedTotal 900 and 150 thumbnail bytes give
                    // 1050, which is capped to 1000.
                    long curTotal = uploadInfo.isThumb ? current + uploadedTotal : current;
                    if (curTotal > BaseSendMsgHandler.this.totalBytes) {
                        curTotal = totalBytes;
                    }
                    resultCallback.updateProgress(curTotal, BaseSendMsgHandler.this.totalBytes, BaseSendMsgHandler.this.message);
                }
            }
        });
    }


    //检查消息是否已被远程销毁
    private boolean isRemotelyDestroyed(String uniqueID) {
        // Returns true when the stored message is "on_destroy". In that case it first marks the
        // read status "remote_destory_status", sets the local copy to "on_destroy" and reports it.
        boolean isDestroyed = false;
        IMMessage oldMessage = MessageManager.getInstance().getOneMessageByUniqueId(uniqueID);
        if (oldMessage != null && uniqueID.equals(oldMessage.getUniqueId())) {
            if ("on_destroy".equals(oldMessage.getStatus())) {
                Log.d(TAG, "we remote destroy this message,unique id is:" + oldMessage.getUniqueId());
                MessageManager.getInstance().updateReadStatusByUniqueId(uniqueID, "remote_destory_status");
                message.setReadStatus("remote_destory_status");
                message.setStatus("on_destroy");
                isDestroyed = true;
                resultCallback.onSentResult(message, null);
            }
        } else if (oldMessage == null || oldMessage.getUniqueId() != null) {
            isDestroyed = false;
        } else {
            isDestroyed = true;
        }
        return isDestroyed;
    }

    void sendErrorStatus() {
        // Marks the message "error" and reports it with no error result.
        message.setStatus("error");
        resultCallback.onSentResult(message, null);
    }

    Observable<UploadFileResult> uploadByCloud(UploadInfo uploadInfo,String cloudName) {
        // Any cloud name other than aliyun or aws falls through to seaweedfs. The other two use
        // the peer's user name as their path segment.
        if ("aliyun".equals(cloudName)) {
            return uploadToAliyun(UserManager.getInstance().getUserNameByJid(message.getWith()), uploadInfo, progressCallback);
        } else if ("aws".equals(cloudName)) {
            return uploadToAws(UserManager.getInstance().getUserNameByJid(message.getWith()), uploadInfo, progressCallback);
        } else {
            return uploadToSeaweedfs(uploadInfo, progressCallback);
        }
    }

    //上传原文件及缩略图
    void handleAllAttachUpload(String userFlag, Akeychat.ChatType chatType, String cloudName) {
        Log.i(TAG, "handleAllAttachUpload type is " + cloudName);
        // Order matters here. The session id is set first for the seaweedfs token request, then
        // the original (possibly encrypted) is built, then fileName is set, and only then the
        // thumbnail, whose image-file path needs fileName.
        if (attachment == null) {
            attachment = message.getAttachment();
        }
        AKSessionBean akSession = SessionManager.getInstance().getAKSession(message.getWith());
        if (akSession != null) {
            sessionId = akSession.getSessionId();
        } else {
            String username = AppConfigManager.getInstance().getUsername();
            // Without a stored session, the id is derived from the part of the peer JID before "@"
            // and the own username.
            sessionId = SessionIdHelper.getSessionIdByName(message.getWith().split("@")[0], username);
        }
        String path = getAttachmentUri();
        UploadInfo uploadInfo = buildLocalUploadInfo(userFlag, progressListener, path, chatType, false);
        int type = getAttachmentType();
        // The original was already built and possibly encrypted before an unsupported type is
        // rejected here.
        if (type == -1) {
            Log.i(TAG, "other message type");
            message.setStatus("error");
            resultCallback.onSentResult(message, null);
            return;
        }
        uploadInfo.type = type;
        fileName = FileUtil.getFileNameByPath(path);
        UploadInfo thumbInfo = buildThumbUploadInfo(message.getType(), userFlag, chatType);
        Log.i(TAG, "infoForThumb is " + thumbInfo);
        SystemClock.uptimeMillis();
        // Example: a 900-byte original and a 100-byte thumbnail give totalBytes 1000; with no
        // thumbnail it is 900.
        totalBytes = uploadInfo.size + (thumbInfo == null ? 0L : thumbInfo.size);
        if ("seaweedfs".equals(cloudName) || "aliyun".equals(cloudName) || "aws".equals(cloudName)) {
            Observable<UploadFileResult> originObservable = uploadByCloud(uploadInfo, cloudName);
            // The thumbnail is sent only after the original upload completes and its onNext has
            // set uploaded. Its progress starts after the original's bytes.
            if (originObservable == null) {
                Log.w(TAG, "upload original failed");
                message.setStatus("error");
                resultCallback.onSentResult(message, null);
            } else if (thumbInfo != null) {
                // The thumbnail chain starts in doOnComplete and only if the original's onNext set
                // uploaded. uploadedTotal then equals the original size, so progress continues
                // from there.
                uploadFile(originObservable.doOnComplete(() -> {
                    if (uploaded) {
                        uploadedTotal = uploadInfo.size;
                        uploadFile(uploadByCloud(thumbInfo, cloudName), thumbInfo);
                    }
                }), uploadInfo);
            } else {
                uploadFile(originObservable, uploadInfo);
            }
        } else if ("qiniu".equals(cloudName)) {
            // Both calls run in sequence on this thread, and the thumbnail call blocks until the
            // original's callback sets uploadFinished.
            uploadByQiniu(uploadInfo, false);
            if (thumbInfo != null) {
                uploadByQiniu(thumbInfo, true);
            }
        }
        SystemClock.uptimeMillis();
        "error".equals(message.getStatus());
        if (!"aliyun".equals(cloudName) && !"aws".equals(cloudName)) {
            "qiniu".equals(cloudName);
        }
    }

    void markGifType() {
        // Marks image attachments whose source is a GIF as "image/gif"; other types and non-GIF
        // images are unchanged.
        if (attachment == null) {
            Log.w(TAG, "attachment is null");
            return;
        }
        String messageType = message.getType();
        if ("image".equals(messageType) && MediaTypeUtils.isGifImage(attachment.getSrcUri())) {
            attachment.setAkcType("image/gif");
        }
    }


    /**
     * One upload part: the file to send, its sizes, naming, kind and thumbnail dimensions. It is
     * filled by buildLocalUploadInfo and buildThumbUploadInfo and read by the upload paths.
     */
    public static class UploadInfo {
        File file;
        long size;
        Akeychat.ChatType chatType;
        String path;
        long originalSize;
        boolean isThumb;
        //文件类型
        int type;
        Uri uri;
        boolean encrypted;
        int thumbWidth;
        int thumbHeight;
        String uniqueName;
    }

}
