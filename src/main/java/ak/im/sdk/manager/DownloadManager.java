/*
 * Runs two kinds of file download and keeps their records. Chat attachment downloads start through
 * the addDownloadFileRunnable methods, which store a DownloadFileHandler and a DownloadTask under
 * the same tag and submit the task to a thread pool. The task fetches the file under a temporary
 * name, decrypts or moves it into place, updates the message and reports progress and results
 * through that handler. Web file downloads start in startDownloadFileTask, keep a
 * WebFileDownloadModel per URL in memory while they run, push progress and state to registered
 * DownloadViewCallback views on the main thread, and write a row to the download_record table when
 * finished. The remaining public methods wrap queries and deletions on that table in RxJava
 * observables, and the running-task map is static, so it outlives any one instance.
 */
package ak.im.sdk.manager;

import ak.im.callback.DownloadListener;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.DownloadFileHandler;
import ak.im.module.DownloadInfo;
import ak.im.module.Server;
import ak.im.module.User;
import ak.im.module.WebFileDownloadModel;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.MediaTypeUtils;
import im.utils.StringUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.ArrayMap;

import ak.db.DbHelper;

import app.event.DownloadEvents;
import event.ToastEventFactory;

import res.StringRes;

import app.view.AttachListView;
import app.view.DownloadViewCallback;

import app.crypto.Md5Util;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import download.FileDownloader;

import app.rx.RxObserver;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 用来存储下载文件的列表和文件对应的handler
 */
public class DownloadManager {
    /**
     * Cached pool: each submitted task reuses an idle thread or gets a new one, so there is no cap
     * on how many downloads run at once.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Per-instance map from tag.hashCode() to the handler that receives a task's progress and
     * result messages; two tags with the same hash code share one slot.
     */
    private SparseArray<DownloadFileHandler> fileHandlers = new SparseArray<>();
    /**
     * Static, so tasks stay visible across instances; the put, remove and find helpers lock on
     * this map itself, and a task's result callback locks it too while it checks and clears its
     * own entries.
     */
    private final static SparseArray<DownloadTask> runningTasks = new SparseArray<>();
    /**
     * Filled lazily by getDbHelper; read it only through that method.
     */
    private DbHelper dbHelper;

    /**
     * Lookup by an already hashed key without taking the lock, used by stopallDownloadingFile.
     */
    private DownloadTask getRunningTask(int taskId){
        return runningTasks.get(taskId);
    }

    /**
     * Main-thread handler created on the first progress or state post; the view dispatch methods
     * are invoked only through it.
     */
    private Handler handler;

    /**
     * Looks up the in-progress web download for a URL, since putDownloadModel keys the map by
     * model.url; returns null for an empty key, before any model has been stored, or when the URL
     * is not tracked.
     */
    private WebFileDownloadModel getDownloadModel(String key){
        if(TextUtils.isEmpty(key))
            return null;
        if(downloadModels == null)
            return null;
        return downloadModels.get(key);
    }

    /**
     * Tags go through hashCode(), matching putFileHandler, so a null tag throws
     * NullPointerException.
     */
    private DownloadFileHandler getFileHandler(String tag){
        return fileHandlers.get(tag.hashCode());
    }
    /**
     * Because runningTasks is static, tasks left from an earlier instance are cancelled and both
     * maps emptied before this instance is used.
     */
    public DownloadManager(){
        stopallDownloadingFile();
    }

    /**
     * False for empty keys and before the first model is stored; startDownloadFileTask uses it to
     * refuse a second download of the same URL.
     */
    private boolean hasDownloadModel(String key){
        if(TextUtils.isEmpty(key))
            return false;
        if(downloadModels == null)
            return false;
        return downloadModels.containsKey(key);
    }

    /**
     * Views notified of web download progress and state, created on first registration and kept
     * free of duplicates.
     */
    private ArrayList<DownloadViewCallback> downloadViews;
    /**
     * In-progress web downloads keyed by URL; a model enters when the server reports the file name
     * and leaves on completion or error.
     */
    ArrayMap<String,WebFileDownloadModel> downloadModels;
    /**
     * Holder idiom: the JVM initializes this class, and so builds the shared instance, on the
     * first call to getInstance.
     */
    private static class InstanceHolder{
        private static DownloadManager instance = new DownloadFileManager();
    }

    /**
     * Marks every unread record as read in one update and emits the number of rows changed, or 0
     * when no database helper is available, then completes.
     */
    private void clearUnreadStatus(ObservableEmitter<Integer> emitter) throws Exception {
        int res = 0;
        DbHelper h = getDbHelper();
        if(h != null){
            ContentValues cv = new ContentValues();
            cv.put("readStatus",1);
            res += h.update("download_record",cv,"readStatus=?",new String[]{"0"});
        }
        emitter.onNext(res);
        emitter.onComplete();
    }
    /**
     * 删除一条下载记录及其本地文件
     */
    private void deleteDownloadRecord(WebFileDownloadModel model,ObservableEmitter<Boolean> emitter) throws Exception {
        // Removes the row by its key column and the file at model.localPath; when there is no
        // helper nothing is deleted, but true is still emitted.
        DbHelper h = getDbHelper();
        if(h != null){
            h.deleteByField("download_record","key",model.key);
            FileUtil.deleteFile(model.localPath);
        }
        emitter.onNext(true);
        emitter.onComplete();
    }

    /**
     * Runs on the main thread via onDownloadProgress and forwards the model key, percent and byte
     * counts to every registered view in list order.
     */
    private void dispatchDownloadProgress(final WebFileDownloadModel model,final int progress,long current,long total) {
        if(downloadViews == null)
            return;
        int sz = downloadViews.size();
        if(sz == 0)
            return;
        for (int i=0;i<sz;++i){
            DownloadViewCallback cb = downloadViews.get(i);
            cb.refreshDownloadProgress(model.key,progress,current,total);
        }
    }

    /**
     * Main-thread fan-out of a model's whole state; the model can be null when onError finds no
     * entry for its URL, and it is passed on as is.
     */
    private void dispatchDownloadState(final WebFileDownloadModel model) {
        if(downloadViews == null)
            return;
        int sz = downloadViews.size();
        if(sz == 0)
            return;
        for (int i=0;i<sz;++i){
            DownloadViewCallback cb = downloadViews.get(i);
            cb.refreshDownloadState(model);
        }
    }
    /**
     * Replaces any handler already stored under the same hash code.
     */
    private void putFileHandler(DownloadFileHandler handler,String tag){
        fileHandlers.put(tag.hashCode(),handler);
    }

    private void removeFileHandler(String tag){
        fileHandlers.remove(tag.hashCode());
    }

    /**
     * Ignores empty keys and an absent map, so calling it after the model is already gone does
     * nothing.
     */
    private void removeDownloadModel(String key){
        if(downloadModels  != null){
            if(!TextUtils.isEmpty(key))
                downloadModels.remove(key);
        }
    }

    private void clearFileHandlers(){
        fileHandlers.clear();
    }

    /**
     * Reads all download records, newest start time first, and emits them as one list before
     * completing.
     */
    private void queryDownloadRecords(ObservableEmitter<List<WebFileDownloadModel>> emitter) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ").append("download_record").append(" ORDER BY ").append("timestamp").append(" DESC ");
        // cursorToModelAt adapts cursorToModel to the two-argument row mapper that queryForList
        // takes.
        List<WebFileDownloadModel> res = getDbHelper().queryForList(this::cursorToModelAt,sql.toString(),
                null);
        emitter.onNext(res);
        emitter.onComplete();
    }

    /**
     * Counts rows whose readStatus is 0; emits 0 when no helper exists.
     */
    private void queryUnreadCount(ObservableEmitter<Integer> emitter) throws Exception {
        DbHelper h = getDbHelper();
        int res = 0;
        if(h != null){
            String sql = "SELECT _id FROM download_record WHERE readStatus=? ";
            res = h.getCount(sql,new String[]{"0"});
        }
        emitter.onNext(res);
        emitter.onComplete();
    }
    /**
     * 删除所有下载记录，包括本地文件
     */
    private Boolean deleteDownloadRecordAndFiles(Context c) throws Exception {
        // Used as the map step of deleteDownloadRecordWithRX, so the deletion happens only when
        // that observable is subscribed, and true is returned whenever no exception is thrown.
        deleteDownloadRecordDirectly(c);
        return true;
    }

    /**
     * Emits a new list copied from the in-progress map, so later map changes do not alter it; the
     * list is empty when nothing has been stored yet.
     */
    private void queryDownloadingModels(ObservableEmitter<List<WebFileDownloadModel>> emitter) throws Exception {
        List<WebFileDownloadModel> result = new ArrayList<>();
        if(downloadModels  != null){
            for (Map.Entry<String,WebFileDownloadModel> entry:downloadModels.entrySet()){
                result.add(entry.getValue());
            }
        }
        emitter.onNext(result);
        emitter.onComplete();
    }

    /**
     * Called from the download side: it writes the percent and byte counts onto the model for that
     * URL, then posts the view update to the main thread. Progress for a URL with no model yet, as
     * before receiveFileName has stored one, is only logged.
     */
    private void onDownloadProgress(String url,final int progress,final long cur,final long total){
        if(handler == null)
            handler = new Handler(Looper.getMainLooper());
        WebFileDownloadModel m = getDownloadModel(url);
        if(m != null) {
            m.progress = progress;
            m.totalBytes = total;
            m.currentBytes = cur;
            Log.i("DownloadFileManager", "check url:"+url+",cur:"+cur+",hash:"+m.hashCode());
            // Values are passed as captured arguments, so views get this call's numbers even if
            // later callbacks overwrite the model before the post runs.
            handler.post(()-> DownloadManager.this.dispatchDownloadProgress(m,progress,cur,total));
        }else
            Log.w("DownloadFileManager", "b is null");
    }

    /**
     * Defers dispatchDownloadState to the main thread; the model's fields are read when the post
     * runs, not when it is queued.
     */
    private void postDownloadState(final WebFileDownloadModel em){
        if(handler == null)
            handler = new Handler(Looper.getMainLooper());
        handler.post(()-> DownloadManager.this.dispatchDownloadState(em));
    }
    /**
     * Returns the holder's single instance; building it also runs the constructor's cancel-all
     * step.
     */
    public static DownloadManager getInstance(){
        return InstanceHolder.instance;
    }
    /**
     * Keyed by model.url, not model.key; the map is created on first use.
     */
    private void putDownloadModel(WebFileDownloadModel model){
        if(downloadModels == null)
            downloadModels = new ArrayMap<>();
        downloadModels.put(model.url,model);
    }
    /**
     * Mirrors cursorToModel column for column; startTime goes into the timestamp column and the
     * remaining fields travel as JSON in other. Returns null for a null model.
     */
    private ContentValues modelToValues(WebFileDownloadModel m){
        if(m == null)
            return null;
        ContentValues cv = new ContentValues();
        cv.put("key",m.key);
        cv.put("name",m.name);
        cv.put("readStatus",m.readStatus);
        cv.put("dlStatus",m.downloadStatus);
        cv.put("mimeType",m.mimeType);
        cv.put("totalBytes",m.totalBytes);
        cv.put("url",m.url);
        cv.put("timestamp",m.startTime);
        cv.put("other",m.toJsonString());
        return cv;
    }
    /**
     * Row position is ignored; each call reads the cursor's current row.
     */
    private WebFileDownloadModel cursorToModelAt(Cursor c,int pos){
        return cursorToModel(c);
    }
    private WebFileDownloadModel cursorToModel(Cursor c){
        if(c == null){
            Log.w("DownloadFileManager", "null cursor");
            return null;
        }
        String key = c.getString(c.getColumnIndex("key"));
        String name = c.getString(c.getColumnIndex("name"));
        int readStatus = c.getInt(c.getColumnIndex("readStatus"));
        int downloadStatus = c.getInt(c.getColumnIndex("dlStatus"));
        String mime = c.getString(c.getColumnIndex("mimeType"));
        long totalBytes = c.getLong(c.getColumnIndex("totalBytes"));
        String url = c.getString(c.getColumnIndex("url"));
        long time = c.getLong(c.getColumnIndex("timestamp"));
        String otherInfo = c.getString(c.getColumnIndex("other"));
        WebFileDownloadModel res = new WebFileDownloadModel();
        res.key = key;
        res.name = name;
        res.readStatus = readStatus;
        res.downloadStatus = downloadStatus;
        res.mimeType = mime;
        res.totalBytes = totalBytes;
        res.url = url;
        res.startTime = time;
        // Fields not stored in their own columns come back from the JSON that modelToValues wrote
        // into other.
        WebFileDownloadModel.loadModel(res,otherInfo);
        return res;
    }

    private void clearRunningTasks(){
        runningTasks.clear();
    }
    /**
     * Locks the shared static map, which task result callbacks also modify from pool threads.
     */
    private void removeRunningTask(String tag){
        synchronized (runningTasks) {
            runningTasks.remove(tag.hashCode());
        }
    }
    private void putRunningTask(String tag, DownloadTask task){
        synchronized (runningTasks) {
            runningTasks.put(tag.hashCode(), task);
        }
    }

    /**
     * Drops any directory part, e.g. "a/b/report.pdf" gives "report.pdf"; null stays null.
     */
    private static String baseFileName(String name){
        if(name == null)
            return null;
        return new File(name).getName();
    }

    /**
     * Asks DbHelper once and caches a non-null result; callers still check for null.
     */
    private DbHelper getDbHelper(){
        if(dbHelper == null)
            dbHelper = DbHelper.getDataBaseHelper();
        return dbHelper;
    }

    /**
     * Returns the task stored under this tag's hash code, or null; isDownloading and every add
     * method rely on this check.
     */
    private DownloadTask findRunningTask(String tag){
        synchronized (runningTasks) {
            return runningTasks.get(tag.hashCode());
        }
    }

    /**
     * Records a finished web download: sets the model's local path, name and status 1, inserts it
     * as a new download_record row, then posts the completion event. Nothing happens if there is
     * no helper or no model for the URL, so it must run before removeDownloadModel.
     */
    private void markDownloadCompleted(String url, String savePath, String saveName) {
        DbHelper h = getDbHelper();
        if(h == null) {
            Log.w("DownloadFileManager", "h is null");
            return;
        }
        WebFileDownloadModel m = getDownloadModel(url);
        if(m == null)
            return;
        m.localPath = savePath;
        m.name = saveName;
        m.downloadStatus = 1;
        h.insert("download_record",modelToValues(m));
        //发送下载完成通知
        EventBusUtils.sendEvent(DownloadEvents.getDefaultDownloadCompleteEvent());
    }
    /**
     * Writes only totalBytes to the row with the model's key; it relies on markDownloadCompleted
     * having inserted that row already.
     */
    private void updateTotalBytes(WebFileDownloadModel model){
        DbHelper h = getDbHelper();
        if(h == null){
            Log.w("DownloadFileManager","h is null");
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("totalBytes",model.totalBytes);
        h.update("download_record",cv,"key=?",new String[]{model.key});
    }

    /**
     * Attaches the view to every handler currently stored, so a view attached after tasks started
     * still receives their messages.
     */
    public void registerUI(AttachListView fragmentChat){
        if(fileHandlers==null){
            return;
        }
        int size = fileHandlers.size();
        for (int i=0;i<size;++i){
            DownloadFileHandler handler = fileHandlers.get(fileHandlers.keyAt(i));
            if(handler!=null)
                handler.registerView(fragmentChat);
        }
    }
    /**
     * Counterpart of registerUI over the same set of stored handlers.
     */
    public void unregisterUI(AttachListView fragmentChat){
        if(fileHandlers==null){
            return;
        }
        int size = fileHandlers.size();
        for (int i=0;i<size;++i){
            DownloadFileHandler handler = fileHandlers.get(fileHandlers.keyAt(i));
            if(handler!=null)
                handler.unregisterView(fragmentChat);
        }
    }

    /**
     * Sets the cancel flag on every running task and empties both maps; the flag is read only in a
     * task's progress callback, so each task keeps running until that callback next fires.
     */
    public void stopallDownloadingFile(){
        for (int i=0;i<runningTasks.size();++i){
            int key = runningTasks.keyAt(i);
            if(getRunningTask(key)!=null)
                getRunningTask(key).cancel(true);
        }
        clearFileHandlers();
        clearRunningTasks();
    }
    /**
     * Cancels one task and removes its entries at once, so isDownloading turns false and the tag
     * can be reused before the old thread notices the flag.
     */
    public void stopDownloadingFile(String tag){
        if(findRunningTask(tag)!=null){
            Log.i("DownloadFileManager", "stopDownloadingFile");
            findRunningTask(tag).cancel(true);
            removeRunningTask(tag);
            removeFileHandler(tag);
        }
    }

    /**
     * One chat attachment download run on the pool; it shares the outer instance's maps and
     * reports through the handler found at construction.
     */
    class DownloadTask implements Runnable {
        ChatMessage message;
        DownloadFileHandler taskHandler;
        /**
         * Set by cancel and read by the progress callback on the pool thread.
         */
        private boolean cancelled = false;
        int taskType;
        /**
         * The handler is looked up by the message's unique id, so callers must have stored it
         * under that id before building the task, which is why putFileHandler comes first in each
         * add method.
         */
        public DownloadTask(ChatMessage msg,int type){
            message = msg;
            taskHandler = getFileHandler(msg.getUniqueId());
            this.taskType = type;
        }
        /**
         * The argument is ignored; only the flag is set, and the running work is not interrupted.
         */
        public void cancel(boolean iCan){
            cancelled = true;
        }
        /**
         * Leaves taskType at 0.
         */
        public DownloadTask(ChatMessage msg){
            message = msg;
            taskHandler = getFileHandler(msg.getUniqueId());
        }
        @Override
        public void run() {
            // A message without an attachment ends the task with no handler message and without
            // clearing its map entries, so the tag stays marked as running until it is stopped.
            Attachment att = message.getAttachment();
            if(att==null){
                Log.i("DownloadFileManager", "msg attachment is null");
                return;
            }
            String key = att.getKey();
            String downloadUrl=null;
            try {
                // URLEncoder does form encoding, which turns spaces into +, so those are switched
                // to %20 before the encoded key becomes a full URL; UTF-8 is always supported, so
                // the catch does not fire in practice.
                downloadUrl = URLEncoder.encode(key,"UTF-8").replaceAll("\\+","%20");
                downloadUrl = FileUtil.getDownloadUrlByKey(downloadUrl);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.i("DownloadFileManager", att.isReadOnly()+"downloading file from url:" + downloadUrl);
            String attName = baseFileName(att.getFilename());
            // Encrypted files get .encr before the temporary suffix, e.g. report.pdf downloads as
            // report.pdf.encr.dltmp, or as report.pdf.dltmp when not encrypted.
            String filename = "encryption".equals(message.getSecurity()) ? attName + ".encr" : attName;
            //正在下载的文件使用此名称来保存,当下载完毕以后，就将其改为其本名
            filename += ".dltmp";
            // Images go to a folder chosen from the chat partner and the read-only flag; other
            // files get a folder named by the MD5 of the message's unique id, so same-named files
            // from different messages do not overwrite each other.
            String savePath = message.getType().equals("image") ? FileUtil.getImagePathByWith(message.getWith(), att.isReadOnly()) : FileUtil.getUserFilePath() + Md5Util.MD5Encode(message.getUniqueId()) + File.separator;
            // The final name is the plain base name; the temp name differs only by its suffixes,
            // so both sit in the same folder.
            final String savedPathFinal = savePath+attName;
            final String saveTempFinal = savePath+filename;
            String token = AppConfigManager.getInstance().getAccessToken();
            // The attachment size string must parse as a long, or run ends with
            // NumberFormatException before downloading; the executor keeps that exception in the
            // Future, which is discarded.
            MediaTypeUtils.getFileSrcFromUrl(AppConfigManager.getInstance().getServerIdFromChatMessage(message),downloadUrl, Long.parseLong(message.getAttachment().getSize()), 15000, new DownloadListener() {
                // lastPercent starts at 0, so 0% is never sent; stage makes the first callback,
                // and every callback where cur equals total, log its byte counts.
                int lastPercent;
                int stage = 10;

                @Override
                public boolean onRecvProgress(long cur, long total, String url) {
                    if(cur == total)
                        stage = 100;
                    if(stage == 10 || stage == 100){
                        if(stage == 10)
                            stage = 20;
                        //cur为实际下载的字节数，total为当前文件的总字节数
                        Log.w("DownloadFileManager", "url "+url+" progress cur " + cur + ", total " + total);
                    }
                    if(!cancelled) {
                        Message msg = Message.obtain();
                        msg.what = 2;
                        DownloadInfo di = new DownloadInfo(cur, total, taskType, message.getUniqueId());
                        di.what = msg.what;
                        msg.obj = di;
                        if (cur < 0 || total < 0 || cur > total) {
                            Log.w("DownloadFileManager", "illegal cur or total," + cur + ","+total);
                        }
                        //每下载1%的数据才会发消息
                        int per = (int) ((cur * 1f / total) * 100);
                        // Only a change in whole percent sends a message: with total 200, cur 1
                        // gives (int)0.5 = 0 and is dropped, while cur 3 gives (int)1.5 = 1 and is
                        // sent.
                        if (lastPercent == per)
                            return false;
                        lastPercent = per;
                        di.progress = per;
                        taskHandler.sendMessage(msg);

                    } else {
                        // After cancel, the next progress callback deletes the temporary file and
                        // returns true; this is the only branch that returns true, and it sends no
                        // progress message.
                        FileUtil.deleteFile(saveTempFinal);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onRecvResult(boolean result, String url, String reason) {
                    String false_reason = reason;
                    // On success the temp file is either decrypted into the final path or moved
                    // there, and srcUri is then pointed at the final path.
                    if(result){
                        Log.i("DownloadFileManager", "download sucess");
                        long attSize = Long.parseLong(message.getAttachment().getSize());
                        Log.i("DownloadFileManager", "before dec file path:" + saveTempFinal+",origin size:"+attSize);
                        // Decrypting first sends a what-4 message to the handler and saves the
                        // file_decryping status; the what-3 or what-5 message comes only after
                        // decryption finishes.
                        if(message.getSecurity().equals("encryption")) {
                            Message msg = Message.obtain();
                            msg.what = 4;
                            DownloadInfo di = new DownloadInfo(1, 1, taskType, message.getUniqueId());
                            di.what = msg.what;
                            msg.obj = di;
                            taskHandler.sendMessage(msg);
                            message.getAttachment().setFileStatus("file_decryping");
                            MessageManager.getInstance().updateFileSrcUriOrDownloadStatus(message.getUniqueId(), message.getAttachment());
                            Log.i("DownloadFileManager", "decrypt audio file start on "+ DateUtils.getCurDateStr());
                            // The sender's name is the part of getFrom() before @; our own name
                            // selects the local user, and any other name is looked up.
                            String fromuser = message.getFrom().split("@")[0];
                            User userinfo;
                            if(AppConfigManager.getInstance().getUsername().equals(fromuser)){
                                userinfo =  UserManager.getInstance().getUserMe();
                            }else{
                                userinfo = UserManager.getInstance().getUserInfoByName(fromuser);
                            }
                            try {
                                // A missing key or unknown user is turned into a failed result
                                // rather than thrown, so the normal failure path below still runs.
                                result = AKeyManager.getInstance().decryptNewAndOldEncryptedFile(userinfo,attSize,saveTempFinal, savedPathFinal, message);

                            } catch (AKeyManager.NoWorkingAKey noWorkingAKey) {
                                noWorkingAKey.printStackTrace();
                                result = false;
                            } catch (AKeyManager.NoUser noUser) {
                                noUser.printStackTrace();
                                result = false;
                            }

                            // The encrypted temp file is kept when decryption fails.
                            if(result){
                                FileUtil.deleteFile(saveTempFinal);
                            }
                            Log.i("DownloadFileManager", "decrypt  file end on "+ DateUtils.getCurDateStr());

                        } else {
                            // Plain files are just moved from the .dltmp name to the final name.
                            FileUtil.moveFile(saveTempFinal,savedPathFinal);
                        }
                        Log.i("DownloadFileManager", "final file save path:"+savedPathFinal);
                        message.getAttachment().setSrcUri(savedPathFinal);
                    }
                    // Both the attachment and the message get download or undownload, and unstable
                    // chats mirror the status in their own store.
                    message.getAttachment().setFileStatus(result? "download":"undownload");
                    message.setStatus(result? "download":"undownload");
                    if ("unstable".equals(message.getChatType())) {
                        UnstableChatManager.getIntance().updateFileMsgStatus(message.getUniqueId(),message.getStatus());
                    }
                    if (result) {
                        MessageManager.getInstance().updateFileSrcUriOrDownloadStatus(message.getUniqueId(), message.getAttachment());
                    } else {
                        // On failure the flag is set and, when a reason was given, the handler
                        // shows it in a dialog; the stored message is updated only on success.
                        AppConfigManager.getInstance().setIsstopdownloadover(true);
                        if(!TextUtils.isEmpty(false_reason)){
                            taskHandler.showFailedDialog(false_reason);
                        }
                    }
                    // The closing message is what 3 on success or 5 on failure, and it carries the
                    // final path either way.
                    Message msg = Message.obtain();
                    msg.what = result ? 3 : 5;
                    DownloadInfo di = new DownloadInfo(1, 1, taskType, message.getUniqueId());
                    di.what = msg.what;
                    di.srcPath = savedPathFinal;
                    msg.obj = di;
                    taskHandler.sendMessage(msg);
                    // Both entries are cleared here, unless a newer task holds the id, so the same
                    // id can be downloaded again after this task ends.
                    synchronized (runningTasks) {
                        if (getDownloadManager().findRunningTask(message.getUniqueId()) == DownloadTask.this) {
                            getDownloadManager().removeFileHandler(message.getUniqueId());
                            getDownloadManager().removeRunningTask(message.getUniqueId());
                        }
                    }

                }

                @Override
                public void receiveFileName(String replyName) {

                }
            }, saveTempFinal, token);
        }

        /**
         * Lets the anonymous listener reach the outer instance explicitly.
         */
        final DownloadManager getDownloadManager(){
            return DownloadManager.this;
        }
    }
    /**
     * Starts a download bound to the activity unless the tag is already running, in which case the
     * call is only logged.
     */
    public void addDownloadFileRunnable(final ChatMessage chatMsg, String tag, Activity activity,final String broadFlag,int taskType) {
        DownloadTask runningTask = findRunningTask(tag);
        if(runningTask == null) {
            Log.i("DownloadFileManager", "addDownloadFileRunnable1");
            putFileHandler(new DownloadFileHandler(tag,activity),tag);
            DownloadTask runningTask1 = new DownloadTask(chatMsg,taskType);
            putRunningTask(tag,runningTask1);
            // The tag is only the Future's result value; the returned Future is not kept, so the
            // cancel flag is the only way to stop the task.
            executor.submit(runningTask1,tag);
        }
        else {
            Log.i("DownloadFileManager", "tag:"+tag+" isRunning");
        }
    }
    /**
     * Same as above, but the handler is bound to a chat view and the task keeps taskType 0.
     */
    public void addDownloadFileRunnable(final ChatMessage chatMsg, final String tag, final AttachListView fragmentChat) {

        DownloadTask runningTask = findRunningTask(tag);
        if(runningTask == null) {
            Log.i("DownloadFileManager", "addDownloadFileRunnable");
            putFileHandler(new DownloadFileHandler(tag,fragmentChat),tag);
            DownloadTask runningTask1 = new DownloadTask(chatMsg);
            putRunningTask(tag,runningTask1);
            executor.submit(runningTask1,tag);
        }
        else {
            Log.i("DownloadFileManager", "tag:"+tag+" isRunning");
        }
    }

    /**
     * Unlike the other variants, this one restarts a running tag: the old task is stopped and its
     * entries removed, and the recursive call then finds the tag free and starts a fresh task with
     * taskType 1. The old task's result callback later sees a different task under the id and
     * leaves the new entries alone.
     */
    public void addDownloadFileRunnable(final ChatMessage chatMsg, final String tag, Activity activity, DownloadListener l) {

        DownloadTask runningTask = findRunningTask(tag);
        if(runningTask == null) {
            Log.i("DownloadFileManager", "addDownloadFileRunnable");
            putFileHandler(new DownloadFileHandler(tag,activity,l),tag);
            DownloadTask runningTask1 = new DownloadTask(chatMsg,1);
            putRunningTask(tag,runningTask1);
            executor.submit(runningTask1,tag);
        }
        else {
            stopDownloadingFile(tag);
            addDownloadFileRunnable(chatMsg,tag,activity,l);
        }
    }
    /**
     * 批量下载文件的方法。
     */
    public void addDownloadFilesRunnable(List<ChatMessage> messages, Activity activity, DownloadListener downloadListener){
        // Two passes: the first stops any running task and stores each handler before building its
        // task, because the task constructor reads the handler; the second registers and submits.
        // Keying by unique id collapses duplicate messages to the last one, and tasks are
        // submitted in HashMap order, not list order.
        HashMap<String,DownloadTask> taskList = new HashMap<>();
        for (ChatMessage m:messages){
            String unid = m.getUniqueId();
            DownloadTask task1 = findRunningTask(unid);
            if(task1 != null) {//取消正在下载的任务
                    stopDownloadingFile(unid);
            }
            Log.i("DownloadFileManager", "addDownloadFileRunnable");
            putFileHandler(new DownloadFileHandler(unid,activity,downloadListener),unid);
            taskList.put(unid,new DownloadTask(m,1));
        }
        for (String unid:taskList.keySet()){
            DownloadTask r = taskList.get(unid);
            putRunningTask(unid,r);
            executor.submit(r,unid);
        }
    }
    /**
     * True from the add call until the task clears its entries on finishing or is stopped.
     */
    public boolean isDownloading(String unid){
        return findRunningTask(unid) != null;
    }

    /**
     * Starts a web download into a temporary .tmp file named after suggestedName; the tracking
     * model is created only when the server reports the real file name.
     */
    public void startDownloadFileTask(final Context c, final String url, final String suggestedName, final String mimeType) {
        // A second start of a URL already in progress shows a toast with the existing name and
        // returns.
        if(hasDownloadModel(url)){
            Log.w("DownloadFileManager", "file is downloading do not do it again");
            WebFileDownloadModel existingModel = getDownloadModel(url);
            if(existingModel!=null) {
                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(StringRes.is_in_download_list,existingModel.name)));
                return;
            }
        }
        File temp;
        try {
            // If the save name cannot be built, the download is not started and nothing is
            // reported.
            temp = new File(FileUtil.getDownloadFileSaveName(FileUtil.getDownloadPath(c),suggestedName+".tmp"));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        FileDownloader fileDownloader = new FileDownloader(url, new DownloadListener() {
            int per;
            boolean flag = false;
            @Override
            public boolean onRecvProgress(long cur, long total, String url) {
                // Percent from byte counts, e.g. 300 of 1200 bytes gives 25; an unchanged percent
                // returns true without reporting, otherwise it reports and returns whether all
                // bytes have arrived.
                int p = (int) (cur*1f / total * 100);
                if(per==p)
                    return true;
                per = p;
                Log.i("DownloadFileManager", "check current progress:"+per);
                DownloadManager.this.onDownloadProgress(url,per,cur,total);
                return cur >= total;
            }

            @Override
            public void onRecvResult(boolean result, String url, String reason) {

            }

            @Override
            public void receiveFileName(String replyName) {
                // Only the first file name counts; later calls are ignored, so one download gets
                // one model.
                if(flag) {
                    Log.w("DownloadFileManager", "had handle receive file name");
                    return;
                }
                flag = true;
                Log.i("DownloadFileManager", "check file name:"+replyName);
                String name = baseFileName(replyName);
                int idx = name.lastIndexOf(".");
                // For seaweedfs or qiniu servers, when the name before the extension ends in an
                // underscore and 13 digits, every such run is removed, e.g.
                // report_1234567890123.pdf becomes report.pdf; names with no dot, or whose last
                // dot is their first character, are left unchanged.
                if(idx > 0){
                    String fileName = name.substring(0,idx);
                    String ext = name.substring(idx);
                    Server s = AppConfigManager.getInstance().getServer();
                    boolean isSFS = "seaweedfs".equals(s.getCloudFS()) || "qiniu".equals(s.getCloudFS());
                    if(isSFS & fileName.matches(".+_[0-9]{13}")){
                        fileName = fileName.replaceAll("_[0-9]{13}","");
                        name = fileName + ext;
                    }
                }
                Log.i("DownloadFileManager", "check final file name:"+name);
                WebFileDownloadModel newModel = new WebFileDownloadModel();
                newModel.name = name;
                newModel.mimeType = mimeType;
                newModel.url = url;
                newModel.downloadStatus = 0;
                newModel.readStatus = 0;
                newModel.startTime = DateUtils.getRightTime();
                // The record key is the MD5 of the start time in hex, so it differs from the URL
                // that keys the in-memory map.
                newModel.key = Md5Util.MD5Encode(Long.toHexString(newModel.startTime));
                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(StringRes.start_download_file_x,newModel.name)));
                // From here on the progress, completion and error callbacks can find this model by
                // URL.
                DownloadManager.this.putDownloadModel(newModel);
            }
        },suggestedName);
        // An anonymous class has no constructor, so setParam stores the downloader and returns
        // this for inline use; the callbacks then read the URL back from it.
        fileDownloader.startDownloadFile(temp, new RxObserver() {
            FileDownloader fileDownloader;
            public RxObserver setParam(FileDownloader downloader){
                fileDownloader = downloader;
                return this;
            }
            @Override
            public void onComplete() {
                Log.i("DownloadFileManager", "download complete");
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                DownloadManager.this.postDownloadState(DownloadManager.this.getDownloadModel(fileDownloader.getDownloadUrl()));
                DownloadManager.this.removeDownloadModel(fileDownloader.getDownloadUrl());
                fileDownloader.removeCurrentProcessInterceptor();
                Log.w("DownloadFileManager", "download failed");
            }

            @Override
            public void onNext(Object object) {
//                和名字联系起来之后在改名
                WebFileDownloadModel ein = DownloadManager.this.getDownloadModel(fileDownloader.getDownloadUrl());
                // Without a model, as when no file name was reported, the temporary file is left
                // in place and no record is written.
                if(ein == null){
                    new Exception("check stack").printStackTrace();
                    Log.w("DownloadFileManager", "sorry can find it:"+fileDownloader.getDownloadUrl());
                    return;
                }
                // The final path comes from getDownloadFileSaveName in the download folder, using
                // the cleaned-up name.
                String name = FileUtil.getDownloadFileSaveName(FileUtil.getDownloadPath(c),ein.name);
                File downloadFile = new File(name);
                ein.downloadStatus = 7;
                DownloadManager.this.postDownloadState(ein);
                // Must come before removeDownloadModel, because it finds the model by URL.
                DownloadManager.this.markDownloadCompleted(fileDownloader.getDownloadUrl(),name,downloadFile.getName());
                DownloadManager.this.removeDownloadModel(fileDownloader.getDownloadUrl());
                // The .tmp file takes its final name only after the record row has been written.
                temp.renameTo(downloadFile);
                //如果是-1，下载了多少 totalByte里面就是多少
                if(ein.totalBytes == -1){
                    // An unknown size (-1) is replaced by the bytes actually received, and the row
                    // inserted just before is updated by key.
                    ein.totalBytes = ein.currentBytes;
                    updateTotalBytes(ein);
                }
                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(StringRes.file_x_download_complete,ein.name)));
                fileDownloader.removeCurrentProcessInterceptor();
            }
        }.setParam(fileDownloader));
    }

    /**
     * Emits the in-progress web downloads when subscribed; like the other create-based observables
     * here it sets no scheduler, so the work runs on the subscribing thread unless subscribeOn is
     * added.
     */
    public Observable<List<WebFileDownloadModel>> loadDownloading() {
        return Observable.create(this::queryDownloadingModels);
    }
    /**
     * Emits all stored records, newest first, on subscription.
     */
    public Observable<List<WebFileDownloadModel>> loadDownload() {
        return Observable.create(this::queryDownloadRecords);
    }

    /**
     * Like the listener variant of addDownloadFileRunnable, but a tag already running is left as
     * is and nothing is logged.
     */
    public void newAddDownloadFileRunnable(ChatMessage message, String unid, Activity activity, DownloadListener listener) {
        DownloadTask runningTask = findRunningTask(unid);
        if(runningTask == null) {
            Log.i("DownloadFileManager", "addDownloadFileRunnable");
            putFileHandler(new DownloadFileHandler(unid,activity,listener),unid);
            DownloadTask runningTask1 = new DownloadTask(message,1);
            putRunningTask(unid,runningTask1);
            executor.submit(runningTask1,unid);
        }
    }
    /**
     * Emits the unread record count on subscription.
     */
    public Observable<Integer> getUnreadCountInWebDownloadRecord(){
        return Observable.create(this::queryUnreadCount);
    }
    /**
     * Deletes one record row and its file on subscription.
     */
    public Observable<Boolean> deleteADownloadRecord(final WebFileDownloadModel downloadModel) {
        return Observable.create(emitter -> deleteDownloadRecord(downloadModel,emitter));
    }
    /**
     * Deletes every record row and the whole download folder, synchronously on the calling thread;
     * skipped when no helper exists.
     */
    public void deleteDownloadRecordDirectly(Context c) {
        DbHelper h = getDbHelper();
        if(h != null) {
            h.deleteAllDataInTable("download_record");
            FileUtil.deleteFile(FileUtil.getDownloadPath(c));
        }
    }

    /**
     * Deferred form of deleteDownloadRecordDirectly: nothing is deleted until subscription.
     */
    public Observable<Boolean> deleteDownloadRecordWithRX(Context c) {
        return Observable.just(c)
                .map(this::deleteDownloadRecordAndFiles);
    }


    /**
     * Marks all records read on subscription and emits the number of rows changed.
     */
    public Observable<Integer> clearUnreadStatusInWebDownloadRecord() {
        return Observable.create(this::clearUnreadStatus);
    }

    /**
     * Adds a view for web download updates once; repeated registration is ignored.
     */
    public void registerDownloadView(DownloadViewCallback v){
        if(downloadViews == null)
            downloadViews = new ArrayList<>();
        if(!downloadViews.contains(v))
            downloadViews.add(v);
    }
    /**
     * Does nothing before any registration, or for a view that was never added.
     */
    public void unregisterDownloadView(DownloadViewCallback v){
        if(downloadViews == null)
            return;
        downloadViews.remove(v);
    }

}
