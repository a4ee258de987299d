/*
 * Shows an invite QR code for the logged-in user and lets them save it, share it, choose the
 * server it points to and set when it expires. On create it requests the server list. When that
 * call finishes, whether it succeeds or fails, startGenerateQRCode fetches a publish URL and
 * appends a Base64 share-info payload built from currentId, expiredTime and the auto-add checkbox.
 * That string is rendered to a bitmap, stored in qrBitmap and displayed only once a
 * QrCodeGeneratedEvent comes back through EventBus on the main thread. Changing the server, the
 * expiry or the checkbox regenerates the code, and the chosen server id is saved per username in
 * AppLoginDBHelper.
 */
package ak.im.ui.activity

import ak.app.ActionConstant
import ak.application.AKApplication
import ak.im.R
import ak.im.loginDB.AppLoginDBHelper
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.view.ServerListAdapter
import im.utils.AkeyChatUtils
import im.utils.DateUtils
import im.utils.EventBusUtils
import im.utils.FileUtil
import im.utils.HttpURLTools
import im.utils.Log
import im.utils.MediaTypeUtils
import im.utils.QrCodeUtils
import im.utils.StringUtils
import im.utils.WeChatShareHelper
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import api.PublishApi
import api.ServerListApi
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.asim.protobuf.Akeychat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.contrarywind.view.WheelView
import codec.Base64Codec
import codec.ByteUtil
import app.crypto.Md5Util
import retrofit2.converter.gson.GsonConverterFactory
import events.QrCodeGeneratedEvent
import event.ToastEventFactory
import flavor.FlavorUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.invitecode_layout.*
import app.rx.RxObserver
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import retrofit2.Retrofit
import app.util.ViewUtils
import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**
 * 邀请码界面
 */
class InviteCodeActivity : SwipeBackActivity() {

    var needShowChange: Boolean = false
    /**
     * 3,600,000 ms divided by 2 gives 1,800,000 ms, the default lifetime that init() adds to the
     * current time.
     */
    private val EXPIRESDURATION = 3600000L / 2 // 半小时

    /**
     * Absolute expiry timestamp in milliseconds, or -1 for a code that never expires; it is
     * encoded into the share info and shown under the QR code.
     */
    private var expiredTime = -1L

    /**
     * Created during construction, before the activity is attached to a context, so it takes its
     * context from AppContextHolder; it stores the chosen server id under key.
     */
    val mmkv: AppLoginDBHelper = AppLoginDBHelper(app.ids.AppContextHolder.get())
    /**
     * Server id written into both discover fields of the share info and sent with the server-list
     * request; it starts as the stored choice or the current enterprise id.
     */
    var currentId: String? = null
    /**
     * Filled by requestServerList with the main server first, then any acceleration servers;
     * showServerDialog builds its rows from it.
     */
    var serverList: ArrayList<String> = arrayListOf()
    /**
     * Set only when QR generation emits a bitmap; non-null lets saveQrCode proceed and
     * onEventMainThread display it, and onDestroy recycles it.
     */
    private var qrBitmap: Bitmap? = null

    /**
     * Restyles the title bar whenever the security-mode broadcast arrives, because the colors
     * depend on AKeyManager.isSecurity().
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ActionConstant.ACTION_SECURITY_CHANGED.equals(intent.getAction())) {
                updateTitleStyle()
            }
        }
    }

    /**
     * Runs at construction, before onCreate; a missing or empty stored value falls back to the
     * current enterprise id, so currentId is set before requestServerList sends it.
     */
    init {
        val byKey = mmkv.get(key)
        currentId =
            if (byKey == null || byKey.isEmpty()) {
                EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseID
            } else {
                mmkv.get(key)
            }
    }

    companion object {
        val TAG = "InviteCodeActivity"
        /**
         * Computed on each read, so it always follows the username logged in at that moment.
         */
        val key get() = TAG + AppConfigManager.getInstance().getUsername()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.invitecode_layout)
        val intentFilter = IntentFilter()
        intentFilter.addAction(ActionConstant.ACTION_SECURITY_CHANGED)
        // Registered here and unregistered in onDestroy; the two calls must stay paired, since
        // unregistering a receiver that was never registered throws.
        registerReceiver(receiver, intentFilter)
        // This registration is what lets onEventMainThread receive the QrCodeGeneratedEvent posted
        // after generation.
        EventBus.getDefault().register(this)
        // init() runs before requestServerList because it sets expiredTime, which
        // buildShareContent reads later.
        init()
        requestServerList()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        unregisterReceiver(receiver)
        // Releases the generated bitmap's pixels; qrBitmap must not be drawn after this.
        qrBitmap?.recycle()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Running init() again resets expiredTime to thirty minutes from now and reattaches the
        // listeners, but it does not regenerate the code by itself.
        init()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun onResume() {
        super.onResume()
        refreshView()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * A recreated activity closes itself instead of rebuilding from saved state.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        finish()
    }

    private fun init() {
        tv_title_back?.let {
            it.setOnClickListener {
                finish()
            }
        }
        qr_code_img?.let {
            // Long-pressing the QR image saves it the same way the save buttons do; returning true
            // consumes the event.
            it.setOnLongClickListener {
                saveQrCode()
                return@setOnLongClickListener true
            }
        }
        // The checkbox state is encoded as autoAddFriend and also selects the suggestion wording,
        // so every toggle rebuilds both the text and the QR code.
        is_add_auto.setOnClickListener {
            check.isChecked = !check.isChecked
            tv_invite_code_suggest.setText(buildSuggestText())
            startGenerateQRCode()
        }
        // Default expiry is the time from DateUtils.getRightTime() plus 1,800,000 ms, so 10:00:00
        // becomes 10:30:00.
        expiredTime =
            DateUtils.getRightTime() + EXPIRESDURATION
        setupClickListeners()
        current_server_id.text = currentId
        change_server.setOnClickListener {
            showServerDialog()
        }
    }

    private fun setupClickListeners() {
        btn_save.setOnClickListener { saveQrCode() }
        btn_save_bp.setOnClickListener { saveQrCode() }
        btn_share.setOnClickListener { shareQrCode() }
        iv_set_time.setOnClickListener { showExpiryDialog() }

        // Only the _bp save row is left visible; the other row is hidden.
        ll_save_transmit.setVisibility(View.GONE)
        ll_save_transmit_bp.setVisibility(View.VISIBLE)
    }

    /**
     * Called from the broadcast receiver and from refreshView, so the title bar follows security
     * mode both when it changes and on resume.
     */
    private fun updateTitleStyle() {
        val titleBar: View = this@InviteCodeActivity.findViewById(R.id.main_head)
        if (AKeyManager.isSecurity()) {
            titleBar.setBackgroundColor(resources.getColor(R.color.sec_title_unpress))
            val titleBack = findViewById<TextView>(R.id.tv_title_back)
            titleBack.setBackgroundResource(R.drawable.sec_title_selector)
        } else {
            titleBar.setBackgroundColor(resources.getColor(R.color.unsec_title_unpress))
            val titleBack = findViewById<TextView>(R.id.tv_title_back)
            titleBack.setBackgroundResource(R.drawable.unsec_title_selector)
        }
    }

    private fun saveQrCode() {
        try {
            // Nothing is saved until a QR code has been generated; the image written is a capture
            // of the whole cv_invite_code card, not qrBitmap alone.
            if (qrBitmap != null) {
                val bitmap = captureView(cv_invite_code) // 截取背景和内容区域
                val filePath = FileUtil.getSaveAttachImagePath()
                val saveDir = File(filePath)
                if (!saveDir.exists()) {
                    saveDir.mkdirs()
                }
                // The path is <save dir>/<MD5 of the user's name>-invitecode-<timestamp>.png, and
                // the timestamp has one-second resolution.
                val fileName = "${saveDir}/${
                    Md5Util.MD5Encode(
                        UserManager.getInstance().getUserMe().name
                    )
                }-invitecode-" +
                        "${DateUtils.getCurDateStr("yyyy-MM-dd-HH-mm-ss")}.png"
                MediaTypeUtils.saveImage(bitmap, fileName, false)
                // Asks the media scanner to index the new file so it shows up in gallery apps.
                MediaScannerConnection.scanFile(context, arrayOf(fileName), null, null)
                getIBaseActivity().showToast(getString(R.string.image_save_success).substring(2))
            }
        } catch (e: Exception) {
            // Any failure while capturing or writing is logged and reported with the failure
            // toast.
            AkeyChatUtils.logException(e)
            getIBaseActivity().showToast(getString(R.string.qr_code_save_fail))
        }
    }

    @SuppressLint("CheckResult")
    private fun shareQrCode() {
        // 截取一张图片，然后把这张图片分享
        val bitmap = captureView(cv_invite_code)
        // In the "pro" flavor the capture is written to the app cache on a background thread and
        // the file path is shared from the UI thread; other flavors pass the bitmap to the share
        // helper in memory.
        if (FlavorUtils.isFlavor("pro")) {
            doAsync {
                val fileName = FileUtil.getAKCachePath(this@InviteCodeActivity) +
                        System.currentTimeMillis() + ".jpg"
                MediaTypeUtils.saveImage(bitmap, fileName)
                runOnUiThread {
                    AkeyChatUtils.shareToPhone(
                        fileName, this@InviteCodeActivity
                    )
                }
            }
        } else {
            WeChatShareHelper(
                this, context, 1,
                bitmap
            ).startShare(true, "")
        }
    }

    private fun showServerDialog() {
        // Set to true once the saved id in history matches a listed server; if it stays false, the
        // fallback below runs.
        var changeServer = false
        val history = currentId
        val view =
            layoutInflater.inflate(R.layout.change_server_dialog, null)
        val lLout_server_parent = view.findViewById<LinearLayout>(R.id.parentLayout)
        val listView = lLout_server_parent.findViewById<ListView>(R.id.listView)
        // Up to three servers are inflated as plain rows into the parent layout, with the ListView
        // hidden; more than three are shown through ServerListAdapter in the ListView.
        if (serverList.size <= 3) {
            ViewUtils.gone(listView)
            for (i in 0..serverList.size - 1) {
                val itemView =
                    layoutInflater.inflate(R.layout.change_server_dialog_item, null)
                val serverImage = itemView.findViewById<ImageView>(R.id.server_img)
                val choose = itemView.findViewById<ImageView>(R.id.choose)
                val serverName = itemView.findViewById<TextView>(R.id.server_name)
                // Every row shows the current enterprise's logo, with beep_server as the fallback
                // image.
                GlideImageManager.getInstance().displayImage(
                    EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseLogoUrl,
                    R.drawable.beep_server, serverImage
                )
                serverName.text = serverList[i]
                // The row's tag carries its server id, which the click handler reads back.
                itemView.tag = serverName.text.toString()
                if (history == serverName.text) {
                    ViewUtils.visible(choose)
                    changeServer = true
                } else {
                    ViewUtils.gone(choose)
                }
                // Picking a row saves the id under key, closes the dialog, updates currentId and
                // its label, then regenerates the QR code so the new server is encoded.
                itemView.setOnClickListener {
                    run {
                        val tag = it.tag.toString()
                        Log.i(TAG, "view tag is $tag")
                        mmkv.put(key, tag, 0)
                        getIBaseActivity().dismissFullWindowDialog()
                        currentId = tag
                        current_server_id.text = currentId
                        startGenerateQRCode()
                    }
                }
                lLout_server_parent.addView(itemView)
            }
        } else {
            ViewUtils.visible(listView)
            var adapter = ServerListAdapter(this, serverList, currentId)
            listView.adapter = adapter
            listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val tag = view?.tag.toString()
                    Log.i(TAG, "view tag is $tag")
                    mmkv.put(key, tag, 0)
                    getIBaseActivity().dismissFullWindowDialog()
                    currentId = tag
                    current_server_id.text = currentId
                    startGenerateQRCode()
                }
            })
            // In the list case, the adapter's matched flag decides whether currentId was among the
            // servers.
            changeServer = adapter.matched
        }
        // When the stored id matched no server, the first child of the parent layout is marked and
        // relabelled with the login enterprise id, which becomes currentId and is saved; any
        // exception here is only printed, and the dialog is still shown.
        if (!changeServer) {
            try {
                Log.i(TAG, "history $currentId is lost,change to login server")
                // 历史服务器不存在，默认显示成登录服务器
                val child = lLout_server_parent.getChildAt(0)
                val choose = child.findViewById<ImageView>(R.id.choose)
                ViewUtils.visible(choose)
                currentId = EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseID
                child.findViewById<TextView>(R.id.server_name).text = currentId
                mmkv.put(key, currentId, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The dialog appears only after the rows and any fallback are set up.
        getIBaseActivity().showFullWindowDialog(view)
    }

    private fun refreshView() {
        // Returns early when no user is loaded, leaving the nickname, the suggestion text and the
        // title style untouched.
        val userMe = UserManager.getInstance().userMe
        if (userMe == null) {
            Log.w(TAG, "user me is null")
            return
        }
        val nickName = userMe.nickName
        if (nickName != null) {
            nick_name_txt!!.text = nickName
        }
        // Rebuilt on every resume so the wording follows the current nickname and checkbox state.
        tv_invite_code_suggest?.setText(buildSuggestText())
        updateTitleStyle()
    }

    private fun startGenerateQRCode() {
        // The gender default is used only as Glide's error image; with no thumbnail URL, the
        // avatar view is left as it is.
        var defaultHeadImageId = R.drawable.ic_default_male
        val userMe = UserManager.getInstance().userMe
        var headImgThumb: String? = null
        if (userMe != null) {
            headImgThumb = userMe.headImgThumb
            if ("Female" == userMe.gender) {
                defaultHeadImageId = R.drawable.ic_default_female
            }
        }
        if (!headImgThumb.isNullOrEmpty()) {
            val url = AkeyChatUtils.getDownloadUrl(headImgThumb)
            val requestOptions = RequestOptions()
            requestOptions.error(defaultHeadImageId)
            Glide.with(this)
                .asBitmap()
                .load(url)
                .apply(requestOptions)
                .into(avatar_img)
        }
        val sb = StringBuilder()
        sb.append("https://")
        sb.append(AppConfigManager.getInstance().getOssCenterHost())
        val queryPublishUrlRequest: Observable<PublishApi.PublishResult>
        try {
            val okHttpClientBuilder: OkHttpClient =
                HttpURLTools.getOkHttpClientBuilder(
                    sb.toString(),
                    AppConfigManager.getInstance().getAccessToken(),
                    false
                )
                    .build()
            val retrofit = Retrofit.Builder()
                .baseUrl(sb.toString())
                .client(okHttpClientBuilder)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            val service = retrofit.create(PublishApi::class.java)
            val queryMap = HashMap<String, String>()
            queryMap.put("device_type", "Android")
            queryMap.put("module", "")
            queryMap.put("product_type", "luobo")
            queryMap.put("device_type", "Android")
            queryMap.put("language", ByteUtil.getLanguage())

            val version = AppConfigManager.getInstance().getBigVersion()
            queryMap.put("version", version)
            queryMap.put(
                "server_id",
                AppConfigManager.getInstance().getServer().enterpriseId
            )
            queryPublishUrlRequest = service.getPublishUrl(
                queryMap
            )
            // Only a response with code 0 becomes a QR bitmap; any other code is turned into an
            // error, so onError shows the network toast.
            queryPublishUrlRequest.observeOn(Schedulers.io())
                .flatMap {
                    if (it.code == 0)
                        return@flatMap QrCodeUtils.getQRCode(buildShareContent(it.publishinfo.publishurl))
                    else
                        return@flatMap Observable.error<Bitmap>(Throwable())
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : RxObserver<Bitmap>() {
                    // The progress dialog opens as soon as the request is subscribed and closes in
                    // both onNext and onError.
                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        getIBaseActivity().showPGDialog(
                            null, getString(R.string.please_wait), true
                        )
                    }

                    override fun onNext(it: Bitmap) {
                        getIBaseActivity().dismissPGDialog()
                        // The bitmap is kept in the field and displayed through an EventBus round
                        // trip that onEventMainThread handles on the main thread.
                        qrBitmap = it
                        if (qrBitmap != null) {
                            EventBus.getDefault().post(
                                QrCodeGeneratedEvent()
                            )
                        } else {
                            Log.w(TAG, "bitmap is null ")
                            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(R.string.internet_bad)))
                        }
                    }

                    override fun onError(e: Throwable) {
                        getIBaseActivity().dismissPGDialog()
                        e.printStackTrace()
                        Log.w(TAG, "onError " + e.message)
                        EventBusUtils.sendEvent(
                            ToastEventFactory.newToastEvent(
                                StringUtils.getStrByResId(
                                    R.string.internet_bad
                                )
                            )
                        )
                    }

                    override fun onComplete() {}
                })
        } catch (e: Exception) {
            // Catches exceptions thrown while building the client or the request; errors raised
            // during the request itself go to onError instead.
            Log.e(TAG, "startGenerateQRCode exception")
            AkeyChatUtils.logException(e)
        }
    }

    /**
     * Builds the string the QR code encodes: the publish URL with a shareinfo parameter holding a
     * Base64-encoded QRCodeShareInfo protobuf.
     */
    private fun buildShareContent(publishUrl: String): String {
        val shareBuilder = Akeychat.QRCodeShareInfo.newBuilder()
        // Both discover fields carry the same server id.
        shareBuilder.discoverId = currentId
        shareBuilder.discoverhost = currentId
        shareBuilder.expiredtime = expiredTime
        shareBuilder.shareuser = UserManager.getInstance().getUserMe().jid
        shareBuilder.autoAddFriend = check.isChecked
        val encodeBytes = Base64Codec.encodeBytes(shareBuilder.build().toByteArray())
        // The separator depends on whether the URL already has a query: a URL ending in ?a=1 gets
        // &shareinfo=..., and one with no query gets ?shareinfo=....
        var withAnd = false
        try {
            val uri = Uri.parse(publishUrl)
            val query = uri.query
            withAnd = !query.isNullOrEmpty() or withAnd
        } catch (e: Throwable) {
            // If parsing throws, a '?' anywhere after the first character is taken to mean a query
            // already exists.
            val indexOfQuery = publishUrl.indexOf('?')
            withAnd = (indexOfQuery > 0) or withAnd
        }
        val realUrl = if (withAnd) {
            "$publishUrl&shareinfo=$encodeBytes"
        } else {
            "$publishUrl?shareinfo=$encodeBytes"
        }
        Log.d(TAG, "The invite code content is1 $realUrl \n ${shareBuilder}")
        return realUrl
    }

    @SuppressLint("CheckResult")
    private fun requestServerList() {
        // The progress dialog stays up until one of the callbacks runs, and both callbacks end by
        // generating the QR code, so generation waits for the server choice to settle.
        getIBaseActivity().showPGDialog(R.string.waiting)
        AkeyChatUtils.baseApi(true).create(ServerListApi::class.java).getServerList(currentId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                getIBaseActivity().dismissPGDialog()
                if (it.return_code == 0) {
                    // The switch controls are hidden only when the server reports main_server and
                    // currentId still equals the login enterprise id; otherwise they are shown.
                    if ("main_server" == it.current_server && EnterpriseManager.getInstance()
                            .getCurrentEnterpriseInfo().enterpriseID == currentId
                    ) {
                        ViewUtils.gone(change_server)
                        ViewUtils.gone(deliver)
                    } else {
                        ViewUtils.visible(change_server)
                        ViewUtils.visible(deliver)
                        // If no choice has been stored, the main server id from the response
                        // replaces the enterprise id taken in the init block.
                        if (!it.main.isNullOrEmpty()) {
                            // 假如没有历史记录，使用主服务器id
                            val byKey = mmkv.get(key)
                            if (byKey == null || byKey.isEmpty()) {
                                currentId = it.main
                                current_server_id.setText(currentId)
                            }
                        }
                    }
                    // The list is rebuilt on every response: main server first, then the
                    // acceleration servers in response order.
                    serverList.clear()
                    serverList.add(it.main)
                    if (it.acceleration_server.size > 0) {
                        serverList.addAll(it.acceleration_server)
                    }
                } else {
                    // A non-zero return code, like a failed request, hides the switch controls and
                    // leaves currentId unchanged.
                    ViewUtils.gone(change_server)
                    ViewUtils.gone(deliver)
                }
                startGenerateQRCode()
            }, {
                getIBaseActivity().dismissPGDialog()
                Log.e(TAG, "getServerListData failed,error is ${it.message}")
                it.printStackTrace()
                ViewUtils.gone(change_server)
                ViewUtils.gone(deliver)
                startGenerateQRCode()
            })
    }

    /**
     * Returns the suggestion text shown under the QR code. The checked state fills its template
     * with name, app name, app name, name, and the unchecked state fills its template with name,
     * app name, app name; a missing user gives an empty name.
     */
    private fun buildSuggestText(): String {
        val userMe = UserManager.getInstance().userMe
        var userName = ""
        if (userMe == null) {
            Log.w(TAG, "user me is null")
        } else {
            userName = userMe.nickName ?: ""
        }
        val resultMessage = when {
            check.isChecked ->
                String.format(
                    getString(R.string.invite_code_suggest),
                    userName,
                    AKApplication.getAppName(),
                    AKApplication.getAppName(),
                    userName
                )
            else ->
                String.format(
                    getString(R.string.invite_code_suggest_with_add_friend),
                    userName, AKApplication.getAppName(), AKApplication.getAppName()
                )
        }

        return resultMessage
    }

    private fun showExpiryDialog() {
        val view = layoutInflater.inflate(R.layout.date_pick_view, null)
        // Tapping the dialog root, the empty area or Cancel closes the dialog without changing the
        // expiry.
        view.setOnClickListener { getIBaseActivity().dismissFullWindowDialog() }
        getIBaseActivity().showFullWindowDialog(view)
        val viewGroup = view as ViewGroup
        // Day wheel: indexes 0 to 30 are whole days, and index 31 is the never-expires entry, 32
        // items in all.
        val day = ArrayList<String>()
        for (i in 0..30) {
            day.add(String.format(getString(R.string.invite_code_expired_time_day), i))
        }
        day.add(getString(R.string.invite_code_expired_time_forever))
        val dayAdapter = DayWheelAdapter(day)
        val hour = ArrayList<String>()
        // The hour wheel holds 0 to 23 and the minute wheel 0 to 59, so each wheel's index equals
        // its value.
        for (i in 0 until 24) {
            hour.add(String.format(getString(R.string.invite_code_expired_time_hour), i))
        }
        val hourAdapter = HourWheelAdapter(hour)
        val minute = ArrayList<String>()
        for (i in 0 until 60) {
            minute.add(String.format(getString(R.string.invite_code_expired_time_minute), i))
        }
        val minuteAdapter = MinuteWheelAdapter(minute)
        val dayWheel = viewGroup.findViewById<WheelView>(R.id.w1)
        dayWheel.adapter = dayAdapter
        dayWheel.setTextColorCenter(ContextCompat.getColor(this, R.color.blue_3c))
        dayWheel.setTextSize(15f)
        dayWheel.currentItem = 0
        dayWheel.setLineSpacingMultiplier(2.4f)
        dayWheel.setItemsVisible(5)
        val hourWheel = viewGroup.findViewById<WheelView>(R.id.w2)
        hourWheel.setTextColorCenter(ContextCompat.getColor(this, R.color.blue_3c))
        hourWheel.setTextSize(15f)
        hourWheel.adapter = hourAdapter
        hourWheel.currentItem = 0
        hourWheel.setItemsVisible(5)
        hourWheel.setLineSpacingMultiplier(2.4f)
        val minuteWheel = viewGroup.findViewById<WheelView>(R.id.w3)
        minuteWheel.setTextColorCenter(ContextCompat.getColor(this, R.color.blue_3c))
        minuteWheel.setTextSize(15f)
        minuteWheel.setItemsVisible(5)
        minuteWheel.setLineSpacingMultiplier(2.4f)
        minuteWheel.setAdapter(minuteAdapter)
        // Preselected at 0 days, 0 hours and 30 minutes, matching the default expiry.
        minuteWheel.currentItem = 30
        viewGroup.findViewById<View>(R.id.empty_area).setOnClickListener { getIBaseActivity().dismissFullWindowDialog() }
        viewGroup.findViewById<View>(R.id.tv_cancel).setOnClickListener { getIBaseActivity().dismissFullWindowDialog() }
        viewGroup.findViewById<View>(R.id.tv_ensure).setOnClickListener {
            // A zero duration is refused with a toast, and the dialog stays open.
            if (dayWheel.currentItem == 0 && hourWheel.currentItem == 0 && minuteWheel.currentItem == 0) {
                getIBaseActivity().showToast(getString(R.string.invalid_expired_time))
                return@setOnClickListener
            }
            getIBaseActivity().dismissFullWindowDialog()
            // Index 31 stores -1, which is read elsewhere as never expires; otherwise the offset
            // is added to now, so 1 day, 2 hours and 30 minutes adds 86,400,000 + 7,200,000 +
            // 1,800,000 = 95,400,000 ms.
            if (dayWheel.currentItem == 31) {
                expiredTime = -1;
            } else {
                expiredTime =
                    DateUtils.getRightTime() + dayWheel.currentItem * 24 * 3600000L + hourWheel.currentItem * 3600000L + minuteWheel.currentItem * 60000L
            }
            // Regenerates the code so the new expiry is encoded into the share info.
            startGenerateQRCode()
        }
    }

    /**
     * Returns a successful PublishResult (code 0) with a fixed publish URL and no network call, so
     * it passes the code check in startGenerateQRCode.
     */
    fun queryPublishUrlTest(): Observable<PublishApi.PublishResult> {
        val body = PublishApi.PublishResult()
        body.code = 0
        body.message = "success"
        val data = PublishApi.PublishInfo()
        body.publishinfo = data
        data.publishurl = "http://download.example/79816567444"
        return Observable.just(body)
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: QrCodeGeneratedEvent) {
        // Shows the stored bitmap and the expiry line: the never-expires text when expiredTime is
        // -1, otherwise the timestamp formatted with yyyy_mm_dd_hh_mm2.
        if (qrBitmap != null)
        {
            qr_code_img.setImageBitmap(qrBitmap)
            var expiredTimeStr = getString(R.string.invite_code_expired_time_forever)
            if (expiredTime != -1L) {
                expiredTimeStr = DateUtils.getDate(
                    expiredTime,
                    getString(R.string.yyyy_mm_dd_hh_mm2)
                )
            }

            tv_invite_code_expired_time?.let {
                val expiryTime = getString(R.string.invite_code_expired_time)
                val message = String.format(expiryTime,expiredTimeStr)
                it.text = message
            }
        } else {
            Log.w(TAG, "bitmap is null ,not set qrcode")
        }
    }

    /**
     * 截取view，获取图片
     */
    private fun captureView(view: View): Bitmap {
        // The view must already be laid out, because Bitmap.createBitmap throws for a zero width
        // or height; drawing the background first keeps the capture from being transparent behind
        // the content.
        val width = view.width
        val height = view.height
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) //创建一个指定大小的Bitmap对象
        val canvas = Canvas(bitmap)
        val bgDrawable = view.background
        bgDrawable.draw(canvas) //将 View 所支持的 Drawable 画到 Canvas 上
        view.draw(canvas) //将View的内容画到canvas上
        return bitmap
    }
}
