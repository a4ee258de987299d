/*
 * Checks the app server for a newer build, downloads and verifies the APK, and hands it to the
 * system package installer, keeping the last check result as JSON in the simple_data table under
 * the key check_upgrade. startCheckUpgradeTask polls checkForUpgrade on an io thread at once and
 * then periodically, posting an UpgradeEvent for each bean returned. startApkDownloadTask reuses
 * or downloads the file at getLocalApkFilePath and posts an UpgradeEvent once its MD5 matches;
 * ensureUpgrade re-verifies and launches the installer, while cancelUpgrade deletes the file. Both
 * record the bean, whose version, cancelled flag and checkTime decide whether a later automatic
 * check is suppressed.
 */
package ak.im.sdk.manager;

import ak.application.AKApplication;
import ak.db.DbHelper;
import ak.im.module.AKStrException;
import ak.im.ui.activity.IBaseActivity;
import ak.im.uitls.AKCAppConfiguration;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.HttpURLTools;
import im.utils.Log;
import im.utils.StringUtils;
import ak.view.AKeyPGDialog;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.ids.AppContextHolder;
import app.StringRes;

import ak.im.callback.DownloadListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import app.crypto.Md5Util;

import download.FileDownloader;

import event.ToastEventFactory;
import event.UpgradeEvent;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.rx.RxObserver;

import org.greenrobot.eventbus.EventBus;

/**
 * A single enum constant gives one shared instance; its cached channel, version and DbHelper are
 * filled lazily on first use.
 */
public enum UpgradeManager {
    Singleton;
    private String TAG = "UpgradeManager";
    private String channel;
    private String localVersion;
    private DbHelper dbHelper;
    /**
     * Copied from the stored bean's checkTime at each check.
     */
    private long lastCheckTime = -1;
    /**
     * The active polling subscription; starting a new check task disposes it first so only one
     * poll runs.
     */
    private RxObserver<Long> checkDisposable;
    public static UpgradeManager getSingleton() {
        return Singleton;
    }

    /**
     * Holds one upgrade check result, parsed from the server reply or from the stored row; both
     * directions use the same key constants.
     */
    public static class UpgradeCheckBean {
        private static String TAG = UpgradeManager.class.getSimpleName() + ".UpgradeCheckBean";
        private static String CHECK_TIME_KEY = "checkTime";
        private static String FIRMWARE_URL_KEY = "firmware_url";
        private static String VERSION_KEY = "version";
        private static String MODULE_KEY = "moudle";
        private static String MD5_KEY = "md5";
        private static String RELEASE_NOTES_KEY = "release_notes";
        private static String FORCE_UPGRADE_KEY = "force_upgrade";
        private static String IS_CANCEL_KEY = "is_cancel";
        private String firmwareUrl;//下载地址
        public String version = "";//服务器返回的版本号
        private String module;//模块
        public String md5;//对布包进行MD5校验，下载完成后进行校验布包文件的完整性
        public String releaseNotes;
        public boolean forceUpgrade;
        public boolean cancelled = false;
        private long checkTime;
        /**
         * Stays -1 when neither return_code nor result_code is present, which is the case for a
         * stored row since upgradeCheckBeanToJson does not write it; parsing then continues as it
         * would for code 0.
         */
        private int returnCode  =-1;

        /**
         * Returns null for empty or unparsable input, and a bean holding only returnCode when the
         * code is non-zero. Otherwise checkTime is read from the top level, falling back to the
         * current time, and the remaining fields come from the nested info object when there is
         * one. For example {"return_code":0,"info":{"version":"2.1"}} gives version "2.1", a
         * checkTime of now, and null url, module and md5.
         */
        private static UpgradeCheckBean fromJson(String json) {
            if (TextUtils.isEmpty(json)) {
                Log.w(TAG, "your json is null get null bean");
                return null;
            }
            JSONObject j = null;
            try {
                j = JSON.parseObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (j == null) {
                return null;
            }
            UpgradeCheckBean bean = new UpgradeCheckBean();
            if (j.containsKey("return_code")) {
                bean.returnCode = j.getIntValue("return_code");
                if (bean.returnCode != 0) {
                    Log.w(TAG, "result code is not 0,return ");
                    return bean;
                }
            } else if (j.containsKey("result_code")) {
                bean.returnCode = j.getIntValue("result_code");
                if (bean.returnCode != 0) {
                    Log.w(TAG, "result code is not 0,return ");
                    return bean;
                }
            }
            if (j.containsKey(CHECK_TIME_KEY)) {
                bean.checkTime = j.getLong(CHECK_TIME_KEY);
            }else{
                bean.checkTime = DateUtils.getRightTime();
            }
            if (j.containsKey("info")){
                // From here on every field is read from info; a checkTime inside info is not read.
                j = j.getJSONObject("info");
            }
            bean.firmwareUrl = j.getString(FIRMWARE_URL_KEY);
            if (j.containsKey(VERSION_KEY)) {
                bean.version = j.getString(VERSION_KEY);
            }
            bean.module = j.getString(MODULE_KEY);
            bean.md5 = j.getString(MD5_KEY);
            if (j.containsKey(RELEASE_NOTES_KEY)) {
                bean.releaseNotes = j.getString(RELEASE_NOTES_KEY);
            }
            if (j.containsKey(FORCE_UPGRADE_KEY)) {
                bean.forceUpgrade = j.getBoolean(FORCE_UPGRADE_KEY);
            }
            if (j.containsKey(IS_CANCEL_KEY)){
                bean.cancelled = j.getBooleanValue(IS_CANCEL_KEY);
            }
            return bean;
        }

        /**
         * Writes the fields flat, without an info wrapper, which fromJson also accepts, so a
         * stored bean round-trips except for returnCode.
         */
        public static JSONObject upgradeCheckBeanToJson(UpgradeCheckBean b) {
            if (b == null) {
                Log.w(TAG, "your bean is null get null obj");
                return null;
            }
            JSONObject json = new JSONObject();
            json.put(CHECK_TIME_KEY, b.checkTime);
            json.put(FIRMWARE_URL_KEY, b.firmwareUrl);
            json.put(VERSION_KEY, b.version);
            json.put(MODULE_KEY, b.module);
            json.put(MD5_KEY, b.md5);
            json.put(RELEASE_NOTES_KEY, b.releaseNotes);
            json.put(FORCE_UPGRADE_KEY, b.forceUpgrade);
            json.put(IS_CANCEL_KEY, b.cancelled);
            return json;
        }

        @Override
        public String toString() {
            return "UpgradeCheckBean{" +
                    "checkTimestamp=" + checkTime +
                    ", mDownloadUrl='" + firmwareUrl + '\'' +
                    ", mVersion='" + version + '\'' +
                    ", mModle='" + module + '\'' +
                    ", mMd5='" + md5 + '\'' +
                    '}';
        }
    }

    private String getCurrentVersion(){
        if (localVersion == null) {
            localVersion = AppConfigManager.getInstance().getVersion();
        }
        return localVersion;
    }
    private String getChannel() {
        if (TextUtils.isEmpty(channel)){
            channel = AKApplication.getChannel();
        }
        return channel;
    }

    private ContentValues buildCheckInfoValues(UpgradeCheckBean bean) {
        ContentValues cv = new ContentValues();
        cv.put("key", "check_upgrade");
        cv.put("value", UpgradeCheckBean.upgradeCheckBeanToJson(bean).toJSONString());
        return cv;
    }

    /**
     * Fetched lazily.
     */
    private DbHelper getDbHelper() {
        if (dbHelper == null) {
            Log.w(TAG,"dbhelper is null get again");
            dbHelper = DbHelper.getDataBaseHelper();
        }
        return dbHelper;
    }

    /**
     * Returns null when in-app upgrade is disabled, the request or parse fails, the server reports
     * a non-zero code, or an automatic check finds a cancelled version; otherwise returns the
     * server's bean. With justCheck true the user asked for the check, so failures are reported as
     * toasts and the cancellation rule is skipped.
     */
    private UpgradeCheckBean checkForUpgrade(boolean justCheck) {
        if(!AKCAppConfiguration.INSTANCE.canInAppUpgrade()){
            return null;
        }
        UpgradeCheckBean localBean = getLastUpgradeCheckBean();//获取本地的信息
        if(localBean !=null)
            lastCheckTime = localBean.checkTime;
        String result = fetchUpgradeCheckResult();
        UpgradeCheckBean b = null;
        if (!TextUtils.isEmpty(result)) {
            b = UpgradeCheckBean.fromJson(result);
        }
        if (b == null) {
            Log.w(TAG, "b is empty");
            // The network-error toast is shown only for a manual check while the connection
            // manager reports no effective connection.
            if (justCheck && !XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()) {
                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(StringRes.net_err_op_failed)));
            }
            return null;
        }
        if (b.returnCode != 0){
            if(justCheck)
                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(StringRes.is_latest_version)));
            return null;
        }
        // When compareVersion gives zero or less, the bean is returned at once and the
        // cancellation rule below does not apply.
        int result_version = UpdateManager.getInstance().compareVersion(b.version, getCurrentVersion());

        if (result_version <= 0) {
            Log.w(TAG, "server version:" + b.version + ",local version:" + getCurrentVersion());
            //小于0或等于0表明是正常的返回
            return b;
        }
        Log.i(TAG, "result > 0 server version:" + b.version + ",local version:" + getCurrentVersion());

        // An automatic check returns null only when the stored bean is cancelled, has the same
        // version as the server's, and its checkTime lies after the current time. For example,
        // with a stored checkTime 60000 ms ahead, nowTime - checkTime is -60000 and the check is
        // suppressed; once that time passes the version is offered again.
        if (!justCheck&&localBean != null) {
            //1.是否取消
            if (localBean.cancelled) {
                //2.是否被取消的版本和本地一致
                if(localBean.version.equals(b.version)) {
                    //3.记录的检查时间晚于当前时间
                    long nowTime = DateUtils.getRightTime();
                    if(nowTime - localBean.checkTime < 0){
                        Log.i(TAG, "last check time:" + nowTime + ",current time:" + nowTime);
                        return null;
                    }
                }
            }
        }

        Log.i(TAG, "we get check info:" + b + ",local info:" + localBean);
        return b;
    }

    /**
     * Downloads to savePath, then on success checks the MD5 of the file at localPath against
     * bean.md5; only a match posts an UpgradeEvent, while a mismatch or a missing file is only
     * logged and the file is kept.
     */
    private void downloadApk(final File savePath, final UpgradeCheckBean bean, final String localPath, DownloadListener l) {
        Log.i(TAG, "download url:" + bean.firmwareUrl);
        FileDownloader fd = new FileDownloader(bean.firmwareUrl, l);
        fd.startDownloadFile(savePath, new RxObserver<Object>() {
            @Override
            public void onNext(Object o) {
                fd.removeCurrentProcessInterceptor();
                if (FileUtil.checkPathValid(localPath)){
                    String md5 = Md5Util.calculateMD5(new File(localPath));
                    if (!md5.equals(bean.md5)){
                        Log.w(TAG, "file may modified by other party,local md5:" + md5 + ",server md5:" + bean.md5);
                    }else{
                        Log.i(TAG, "file is correct,upgrade after download");
                        EventBus.getDefault().post(new UpgradeEvent(bean));
                    }
                }else{
                    Log.w(TAG, "file does not exist");
                }
            }

            @Override
            public void onError(Throwable e) {
                fd.removeCurrentProcessInterceptor();
                if (e != null){
                    e.printStackTrace();
                }
                Log.w(TAG, "on error in download apk");
            }

            @Override
            public void onComplete() {
                Log.i(TAG, "download apk over");
            }
        });
    }

    private static void emitUpgradeBean(final UpgradeCheckBean bean, ObservableEmitter<UpgradeCheckBean> e) throws Exception {
        e.onNext(bean);
        e.onComplete();
    }
    /**
     * Deletes the file and throws an AKStrException with the localized broken-APK text when the
     * MD5 check fails or the file is 1024 bytes or smaller; ensureUpgrade shows that text as a
     * toast.
     */
    private UpgradeCheckBean verifyApkFile(IBaseActivity activity, UpgradeCheckBean bean) throws Exception {
        String path = getLocalApkFilePath(bean.version);
        File f = new File(path);
        if (!(FileUtil.checkFileValid(path,bean.md5))||f.length()<=1024){
            FileUtil.deleteFile(path);
            throw new AKStrException(activity.getString(StringRes.apk_is_broken) );
        }
        return bean;
    }

    /**
     * Builds an HTTPS query from the configured app server host and port with the channel and
     * local version, and sends it with the access token and a timeout argument of 5000. The body
     * is decoded with the platform default charset; null is returned when no bytes come back.
     */
    private String fetchUpgradeCheckResult() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(AppConfigManager.getInstance().getServer().getAppSrvHost());
        sb.append(":");
        sb.append(AppConfigManager.getInstance().getServer().getAppSrvPort());
        sb.append("/app/firmware/upgrade");
        sb.append("?");
        sb.append("device_type=Android");
        sb.append("&");
        sb.append("module=" + getChannel());
        sb.append("&");
        sb.append("current_version=" + getCurrentVersion());
        sb.append("&");
        sb.append("product_type=luobo");

        Log.i(TAG, "before query,url:" + sb.toString());

        byte[] result = HttpURLTools.getBytesFromHttpsUrl(sb.toString(), 5000, AppConfigManager.getInstance().getAccessToken(), null);
        if (result != null) {
            String resultStr = new String(result);
            Log.i(TAG, "get normal upgrade check result:" + resultStr);
            return resultStr;
        }
        Log.w(TAG, "get null result bytes:" + result);
        return null;
    }

    /**
     * On an io thread, deletes the downloaded APK for b.version and stores b as it is; the
     * cancellation rule in checkForUpgrade applies later only if b.cancelled is true.
     */
    public void cancelUpgrade(final UpgradeCheckBean b) {
        Observable.<UpgradeCheckBean>create(e -> emitUpgradeBean(b, e)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new RxObserver<Object>() {
            @Override
            public void onError(Throwable e) {
                if (e != null) {
                    e.printStackTrace();
                }
                Log.w(TAG, "cancel upgrade on error");
            }

            @Override
            public void onNext(Object o) {
                FileUtil.deleteFile(getLocalApkFilePath(b.version));
                updateCheckInfoIntoDB(b);
            }
        });
    }

    /**
     * verifyApkFile runs on an io thread; a failure goes to onError and, for AKStrException,
     * becomes a toast. On success the APK is opened with the package-archive MIME type through a
     * FileProvider URI and the bean is stored.
     */
    public void ensureUpgrade(final UpgradeCheckBean bean, final IBaseActivity activity) {
        Observable.just(bean).map(b->verifyApkFile(activity, b)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new RxObserver<UpgradeCheckBean>() {
            @Override
            public void onNext(UpgradeCheckBean b) {
                Context context = AppContextHolder.get();
                Uri uriForFile = AkeyChatUtils.getUriByFileProvider(context, new File(getLocalApkFilePath(bean.version)));
                Intent intent = new Intent();
                // NEW_TASK is needed to start an activity from a context that is not an Activity;
                // the read grant lets the installer open the provider URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setAction(Intent.ACTION_VIEW);
                String type = "application/vnd.android.package-archive";
                Log.i(TAG, "openFile Type:" + type);
                intent.setDataAndType(uriForFile, type);
                context.startActivity(intent);
                updateCheckInfoIntoDB(bean);
            }

            @Override
            public void onError(Throwable e) {
                if (e != null) {
                    e.printStackTrace();
                    if (e instanceof AKStrException){
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(((AKStrException) e).des));
                    }
                }
                Log.w(TAG, "ensure upgrade on error");
            }
        });
    }

    /**
     * Returns null when no DbHelper is available, when there is no row or the value does not parse.
     */
    public UpgradeCheckBean getLastUpgradeCheckBean() {
        if (getDbHelper() == null) {
            Log.w(TAG, "db helper is null return null");
            return null;
        }
        // Maps the simple_data row with key check_upgrade; a null value column gives null.
        UpgradeCheckBean b = getDbHelper().queryForObject(new DbHelper.RowMapper<UpgradeCheckBean>() {
            @Override
            public UpgradeCheckBean mapRow(Cursor cursor, int i) {
                String jsonStr = cursor.getString(cursor.getColumnIndex("value"));
                if (jsonStr == null) {
                    Log.w(TAG, "nothing data check time");
                    return null;
                }
                return UpgradeCheckBean.fromJson(jsonStr);
            }
        }, "SELECT * FROM simple_data WHERE key=?", new String[]{"check_upgrade"});
        if (b == null) {
            Log.w(TAG, "data is null");
            return null;
        }
        return b;
    }

    /**
     * Version "2.1" maps to "2.1.apk" in the global cache directory, so the same version reuses
     * the same file.
     */
    public String getLocalApkFilePath(String version) {
        return FileUtil.getGlobalCachePath() + version + ".apk";
    }
    /**
     * An existing file with the expected MD5 is used without downloading and an UpgradeEvent is
     * posted at once; otherwise the file is fetched.
     */
    public void startApkDownloadTask(UpgradeCheckBean bean, DownloadListener l) {
        String localPath = getLocalApkFilePath(bean.version);
        if (FileUtil.checkPathValid(localPath)) {
            File file = new File(localPath);
            Log.w(TAG, "file had exist");
            String md5 = Md5Util.calculateMD5(file);
            if (!md5.equals(bean.md5)){
                // The mismatched file is removed before the download below writes to this same path.
                FileUtil.deleteFile(localPath);
                downloadApk(new File(localPath), bean, localPath, l);
            }else{
                Log.i(TAG, "file is correct, do not need download upgrade it directly");
                EventBus.getDefault().post(new UpgradeEvent(bean));
            }
        } else {
            Log.i(TAG, "file doesn't exist,so start download it");
            downloadApk(new File(localPath), bean, localPath, l);
        }
    }

    /**
     * Disposing the previous subscription keeps one polling chain at a time. The dialog is
     * dismissed on each tick or error, so it closes after the first check.
     */
    public void startCheckUpgradeTask(boolean justCheck,AKeyPGDialog progressDialog) {
        if (checkDisposable != null && !checkDisposable.isDisposed()){
            checkDisposable.dispose();
        }
        checkDisposable = new RxObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                if (progressDialog!=null){
                    progressDialog.dismiss();
                }
                Log.i(TAG, "start check app upgrade,current time:" + DateUtils.getRightTime());
                // checkForUpgrade makes a blocking HTTP request, which is why the interval is
                // observed on the io scheduler.
                UpgradeCheckBean bean = checkForUpgrade(justCheck);
                if (bean != null) {
                    String title = justCheck?UpgradeEvent.TYPE_MANUAL:UpgradeEvent.TYPE_AUTO;
                    EventBus.getDefault().post(new UpgradeEvent(bean,title));
                }
            }

            @Override
            public void onError(Throwable e) {
                if (progressDialog!=null){
                    progressDialog.dismiss();
                }
                Log.w(TAG,"check encounter error");
                if (e!= null){
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                Log.i(TAG,"check complete");
            }
        };
        // 立即检查一次，之后每4小时检查一次
        Observable.interval(0, 3600*4, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(checkDisposable);
    }

    /**
     * Updates the check_upgrade row when it exists and inserts it otherwise, so later reads find a
     * single current record.
     */
    public void updateCheckInfoIntoDB(UpgradeCheckBean bean) {
        if (getDbHelper().isExistsByField("simple_data", "key", "check_upgrade")) {
            getDbHelper().update("simple_data", buildCheckInfoValues(bean), "key=?", new String[]{"check_upgrade"});
        } else {
            getDbHelper().insert("simple_data", buildCheckInfoValues(bean));
        }
    }

    public void init(){

    }
}
