/*
 * Shows the signed-in user's profile and lets them edit it. The user comes from UserManager's
 * userMe, or from the locally stored copy when that is null, and the views are filled from it.
 * Taps open editor activities for a result. onActivityResult writes each returned value onto
 * userMe and posts a ModifyUserInfoEvent that carries a clone taken before the edit. The outcome
 * comes back as a UserUpdateResultEvent, which either redraws the screen or shows a failure toast.
 * An avatar change goes from pick or capture, to crop, to dealPic, which writes image files, runs
 * an image check and uploads two files, committing only when both succeed.
 */
package ak.im.ui.activity

import adapter.GroupAdapter
import adapter.LabelAdapter

import ak.im.callback.FileUploader
import ak.im.callback.UploadCallback

import ak.application.AKApplication
import ak.im.module.User
import ak.im.modules.display_name.OrgDepartmentManger
import ak.im.modules.dlp.DLPManger
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.SyncManager
import ak.im.sdk.manager.UserManager
import ak.im.uitls.AKCCheckPoint
import im.utils.AkeyChatUtils
import im.utils.BitmapFileUtils
import im.utils.EventBusUtils
import im.utils.FileUtil
import im.utils.Log
import im.utils.StringUtils
import im.utils.DateUtils as TimeUtils
import ak.view.AKeyPGDialog
import ak.view.CircleImageView

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.asim.protobuf.Akeychat
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager

import event.DlpSupportEvent
import app.event.FeedbackEvent
import event.MyInfoMissingEvent
import app.event.UserQueryStanza
import event.ToastEventFactory
import event.ModifyUserInfoEvent
import event.UserUpdateResultEvent
import event.ProfileRefreshEvent

import app.ext.gone
import app.ext.setTextColorCompat
import app.ext.visible

import io.github.rockerhieu.emojicon.EmojiconTextView

import ak.im.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import kotlin.collections.listOf
import kotlin.collections.mapOf

import io.reactivex.functions.Consumer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * State is kept in fields because the avatar chain spans several callbacks. dealPic fills the
 * file, stream and URL fields, and the uploader callback reads and resets them later. A second
 * avatar change therefore reuses whatever those fields still hold.
 */
class ProfileActivity : SlideBaseActivity() {
    /**
     * Created in initLabelList. It stays null until then, so updateLabels has nowhere to put
     * labels if it runs earlier.
     */
    private var labelAdapter: LabelAdapter? = null
    /**
     * Set by updateUserInfo from userMe or the local database. onActivityResult prefers it as the
     * source of the pre-edit clone, and the email row reads its address from here rather than from
     * userMe.
     */
    private var user: User? = null
    /**
     * Mirrors the id shown in tv_asimid. updateUserInfo and request 52 both overwrite it.
     */
    private var akeyId: String? = null

    /**
     * Does nothing while no dialog has been created yet.
     */
    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    /**
     * Builds a fresh dialog with the avatar-uploading hint each time and replaces the reference.
     * dismissProgressDialog can therefore reach only the most recent one.
     */
    private fun showProgressDialog() {
        progressDialog = AKeyPGDialog(getContext())
        progressDialog!!.setHintText(resources.getString(R.string.avatar_uploading))
    }

    /**
     * Cached by getAvatarTempPath and cleared after both uploads succeed, so the next avatar
     * change asks FileUtil for a new name.
     */
    private var avatarTempPath: String? = null
    /**
     * The decoded crop. After both uploads succeed it becomes userMe.headImg, and the result
     * handler later caches it in Glide's map under the thumb URL.
     */
    private var avatarBitmap: Bitmap? = null
    /**
     * Only ever reset to null, in the upload success path.
     */
    private var tempImagePath: String? = null
    /**
     * Stays null when the temp path is a vault path, because that branch writes through
     * BitmapFileUtils. dealPic then points it at the crop output file instead.
     */
    private var originalAvatarFile: File? = null//原始头像文件
    /**
     * Follows the same vault rule as originalAvatarFile, using the thumb temp name.
     */
    private var thumbAvatarFile: File? = null//缩略图头像文件
    /**
     * Opened only for non-vault paths and closed in dealPic's finally block.
     */
    private var originalStream: OutputStream? = null//原始头像文件输出流，用于写入
    private var thumbStream: OutputStream? = null//缩略图头像文件输出流，用于写入
    private var progressDialog: AKeyPGDialog? = null


    /**
     * Set by onSuccess from the path the uploader reports, and copied onto userMe.headImgOrignal
     * at commit.
     */
    private var originalUrl: String? = null//原始文件的url
    private var thumbUrl: String? = null//缩略图的url

    /**
     * Both flags must be true before the profile change is committed. Commit and onFailure both
     * set them back to false, so the next avatar upload starts from a clean state.
     */
    private var originalUploaded: Boolean? = false
    private var thumbUploaded: Boolean? = false

    /**
     * Index 0 holds the original copy and index 1 the thumb copy. The whole array is handed to
     * FileUploader.
     */
    private val avatarUris = arrayOfNulls<Uri>(2)//原始图。缩略图

    /**
     * Turns a cropped image into two upload files and starts the check-then-upload chain. It
     * decodes the bitmap, writes it as PNG under two temp names, then copies the crop source into
     * two cache files stamped with the time. Next it fetches an image-check token, then checks the
     * original copy. upload() runs when the check passes, when the token code is not 0, or when
     * any step of the chain errors. savedUser is the pre-edit clone sent later with
     * ModifyUserInfoEvent.
     */
    private fun dealPic(imageUri: Uri?, savedUser: User) {
        var avatarUri: Uri? = imageUri
        Log.i("ProfileActivity", "string u1ri :$avatarUri")
        // A null URI falls back to the same crop output file that onActivityResult passes to every
        // crop request.
        if (avatarUri == null) {
            avatarUri = Uri.fromFile(
                File(
                    FileUtil.getImagePickCropAndroidR()
                )
            )
        }
        // If decoding gives null, the non-vault branch throws at bitmap!!. The catch below logs
        // that and moves on to the copy step.
        var bitmap: Bitmap?
        bitmap = if (null == avatarUri) {
            FileUtil.readBitmapFromLocalFile(FileUtil.getImagePickCropAndroidR())
        } else {
            FileUtil.readBitmapFromLocalFile(avatarUri!!)
        }
        avatarBitmap = bitmap
        // Reuses the cached name when request 4 or an earlier call has already created it.
        val imagePickCropPng = getAvatarTempPath()
        val zeroTempName = FileUtil.getAvatarTempImageNameForThumb()
        try {
            // Vault paths are written through BitmapFileUtils, which leaves originalAvatarFile and
            // originalStream untouched. Other paths get a direct FileOutputStream.
            if (FileUtil.isVaultPath(imagePickCropPng)) {
                BitmapFileUtils.saveBitmapFile(bitmap, imagePickCropPng)
            } else {
                originalAvatarFile = File(imagePickCropPng)
                originalStream = FileOutputStream(originalAvatarFile!!)
                bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, originalStream)
            }
            if (FileUtil.isVaultPath(zeroTempName)) {
                BitmapFileUtils.saveBitmapFile(bitmap, zeroTempName)
            } else {
                thumbAvatarFile = File(zeroTempName)
                thumbStream = FileOutputStream(thumbAvatarFile!!)
                // Both temp files receive the same full-size bitmap. PNG is lossless on Android,
                // so the quality value of 100 has no effect.
                avatarBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, thumbStream)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closes whichever of the two stream fields is non-null. These are fields, so they may
            // still hold streams from an earlier call.
            if (null != originalStream || null != thumbStream) {
                try {
                    originalStream?.close()
                    thumbStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
        // Covers the vault case, where no File was assigned. The name and delete calls below need
        // a non-null file.
        if (originalAvatarFile == null) {
            originalAvatarFile = File(FileUtil.getImagePickCropAndroidR())
        }
        if (thumbAvatarFile == null) {
            thumbAvatarFile = File(FileUtil.getImagePickCropAndroidR())
        }
        // Name = cache directory + username + getRightTime() + "_" + file name. For user "user1"
        // and file avatar.png the result is <cache>user1<time>_avatar.png. The thumb path follows
        // the same pattern.
        val originalFilePath = FileUtil.getGlobalCachePath() + AppConfigManager.getInstance().username + TimeUtils.getRightTime() +"_"+ originalAvatarFile!!.name
        val thumbPath = FileUtil.getGlobalCachePath() + AppConfigManager.getInstance().username + TimeUtils.getRightTime() +"_"+ thumbAvatarFile!!.name
        //异常情况处理,uri
        try {
            // The first attempt copies straight from the crop URI into both cache files. If either
            // copy throws, both are retried from the PNG temp files written above.
            FileUtil.copyFile(contentResolver.openInputStream(avatarUri!!), originalFilePath)
            FileUtil.copyFile(contentResolver.openInputStream(avatarUri), thumbPath)
        } catch (e: Exception) {
            Log.i("ProfileActivity", "copyFile failed," + e.message)
            e.printStackTrace()
            try {
                FileUtil.copyFile(File(imagePickCropPng), originalFilePath)
                FileUtil.copyFile(File(zeroTempName), thumbPath)
            } catch (e2: Throwable) {
                Log.i("ProfileActivity", "copyFile2 failed," + e2.message)
                e2.printStackTrace()
                // When both copy attempts fail, the temp files are deleted and a type-1 failure is
                // posted. onEventMainThread turns that into the avatar-failure toast.
                progressDialog?.dismiss()
                originalAvatarFile!!.delete()
                thumbAvatarFile!!.delete()
                EventBus.getDefault().post(UserUpdateResultEvent(false, 1, null))
            }

        }

        // Built here but run later by the check chain, on whichever thread delivers its result. It
        // fills avatarUris, shows the dialog, clones savedUser for the commit event, and then
        // starts FileUploader.
        val upload = {
            val uriOriginal = Uri.fromFile(File(originalFilePath))
            val uriThumb = Uri.fromFile(File(thumbPath))

            avatarUris[0] = uriOriginal
            avatarUris[1] = uriThumb
            Log.i(
                "ProfileActivity",
                File(originalFilePath).exists().toString() + "," + File(thumbPath).exists()
            )
            Log.i("ProfileActivity", "headlwx is " + avatarUris[0] + "8888" + "\n" + avatarUris[1])
            showProgressDialog()
            val userCopy = savedUser.clone()
            val fileUploader = FileUploader(context, avatarUris, object : UploadCallback {
                // Makes sure this uploader posts at most one failure event, even if onFailure
                // fires for both files.
                var hadHint = false
                override fun onProcess(p0: Long, p1: Long) {
                    Log.i("ProfileActivity", "onProgress......")
                }

                // Each call records one file's URL and flag, and commit happens only once both
                // flags are true, in either order. Example: the thumb arrives first, so
                // thumbUploaded is true but originalUploaded is false and nothing is committed.
                // When the original then arrives, both are true and the commit runs.
                override fun onSuccess(numOrder: String?, path: String) {
                    if (numOrder != null) {
                        if (numOrder == "numorder_1") {//原始头像
                            originalUrl = path
                            Log.i("ProfileActivity", "get uplaod avatarUrl origin url:$path")
                            originalUploaded = true
                        } else if (numOrder == "numorder_2") {
                            Log.i("ProfileActivity", "get uplaod avatarUrl thumb url:$path")
                            thumbUrl = path
                            thumbUploaded = true
                        }
                        if (originalUploaded!!) {
                            if (thumbUploaded!!) {
                                //两个文件都上传成功
                                dismissProgressDialog()
                                //删除对应的文件
                                UserManager.getInstance().userMe.headImgOrignal = originalUrl
                                UserManager.getInstance().userMe.headImgThumb = thumbUrl
                                UserManager.getInstance().userMe.headImg = avatarBitmap

                                // Type 1 marks an avatar change. Its UserUpdateResultEvent is
                                // handled by onEventMainThread below, which redraws the screen or
                                // shows the avatar-failure toast.
                                EventBus.getDefault().post(ModifyUserInfoEvent(userCopy, 1))
                                // Only the two temp PNGs are deleted here. The timestamped cache
                                // copies stay where they are.
                                if (originalAvatarFile!!.exists()) {
                                    originalAvatarFile!!.delete()
                                }
                                avatarTempPath = null
                                tempImagePath = null
                                if (thumbAvatarFile!!.exists()) {
                                    thumbAvatarFile!!.delete()
                                }
                                //既然上传成功要删掉
                                originalUploaded = false
                                thumbUploaded = false

                            }
                        }
                    }
                }

                // Clears both flags, so a success already recorded for the other file is
                // discarded. That file's URL field keeps its value until it is overwritten.
                override fun onFailure(throwable: Exception?) {
                    //头像上传失败
                    throwable?.printStackTrace()
                    dismissProgressDialog()
                    originalUploaded = false
                    thumbUploaded = false
                    // Uses !!, which relies on dealPic having made both temp File fields non-null
                    // before upload can run.
                    originalAvatarFile!!.delete()
                    thumbAvatarFile!!.delete()
                    if (!hadHint) {
                        EventBus.getDefault().post(UserUpdateResultEvent(false, 1, null))
                        hadHint = true
                    }
                }
            })
            fileUploader.exec()
        }
        // The original cache copy is the only file sent to the image check. Both copies are
        // uploaded afterwards.
        val file = File(originalFilePath)
        // When called on the main thread, the token request is moved to the io scheduler and its
        // result is delivered on the main thread. From any other thread no scheduler is applied
        // here.
        var curThreadId = Thread.currentThread().id
        var mainId = Looper.getMainLooper().getThread().id
        var observableApiToken = AkeyChatUtils.getCheckApiToken("image");
        if (curThreadId == mainId){
            observableApiToken = observableApiToken.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        }
        observableApiToken.subscribe(Consumer{ t ->
            var code = t.return_code
            // Return code 0 starts the image check. Any other code, for example 3, skips the check
            // and calls upload() directly.
            if (code == 0) {
                try {
                    AkeyChatUtils.checkImage(t,file,file.name)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(Consumer {
                            // Only results 501 and 502 block the upload and show the check-failed
                            // toast. Every other code uploads. Either way the code is logged with
                            // t=1.
                            if ((it.code != 501) && (it.code != 502)) {
                                upload()
                            } else {
                                getIBaseActivity().showToast(R.string.check_failed_hint)
                            }
                            AKCCheckPoint.aliyunLog(mapOf("t" to "1",
                                "res" to it.code.toString()),
                                AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IMG_RECOGNITION.value)
                        },
                        Consumer{
                            it.printStackTrace()
                            upload()
                        }

                        )
                } catch (e: Throwable){
                    e.printStackTrace()
                    upload()
                }
            } else {
                upload()
            }
            // Logged with t=0 on every token result. When the check was started, this runs before
            // the check finishes.
            AKCCheckPoint.aliyunLog(mapOf("t" to "0",
                "res" to t.return_code.toString()),
                AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IMG_RECOGNITION.value)
        },
        Consumer {
            it.printStackTrace()
            upload()
        })
    }

    /**
     * Lazily builds a name keyed by the configured username and reuses it until a successful
     * upload clears it. Request 4 calls this before cropping so the name is fixed early.
     */
    private fun getAvatarTempPath(): String? {
        if (avatarTempPath == null) {
            avatarTempPath =
                FileUtil.getAvatarTempImageName(AppConfigManager.getInstance().username)
        }
        return avatarTempPath
    }

    /**
     * Turns enabled and clickable on or off for nine views according to the forbid flag. Views
     * missing from the layout are skipped. On Android, setOnClickListener makes a view clickable
     * again, so this must run after the listeners in init are attached. The listeners also check
     * the flag themselves.
     */
    private fun updateEditableViews() {
        val enable = !AppConfigManager.getInstance().isForbiddenModifyBasicInfo
        val views = listOf(
            findViewById<TextView>(R.id.tv_asimid),
            findViewById<EmojiconTextView>(R.id.tv_nickname),
            findViewById<TextView>(R.id.tv_location),
            findViewById<TextView>(R.id.tv_cellphone),
            findViewById<LinearLayout>(R.id.ll_akid),
            findViewById<ImageView>(R.id.iv_modify),
            findViewById<TextView>(R.id.tv_signature),
            findViewById<LinearLayout>(R.id.layout_org),
            findViewById<LinearLayout>(R.id.layout_email_address)
        )
        views.forEach {
            it?.isEnabled = enable
            it?.isClickable = enable
        }
    }

    /**
     * Has four outcomes. Without a user it logs and returns. A null label array hides the list and
     * shows the tip. A non-empty array shows the list and hands the labels to the adapter. An
     * empty array shows the tip.
     */
    private fun updateLabels() {
        if (user == null) {
            Log.e("ProfileActivity", "user label is not set mUser == null")
            return
        }

        val tipsTxt: TextView? = findViewById(R.id.tv_labels_unset)
        tipsTxt?.setTextColorCompat(R.color.gray_99)
        if (user?.labelArray == null) {
            findViewById<RecyclerView>(R.id.mRVLabels).gone()
            tipsTxt?.visible()
            Log.w("ProfileActivity", "mUser.getLabelArray() == null ")
            return
        }
        if (user!!.labelArray.isNotEmpty()) {
            findViewById<RecyclerView>(R.id.mRVLabels).visible()
            tipsTxt?.gone()
            // Runs on every refresh. What addData does with labels from earlier refreshes depends
            // on LabelAdapter.
            labelAdapter?.addData(user?.labelArray)
        } else {
            findViewById<RecyclerView>(R.id.mRVLabels).gone()
            tipsTxt?.visible()
        }
    }

    /**
     * A wrapping Flexbox layout lets label chips flow onto further lines. init calls this before
     * updateUserInfo so that updateLabels has an adapter.
     */
    private fun initLabelList() {
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexWrap = FlexWrap.WRAP
        findViewById<RecyclerView>(R.id.mRVLabels).layoutManager = layoutManager
        labelAdapter = LabelAdapter(this@ProfileActivity)
        findViewById<RecyclerView>(R.id.mRVLabels).adapter = labelAdapter
        labelAdapter?.setOnItemClickListener {
            AkeyChatUtils.startLabelActivity(getIBaseActivity())
        }
    }


    /**
     * On RESULT_OK it takes a clone from user, or else from userMe, and returns if neither exists.
     * Each case then writes the new value onto userMe and posts that clone with its own type
     * number. The failure branch at the end only clears the picture-selection flag.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (Activity.RESULT_OK == resultCode) {
            val userSaved = if (user != null) user?.clone() else if (UserManager.getInstance().userMe != null) UserManager.getInstance().userMe.clone()
            else null
            if (null == userSaved) {
                return
            }
            when (requestCode) {
                // region
                1 -> {
                    // data!! means request 1 requires a non-null result intent.
                    val address = data!!.getStringExtra("location")
                    UserManager.getInstance().userMe.region = address
                    Log.d("ProfileActivity", "mod region:" + UserManager.getInstance().userMe)
                    EventBus.getDefault().post(ModifyUserInfoEvent(userSaved, 3))
                }
                // nickname, gender and signature
                2 -> {
                    val nickName = data!!.getStringExtra("nickname")
                    val gender = data.getStringExtra("gender")
                    val remark = data.getStringExtra("remark")
                    val user = UserManager.getInstance().userMe
                    Log.i("ProfileActivity", "nick ${nickName},gender ${gender},remark $remark,\n ${user.nickName},${user.gender},${user.remark}")
                    // A changed nickname posts type 4 once, and updates gender too when the
                    // returned gender is non-empty. With the same nickname, a gender change alone
                    // posts type 4. For example, "Male" to "Female" posts it, and the same nick
                    // and gender post nothing.
                    if (nickName != UserManager.getInstance().userMe.nickName)
                    {
                        if (gender != "") {
                            UserManager.getInstance().userMe.gender = gender
                        }
                        UserManager.getInstance().userMe.nickName = nickName
                        EventBus.getDefault().post(ModifyUserInfoEvent(userSaved, 4))
                    } else {
                        //这里不改名，改性别，那么久需要提交
                        if (UserManager.getInstance().userMe.gender != gender) {
                            UserManager.getInstance().userMe.gender = gender
                            EventBus.getDefault().post(ModifyUserInfoEvent(userSaved, 4))
                        }
                    }
                    // Two special remark strings set or clear is_project_mode in the "simple_data"
                    // preferences, then return. The remark itself is never saved in that case.
                    val spf = getSharedPreferences("simple_data", Context.MODE_PRIVATE)
                    if (remark == "*#*#debug#*#*") {
                        spf.edit().putBoolean("is_project_mode", true).apply()
                        getIBaseActivity().showToast(R.string.enter_project_mode)
                        return
                    } else if (remark == "*#*#undebug#*#*") {
                        spf.edit().putBoolean("is_project_mode", false).apply()
                        getIBaseActivity().showToast(R.string.exit_project_mode)
                        return
                    }
                    // Any change, including clearing the remark to empty, is stored on userMe and
                    // posted with type 2.
                    if (remark != UserManager.getInstance().userMe.remark) {
                        Log.d("ProfileActivity", "mod remark result:" + remark)
                        if (TextUtils.isEmpty(remark)) {
                            UserManager.getInstance().userMe.remark = remark
                            EventBus.getDefault().post(ModifyUserInfoEvent(userSaved, 2))
                        } else {
                            UserManager.getInstance().userMe.remark = remark
                            EventBus.getDefault().post(ModifyUserInfoEvent(userSaved, 2))
                        }
                    }
                }
                // picture chosen for the avatar
                3 -> {
                    if (data != null) {
                        val imageUri = data.data
                        // When the picked content resolves to a file path, it is wrapped in a
                        // FileProvider URI. Otherwise the original URI goes to the cropper. Either
                        // way the crop is written to the shared crop file.
                        val path = FileUtil.getPath(this, imageUri)
                        val newUri = if (path == null || path.isEmpty())
                            imageUri
                        else
                            AkeyChatUtils.getUriByFileProvider(this, File(path))
                        AkeyChatUtils.crop(newUri, Uri.fromFile(File(FileUtil.getImagePickCropAndroidR())), this)
                    }
                }
                4 //拍照
                -> {
                    // The camera writes to AppConfigManager's tempPic, which is exposed through
                    // FileProvider. A null URI means no crop is started.
                    val uri = AkeyChatUtils.getUriByFileProvider(this, File(AppConfigManager.getInstance().tempPic))
                    if (uri != null) {
                        Log.i("ProfileActivity", "crop :$uri")
                        getAvatarTempPath()
                        AkeyChatUtils.crop(
                            uri,
                            Uri.fromFile(File(FileUtil.getImagePickCropAndroidR())),
                            this
                        )
                    }
                }
                // cropped avatar
                AkeyChatUtils.REQUEST_CROP -> {
                    // Cleared whether or not data arrived. A result without data does nothing, and
                    // a result with no URI falls back to the crop file.
                    AKApplication.isSelectingPicture = false
                    if (null != data) {
                        val croppedUri = data.data
                        Log.i("ProfileActivity", "string u1ri :$croppedUri")
                        dealPic(croppedUri ?: Uri.fromFile(File(FileUtil.getImagePickCropAndroidR())), userSaved)
                    }
                }
                // akey id
                52 -> {
                    // Request 52 needs a result intent. A null one throws NullPointerException.
                    if (null == data) {
                        throw NullPointerException()
                    }
                    akeyId = data.getStringExtra("modify_asim_id")
                    // An empty id is ignored. A non-empty one updates the view, both user objects
                    // and the toast, and posts a FeedbackEvent rather than a ModifyUserInfoEvent.
                    // user!! relies on updateUserInfo having set user.
                    if (!TextUtils.isEmpty(akeyId)) {
                        Log.d("ProfileActivity", "asim_id :${akeyId!!}")
                        (findViewById<View>(R.id.tv_asimid) as TextView).text = akeyId
                        findViewById<TextView>(R.id.tv_asimid)?.setTextColorCompat(R.color.black_33)
                        EventBus.getDefault().post(FeedbackEvent("update.akeyid"))
                        user!!.akeyId = akeyId
                        UserManager.getInstance().userMe.akeyId = akeyId
                        onAkeyIdChanged(akeyId)
                        getIBaseActivity().showToast(R.string.set_asimid_ok)
                    }
                }
                // Codes 26 to 30 all read "extra_default_content", and a missing intent stores
                // null. Each stores its value on a different userMe field and posts its own type:
                // 24, 25, 32, 33 and 34 in turn.
                26 -> {
                    val email = data?.getStringExtra("extra_default_content")
                    UserManager.getInstance().userMe.emailAddress = email
                    Log.d("ProfileActivity", "mod email:" + UserManager.getInstance().userMe)
                    EventBus.getDefault().post(ModifyUserInfoEvent(userSaved, 24))
                }
                // Follows the same pattern as 26, with type 25.
                27 -> {
                    val weChat = data?.getStringExtra("extra_default_content")
                    UserManager.getInstance().userMe.weChatNick = weChat
                    Log.d("ProfileActivity", "mod wechat:" + UserManager.getInstance().userMe)
                    EventBus.getDefault().post(ModifyUserInfoEvent(userSaved, 25))
                }
                // Follows the same pattern as 26, with type 32.
                28 -> {
                    val bds = data?.getStringExtra("extra_default_content")
                    UserManager.getInstance().userMe.bdsId = bds
                    Log.d("ProfileActivity", "mod bds:" + UserManager.getInstance().userMe)
                    EventBus.getDefault().post(ModifyUserInfoEvent(userSaved, 32))
                }
                // Follows the same pattern as 26, with type 33.
                29 -> {
                    val thuraya = data?.getStringExtra("extra_default_content")
                    UserManager.getInstance().userMe.thurayaId = thuraya
                    Log.d("ProfileActivity", "mod thuraya:" + UserManager.getInstance().userMe)
                    EventBus.getDefault().post(ModifyUserInfoEvent(userSaved, 33))
                }
                // Follows the same pattern as 26, with type 34.
                30 -> {
                    val wa = data?.getStringExtra("extra_default_content")
                    UserManager.getInstance().userMe.whatsAppId = wa
                    Log.d("ProfileActivity", "mod whatsapp:" + UserManager.getInstance().userMe)
                    EventBus.getDefault().post(ModifyUserInfoEvent(userSaved, 34))
                }

            }
        } else {
            when (requestCode) {
                // Cancelled crop, camera or picker results still clear the selection flag that
                // request REQUEST_CROP clears on success.
                AkeyChatUtils.REQUEST_CROP, 4, 3 -> {
                    AKApplication.isSelectingPicture = false
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        getIBaseActivity().requestFullScreenAndLayoutStable(false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // Registration has to happen before any event this screen listens for can arrive.
        // onDestroy undoes it.
        EventBusUtils.register(this)
        init()
    }

    /**
     * Attaches every listener, then runs initLabelList, updateUserInfo and refreshExtraInfo in
     * that order. updateUserInfo needs the label adapter, and its call to updateEditableViews must
     * come after the listeners are attached.
     */
    private fun init() {
        initTitleBar()
        val cellphoneTxt = findViewById<LinearLayout>(R.id.layout_cellphone)
        // Needs both permission to edit and the SMS service. It starts the phone editor without
        // asking for a result, so the screen depends on refresh events to show the new number.
        cellphoneTxt.setOnClickListener {
            if (AppConfigManager.getInstance().isForbiddenModifyBasicInfo) {
                return@setOnClickListener
            }
            if (!AppConfigManager.isSupportSmsService()) {
                Log.w("ProfileActivity", "sms service is off")
                return@setOnClickListener
            }
            startActivity(Intent(this@ProfileActivity, ModifyPhoneActivity::class.java))
        }
        // Label and value taps are forwarded through performClick, so the row's own checks apply
        // once.
        findViewById<TextView>(R.id.tv_cellphone_label)?.setOnClickListener {
            findViewById<LinearLayout>(R.id.layout_cellphone)?.performClick()
        }
        findViewById<TextView>(R.id.tv_cellphone)?.setOnClickListener {
            findViewById<LinearLayout>(R.id.layout_cellphone)?.performClick()
        }
        // Opens the image chooser. Its results come back here as requests 3 and 4.
        findViewById<CircleImageView>(R.id.iv_avatar)?.setOnClickListener {
            AkeyChatUtils.showDialogChooseImage(getIBaseActivity())
        }
        // Shared by the signature, the edit icon and the edit row. It passes mod_type 2 and the
        // current nickname, gender and remark, sending a null gender or empty remark as "". The
        // result is handled as request 2.
        val listener = View.OnClickListener {
            if (AppConfigManager.getInstance().isForbiddenModifyBasicInfo) {
                Log.w("ProfileActivity", "forbidden modify basic info")
                return@OnClickListener
            }
            val user = UserManager.getInstance().userMe
            if (user == null) {
                Log.w("ProfileActivity", "user me is null-nick")
                return@OnClickListener
            }
            val intent = Intent()
            intent.setClass(context!!, UserInfoModActivity::class.java)
            intent.putExtra("mod_type", 2)
            intent.putExtra("nickname", user.nickName)
            intent.putExtra(
                "gender",
                if (user.gender == null) "" else user.gender
            )
            val remark = user.remark
            val remarkText = if (!TextUtils.isEmpty(remark)) remark else ""
            intent.putExtra("from_name", user.name)
            intent.putExtra("remark", remarkText)
            startActivityForResult(intent, 2)
        }
        findViewById<LinearLayout>(R.id.layout_org)?.setOnClickListener{
            if (AppConfigManager.getInstance().isForbiddenModifyBasicInfo) {
                return@setOnClickListener
            }
            AkeyChatUtils.startOrgEditActivity("set_department", this)
        }
        findViewById<LinearLayout>(R.id.layout_label)?.setOnClickListener{
            AkeyChatUtils.startLabelActivity(getIBaseActivity())
        }
        findViewById<TextView>(R.id.tv_label_label)?.setOnClickListener {
            findViewById<LinearLayout>(R.id.layout_label)?.performClick()
        }
        findViewById<RecyclerView>(R.id.mRVLabels)?.setOnClickListener {
            findViewById<LinearLayout>(R.id.layout_label)?.performClick()
        }
        findViewById<TextView>(R.id.tv_signature)?.setOnClickListener(listener)
        findViewById<ImageView>(R.id.iv_modify)?.setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.rl_to_edit)?.setOnClickListener(listener)
        // The location row starts hidden. Its listener still opens the province picker under
        // request 1 if performClick reaches it.
        findViewById<LinearLayout>(R.id.layout_location)?.gone()
        findViewById<LinearLayout>(R.id.layout_location)?.setOnClickListener {
            val user = UserManager.getInstance().userMe
            if (user == null) {
                Log.w("ProfileActivity", "user me is null-region")
                return@setOnClickListener
            }
            val intent = Intent()
            intent.setClass(context!!, LocationProvinceActivity::class.java)
            val region = user.region
            intent.putExtra("location", if (region == null) "" else region)
            startActivityForResult(intent, 1)
        }
        findViewById<TextView>(R.id.tv_location_label)?.setOnClickListener {
            findViewById<LinearLayout>(R.id.layout_location)?.performClick()
        }
        findViewById<TextView>(R.id.tv_location)?.setOnClickListener {
            findViewById<LinearLayout>(R.id.layout_location)?.performClick()
        }
        // Needs permission to edit, and passes the user's jid. The result comes back as request
        // 52.
        findViewById<LinearLayout>(R.id.ll_akid)?.setOnClickListener {
            if (AppConfigManager.getInstance().isForbiddenModifyBasicInfo) {
                return@setOnClickListener
            }
            val intent = Intent(context, ModifyAsimIdActivity::class.java)
            intent.putExtra("user_jid", UserManager.getInstance().userMe.jid)
            startActivityForResult(intent, 52)
        }
        findViewById<TextView>(R.id.tv_asimidlabel)?.setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_akid)?.performClick()
        }
        findViewById<TextView>(R.id.tv_asimid)?.setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_akid)?.performClick()
        }
        // This lookup has no null check, so the layout must contain layout_email_address. The
        // current address comes from the user field and is passed along with request code 26.
        findViewById<LinearLayout>(R.id.layout_email_address).setOnClickListener {
            if (AppConfigManager.getInstance().isForbiddenModifyBasicInfo) {
                return@setOnClickListener
            }
            val mail = user?.emailAddress
            UserInfoModActivity.startForResult(this,26,mail)
        }
        findViewById<TextView>(R.id.tv_email_address_label)?.setOnClickListener {
            findViewById<LinearLayout>(R.id.layout_email_address)?.performClick()
        }
        findViewById<TextView>(R.id.tv_email_address)?.setOnClickListener {
            findViewById<LinearLayout>(R.id.layout_email_address)?.performClick()
        }
        // Without a server config the id line is hidden. Otherwise it shows the label followed by
        // the enterprise id.
        if (AppConfigManager.getInstance().server == null) {
            findViewById<TextView>(R.id.server_id).gone()
        } else {
            findViewById<TextView>(R.id.server_id).text =
                "${getString(R.string.login_server_id)} ${AppConfigManager.getInstance().server.enterpriseId}"
        }
        initLabelList()
        updateUserInfo()
        refreshExtraInfo()
    }

    /**
     * Has no body. Request 52 calls it after the id has been updated.
     */
    private fun onAkeyIdChanged(akeyId: String?) {
    }

    private fun isDlpSupported(): Boolean {
        return AppConfigManager.getInstance().isSupportDLP
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    /**
     * Takes the user from userMe, or from the local copy stored under the configured username. If
     * neither exists it sends MyInfoMissingEvent and returns before touching any view. Otherwise
     * it redraws every field. It runs once from init and again on each refresh or success event.
     */
    private fun updateUserInfo() {
        user = UserManager.getInstance().userMe
        if (user == null) {
            Log.w("ProfileActivity", "getUserMe is null so need not update my info.")
            user = UserManager.getInstance().getLocalUserMe(AppConfigManager.getInstance().username)
            if (user == null) {
                Log.w("ProfileActivity", " dbUser is null so need not update my info.")
                EventBusUtils.sendEvent(MyInfoMissingEvent())
                return
            }
        }
        GlideImageManager.getInstance().displayUserAvatar(user, findViewById(R.id.iv_avatar))
        updateDlpIcon(isDlpSupported())
        if (null != user) {
            akeyId = user!!.akeyId
            // TextUtils.isEmpty covers both null and "". A set id is shown in black, and an unset
            // one shows the placeholder in gray.
            if (!TextUtils.isEmpty(akeyId)) {
                if (akeyId!!.isNotEmpty()) {
                    findViewById<TextView>(R.id.tv_asimid).text = akeyId
                    findViewById<TextView>(R.id.tv_asimid)?.setTextColorCompat(R.color.black_33)
                }
            } else {
                findViewById<TextView>(R.id.tv_asimid).text = getString(R.string.asimid_not_set)
                findViewById<TextView>(R.id.tv_asimid)?.setTextColorCompat(R.color.gray_99)
            }
        }
        // A null nickname hides the view. An empty string is still shown.
        if (user!!.nickName == null) {
            findViewById<EmojiconTextView>(R.id.tv_nickname).gone()
        } else {
            val nickameStr = user!!.nickName
            val nickNameTV = findViewById<EmojiconTextView>(R.id.tv_nickname)
            if (null != nickNameTV) {
                nickNameTV.text = nickameStr
                nickNameTV.isSelected = true
            } else {
                Log.w("ProfileActivity", "my nick name txt is null ,so pls check your code")
            }
        }
        findViewById<FrameLayout>(R.id.mFlHead).setBackgroundResource(R.drawable.bg_mine)
        // Gender is compared with the protobuf Sex enum names. Any other value hides the icon. A
        // null gender clears the nickname's compound drawables and leaves iv_sex as it was.
        val gender = user!!.gender
        if (null == gender) {
            findViewById<AppCompatTextView>(R.id.tv_nickname).setCompoundDrawables(null, null, null, null)
        } else {
            if (user!!.gender == Akeychat.Sex.Female.toString()) {
                findViewById<ImageView>(R.id.iv_sex).setImageResource(R.drawable.ic_female_white)
                findViewById<ImageView>(R.id.iv_sex).visible()
            } else if (user!!.gender == Akeychat.Sex.Male.toString()) {
                findViewById<ImageView>(R.id.iv_sex).setImageResource(R.drawable.ic_male_white)
                findViewById<ImageView>(R.id.iv_sex).visible()
            } else {
                findViewById<ImageView>(R.id.iv_sex).gone()
            }
        }
        // Emptiness is decided by getNewGroupData, but the list is filled from user.newGroup. Its
        // visibility follows newGroup's own emptiness. A new GroupAdapter is attached on every
        // refresh.
        val data = OrgDepartmentManger.getNewGroupData(user)
        if (data == null || data.isEmpty())
        {
            findViewById<TextView>(R.id.tv_org)?.apply {
                text = getString(R.string.unset)
            }
            findViewById<TextView>(R.id.tv_org)?.apply {
                setTextColorCompat(R.color.gray_99)
            }
        }
        else {
            findViewById<TextView>(R.id.tv_org)?.apply {
                setTextColorCompat(R.color.black_33)
            }
            val orgAdapter = GroupAdapter(this, false)
            orgAdapter.setOnViewClickListener(OrgItemClickListener())
            findViewById<RecyclerView>(R.id.rv_profile_organization).adapter = orgAdapter
            orgAdapter.addData(user!!.newGroup)

            if(user!!.newGroup.isEmpty())
            {
                findViewById<RecyclerView>(R.id.rv_profile_organization).gone()
            }
            else
            {
                findViewById<RecyclerView>(R.id.rv_profile_organization).visible()
            }
        }
        updateLabels()
        // An empty remark shows the not-set text, which keeps the view's current color.
        if (!StringUtils.isEmptyString(user!!.remark)) {
            //签名
            findViewById<TextView>(R.id.tv_signature)!!.text = user!!.remark
        } else {
            //签名未设置
            findViewById<TextView>(R.id.tv_signature)!!.text = getString(R.string.remark_not_set)
        }
        // Region follows the same set or unset pattern as email, with black for a value and gray
        // for the placeholder.
        if (!StringUtils.isEmptyString(user!!.region)) {
            //地点
            findViewById<TextView>(R.id.tv_location)!!.apply {
                text = user!!.region
                setTextColorCompat(R.color.black_33)
            }
        } else {
            findViewById<TextView>(R.id.tv_location)!!.apply {
                text = getString(R.string.unset)
                setTextColorCompat(R.color.gray_99)
            }
        }
        //设置邮箱地址
        if (user?.emailAddress == null || user?.emailAddress.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_email_address)?.apply {
                text = getString(R.string.unset)
                setTextColorCompat(R.color.gray_99)
            }
        } else {
            findViewById<TextView>(R.id.tv_email_address)?.apply {
                text = user?.emailAddress
                setTextColorCompat(R.color.black_33)
            }
        }
        // The phone text is set as is, and a null phone leaves the TextView empty.
        val cellphone = user?.phone
        AppConfigManager.getInstance().countryCode
        findViewById<TextView>(R.id.tv_cellphone)!!.text = cellphone
        // Applied last so each redraw reapplies the forbid flag.
        updateEditableViews()
        find<View>(R.id.ll_id).gone()
    }

    private fun updateDlpIcon(support: Boolean) {
        // DLPManger decides the icon from the support flag.
        DLPManger.setUserDLPIcon(findViewById<ImageView>(R.id.mIVUserDLP), support)
    }

    private fun refreshExtraInfo() {
    }

    /**
     * The translucent title bar's back button finishes this activity.
     */
    private fun initTitleBar() {
        setTranslucentTitleBar(true)
        findViewById<ImageView>(R.id.iv_back_translucent).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title_main_translucent).text =
            getString(R.string.personal_info)
    }

    /**
     * The progress dialog is always dismissed first. On success it stores the response version
     * code, caches the new avatar bitmap under the thumb URL, reassigns userMe, records the
     * version under "my_public_info" and redraws. On failure, type 1 shows the avatar toast and
     * any other type shows the general one. event.response is read only on success.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserUpdateResultEvent?) {
        dismissProgressDialog()
        if (null == event) {
            return
        }
        val resultType = event.type
        if (event.success) {
            val userMe = UserManager.getInstance().userMe
            if (userMe == null) {
                Log.w("ProfileActivity", "user is null cancel")
                return
            }
            userMe.versionCode = event.response.versioncode
            GlideImageManager.getInstance()
                .addIntoMap(userMe.headImgThumb, userMe.headImg)
            UserManager.getInstance().userMe = userMe //这里更新，然后更新显示即可
            SyncManager.getSingleton().updateSyncInfo("my_public_info", userMe.versionCode)
            updateUserInfo() //更新显示
        } else {
            if (resultType == 1) {
                EventBusUtils.sendEvent(
                    ToastEventFactory.newToastEvent(
                        getString(
                            R.string.update_avatar_fail
                        )
                    )
                )
            } else {
                EventBusUtils.sendEvent(
                    ToastEventFactory.newToastEvent(
                        getString(
                            R.string.update_user_me_fail
                        )
                    )
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(dlpEvent: DlpSupportEvent) {
        updateDlpIcon(dlpEvent.support)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(queryStanza: UserQueryStanza) {
        updateUserInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(queryStanza: ProfileRefreshEvent) {
        updateUserInfo()
    }

    /**
     * Every organisation adapter gets this listener, so taps and delete clicks on organisation
     * items do nothing.
     */
    private class OrgItemClickListener : GroupAdapter.OnViewClickListener
    {
        override fun deleteClick(view: View)
        {
        }

        override fun itemClick(view: View)
        {
        }


    }

    companion object
}
