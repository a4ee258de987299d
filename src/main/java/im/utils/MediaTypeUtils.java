package im.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import app.crypto.Md5Util;

/** Images and media files: scaling, saving, names and types. */
public class MediaTypeUtils {

    private static final String TAG = "MediaTypeUtils";

    /** The longest key kept as it is in a file name. */
    public static final int MAX_NAME_LENGTH = 64;

    /** The bitmap scaled to width x height. */
    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The bitmap turned by {@code degrees} clockwise. */
    public static Bitmap rotaingImageView(int degrees, Bitmap bitmap) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /** Width and height within 150 x 150 with the ratio kept (emoticons). */
    public static int[] reSizeTo150(int width, int height) {
        if (width <= 0 || height <= 0) {
            return new int[]{150, 150};
        }
        float scale = Math.min(150f / width, 150f / height);
        return new int[]{Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale))};
    }

    public static boolean saveImage(Bitmap bitmap, String path) {
        return saveImage(bitmap, path, false);
    }

    /** Writes the bitmap (PNG when the path ends in .png, JPEG otherwise), recycling it after when asked. */
    public static boolean saveImage(Bitmap bitmap, String path, boolean recycle) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        FileUtil.createDir(file.getParentFile());
        Bitmap.CompressFormat format = path.toLowerCase(Locale.ROOT).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Log.w(TAG, "save image " + path + " failed: " + e.getMessage());
            return false;
        } finally {
            if (recycle) {
                bitmap.recycle();
            }
        }
    }

    public static boolean saveFile(byte[] data, String path) {
        if (data == null || path == null) {
            return false;
        }
        File file = new File(path);
        FileUtil.createDir(file.getParentFile());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "save file " + path + " failed: " + e.getMessage());
            return false;
        }
    }

    /** A file name for a key or URL: its last part, or its MD5 when that is too long. */
    public static String decreaseFileNameLength(String key) {
        if (key == null) {
            return "";
        }
        String name = key;
        int q = name.indexOf('?');
        if (q >= 0) {
            name = name.substring(0, q);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.isEmpty() || name.length() > MAX_NAME_LENGTH) {
            return Md5Util.MD5Encode(key);
        }
        return name;
    }

    /** The local name of an image's original (not its thumbnail). */
    public static String getLocalSrcImageNameByKey(String key) {
        return "src_" + decreaseFileNameLength(key);
    }

    private static String extension(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** An image by its content (or, for a file that isn't there, by its name). */
    public static boolean isImage(String path) {
        if (path == null) {
            return false;
        }
        if (new File(path).isFile()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            if (o.outWidth > 0 && o.outHeight > 0) {
                return true;
            }
        }
        String ext = extension(path);
        return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")
                || ext.equals("bmp") || ext.equals("webp") || ext.equals("heic");
    }

    /** A GIF by its "GIF8" header (or, for a file that isn't there, by its name). */
    public static boolean isGifImage(String path) {
        if (path == null) {
            return false;
        }
        File f = new File(path);
        if (f.isFile()) {
            byte[] head = new byte[4];
            try (InputStream in = new java.io.FileInputStream(f)) {
                if (in.read(head) == 4) {
                    return head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8';
                }
            } catch (IOException e) {
                Log.w(TAG, "read " + path + " failed: " + e.getMessage());
            }
            return false;
        }
        return "gif".equals(extension(path));
    }

    /** Downloads an image; null when it can't be had within {@code timeoutMs}. Not on the main thread. */
    public static Bitmap getBitmapFromUrl(String url, int timeoutMs) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            Log.w(TAG, "get bitmap " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static Drawable bitmapToDrawable(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDrawable(android.content.res.Resources.getSystem(), bitmap);
    }

    /** A preview that opens fitted to the screen and zooms in up to four times. */
    public static void configScaledImageView(SubsamplingScaleImageView view) {
        if (view == null) {
            return;
        }
        view.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
        view.setMaxScale(4f);
        view.setDoubleTapZoomScale(2f);
    }

    /** The folder a group's avatar pictures are kept in, by the group's simple name. */
    public static String generateGroupAvatarAbsolutePath(String groupSimpleName) {
        java.io.File dir = new java.io.File(FileUtil.getUserRootPath() + "group_avatar" + java.io.File.separator
                + groupSimpleName + java.io.File.separator);
        FileUtil.createDir(dir);
        return dir.getAbsolutePath() + java.io.File.separator;
    }

    /** An attachment that is an image, by its mime type or file name. */
    public static boolean isImageFile(ak.im.module.Attachment attachment) {
        if (attachment == null) {
            return false;
        }
        String mime = attachment.getMimeType();
        if (mime != null && mime.startsWith("image/")) {
            return true;
        }
        String type = FileUtil.getFileType(attachment.getFilename(), false);
        return java.util.Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp").contains(type);
    }

    /**
     * Downloads {@code url} (of the server {@code serverId}) to {@code savePath} with the app's
     * client for its server and the account's token, telling the listener the progress (it stops
     * the download by answering true) and the outcome; true when the file is complete.
     */
    public static boolean getFileSrcFromUrl(String serverId, String url, long size, int timeoutMs,
                                            ak.im.callback.DownloadListener listener, String savePath, String token) {
        okhttp3.OkHttpClient.Builder b = HttpURLTools.getOkHttpClientBuilder(url, token, false)
                .connectTimeout(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        java.io.File out = new java.io.File(savePath);
        FileUtil.createDir(out.getParentFile());
        try (okhttp3.Response r = b.build().newCall(HttpURLTools.setHeadIfSeaweed(url, new okhttp3.Request.Builder().url(url), serverId)).execute()) {
            okhttp3.ResponseBody body = r.body();
            if (!r.isSuccessful() || body == null) {
                listener.onRecvResult(false, url, "http " + r.code());
                return false;
            }
            long total = body.contentLength() > 0 ? body.contentLength() : size;
            long done = 0;
            try (java.io.InputStream in = body.byteStream(); java.io.OutputStream os = new java.io.FileOutputStream(out)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    done += n;
                    if (listener.onRecvProgress(done, total, url)) {
                        listener.onRecvResult(false, url, "cancelled");
                        return false;
                    }
                }
            }
            listener.onRecvResult(true, url, null);
            return true;
        } catch (java.io.IOException e) {
            Log.w("MediaTypeUtils", "download of " + url + " (server " + serverId + ") failed: " + e.getMessage());
            listener.onRecvResult(false, url, e.getMessage());
            return false;
        }
    }
}
