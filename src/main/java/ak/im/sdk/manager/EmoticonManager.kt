/*
 * Keeps the user's favourite-image stickers in an id-keyed in-memory map backed by an "emoticon"
 * database table, and adds or deletes them on the server with XMPP IQs. An upload runs
 * upLoadToServer → dealEmoticon (shrinks the image to at most 150 px) → AES-CTR encryption into an
 * "ecr" folder → one of four storage back ends, picked by the server's cloudFS value →
 * handleUpLoadSuccess. That last step copies the plain file under its storage key and registers
 * the key with an IQ. Each upload outcome is posted as FlagEvent(true or false) on the event bus.
 * Server records become Emoticon objects in generalEmoticon and are downloaded on a private
 * TaskWorker; the map stays empty until initlize, saveEmoticonInfoInDB or addToDam fill it.
 */
package ak.im.sdk.manager

import ak.db.DbHelper
import ak.im.module.Attachment
import ak.im.module.Emoticon
import ak.im.module.TokenException
import ak.im.module.UploadFileResult
import ak.im.callback.Action
import chat.worker.TaskWorker
import im.utils.AkeyChatUtils
import im.utils.BitmapUtils
import im.utils.DateUtils
import im.utils.EventBusUtils
import im.utils.FileUtil
import im.utils.Log
import im.utils.MediaTypeUtils

import android.content.ContentValues
import android.database.Cursor
import android.graphics.BitmapFactory
import android.text.TextUtils

import app.event.FlagEvent
import app.xmpp.iq.DeleteFavouriteImagesIQ
import app.xmpp.iq.FavouriteImageAddIQ

import com.asim.protobuf.Akeychat
import com.asim.protobuf.Akeychat.ChatType
import com.asim.protobuf.Akeychat.RecordType

import io.reactivex.Flowable
import io.reactivex.ObservableSource

import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

import gif.GifResizer

import qiniu.QiniuUploader
import qiniu.UploadParams

import qiniu.QiniuUploadCallback

import app.rx.RxObserver

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.doAsync
import org.jivesoftware.smack.SmackConfiguration
import org.jivesoftware.smack.filter.StanzaIdFilter
import org.jivesoftware.smack.packet.IQ
import org.json.JSONObject

/**
 * currentEmoticon maps emoticon id to Emoticon; it is filled by initlize, saveEmoticonInfoInDB and
 * addToDam and pruned by removeLocalEmoticon, so it matches the table only while changes go
 * through these methods.
 */
class EmoticonManager(var currentEmoticon: ConcurrentHashMap<String, Emoticon>) {

    /**
     * Single background queue used only by downLoadEmoticon; destroy sets it to null, after which
     * downloads are silently skipped through the safe call.
     */
    var worker: TaskWorker? = TaskWorker().also { it.initilize("emoticon") }
    /**
     * Anchored at the start of the string, so replaceUrlHost swaps only a leading http host that
     * has a 'z' plus digits before a later ".com/" and leaves the path intact.
     */
    private val bucketUrlPattern = Pattern.compile("^http://[a-z0-9.]+z[0-9]+.[\\S]+.com/")
    /**
     * Also anchored at the start; it catches a leading http host that contains "qiniu" and ends in
     * "dn.com/", which is the second pattern applied by replaceUrlHost.
     */
    private val qiniuUrlPattern = Pattern.compile("^http://[\\S]+qiniu+[a-zA-Z]?dn.com/")
    companion object {
        // The lazy delegate reads the holder object on first use, so the shared manager and its
        // worker are created only when instance is first touched.
        val instance by lazy {
            InstanceHolder.INSTANCE
        }

        /**
         * The key and iv of an emoticon's AES-CTR file (newEncryptFile): the identity private key's first 16 bytes
         * and the next 16. Its upload is encrypted with them, and a fetched one decrypted (CTR both ways).
         */
        @JvmStatic
        fun emoticonKeyAndIv(): Pair<ByteArray, ByteArray> {
            val bytes = AKeyManager.getInstance().myKeyBundle.identityKey.privateKey.toByteArray()
            // The private key must hold at least 32 bytes, or copyOfRange throws before any upload
            // or decrypt starts.
            return Pair(bytes.copyOfRange(0, 16), bytes.copyOfRange(16, 32))
        }
    }
    private object InstanceHolder {
        val INSTANCE = EmoticonManager(ConcurrentHashMap<String, Emoticon>())
    }
    /**
     * Checks the field rather than calling getDbHelper, so rows and map entries are removed only
     * when a helper was already loaded; otherwise it only logs a warning.
     */
    private fun deleteEmoticonsFromDb(ids: List<String>){
        if(null != dbHelper) {
            val db = getDbHelper()
            db?.deleteByField("emoticon", "emoticon_id", ids)
            removeLocalEmoticon(ids)
        } else {
            Log.w("EmoticonManager","some var is null,del-local-emoticon-failed")
        }
    }
    private fun downloadEmoticonFile(e: Emoticon) {
        FileUtil.downloadEmoticon(e)
    }
    /**
     * Builds an Emoticon from the four emoticon_* columns of the current cursor row and ignores
     * rowNum.
     */
    private fun readEmoticon(cursor: Cursor, rowNum: Int): Emoticon {
        val emoticon = Emoticon()
        emoticon.id = cursor.getString(cursor.getColumnIndex("emoticon_id"))
        emoticon.url = cursor.getString(cursor.getColumnIndex("emoticon_url"))
        emoticon.localUrl = cursor.getString(cursor.getColumnIndex("emoticon_location_url"))
        emoticon.time = cursor.getLong(cursor.getColumnIndex("emoticon_time"))
        return emoticon
    }
    /**
     * Loads the helper lazily on first use and caches it in dbHelper for later calls.
     */
    private fun getDbHelper(): DbHelper? {
        if (null == dbHelper) {
            Log.w("EmoticonManager","dbhelper is null get again")
            dbHelper = DbHelper.getDataBaseHelper()
        }
        return dbHelper
    }

    private var dbHelper: DbHelper? = null

    /**
     * Empty strings and absolute local paths come back unchanged. A bare storage key such as
     * "a.gif" goes through getDownloadUrlByKey (or stays as is if that gives null), and any
     * http(s) result then gets its host rewritten.
     */
    private fun resolveUrl(url: String): String {
        if(TextUtils.isEmpty(url)) return url
        if (url.startsWith("/")) return url
        var resultUrl = url
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            resultUrl = FileUtil.getDownloadUrlByKey(url) ?: url
        }
        return replaceUrlHost(resultUrl)
    }
    private fun emoticonColumns(): Array<String> {
        return arrayOf("emoticon_id", "emoticon_location_url",
                "emoticon_time", "emoticon_url")
    }
    // Points known storage hosts at the server's configured download prefix
    private fun replaceUrlHost(url: String): String {
        // With no server configured, the URL is returned unchanged.
        val server = AccountManager.getInstance().server ?: return url
        // The bucket pattern runs first and its output is fed to the qiniu pattern, so a URL
        // matching either one ends up on qiniuDownloadUrlPrefix.
        var fixedUrl = bucketUrlPattern.matcher(url).replaceAll(server.qiniuDownloadUrlPrefix)
        fixedUrl = qiniuUrlPattern.matcher(fixedUrl).replaceAll(server.qiniuDownloadUrlPrefix)
        return fixedUrl
    }

    /**
     * Returns null when no database helper can be obtained, which callers such as initlize treat
     * as "nothing loaded".
     */
    private fun <T> queryList(mapper: DbHelper.RowMapper<T>, sql: String): List<T>? {
        val db = getDbHelper()
        if(null != db) {
            val db = getDbHelper()
            return db?.queryForList(mapper, sql, null)
        } else {
            Log.w("EmoticonManager","query For List is failed for null db helper")
            return null
        }
    }
    /**
     * Uploads to the pre-signed uploadUrl from the token response under the randomized fileName;
     * it runs inside the flatMap, so it executes on the io scheduler.
     */
    private fun uploadToAliyun(fileName:String,file:File,response: Akeychat.GetAliyunfsUploadTokenResponse):
            ObservableSource<UploadFileResult> {
        Log.i("EmoticonManager", "start upload att in thread:" + Thread.currentThread().name)
        return FileUtil.uploadFileToAliyunfs(response.uploadUrl,
                fileName, file,
                null)
    }
    /**
     * Takes the same route as the Aliyun upload, but with the URL from the AWS upload-URL
     * response.
     */
    private fun uploadToAws(fileName: String, file: File, response: Akeychat.GetAWSUploadUrlResponse):
            ObservableSource<UploadFileResult> {
        Log.i("EmoticonManager", "start upload att in thread:" + Thread.currentThread().name)
        return FileUtil.uploadFileToAliyunfs(response.uploadUrl,
                fileName, file,null)
    }
    /**
     * Fetches a token sized to the encrypted file's length, then uploads under the encrypted
     * file's name. On success that name becomes the sticker key passed to handleUpLoadSuccess
     * together with the plain copy (temp). The encrypted file is deleted in both callbacks, and
     * the plain copy only on failure.
     */
    private fun uploadToQiniu(type: RecordType, file: File, manager: EmoticonManager, temp: File, bytes: ByteArray): ByteArray {
        val bucketToken = TokenManager.getSingleton().getFreeQiNiuUploadToken(type, file.length())
        val params = UploadParams()
        params.params = HashMap<String, String>()
        QiniuUploader.putFile(bucketToken,
                file.name,file,
                params,object: QiniuUploadCallback {
            override fun onProcess(uploaded: Long, total: Long) {
                Log.i("EmoticonManager","upload file to qiniu:${uploaded* 100.0f /total}")
            }

            override fun onSuccess(resp: JSONObject) {
                // A null parse result means the response had no usable attachment, so no key is
                // registered and no FlagEvent is posted on that branch.
                val attachment = Attachment.loads(resp)
                if ( null != attachment) {
                    Log.w("EmoticonManager","after upload to qiniu key:${attachment.key}")
                    manager.handleUpLoadSuccess(file.name,temp)
                } else{
                    Log.w("EmoticonManager","after upload to qiniu key is null")
                }
                file.delete()
            }

            override fun onFailure(ex: Exception) {
                ex.printStackTrace()
                Log.d("EmoticonManager","upload failed")
                EventBusUtils.sendEvent(FlagEvent(false))
                temp.delete()
                file.delete()
            }
        })
        return bytes
    }
    private fun consumeQiniuKey(bytes: ByteArray) {

    }
    /**
     * Error route for the Qiniu chain: it logs, posts FlagEvent(false) and deletes both files;
     * upLoadToServer passes the plain copy as temp and the encrypted file as file.
     */
    private fun onUploadError(temp: File, file: File, e1: Throwable) {
        AkeyChatUtils.logException(e1)
        Log.d("EmoticonManager","upload failed")
        if (e1 is TokenException) {
            Log.d("EmoticonManager","upload failed $e1.mResult.description")
        }
        EventBusUtils.sendEvent(FlagEvent(false))
        temp.delete()
        file.delete()
    }

    /**
     * Stores the fid from the token response in the shared ObjectRef before uploading, because
     * SeaweedfsUploadObserver reads it later to name the local copy and the registered key.
     */
    private fun uploadToSeaweedfs(fid: Ref.ObjectRef<String>, file: File, response: Akeychat.GetSeaweedfsUploadTokenResponse): ObservableSource<UploadFileResult> {
        Log.i("EmoticonManager", "start upload att in thread:" + Thread.currentThread().name)
        fid.element = response.fid
        return FileUtil.uploadFileToSeaweedSF(response, file, null, AccountManager.getInstance().accessToken)
    }


    /**
     * Returns -1 when no IQ reply arrives, null when the reply has no result, and otherwise the
     * server's returnCode; handleUpLoadSuccess treats only 0 as success.
     */
    fun addEmoticonIQ(key:String):Int? {
        val iq = FavouriteImageAddIQ(key)
        val result = baseIQRequest(iq)
        return if(result == null) -1
        else (result as FavouriteImageAddIQ).mResponse?.result?.returnCode
    }
    /**
     * Queues the action on MessageManager's database handler instead of this manager's worker, so
     * database changes share that queue.
     */
    fun addEmoticonManagerWork(handler: Action) {
        MessageManager.getInstance().addDBHandler(handler)
    }
    fun addToDam(e: Emoticon) {
        currentEmoticon[e.id] = e
    }

    /**
     * The collector is created before sending so a fast reply cannot be missed. It is cancelled on
     * every exit path to unregister it, and null comes back when the connection is missing or
     * unauthenticated, when sending fails, or when the reply times out or errors.
     */
    fun baseIQRequest(request: IQ): Any? {
        val connection = XMPPConnectionManager.getInstance().connection
        if(null != connection && connection.isAuthenticated) {
            val collector = connection.createStanzaCollector(StanzaIdFilter(request.stanzaId))
            try {
                connection.sendStanza(request)
            } catch (e1: Exception) {
                e1.printStackTrace()
                Log.w("EmoticonManager", "encounter excp(fail) when reset group sign .")
                collector.cancel()
                return null
            }
            try {
                //采用阻塞的方式等待服务器的回复
                val result = collector.nextResult<IQ>(SmackConfiguration.getDefaultReplyTimeout().toLong())
                collector.cancel()
                return result
            } catch (e: Exception) {
                e.printStackTrace()
                collector.cancel()
            }
            return null
        } else {
            Log.w("EmoticonManager", "connection is null or not authenticated sign failed")
            return null
        }
    }

    /**
     * Writes a thumbnail of path to url: a GIF is resized to 150×150, and any other image is
     * scaled so that neither side passes 150. If decoding fails it returns without creating url,
     * and upLoadToServer's exists check then reports failure.
     */
    fun dealEmoticon(path: String, url: String) {
        // Vault paths are first copied to a temp file so the image can be read as a normal File.
        val srcFile: File = if (FileUtil.isVaultPath(path)) {
            FileUtil.copyVaultFileToTemp(path)
        } else {
            File(path)
        }
        if (MediaTypeUtils.isGifImage(srcFile.absolutePath)) {
            val startTime = DateUtils.getRightTime()
            try {
                val nF = File(url)
                FileInputStream(srcFile).use { fi ->
                    FileOutputStream(nF).use { fos -> GifResizer.resizeGif(fi, fos, 150, 150) }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                // A failed resize may leave a partial output file; deleting it lets the fallback
                // below copy the original GIF instead.
                File(url).delete()
            }

            Log.i("EmoticonManager", "cost time is " + (DateUtils.getRightTime() - startTime) + ",for resize gif")
            // Runs after both success and failure, so url always holds either the resized GIF or a
            // copy of the source.
            if(!FileUtil.isFileExist(url)) {
                FileUtil.copyFile(srcFile, url)
            }
        } else {
            val bitmap = FileInputStream(srcFile).use { BitmapFactory.decodeStream(it) }
            if (bitmap == null) {
                Log.w("EmoticonManager", "decode image failed")
                return
            }
            Log.i("EmoticonManager", "bt width is " + bitmap.width + ",bt height is " + bitmap.height)
            // For example, 120×100 is saved as is, while 300×200 goes through reSizeTo150 for its
            // target size before compressBySize.
            if (bitmap.width <= 150 && bitmap.height <= 150) {
                MediaTypeUtils.saveImage(bitmap, url)
            } else {
                val w_h = MediaTypeUtils.reSizeTo150(bitmap.width, bitmap.height)
                val w = w_h[0]
                val h = w_h[1]
                Log.i("EmoticonManager", "target width is " + w + ",height is " + h)
                MediaTypeUtils.saveImage(BitmapUtils.compressBySize(bitmap, w, h), url)
            }
        }
    }
    /**
     * Uses the same return codes as addEmoticonIQ: -1 when there is no reply, otherwise the
     * reply's returnCode or null.
     */
    fun deleteEmoticonIQ(key:ArrayList<String>): Int? {
        val iq = DeleteFavouriteImagesIQ(key)
        val result = baseIQRequest(iq)
        return if(result == null) -1
        else (result as DeleteFavouriteImagesIQ).mResponse?.result?.returnCode
    }
    /**
     * Removes the rows and the matching map entries asynchronously on the database handler queue;
     * the map still holds the ids until that action runs.
     */
    fun deleteEmoticonInfofromDB(ids: List<String>) {
        addEmoticonManagerWork(Action { deleteEmoticonsFromDb(ids) })
    }
    /**
     * Closes the database helper and stops the download worker; dbHelper keeps its reference, so
     * getDbHelper will not reopen it.
     */
    fun destroy() {
        dbHelper?.close()
        worker?.destroy()
        worker = null
    }
    fun downLoadEmoticon(e: Emoticon) {
        worker?.addHandler(Action { downloadEmoticonFile(e) })
    }

    /**
     * Converts a server record: url keeps the raw sourcekey, while localUrl gets the resolved
     * download URL when sourcekey is non-empty. It then queues a download, but it neither inserts
     * the Emoticon into the map nor into the database.
     */
    fun generalEmoticon(c: Akeychat.FavouriteImageInfo): Emoticon {
        val emoticon = Emoticon()
        emoticon.id = c.id
        emoticon.time = c.saveTimestamp
        emoticon.url = c.sourcekey
        var url: String
        if (c.sourcekey.isNotEmpty()) {
            url = c.sourcekey
            if (!TextUtils.isEmpty(url)) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = FileUtil.getDownloadUrlByKey(url) ?: url
                }
            }
            // resolveUrl does its own key-to-URL step, so here it mainly adds the host rewrite for
            // URLs already built above.
            url = resolveUrl(url)
            Log.d("EmoticonManager","lwx url is $url")
            emoticon.localUrl = url
        }
        this.downLoadEmoticon(emoticon)
        return emoticon
    }
    fun getAllEmoticonFromDB(): List<Emoticon>?{
        // Reads every row of the emoticon table; returns null rather than an empty list when no
        // database helper is available.
        return  queryList(DbHelper.RowMapper{ cursor, rowNum -> readEmoticon(cursor, rowNum) },"select * from emoticon")
    }
    /**
     * Returns at once, because the copy and the blocking IQ run in a background doAsync block. The
     * plain file is copied to the emoticon folder under a shortened key unless it already sits
     * there, then the key is registered, and FlagEvent(true) is posted only when the server
     * returns 0.
     */
    fun handleUpLoadSuccess(key:String,temp:File){
        doAsync {
            if (key.isNotEmpty()) {
                val newPath = FileUtil.getEmoticonPath() + MediaTypeUtils.decreaseFileNameLength(key)
                if (newPath != temp.absolutePath){
                    FileUtil.copyFile(temp,newPath)
                }
            }
            val addResult = addEmoticonIQ(key)
            Log.d("EmoticonManager","add result is : " + addResult)
            // -1 (no reply), null (no result) and any non-zero code all count as failure and
            // delete the plain temp copy.
            if(null == addResult || addResult!=0) {
                temp.delete()
                EventBusUtils.sendEvent(FlagEvent(false))
            } else {
                EventBusUtils.sendEvent(FlagEvent(true))
            }
        }
    }
    /**
     * Clears the map before loading, so it holds only database rows afterward; if the query
     * returns null the map stays empty.
     */
    fun initlize() {
        currentEmoticon.clear()
        val emotions = getAllEmoticonFromDB()
        if(null !=emotions) {
            for (e in emotions) {
                currentEmoticon[e.id] = e
            }
        } else {
            Log.d("EmoticonManager", "currentAccount is null")
        }
    }
    /**
     * Returns longArrayOf(-1) when no database helper exists, so callers get a one-element failure
     * marker instead of null.
     */
    fun insert(table: String, content: List<ContentValues>): LongArray? {
        val db = getDbHelper()
        return if(null != db){
            db.insert(table, content)
        } else {
            Log.w("EmoticonManager","db helper is null,insert failed")
            longArrayOf(-1)
        }
    }
    fun removeLocalEmoticon(ids: List<String>) {
        for(id in ids) {
            if (currentEmoticon.containsKey(id)) {
                currentEmoticon.remove(id)
            }  else {
                Log.w("EmoticonManager","currentAccount does not contains $id")
            }
        }
    }
    /**
     * Builds one ContentValues per emoticon and does one batch insert; for 3 emoticons that is 3
     * rows in a single insert call. Each emoticon is put into the map before the insert, so the
     * map is updated even if the insert fails.
     */
    fun saveEmoticonInfoInDB(es: List<Emoticon>): LongArray? {
        val cvs: MutableList<ContentValues> = mutableListOf()
        for(e in es) {
            val cv = ContentValues()
            for (key in emoticonColumns()) {
                when(key) {
                    "emoticon_location_url" -> cv.put(key,e.localUrl)
                    "emoticon_time" -> cv.put(key,e.time)
                    "emoticon_url" -> cv.put(key,e.url)
                    "emoticon_id" -> cv.put(key,e.id)
                }
            }
            cvs.add(cv)
            Log.w("EmoticonManager","insert emoticon "+ cvs.size)
            this.addToDam(e)
        }
        return insert("emoticon",cvs)
    }
    /**
     * Runs on the caller's thread up to the upload: the resize and the encryption are synchronous.
     * Every early failure posts FlagEvent(false). A cloudFS value matching none of the four
     * branches ends the method with no upload and no event.
     */
    fun upLoadToServer(tempPath: String) {
        var sourcePath = tempPath
        if (FileUtil.isVaultPath(tempPath)) {
            sourcePath = FileUtil.copyVaultFileToTemp(tempPath).path
        }
        if (!FileUtil.isFileExist(sourcePath)) {
            Log.d("EmoticonManager","file is not exist")
            EventBusUtils.sendEvent(FlagEvent(false))
            return
        }
        // Prefixing the current milliseconds keeps repeated uploads of the same file from
        // overwriting each other's thumbnail.
        val newPath = FileUtil.getEmoticonPath(System.currentTimeMillis().toString() + "_" + File(sourcePath).name)
        this.dealEmoticon(sourcePath, newPath)
        val type = RecordType.FavouriteImage
        val server = AccountManager.getInstance().server
        val file = File(newPath)
        if (!file.exists()) {
            Log.d("EmoticonManager","copy file failed")
            EventBusUtils.sendEvent(FlagEvent(false))
            return
        }
        // Encrypted copies go into an "ecr" subfolder, so they never share a path with the plain
        // thumbnail that is kept after success.
        val ecr_dir_file = File(FileUtil.getEmoticonPath() + "/ecr" + File.separator)
        if (!ecr_dir_file.exists()) {
            ecr_dir_file.mkdirs()
        }
        val ecrFile = File(ecr_dir_file.absolutePath + "/" + file.name)
        Log.d("EmoticonManager","f path is :${ecrFile.absolutePath},\n" +
                file.absolutePath)
        // The key and iv come from the identity key (see emoticonKeyAndIv), so fetched stickers
        // are decrypted with the same pair.
        val (key, iv) = emoticonKeyAndIv()
        val encrypted = AKeyManager.getInstance().newEncryptFile(file.absolutePath, ecrFile.absolutePath,
                key, iv, null)
        if (!encrypted) {
            Log.d("EmoticonManager","ecr failed")
            EventBusUtils.sendEvent(FlagEvent(false))
            return
        }
        // Shared by reference with uploadToSeaweedfs, which sets it, and SeaweedfsUploadObserver,
        // which reads it; it starts empty and is filled only on the seaweedfs branch.
        val fid = Ref.ObjectRef<String>()
        fid.element = ""
        Log.i("EmoticonManager", "encryption the file " + ecrFile.absoluteFile +
                ",temp file name=" + file.name + " end on " + DateUtils.getCurDateStr())
        when(server.cloudFS){
            "aliyun" ->{
                // The randomized name is both the upload object name and the key later passed to
                // handleUpLoadSuccess; 1000 * 60 * 60 evaluates to 3,600,000.
                val fileName = FileUtil.getRandomFileNameForAliyun(ecrFile.name)
                FileUtil.getAliyunFsUploadResource(fileName, (1000 * 60 * 60).toLong(), "PUT", type
                        , UserManager.getInstance().userMe.name, ChatType.SingleChat, ecrFile.length())
                        .flatMap { response -> uploadToAliyun(fileName,ecrFile,response) }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object:RxObserver<UploadFileResult>(){
                            override fun onError(e: Throwable) {
                                Log.w("EmoticonManager", "upload file:" + fileName + " failed")
                                e.printStackTrace()
                                if (e is TokenException) {
                                    Log.d("EmoticonManager","upload failed $e.mResult.description")
                                }
                                EventBusUtils.sendEvent(FlagEvent(false))
                                // On failure both the plain thumbnail and the encrypted copy are
                                // deleted; on success only the encrypted copy is deleted.
                                file.delete()
                                ecrFile.delete()
                            }

                            override fun onNext(response: UploadFileResult) {
                                Log.d("EmoticonManager","upload success")
                                handleUpLoadSuccess(fileName,file)
                                ecrFile.delete()
                            }
                        })
            }
            "aws" -> {
                val fileName = FileUtil.getRandomFileNameForAliyun(ecrFile.name)
                FileUtil.getS3UploadResource(fileName, (1000 * 60 * 60).toLong(), "PUT", type
                        , UserManager.getInstance().userMe.name, ChatType.SingleChat, ecrFile.length())
                        .flatMap { response -> uploadToAws(fileName,ecrFile,response) }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object:RxObserver<UploadFileResult>(){
                            override fun onError(e: Throwable) {
                                Log.w("EmoticonManager", "upload file:" + fileName + " failed")
                                e.printStackTrace()
                                if (e is TokenException) {
                                    Log.d("EmoticonManager","upload failed $e.mResult.description")
                                }
                                EventBusUtils.sendEvent(FlagEvent(false))
                                file.delete()
                                ecrFile.delete()
                            }

                            override fun onNext(response: UploadFileResult) {
                                Log.d("EmoticonManager","upload success")
                                handleUpLoadSuccess(fileName, file)
                                ecrFile.delete()
                            }
                        })
            }
            "qiniu" ->{
                Log.i("EmoticonManager", "start upload original to QiNiu")
                // Token fetch and upload run inside map on the io scheduler; the callback outcomes
                // are handled inside uploadToQiniu, and only exceptions thrown from it reach
                // onUploadError.
                Flowable.just(key)
                        .subscribeOn(Schedulers.io())
                        .map{bytes -> uploadToQiniu(type, ecrFile, this, file, bytes)}
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({bytes -> this.consumeQiniuKey(bytes)}, {e -> onUploadError(file, ecrFile, e) })
            }
            "seaweedfs"->{
                // The token request is sized to the encrypted file; flatMap records the fid and
                // then uploads, and the observer completes the flow.
                FileUtil.getFreeSeaWeedUploadResource(type, ecrFile.length())
                        .flatMap { response -> uploadToSeaweedfs(fid,ecrFile,response)}
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(SeaweedfsUploadObserver(fid, file, this, ecrFile))
            }
        }
    }





    /**
     * Observer for the seaweedfs upload; sourceFile is the plain thumbnail and emoticonFile the
     * encrypted copy.
     */
    private class SeaweedfsUploadObserver(private val fid: Ref.ObjectRef<String>, private val sourceFile: File,
                            private val manager: EmoticonManager, private val emoticonFile: File) : RxObserver<UploadFileResult>() {
        override fun onError(e: Throwable) {
            Log.w("EmoticonManager", "upload file:" + emoticonFile.name + " failed")
            e.printStackTrace()
            if (e is TokenException) {
                Log.d("EmoticonManager","upload failed $e.mResult.description")
            }
            EventBusUtils.sendEvent(FlagEvent(false))
            sourceFile.delete()
            emoticonFile.delete()
        }

        override fun onNext(response: UploadFileResult) {
            // fid.element was set in uploadToSeaweedfs before the upload began, so by onNext it
            // holds the server's file id.
            val newPath = FileUtil.getEmoticonPath(fid.element)
            FileUtil.copyFile(sourceFile, newPath)
            // handleUpLoadSuccess runs in a background block and may copy sourceFile again under a
            // shortened form of the same fid before registering it with the server.
            manager.handleUpLoadSuccess(fid.element, sourceFile)
            Log.d("EmoticonManager","upload success")
            emoticonFile.delete()
            sourceFile.delete()
        }
    }
}
