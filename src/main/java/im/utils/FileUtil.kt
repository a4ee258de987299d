package im.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import ak.application.AKApplication
import ak.im.sdk.manager.AppConfigManager
import app.crypto.Md5Util
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Files and folders of the app: paths, copies, sizes and types. */
class FileUtil {
    companion object {
        private const val TAG = "FileUtil"

        /** The app's cache folder, shared by every account. */
        @JvmStatic
        fun getGlobalCachePath(): String = folder(AKApplication.getRootPath() + "cache" + File.separator)

        /** The folder of the logged-in account's data. */
        @JvmStatic
        fun getUserRootPath(): String =
            folder(AKApplication.getRootPath() + (AppConfigManager.getInstance().username ?: "") + File.separator)

        /** The account's received and sent files. */
        @JvmStatic
        fun getUserFilePath(): String = folder(getUserRootPath() + "file" + File.separator)

        /** The account's downloads. */
        @JvmStatic
        fun getDownloadPath(context: Context?): String = folder(getUserRootPath() + "download" + File.separator)

        /** Files opened from other apps are copied here. */
        @JvmStatic
        fun getSandBoxPath(): String = folder(getUserRootPath() + "sandbox" + File.separator)

        /** The account's saved emoticons. */
        @JvmStatic
        fun getEmoticonPath(): String = folder(getUserRootPath() + "emoticon" + File.separator)

        /** One emoticon file of the account, by name. */
        @JvmStatic
        fun getEmoticonPath(name: String): String = getEmoticonPath() + name

        /** The local file of a signature stamp, by its storage key. */
        @JvmStatic
        fun getStampPath(context: Context?, key: String): String =
            folder(getUserRootPath() + "stamp" + File.separator) + Md5Util.MD5Encode(key)

        /**
         * The download address of a stored file: a key that is already an address is kept, else
         * it is joined to the download prefix of the server's file store (qiniu, aliyun or aws).
         */
        @JvmStatic
        fun getDownloadUrlByKey(key: String?): String? {
            if (key == null || key.startsWith("http://") || key.startsWith("https://")) return key
            val server = AppConfigManager.getInstance().server ?: return key
            val prefix = when (server.cloudFS) {
                "qiniu" -> server.qiniuDownloadUrlPrefix
                "aliyun" -> server.aliyunfsDownloadUrlPrefix
                "aws" -> server.awsDownloadUrlPrefix
                else -> null
            }
            if (prefix.isNullOrEmpty()) return key
            return if (prefix.endsWith("/")) prefix + key else "$prefix/$key"
        }

        private fun folder(path: String): String {
            File(path).mkdirs()
            return path
        }

        /** The app's log files, shared by every account. */
        @JvmStatic
        fun getGlobalLogPath(): String = folder(AKApplication.getRootPath() + "log" + File.separator)

        @JvmStatic
        fun getAKCachePath(context: Context): String = context.cacheDir.absolutePath + File.separator

        /** Makes the folders of an account ({@code clean}: emptied first). */
        @JvmStatic
        fun initUserDataFolder(user: String?, clean: Boolean) {
            val root = AKApplication.getRootPath() + (user ?: "") + File.separator
            if (clean) deleteFile(root)
            for (sub in arrayOf("file", "emoticon", "image", "video", "download")) {
                folder(root + sub + File.separator)
            }
        }

        private fun chatFolder(kind: String, with: String?, readOnly: Boolean): String {
            val peer = (with ?: "").substringBefore('@')
            return folder(getUserRootPath() + kind + File.separator + peer + File.separator +
                    (if (readOnly) "readonly" + File.separator else ""))
        }

        /** Where the images of the chat with {@code with} are kept (read-only ones apart). */
        @JvmStatic
        fun getImagePathByWith(with: String?, readOnly: Boolean): String = chatFolder("image", with, readOnly)

        @JvmStatic
        fun getVideoPathByWith(with: String?, readOnly: Boolean): String = chatFolder("video", with, readOnly)

        /** A path in {@code dir} for {@code name} that is not taken: "a.txt", then "a(1).txt", "a(2).txt" ... */
        @JvmStatic
        fun getDownloadFileSaveName(dir: String, name: String): String {
            val base = if (dir.endsWith(File.separator)) dir else dir + File.separator
            var file = File(base + name)
            if (!file.exists()) return file.absolutePath
            val dot = name.lastIndexOf('.')
            val stem = if (dot > 0) name.substring(0, dot) else name
            val ext = if (dot > 0) name.substring(dot) else ""
            var i = 1
            while (file.exists()) {
                file = File("$base$stem($i)$ext")
                i++
            }
            return file.absolutePath
        }

        /** A new file path in the cache folder, ending in {@code suffix} (".jpg" ...). */
        @JvmStatic
        fun genTempFilePath(suffix: String): String = getGlobalCachePath() + "temp_" + System.nanoTime() + suffix

        /** Where a cropped picture is written (from Android 11 the crop writes into the app's own files). */
        @JvmStatic
        fun getImagePickCropAndroidR(): String = getGlobalCachePath() + "image_pick_crop.jpg"

        @JvmStatic
        fun getTestNodeFilePath(): String = getGlobalCachePath() + "test_nodes.json"

        /** Pictures the user saves (invite codes ...): the app's pictures folder. */
        @JvmStatic
        fun getSaveAttachImagePath(): String {
            val context = app.ids.AppContextHolder.get()
            val dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
                    ?: File(context.filesDir, "pictures")
            return folder(dir.absolutePath + File.separator)
        }

        /** Applies the app language: 1 simplified Chinese, 2 traditional, 3 English, 4 Vietnamese, else the device's. */
        @JvmStatic
        fun initAppLanguage(context: Context, languageIndex: Int) {
            LanguageManager.getInstance(context).setCurrentLanguage(languageIndex)
        }

        @JvmStatic
        fun currentLanguageIsChinese(context: Context?): Boolean {
            val locale = context?.resources?.configuration?.locales?.get(0) ?: Locale.getDefault()
            return "zh" == locale.language
        }

        /** True when the path names an existing file or folder. */
        @JvmStatic
        fun checkPathValid(path: String?): Boolean {
            return !path.isNullOrEmpty() && File(path).exists()
        }

        @JvmStatic
        fun isFileExist(path: String?): Boolean = checkPathValid(path)

        /** Deletes a file, or a folder with all it holds; false if something stays. */
        @JvmStatic
        fun deleteFile(path: String?): Boolean {
            if (path.isNullOrEmpty()) return false
            return deleteFile(File(path))
        }

        @JvmStatic
        fun deleteFile(file: File?): Boolean {
            if (file == null || !file.exists()) return false
            if (file.isDirectory) {
                file.listFiles()?.forEach { deleteFile(it) }
            }
            return file.delete()
        }

        /** Makes the folder and its parents; true when it exists afterwards. */
        @JvmStatic
        fun createDir(dir: File?): Boolean {
            if (dir == null) return false
            return dir.isDirectory || dir.mkdirs()
        }

        /** Writes the stream to the file (made with its folder), closing the stream. */
        @JvmStatic
        fun write(file: File, input: InputStream?): Boolean {
            if (input == null) return false
            createDir(file.parentFile)
            return try {
                input.use { inp -> FileOutputStream(file).use { out -> inp.copyTo(out) } }
                true
            } catch (e: IOException) {
                Log.w(TAG, "write $file failed: ${e.message}")
                false
            }
        }

        @JvmStatic
        fun copyFile(input: InputStream?, destPath: String?): Boolean {
            if (destPath.isNullOrEmpty()) return false
            return write(File(destPath), input)
        }

        @JvmStatic
        fun copyFile(src: File?, destPath: String?): Boolean {
            if (src == null || !src.isFile || destPath.isNullOrEmpty()) return false
            if (src.absolutePath == File(destPath).absolutePath) return true
            return try {
                copyFile(FileInputStream(src), destPath)
            } catch (e: IOException) {
                Log.w(TAG, "copy $src failed: ${e.message}")
                false
            }
        }

        @JvmStatic
        fun copyFile(srcPath: String?, destPath: String?): Boolean {
            if (srcPath.isNullOrEmpty()) return false
            return copyFile(File(srcPath), destPath)
        }

        /** Moves a file, copying it when a rename is not possible. */
        @JvmStatic
        fun moveFile(srcPath: String?, destPath: String?): Boolean {
            if (srcPath.isNullOrEmpty() || destPath.isNullOrEmpty()) return false
            val src = File(srcPath)
            val dest = File(destPath)
            createDir(dest.parentFile)
            if (dest.exists()) dest.delete()
            if (src.renameTo(dest)) return true
            return copyFile(src, destPath) && src.delete()
        }

        /** The file's text (UTF-8), or null when it can't be read. */
        @JvmStatic
        fun readFile(file: File?): String? {
            if (file == null || !file.isFile) return null
            return try {
                file.readText(Charsets.UTF_8)
            } catch (e: IOException) {
                Log.w(TAG, "read $file failed: ${e.message}")
                null
            }
        }

        @JvmStatic
        fun readBitmapFromLocalFile(path: String?): Bitmap? {
            if (!checkPathValid(path)) return null
            return try {
                BitmapFactory.decodeFile(path)
            } catch (e: OutOfMemoryError) {
                Log.w(TAG, "bitmap too large: $path")
                null
            }
        }

        /** The last part of a path or URI. */
        @JvmStatic
        fun getFileName(path: String?): String? {
            if (path == null) return null
            val trimmed = path.trimEnd('/')
            return trimmed.substring(trimmed.lastIndexOf('/') + 1)
        }

        @JvmStatic
        fun getFileNameByPath(path: String?): String? = getFileName(path)

        /** How many entries a folder holds. */
        @JvmStatic
        fun getDirs(path: String?): Int {
            if (path.isNullOrEmpty()) return 0
            return File(path).list()?.size ?: 0
        }

        /** A size in bytes as "0B", "512B", "1.5KB", "2.25MB", "1GB" ... */
        @JvmStatic
        fun longSizeToStr(size: Long): String {
            val format = DecimalFormat("0.##", DecimalFormatSymbols(Locale.US))
            return when {
                size < 1024L -> "${maxOf(size, 0L)}B"
                size < 1024L * 1024 -> format.format(size / 1024.0) + "KB"
                size < 1024L * 1024 * 1024 -> format.format(size / (1024.0 * 1024)) + "MB"
                else -> format.format(size / (1024.0 * 1024 * 1024)) + "GB"
            }
        }

        /** The lower-case extension of a file name, "folder" for a folder, "" when it has none. */
        @JvmStatic
        fun getFileType(name: String?, isDir: Boolean): String {
            if (isDir) return "folder"
            if (name == null) return ""
            val dot = name.lastIndexOf('.')
            if (dot < 0 || dot == name.length - 1) return ""
            return name.substring(dot + 1).lowercase(Locale.ROOT)
        }

        /** True when the file's MD5 is the given one (case ignored). */
        @JvmStatic
        fun checkFileValid(path: String?, md5: String?): Boolean {
            if (path.isNullOrEmpty() || md5.isNullOrEmpty()) return false
            val actual = Md5Util.calculateMD5(File(path)) ?: return false
            return actual.equals(md5, ignoreCase = true)
        }
    }
}
