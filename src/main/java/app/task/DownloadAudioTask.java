/*
 * Downloads the audio attachment of a chat message and persists the updated message, with at most
 * one running task per attachment key. The static downloadAudio is the only way to create a task.
 * It skips messages whose file already exists locally or whose key is empty, and it tracks tasks
 * in a static key-to-task map. The background step saves through the unstable or regular message
 * manager depending on the chat type, and onPostExecute removes the map entry.
 */
package app.task;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UnstableChatManager;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.StringUtils;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

public class DownloadAudioTask extends AsyncTask<Void,Void,Void> {

    private static final String TAG = DownloadAudioTask.class.getSimpleName();
    /**
     * Entries are removed in onPostExecute. An entry whose task is no longer RUNNING is simply
     * overwritten by a new task.
     */
    private static Map<String, DownloadAudioTask> runningTasks = new HashMap<>();
    private ChatMessage chatMessage;
    private Attachment attachment;

    private DownloadAudioTask(){}

    public static void downloadAudio(ChatMessage chatMessage){
        if(chatMessage == null){
            return;
        }
        Attachment attachment = chatMessage.getAttachment();
        if(attachment == null){
            return;
        }
        String key = attachment.getKey();
        String srcUri = attachment.getSrcUri();
        // The key is required because it is the map key. An attachment whose source Uri names an
        // existing file needs no download.
        if((!StringUtils.isEmptyString(srcUri) && FileUtil.isFileExist(srcUri))
                ||StringUtils.isEmptyString(key)){
            return;
        }
        Log.d(TAG, "downloadAudio: begin download audio...");
        DownloadAudioTask downloadAudioTask = runningTasks.get(key);
        if(downloadAudioTask != null && downloadAudioTask.getStatus().equals(Status.RUNNING)){
            Log.w(TAG, "downloadAudio: task was running : "+key);
            return;
        }
        downloadAudioTask = new DownloadAudioTask();
        downloadAudioTask.setMessage(chatMessage);
        downloadAudioTask.execute();
        // The task is registered right after execute. A second call with the same key while it
        // runs is logged and ignored.
        runningTasks.put(key, downloadAudioTask);
        Log.i(TAG, "downloadAudio: new task : "+key);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Thread.currentThread().setName("audio-download-task");
        // The attachment is captured here so that onPostExecute can read its key for logging and
        // removal.
        attachment = chatMessage.getAttachment();
        FileUtil.downloadAudioAttachment(chatMessage);
        if("unstable".equals(chatMessage.getChatType())){
            UnstableChatManager.getIntance().updateUnStableIMMessage(chatMessage);
        }else {
            MessageManager.getInstance().updateIMMessage(chatMessage);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d(TAG, String.format("onPostExecute: task completed: key=%s",
                attachment.getKey()));
        runningTasks.remove(attachment.getKey());
    }

    public void setMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }
}
