/*
 * Resolves a local file path for the thumbnail of an image, video or file chat message, or of the
 * message quoted inside it, and downloads the file when nothing is on disk. Callers set the
 * message, the quoted-message flag and optionally the scaled size before executing. doInBackground
 * tries the attachment's thumbnail URI, then a path built from the thumbnail key, then a download;
 * for GIF images it prefers the original file. The GIF branch and onPostExecute both record the
 * path in GlideImageManager and post an ImageScaleRequest.
 */
package app.task;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.GlideImageManager;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.FileTypeUtils;
import im.utils.FileUtil;
import im.utils.Log;

import android.text.TextUtils;

import app.event.ImageScaleRequest;

import app.rx.RxSchedulers;

import app.rx.RxObserver;

public class BitmapWorkerTask extends BaseAsyncTask<Void, Void, String> {
    private ChatMessage message;
    //当前处理的是否为引用消息中的image/video
    private boolean isRefMsg;
    /**
     * Set during doInBackground to the local file name derived from the attachment's thumbnail
     * key, and public so callers can read it.
     */
    public String thumbKey;
    //转换后的尺寸
    private int[] size;
    /**
     * Passed into every ImageScaleRequest so receivers can tell whether the request came from the
     * chat list.
     */
    private boolean fromChatList;

    public BitmapWorkerTask(boolean fromListView) {
        fromChatList = fromListView;
    }


    @Override
    protected String doInBackground(Void... voids) {
        try {
            Attachment att;
            String msgType = message.getType();
            // For a quoted message the attachment is rebuilt from the ref body and msgType becomes
            // the quoted message's type. Most later checks use msgType, but the download result is
            // adopted only by message.getType().
            if (isRefMsg) {
                att = Attachment.loads(message.getAttachment().getRefBody());
                if (att != null)
                    att.setRefMsgHead(message.getAttachment().getRefMsgHead());
                msgType = message.getAttachment().getRefMsgType();
            } else {
                att = message.getAttachment();
            }
            if (att == null) {
                Log.w("BitmapWorkerTask", "attachment is null cancel load thumbnail");
                return null;
            }
            thumbKey = att.getThumbKey();
            if (!TextUtils.isEmpty(thumbKey))
                thumbKey = FileTypeUtils.getLocalSrcImageNameByKey(thumbKey);
            String path = att.getThumbUri();
            boolean readOnly = att.isReadOnly();
            // Fallback local path by type: video and image thumbnails sit in per-conversation
            // folders, and file thumbnails sit in the user file folder, but only for image files
            // or when a thumb key exists.
            if (!FileUtil.checkPathValid(path)) {
                if ("video".equals(msgType)) {
                    /*local*/
                    path = FileUtil.getVideoPathByWith(message.getWith(),readOnly) + thumbKey;
                } else if ("image".equals(msgType)) {
                    /*local*/
                    path = FileUtil.getImagePathByWith(message.getWith(),readOnly) + thumbKey;

                } else if ("file".equals(msgType) && (message.isImageFile() || !TextUtils.isEmpty(thumbKey))) {
                    /*local*/
                    path = FileUtil.getUserFilePath() + thumbKey;
                }
                // These overrides run after the type-based fallback. An outgoing plain message in
                // an unstable chat keeps its thumb URI, and channel or bot messages without a
                // thumbnail key use the source URI plus .thumb.
                if ("unstable".equals(message.getChatType()) && "plain".equals(message.getSecurity()) && "send_message".equals(message.getDir())) {
                    path = att.getThumbUri();
                } else if (("channel".equals(message.getChatType())|| "bot".equals(message.getChatType())) && TextUtils.isEmpty(thumbKey)) {
                    //获取原图片路径对应的缩略图
                    path = att.getSrcUri() + ".thumb";
                }
            }

            // Still no file, so download it. Only a non-quoted download returns a path, and only
            // file messages adopt it; image and video messages keep the path computed above.
            if (!FileUtil.checkPathValid(path)) {
                Log.i("BitmapWorkerTask", "thumbnail does not exist in local download from:" + thumbKey);
                String downloaded = null;
                if (isRefMsg) {
                    Log.i("BitmapWorkerTask", "load refer msg att:" + att);
                    //加载引用消息中的内容
                    FileUtil.downloadReferenceMsgAttach(message, true);
                } else {
                    Log.i("BitmapWorkerTask", "we download img thumbnail");
                    downloaded = FileUtil.downloadMessageAttachment(message);
                }
                if ("file".equals(message.getType()))
                    path = downloaded;
            }
            // A size given through setWH takes precedence; otherwise it is computed from the
            // message here.
            if (size == null)
                size = AkeyChatUtils.calculateScaledSize(message);
            try {
                //图片消息需要加载到原图
                if ("image".equals(msgType)) {
                    //如果聊天消息项中检查到是gif图尝试加载到原图
                    boolean imageGif = "image/gif".equals(att.getAkcType());
                    // A non-quoted image whose original is on disk and is a GIF uses the original
                    // directly. No cache notification happens here; onPostExecute caches it.
                    if ("image".equals(message.getType()) && FileUtil.checkPathValid(att.getSrcUri()) && FileTypeUtils.isGifImage(att.getSrcUri())) {
                        path = att.getSrcUri();
                    } else if (imageGif) {
                        String absPath = att.getSrcUri();
                        //先检查是否已经下载
                        boolean pathValid = FileUtil.checkPathValid(absPath);
                        if (pathValid) {
                            Log.i("BitmapWorkerTask", "load img by local path:" + absPath+",k:"+att.getKey()+",tk:"+att.getThumbKey());
                            cacheAndNotifyPath(absPath);
                            path = absPath;
                        } else {
                            //尝试从本地取到相关文件
                            absPath = FileUtil.getImagePathByWith(message.getWith(),readOnly);
                            if ("encryption".equals(message.getSecurity()))
                                absPath += FileTypeUtils.decreaseFileNameLength(att.getKey());
                            else
                                absPath += FileTypeUtils.getLocalSrcImageNameByKey(att.getKey());
                            pathValid = FileUtil.checkPathValid(absPath);
                            if (pathValid) {
                                //校验成功，添加到缓存
                                Log.i("BitmapWorkerTask", "load img by generated path:" + absPath);
                                cacheAndNotifyPath(absPath);
                                path = absPath;
                            } else {
                                Log.w("BitmapWorkerTask", "gif image is not download to local so download it now");
                                // In the download case doInBackground still returns the thumbnail
                                // path, so the thumbnail is cached first and the GIF path is
                                // cached again when onNext fires.
                                GlideImageManager.getInstance().downloadGifBitmapWithRX(message, isRefMsg)
                                        .subscribeOn(RxSchedulers.io()).subscribe(new RxObserver<String>() {
                                    @Override
                                    public void onNext(String absPath) {
                                        cacheAndNotifyPath(absPath);
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return path;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;

    }

    /**
     * 增加到缓存并且通知界面刷新
     */
    private void cacheAndNotifyPath(String absPath) {
        if (isRefMsg) {
            message.setRefGif(true);
        } else {
            message.setGif(true);
        }
        Log.i("BitmapWorkerTask","check path:"+absPath+",is ref:"+isRefMsg);
        GlideImageManager.getInstance().addCachedPath(message.getUniqueId(), isRefMsg, absPath);
        EventBusUtils.sendEvent(new ImageScaleRequest(message, isRefMsg, fromChatList, size, false));
    }

    @Override
    protected void onPostExecute(String path) {
        // Skips caching when the task is cancelled or no message or size is set. A null path is
        // still passed to the cache.
        if (!isCancelled() && size != null && message != null) {
            GlideImageManager.getInstance().addCachedPath(message.getUniqueId(), isRefMsg, path);
            EventBusUtils.sendEvent(new ImageScaleRequest(message, isRefMsg, fromChatList, size, false));
        } else {
            Log.w("BitmapWorkerTask", "is cancel or params is null:" + size);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Must be called before execute, since doInBackground dereferences message without a null
     * check.
     */
    public void setCurrentMsg(ChatMessage msg) {
        message = msg;
    }

    public void setIsRefMsg(boolean isRef) {
        isRefMsg = isRef;
    }

    /**
     * An optional precomputed size; when absent, doInBackground calculates one.
     */
    public void setWH(int[] scaledSize) {
        size = scaledSize;
    }
}
