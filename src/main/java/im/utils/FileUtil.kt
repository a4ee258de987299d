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

        /** The avatar picked while signing up, kept until the new account can upload it. */
        @JvmStatic
        fun getAvatarTempImageNameBeforeSignUp(): String = getGlobalCachePath() + "sign_up_avatar.png"

        /** The thumbnail of the avatar picked while signing up. */
        @JvmStatic
        fun getAvatarTempImageNameForThumbBeforeSignUp(): String = getGlobalCachePath() + "sign_up_avatar_thumb.png"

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
         * it is joined to the download prefix of the server's file store (qiniu, aliyun or aws);
         * a seaweedfs file is read through the application server (see HttpURLTools.setHeadIfSeaweed).
         */
        @JvmStatic
        fun getDownloadUrlByKey(key: String?): String? {
            if (key == null || key.startsWith("http://") || key.startsWith("https://")) return key
            val server = AppConfigManager.getInstance().server ?: return key
            if ("seaweedfs" == server.cloudFS) return appServerUrl(server, "/app/seaweedfsdownload?fid=" + key)
            val prefix = when (server.cloudFS) {
                "qiniu" -> server.qiniuDownloadUrlPrefix
                "aliyun" -> server.aliyunfsDownloadUrlPrefix
                "aws" -> server.awsDownloadUrlPrefix
                else -> null
            }
            if (prefix.isNullOrEmpty()) return key
            return if (prefix.endsWith("/")) prefix + key else "$prefix/$key"
        }

        /** An address on the server's application server (https://appSrvHost:appSrvPort + path), where its seaweedfs files are kept. */
        private fun appServerUrl(server: ak.im.module.Server, path: String): String =
            "https://" + server.appSrvHost + ":" + server.appSrvPort + path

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

        /**
         * Applies the app language: the one chosen under Settings > Language, else languageIndex
         * (1 simplified Chinese, 2 traditional, 3 English, 4 Vietnamese, else the device's).
         */
        @JvmStatic
        fun initAppLanguage(context: Context, languageIndex: Int) {
            val chosen = ak.im.sdk.manager.AppConfigManager.getInstance().chooseLan
            LanguageManager.getInstance(context).setCurrentLanguage(if (chosen != 0) chosen else languageIndex)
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

        /** The picture at a content or file address (a cropped or picked picture). */
        @JvmStatic
        fun readBitmapFromLocalFile(uri: android.net.Uri): Bitmap? {
            val context = app.ids.AppContextHolder.get() ?: return null
            return try {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.w(TAG, "can't read $uri: ${e.message}")
                null
            } catch (e: OutOfMemoryError) {
                Log.w(TAG, "bitmap too large: $uri")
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

        // ---- the vault: the account's folder whose files are kept encrypted ----

        /** The account's vault folder: its files hold a random IV, then the content AES-CTR-encrypted. */
        @JvmStatic
        fun getVaultPath(): String = File(getUserRootPath() + "vault").absolutePath + File.separator

        /** The absolute file path of a path or a "file://" URI. */
        @JvmStatic
        fun getPath(path: String): String =
            File(if (path.startsWith("file://")) path.substring("file://".length) else path).absolutePath

        /** True when the path names a file in the account's vault. */
        @JvmStatic
        fun isVaultPath(path: String?): Boolean = !path.isNullOrEmpty() && getPath(path).startsWith(getVaultPath())

        /** Makes the folder (in the vault) that the file is to be written to. */
        @JvmStatic
        fun createVaultDirByFilePath(path: String): Boolean = createDir(File(getPath(path)).parentFile)

        /** The vault's AES key: the SHA-256 of the installation's local key. */
        private fun vaultKey(): javax.crypto.spec.SecretKeySpec {
            if (AKApplication.getLocalKey() == null) AKApplication.initLocalKey(AKApplication.appContext)
            val digest = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(AKApplication.getLocalKey().toByteArray(Charsets.UTF_8))
            return javax.crypto.spec.SecretKeySpec(digest, "AES")
        }

        /** Encrypts the plain file {@code src} into the vault file {@code dst}; false when it failed. */
        @JvmStatic
        fun encryptFile(src: String, dst: String, listener: listener.EncryptProgressListener?): Boolean {
            val input = File(src)
            val iv = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
            return try {
                val cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding")
                cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, vaultKey(), javax.crypto.spec.IvParameterSpec(iv))
                createDir(File(dst).parentFile)
                FileInputStream(input).use { inp ->
                    FileOutputStream(dst).use { out ->
                        out.write(iv)
                        val buf = ByteArray(64 * 1024)
                        val total = input.length()
                        var done = 0L
                        while (true) {
                            val n = inp.read(buf)
                            if (n < 0) break
                            out.write(cipher.update(buf, 0, n))
                            done += n
                            listener?.onProgress(done, total, if (total == 0L) 100 else (done * 100 / total).toInt())
                        }
                        out.write(cipher.doFinal())
                    }
                }
                true
            } catch (e: Exception) {
                Log.w(TAG, "encrypt $src to the vault failed: ${e.message}")
                File(dst).delete()
                false
            }
        }

        /**
         * Decrypts a vault file into a new file of the cache folder (same name, "temp_..." prefix);
         * the returned file does not exist when it failed.
         */
        @JvmStatic
        fun copyVaultFileToTemp(path: String): File {
            val temp = File(genTempFilePath("_" + File(getPath(path)).name))
            try {
                FileInputStream(getPath(path)).use { inp ->
                    val iv = ByteArray(16)
                    var read = 0
                    while (read < 16) {
                        val n = inp.read(iv, read, 16 - read)
                        if (n < 0) throw IOException("not a vault file: $path")
                        read += n
                    }
                    val cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding")
                    cipher.init(javax.crypto.Cipher.DECRYPT_MODE, vaultKey(), javax.crypto.spec.IvParameterSpec(iv))
                    javax.crypto.CipherInputStream(inp, cipher).use { plain ->
                        FileOutputStream(temp).use { out -> plain.copyTo(out) }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "copy vault file $path failed: ${e.message}")
                temp.delete()
            }
            return temp
        }

        /**
         * Fetches a saved emoticon into the account's emoticon folder, under the name its upload was
         * kept under (see EmoticonManager.handleUpLoadSuccess), decrypted with the key and IV its
         * upload was encrypted with (EmoticonManager.emoticonKeyAndIv); true when the file is there.
         */
        @JvmStatic
        fun downloadEmoticon(e: ak.im.module.Emoticon): Boolean {
            val key = e.url
            if (key.isNullOrEmpty()) return false
            val target = File(getEmoticonPath() + MediaTypeUtils.decreaseFileNameLength(key))
            if (target.isFile) return true
            val local = e.localUrl
            val url = (if (local != null && local.startsWith("http")) local else getDownloadUrlByKey(key)) ?: return false
            if (!url.startsWith("http://") && !url.startsWith("https://")) return false
            return try {
                okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body()
                    if (!response.isSuccessful || body == null) {
                        Log.w(TAG, "emoticon $key not fetched: ${response.code()}")
                        false
                    } else {
                        val ecr = File(target.path + ".ecr")
                        val (k, iv) = ak.im.sdk.manager.EmoticonManager.emoticonKeyAndIv()
                        // AES-CTR decrypts as it encrypts
                        val r = write(ecr, body.byteStream()) && ak.im.sdk.manager.AKeyManager.getInstance().newEncryptFile(ecr.path, target.path, k, iv, null)
                        ecr.delete()
                        r
                    }
                }
            } catch (ex: IOException) {
                Log.w(TAG, "emoticon $key not fetched: ${ex.message}")
                false
            }
        }

        // ---- uploads to the app's server ----

        /** A new object name for an upload (aliyun, aws): a random id with the file's extension. */
        @JvmStatic
        fun getRandomFileNameForAliyun(name: String?): String {
            val dot = name?.lastIndexOf('.') ?: -1
            val ext = if (name != null && dot >= 0) name.substring(dot) else ""
            return java.util.UUID.randomUUID().toString().replace("-", "") + ext
        }

        /**
         * Uploads a file to the server's file store under the id the server gave
         * (PUT https://appSrvHost:appSrvPort/files/<fid>).
         */
        @JvmStatic
        fun uploadFileToSeaweedSF(response: com.asim.protobuf.Akeychat.GetSeaweedfsUploadTokenResponse, file: File,
                                  callback: callback.ProgressCallback<String>?, token: String?):
                io.reactivex.ObservableSource<ak.im.module.UploadFileResult> {
            return io.reactivex.Observable.fromCallable {
                val fid = response.fid
                if (fid.isNullOrEmpty()) throw ak.im.module.TokenException(response.result)
                val server = AppConfigManager.getInstance().server ?: throw IOException("no server")
                val url = appServerUrl(server, "/files/" + fid)
                // the app's client for its server: the host's private CA, the access token; the result
                // carries the local file name, which the sender maps to the fid (BaseSendMsgHandler.uploadedNames)
                putFile(HttpURLTools.getOkHttpClientBuilder(url, token, false), url, fid, file, callback)
                        .apply { setmName(file.name) }
            }
        }

        /** Uploads a file to an upload address the server signed (aliyun or aws): a PUT of the file. */
        @JvmStatic
        fun uploadFileToAliyunfs(uploadUrl: String, name: String, file: File,
                                 callback: callback.ProgressCallback<String>?):
                io.reactivex.ObservableSource<ak.im.module.UploadFileResult> {
            return io.reactivex.Observable.fromCallable { putFile(okhttp3.OkHttpClient.Builder(), uploadUrl, name, file, callback) }
        }

        private fun putFile(builder: okhttp3.OkHttpClient.Builder, url: String, name: String, file: File,
                            callback: callback.ProgressCallback<String>?): ak.im.module.UploadFileResult {
            val body = object : okhttp3.RequestBody() {
                override fun contentType(): okhttp3.MediaType? = okhttp3.MediaType.parse("application/octet-stream")
                override fun contentLength(): Long = file.length()
                override fun writeTo(sink: okio.BufferedSink) {
                    val total = file.length()
                    var done = 0L
                    FileInputStream(file).use { inp ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = inp.read(buf)
                            if (n < 0) break
                            sink.write(buf, 0, n)
                            done += n
                            callback?.onLoading(total, done)
                        }
                    }
                }
            }
            val client = builder.build()
            try {
                client.newCall(okhttp3.Request.Builder().url(url).put(body).build()).execute().use { response ->
                    val text = response.body()?.string()
                    if (!response.isSuccessful) throw IOException("upload of $name failed: ${response.code()} $text")
                    callback?.onSuccess(null, retrofit2.Response.success(text))
                }
            } catch (e: IOException) {
                callback?.onFailure(null, e)
                throw e
            }
            val result = ak.im.module.UploadFileResult()
            result.fid = name
            result.uploadUrl = url
            result.setmName(name)
            result.setmSize(file.length())
            return result
        }
            /** The avatar picture of the account (its name) while it is being edited. */
        @JvmStatic
        fun getAvatarTempImageName(user: String?): String = getGlobalCachePath() + "avatar_" + (user ?: "") + ".png"

        /** The small copy of the avatar being edited. */
        @JvmStatic
        fun getAvatarTempImageNameForThumb(): String = getGlobalCachePath() + "avatar_thumb.png"

        /** The file the accounts of the app are backed up to, in the shared pictures of the device. */
        @JvmStatic
        fun getNewBackupFilePath(): String =
            android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).absolutePath +
                File.separator + "ak_account_backup.png"

        /** The file whose upload runs now; cleared once its upload is done. */
        @JvmField
        var uploadingFile: File? = null

        /** The icon of a file by its type (extension). */
        @JvmStatic
        fun getImageResId(fileType: String?): Int = when (fileType?.lowercase(Locale.ROOT)) {
            "mp3", "wav", "amr", "aac", "m4a", "ogg", "flac" -> ak.im.R.drawable.icon_file_music
            "jpg", "jpeg", "png", "gif", "bmp", "webp" -> ak.im.R.drawable.word_picture
            else -> ak.im.R.drawable.icon_file_docu
        }

        private val reviewableTypes = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "mp4", "3gp", "mov",
                "mp3", "wav", "amr", "aac", "m4a", "txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx")

        /** True when the app can show the file for reading (in a read-only session), judged by its name. */
        @JvmStatic
        fun judgeCanReviewByFileName(path: String?, isDir: Boolean): Boolean =
            !isDir && getFileType(getFileName(path), false) in reviewableTypes

        /** True when the app's storage has less than 10 MB free (a file can't be written). */
        @JvmStatic
        fun checkSdcardCapability(): Boolean =
            File(AKApplication.getRootPath()).let { (if (it.exists()) it else it.parentFile ?: it).usableSpace } < 10L * 1024 * 1024

        /** The local file of the server's logo, by its key. */
        @JvmStatic
        fun getServerLogoPath(logoKey: String?): String = getGlobalCachePath() + "server_logo_" + Md5Util.MD5Encode(logoKey ?: "")

        /** A file path for a picked content: the file itself, else a copy in the cache. */
        @JvmStatic
        fun getPath(context: Context?, uri: android.net.Uri?): String? {
            if (context == null || uri == null) return null
            if ("file" == uri.scheme) return uri.path
            try {
                context.contentResolver.query(uri, arrayOf(android.provider.MediaStore.MediaColumns.DATA), null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        val i = c.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA)
                        if (i >= 0 && checkPathValid(c.getString(i))) return c.getString(i)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "no data column for $uri: ${e.message}")
            }
            val name = File(uri.lastPathSegment ?: "picked").name
            val copy = getDownloadFileSaveName(getGlobalCachePath(), name)
            return try {
                if (copyFile(context.contentResolver.openInputStream(uri), copy)) copy else null
            } catch (e: Exception) {
                Log.w(TAG, "can't read $uri: ${e.message}")
                null
            }
        }

        /** Downloads a stored file (by key) to the path; true when it is there. */
        private fun download(key: String?, path: String): Boolean {
            if (checkPathValid(path)) return true
            val url = getDownloadUrlByKey(key)
            if (url.isNullOrEmpty() || !url.startsWith("http")) return false
            return try {
                okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { r ->
                    val body = r.body()
                    r.isSuccessful && body != null && write(File(path), body.byteStream())
                }
            } catch (e: IOException) {
                Log.w(TAG, "download of $key failed: ${e.message}")
                false
            }
        }

        private fun localFolder(type: String?, with: String?, att: ak.im.module.Attachment): String = when (type) {
            "video" -> getVideoPathByWith(with, att.isReadOnly)
            "image" -> getImagePathByWith(with, att.isReadOnly)
            else -> getUserFilePath()
        }

        /** Downloads a message's thumbnail; its local path, or null when it could not be had. */
        @JvmStatic
        fun downloadMessageAttachment(msg: ak.im.module.ChatMessage): String? {
            val att = msg.attachment ?: return null
            val key = att.thumbKey ?: return null
            val path = localFolder(msg.type, msg.with, att) + MediaTypeUtils.getLocalSrcImageNameByKey(key)
            if (!download(key, path)) return null
            att.thumbUri = path
            return path
        }

        /** Downloads the thumbnail ({@code thumb}) or the file of the message that a message quotes. */
        @JvmStatic
        fun downloadReferenceMsgAttach(msg: ak.im.module.ChatMessage, thumb: Boolean): String? {
            val att = ak.im.module.Attachment.loads(msg.attachment?.refBody) ?: return null
            val key = (if (thumb) att.thumbKey else att.key) ?: return null
            val path = localFolder(msg.attachment.refMsgType, msg.with, att) + MediaTypeUtils.getLocalSrcImageNameByKey(key)
            return if (download(key, path)) path else null
        }

        /** Downloads a voice message's audio; its path is set on the attachment. */
        @JvmStatic
        fun downloadAudioAttachment(msg: ak.im.module.ChatMessage): Boolean {
            val att = msg.attachment ?: return false
            val key = att.key ?: return false
            val path = folder(getUserRootPath() + "audio" + File.separator) + MediaTypeUtils.getLocalSrcImageNameByKey(key)
            if (!download(key, path)) return false
            att.srcUri = path
            return true
        }

        /** Downloads an image message's original; its path is set on the attachment. */
        @JvmStatic
        fun downloadImageSource(msg: ak.im.module.ChatMessage): Boolean {
            val att = msg.attachment ?: return false
            if (checkPathValid(att.srcUri)) return true
            val key = att.key ?: return false
            val path = getImagePathByWith(msg.with, att.isReadOnly) + MediaTypeUtils.getLocalSrcImageNameByKey(key)
            if (!download(key, path)) return false
            att.srcUri = path
            return true
        }

        /** The local original of an image message, or null when it is not there. */
        @JvmStatic
        fun getImgPath(msg: ak.im.module.ChatMessage): String? = msg.attachment?.srcUri?.takeIf { checkPathValid(it) }

        /** The server's answer that ask gives, on a worker; an IOException(missing) when there is none. */
        private fun <T : Any> tokenOf(missing: String, ask: () -> T?): io.reactivex.Observable<T> =
            io.reactivex.Observable.fromCallable { ask() ?: throw IOException(missing) }

        /** The signed address to PUT an aliyun object to (asked of the server by TokenManager). */
        @JvmStatic
        @JvmOverloads
        fun getAliyunFsUploadResource(fileName: String, expire: Long, method: String,
                                      type: com.asim.protobuf.Akeychat.RecordType, session: String?,
                                      chatType: com.asim.protobuf.Akeychat.ChatType, length: Long, attachedCount: Int = -1):
                io.reactivex.Observable<com.asim.protobuf.Akeychat.GetAliyunfsUploadTokenResponse> =
            tokenOf("no upload address") {
                ak.im.sdk.manager.TokenManager.getSingleton().getAliyunfsUploadTokenFromServer(fileName, expire, method,
                        type, session, chatType, length, attachedCount)
            }

        /** The signed address to PUT an aws object to. */
        @JvmStatic
        @JvmOverloads
        fun getS3UploadResource(fileName: String, expire: Long, method: String,
                                type: com.asim.protobuf.Akeychat.RecordType, session: String?,
                                chatType: com.asim.protobuf.Akeychat.ChatType, length: Long, attachedCount: Int = -1):
                io.reactivex.Observable<com.asim.protobuf.Akeychat.GetAWSUploadUrlResponse> =
            tokenOf("no upload address") {
                ak.im.sdk.manager.TokenManager.getSingleton().getS3UploadTokenFromServer(fileName, expire, method,
                        type, session, chatType, length, attachedCount)
            }

        /** A file id of the server's store for a file that is not a chat's (emoticons, avatars ...). */
        @JvmStatic
        fun getFreeSeaWeedUploadResource(type: com.asim.protobuf.Akeychat.RecordType, length: Long):
                io.reactivex.Observable<com.asim.protobuf.Akeychat.GetSeaweedfsUploadTokenResponse> =
            tokenOf("no file id") {
                ak.im.sdk.manager.TokenManager.getSingleton().getFreeSeaweedUploadTokenFromServer(type, length)
            }

        /** A file id of the server's store for a chat's attachment. */
        @JvmStatic
        fun getUploadResource(session: String?, length: Long, chatType: com.asim.protobuf.Akeychat.ChatType,
                              attachedCount: Int):
                io.reactivex.Observable<com.asim.protobuf.Akeychat.GetSeaweedfsUploadTokenResponse> =
            tokenOf("no file id") {
                ak.im.sdk.manager.TokenManager.getSingleton().getSeaweedUploadTokenFromServer(session, length,
                        chatType, attachedCount)
            }

        /**
         * Sends the app's logs to the server's store ("auto" at a failed login, "manual" from the
         * settings, "beep_manual" from the feedback screen); the screens hear of the outcome:
         * UploadLogSuccessEvent (a UrlHolder with the uploaded log's key) or UploadLogFailedEvent (a BaseMarker).
         */
        @JvmStatic
        fun uploadLogFile(kind: String) {
            val context = app.ids.AppContextHolder.get() ?: return
            chat.worker.LogUploadTask(kind + "_" + System.currentTimeMillis(), context, "0", "") { ok, _, url ->
                EventBusUtils.sendEvent(if (ok) app.event.UploadLogSuccessEvent(url ?: "") else app.event.UploadLogFailedEvent())
            }.execute()
        }
}
}
