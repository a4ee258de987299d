/*
 * Collects the app's log files for the server's "collect log" command and uploads them. The
 * command's start and end times become milliseconds, and every regular file in the log folder
 * modified inside that window is zipped into the cache folder under the collect id. If nothing was
 * zipped, or zipping failed, the zip is deleted and the callback gets failure at once. Otherwise
 * the zip goes to FileUploader, and its success or failure reaches the callback.
 */
package chat.worker;

import ak.im.callback.Action;
import ak.im.callback.FileUploader;
import ak.im.callback.UploadCallback;
import im.utils.DateUtils;
import im.utils.FileUtil;
import im.utils.Log;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The server's "collect log" command: the app's log files written between the start and end time
 * are zipped and uploaded to the cloud store; the callback gets the outcome, the zip's path (null
 * when there was no log to send) and the uploaded file's key.
 */
public class LogUploadTask implements Action {
    private static final String TAG = "LogUploadTask";
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public interface Callback {
        void onResult(boolean success, String localPath, String url);
    }

    private final String collectId;
    private final Context context;
    private final String startTime;
    private final String endTime;
    private final Callback callback;

    public LogUploadTask(String collectId, Context context, String startTime, String endTime, Callback callback) {
        this.collectId = collectId;
        this.context = context;
        this.startTime = startTime;
        this.endTime = endTime;
        this.callback = callback;
    }

    /** A time of the command: "yyyy-MM-dd HH:mm:ss" or milliseconds. */
    private static long toMillis(String time) {
        // The formatted form is tried first; a result of 0 is taken to mean it did not match.
        long t = DateUtils.str2Long(time, TIME_PATTERN);
        if (t == 0) {
            try {
                // Unless the numeric form also fails, so an unreadable time ends up as 0.
                t = Long.parseLong(time.trim());
            } catch (Exception e) {
                t = 0;
            }
        }
        return t;
    }

    @Override
    public void execute() {
        long start = toMillis(startTime);
        long end = toMillis(endTime);
        File[] logs = new File(FileUtil.getGlobalLogPath()).listFiles();
        File zip = new File(context.getCacheDir(), "log_" + collectId + ".zip");
        int count = 0;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (logs != null) {
                for (File log : logs) {
                    long modified = log.lastModified();
                    // A start of 0 admits every file, and an end of 0 means no upper bound. For
                    // example, startTime "1000" with an unreadable endTime gives start 1000 and
                    // end 0, so every file modified after that millisecond is taken.
                    if (!log.isFile() || modified < start || (end > 0 && modified > end)) {
                        continue;
                    }
                    out.putNextEntry(new ZipEntry(log.getName()));
                    try (InputStream in = new FileInputStream(log)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                    out.closeEntry();
                    count++;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "zip log failed:" + e.getMessage());
            // Resetting the count makes a half-written zip count as "no log", so it is deleted
            // below rather than uploaded.
            count = 0;
        }
        if (count == 0) {
            zip.delete();
            callback.onResult(false, null, null);
            return;
        }
        final String path = zip.getAbsolutePath();
        Uri uri = Uri.fromFile(zip);
        // The uploader sends an original and a thumbnail; the zip stands for both.
        new FileUploader(context, new Uri[]{uri, uri}, new UploadCallback() {
            @Override
            public void onProcess(long current, long total) {
            }

            @Override
            public void onSuccess(String key, String url) {
                // Only the upload reported under this key ends the task with success; reports
                // under other keys are ignored.
                if ("numorder_1".equals(key)) {
                    callback.onResult(true, path, url);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Unlike the empty case, the zip is kept here and its path is passed on.
                callback.onResult(false, path, null);
            }
        }).exec();
    }
}
