/*
 * Gates the app's one-time startup on privacy consent, then hands off to the launcher. onResume
 * reads the stored consent flag, and onWindowFocusChanged shows a consent popup when consent is
 * missing. Agreeing sets AKApplication.privacyState to 1, runs startInstantiate and saves the flag
 * under the "agree_privacy" key. startInstantiate does app-wide setup on a background thread, sets
 * AKApplication.initDone and opens the launcher on the main thread, while initAppComponents runs
 * on its own thread. The popup and popupShown fields keep the popup from being built or shown
 * twice.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.BaseABKey
import ak.im.sdk.manager.AppConfigManager
import ak.im.uitls.AKCAppConfiguration
import im.utils.AkeyChatUtils
import im.utils.AppInitializer
import im.utils.FileUtil
import im.utils.Log
import im.utils.ServiceStarter
import im.utils.WeChatShareHelper
import ak.push.AKPushManager
import ak.view.AKeyDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ids.AppContextHolder
import ak.im.R
import codec.ByteUtil
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.tencent.mmkv.MMKV
import crash.CrashHandler
import com.bumptech.glide.request.target.ViewTarget
import app.util.ViewUtils
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.Observable
import flavor.FlavorUtils
import io.reactivex.schedulers.Schedulers
import imageloader.ImageNameGenerator
import me.jessyan.autosize.AutoSize
import me.jessyan.autosize.AutoSizeConfig
import me.weishu.reflection.Reflection
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

class StartActivity :OldActivity(){
    companion object{}
    private var popupShown:Boolean=false
    var popup: PopupWindow?=null

    /**
     * Builds the consent text with four tappable links: user agreement, privacy policy, and two
     * information pages. Each link opens its URL through an ACTION_VIEW intent. Each span's
     * updateDrawState only sets the colour and does not call super, so the links are drawn blue
     * without the default underline.
     */
    private fun buildPrivacyText(): SpannableStringBuilder {
        val privacyText=SpannableStringBuilder()
        val private_user_aggreement=getString(R.string.privacy_user_agreement)
        val private_privacy=getString(R.string.privacy_privacy)
        val private_information_self=getString(R.string.information_self)
        val private_information_other=getString(R.string.information_other)
        val app_name=getString(R.string.app_name)
        val text= getString(R.string.new_privacy_guide,app_name,private_user_aggreement,
            private_privacy, private_information_self,private_information_other)
        privacyText.append(text)
        // privacy_user_agreement
        val agreement_start= text.indexOf(private_user_aggreement)
        val agreement_end=agreement_start+private_user_aggreement.length
        privacyText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.setData( Uri.parse(FlavorUtils.getDefaultUserAgreement()));
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@StartActivity, R.color.blue_3c)
            }

        }, agreement_start, agreement_end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        //privacy_privacy
        val private_start = text.indexOf(private_privacy)
        val private_end = private_start + private_privacy.length;
        privacyText!!.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.setData( Uri.parse( FlavorUtils.getDefaultPrivacy()));
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@StartActivity, R.color.blue_3c)
            }

        }, private_start, private_end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        //information_self
        val information_self_start = text.indexOf(private_information_self)
        val information_self_end = information_self_start + private_information_self.length;
        privacyText!!.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.setData( Uri.parse( AKCAppConfiguration.informationOne()));
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@StartActivity, R.color.blue_3c)
            }

        }, information_self_start, information_self_end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        //information_other
        val information_other_start = text.indexOf(private_information_other)
        val information_other_end = information_other_start + private_information_other.length;
        privacyText!!.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.setData( Uri.parse(AKCAppConfiguration.informationTwo()));
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@StartActivity, R.color.blue_3c)
            }

        }, information_other_start, information_other_end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        return privacyText

    }







    /**
     * Turns off AutoSize's adaptation of sp units, so text sizes in sp are not rescaled by the
     * library.
     */
    private fun configureAutoSize() {
        val unitsManager = AutoSizeConfig.getInstance().unitsManager
        unitsManager.isSupportSP = false
    }

    /**
     * Sets up the global ImageLoader once. LIFO makes the most recently requested images load
     * first, and only one size of each image is kept in the memory cache. Debug logs are written
     * only in debug builds.
     */
    private fun initImageLoader() {
        val threadPriority = 3
        val tasksProcessingType = QueueProcessingType.LIFO
        val config = ImageLoaderConfiguration.Builder(applicationContext)
            .threadPriority(threadPriority)
            .denyCacheImageMultipleSizesInMemory()
            .discCacheFileNameGenerator(ImageNameGenerator())
            .tasksProcessingOrder(tasksProcessingType)
        if (AKApplication.isAppDebug()) {
            config.writeDebugLogs()
        }
        val newconfig = config.build()
        ImageLoader.getInstance().init(newconfig)

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen mode is requested before setContentView so the layout is inflated with it
        // already applied.
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        setContentView(R.layout.activity_start_layout)

    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so a user who already accepted goes straight through. This uses
        // the same key that the agree handler writes. A process started after that agreement has
        // not run the setup yet: it runs first, and opens the launcher when done.
        val shp=getSharedPreferences("agree_privacy", Context.MODE_PRIVATE)
        val agree=shp.getBoolean("agree_privacy",false)
        if(agree)
            if (AKApplication.initDone) gotoLauncher() else startInstantiate()
    }

    /**
     * The activity finishes after starting the launcher, so it does not stay in the back stack.
     */
    fun gotoLauncher(){
        startActivity(Intent(this,AKeyLauncherActivity::class.java))
        finish()
    }


    /**
     * The popup is built on focus gain rather than in onCreate, because showAtLocation needs the
     * decor view to be attached and laid out.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if(!hasFocus)
            return
        @Suppress("SENSELESS_COMPARISON")
        val status=if(AKApplication.privacyState>=0) AKApplication.privacyState!=1
        else !getSharedPreferences("agree_privacy",Context.MODE_PRIVATE).getBoolean("agree_privacy",false)
        if(status&&!popupShown) {
            // The flag is set before the popup is built, so later focus gains do not stack more
            // popups. The catch resets it together with popup, so the next focus gain tries again.
            popupShown=true
            try{
                val act=this
                val v = layoutInflater.inflate(R.layout.pop_privacy, null)
                if(popup==null){

                    popup = PopupWindow(
                        v,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    val pop=popup!!
                    pop.setOutsideTouchable(false)
                    pop.setWidth(ViewUtils.dp2px(320f, this))
                    // A non-focusable popup does not take input focus from the activity window.
                    pop.setFocusable(false)
                    val parent=window.decorView.rootView
                    val tv = v.findViewById(R.id.tvPrivacyGuide) as TextView
                    tv.text=buildPrivacyText()
                    tv.movementMethod=LinkMovementMethod.getInstance()
                    // Declining dismisses the popup and asks for confirmation. Cancel ends the
                    // whole process with exitProcess(0), while OK shows the same popup instance
                    // again.
                    val closePop=View.OnClickListener{
                        popup?.dismiss()
                        val appName=act.getString(R.string.app_name)
                        val dia=AKeyDialog(act)
                        dia.setTitle(act.getString(R.string.privacy_title1,appName))
                        dia.setMessage(act.getString(R.string.privacy_content,appName))
                        dia.setNegativeButton(act.getString(R.string.privacy_cancel_btn)){
                            dia.dismiss()
                            exitProcess(0)
                        }
                        dia.setPositiveButton(act.getString(R.string.privacy_ok_btn)){
                            dia.dismiss()
                            popup?.showAtLocation(parent, Gravity.CENTER, 0, 0)

                        }
                        dia.setCanceledOnTouchOutside(false)
                        dia.show()
                    }
                    val cancel=v.findViewById(R.id.tvCancel) as TextView
                    cancel.setOnClickListener(closePop)

                    val agree=v.findViewById(R.id.tvAgree) as TextView
                    agree.setOnClickListener{
                        // privacyState is updated at once so focus checks in this process stop
                        // showing the popup. The preference written below makes the consent last
                        // for later launches.
                        AKApplication.privacyState = 1
                        popup?.dismiss()
                        startInstantiate()
                        getSharedPreferences("agree_privacy",Context.MODE_PRIVATE).edit().putBoolean("agree_privacy",true).apply()
                    }
                    // dim the window behind the popup
                    val container = (window.decorView.rootView as ViewGroup)
                    val dim = ColorDrawable(ContextCompat.getColor(this, R.color.black_33))
                    // The dim layer is sized to the root view's size at this moment. With alpha
                    // 255 * 0.4 = 102, it covers the screen at about 40 percent opacity.
                    dim.setBounds(0, 0, container!!.width, container.height)
                    dim.alpha = (255 * 0.4f).toInt()
                    container.overlay.add(dim)
                    pop.showAtLocation(parent, Gravity.CENTER, 0, 0)
                }
            }catch (t: Throwable){
                t.printStackTrace()
                popup = null
                popupShown = false
            }
        }

    }



    /**
     * Runs the setup chain inside doAsync, off the main thread. MMKV and the crash handler come
     * first, and the root path and service start run later on an IO thread. initDone is set before
     * the core service starts and before initAppComponents is queued on a new thread. That work is
     * not awaited, so the launcher may open while it is still running.
     */
    fun startInstantiate(){
        doAsync {
            val processName = AKApplication.getProgressName(AKApplication.appContext)
            val startTime = System.currentTimeMillis()
            Reflection.unseal(AKApplication.appContext)
            MMKV.initialize(AKApplication.appContext)
            Log.i(
                "StartActivity",
                "check multi-dex install time,time diff:" + (System.currentTimeMillis() - startTime)
            )

            Thread.setDefaultUncaughtExceptionHandler(CrashHandler())
            AppContextHolder.getInstance().init(AKApplication.appContext)
            // Process names containing ':' are secondary processes of the app. Bugly is
            // initialised here for them and again later in initAppComponents.
            if (!TextUtils.isEmpty(processName) && processName!!.contains(":")) {
                Log.w("StartActivity", "other progress do not continue:$processName")
                AKApplication.initBugly()
            }
            AKApplication.initLocalKey(AKApplication.appContext)
            // A zero-delay timer on the IO scheduler moves root-path setup and service start off
            // this thread. They are not awaited, so they finish at some point after later steps.
            Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe {
                AKApplication.initRootPath()
                ServiceStarter.getInstance().start()
            }

            RxJavaPlugins.setErrorHandler { AkeyChatUtils.logException(it) }
            FileUtil.initAppLanguage(AKApplication.appContext, 0)
            ViewTarget.setTagId(R.id.glide_tag_id)
            Log.i(
                "StartActivity",
                "check cpu arch:" + AKApplication.getCPUArchecture() + ",android v:" + Build.VERSION.SDK_INT + "" + ",version is :" + Build.VERSION.RELEASE
            )
            // In the ":pushservice" process, when the push type is "huawei", the process kills
            // itself, and the steps below never run there.
            if (!TextUtils.isEmpty(processName) && processName!!.endsWith(":pushservice")) {
                Log.w("StartActivity", "other progress do not continue:$processName")
                val pt = AKApplication.getPushType()
                if ("huawei" == pt) {
                    Process.killProcess(Process.myPid())
                }
            }
            if (processName != null && processName.endsWith(":pdfPreview")) {
                AutoSize.initCompatMultiProcess(AKApplication.appContext)
            }
            if (processName != null && processName.endsWith(":leakcanary")) {
                Log.w("StartActivity", "leack cannary process")

            }
            val testBytes =
                byteArrayOf((0xff.toByte()), 0x30.toByte(), 0x4F.toByte(), 0xF0.toByte())
            Log.i(
                "StartActivity",
                "we get progress name:" + processName + ",check test bytes:" + ByteUtil.bytesToBinaryString(
                    testBytes, true
                )
            )
            // onResume checks this flag, so a later resume in this process goes straight to the
            // launcher.
            AKApplication.initDone = true
            AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.startTime,"from application init and application create start" )

            Log.i("StartActivity", "akcoreservice is running " + AKApplication.isCoreServiceRunning());

            AkeyChatUtils.startAKCoreService(AKApplication.appContext);
            // The timer emits 0L, which arrives as the second argument. initAppComponents then
            // runs on a fresh thread, separately from the launcher switch below.
            Observable.timer(0L,TimeUnit.SECONDS, Schedulers.newThread()).subscribe {
                initAppComponents(this@StartActivity, it)
            }
            // From here on, log output is limited to the ERROR level, which also covers the info
            // logs in initAppComponents if they run later.
            Log.setLogLevel(android.util.Log.ERROR)
            AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.startTime, "from application init and application create over");
            uiThread { gotoLauncher() }
        }

    }

    /**
     * Takes the activity as a parameter so it can call the activity's private configureAutoSize
     * and initImageLoader from the timer thread. It also sets up the app configuration, logging,
     * crash reporting, sharing and push.
     */
    private fun initAppComponents(context: StartActivity, timer2: Long) {
        AppInitializer.getInstance()
        context.configureAutoSize()
        AppConfigManager.getInstance()
            .setSupportABKey(BaseABKey.isSupportABKey(AKApplication.appContext))
        AKApplication.initAppConfig()
        AKCAppConfiguration.initConfig()
        AKApplication.initAppDebug()
        AKApplication.initAkLogUtil()
        AKApplication.initBugly()
        context.initImageLoader()
        WeChatShareHelper.initSocializeSharePlatform()
        val pushManager = AKPushManager.getInstance()
        pushManager.initPush()
        AKApplication.printMemoryInfo(AKApplication.appContext)
        Log.i("StartActivity", "application is debug :" + AKApplication.isAppDebug())
        Log.i(
            "StartActivity",
            "akeychat version : " + AppConfigManager.getInstance()
                .getVersion() + ",numbercode:" + AKApplication.getAppVersionCode()
        )
    }
}
