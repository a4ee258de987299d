package ak.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.service.AKCoreService;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import push.PushHelper;

/**
 * The Application. It keeps the process-wide state that the screens and managers read (the
 * application context, the running activities, login and background flags) and the
 * initialisation steps that StartActivity runs once the privacy prompt is accepted.
 */
public class AKApplication extends Application {
    private static final String TAG = "AKApplication";

    public static Context appContext;
    /** -1 until the privacy prompt is answered in this process, 1 once it is accepted. */
    public static int privacyState = -1;
    public static boolean initDone = false;
    public static long startTime = System.currentTimeMillis();
    public static long appCreateTime;
    public static String baseUrl = "";

    public static boolean isAppBackground = false;
    public static boolean isBackground = false;
    public static boolean isAppMinimized = false;
    public static boolean isAppRunBackground = false;
    public static boolean isForceRestart = false;
    public static boolean isOpeningExternalApp = false;
    public static boolean isSelectingImage = false;
    public static boolean isSelectingPicture = false;
    public static boolean isSyncDropped = false;
    public static boolean isStartFromVoip = false;
    public static boolean lockActivityShowing = false;
    public static boolean takingPhoto = false;
    public static boolean skipDetect = false;
    public static boolean checkPointStarted = false;

    private static final List<WeakReference<Activity>> activityList = new ArrayList<>();
    private static int startedCount = 0;
    private static boolean appHadLogin = false;
    private static boolean firstLogin = true;
    private static boolean checkedAuthInfo = false;
    private static boolean bnOffLine = false;
    private static boolean needShowAppLock = false;
    private static boolean appDebug = false;
    private static String sCurrentChatUser;
    private static String rootPath;
    private static String localKey;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        appCreateTime = System.currentTimeMillis();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                synchronized (activityList) {
                    activityList.add(new WeakReference<>(activity));
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                isAppBackground = false;
                isBackground = false;
                isAppMinimized = false;
                isAppRunBackground = false;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                if (startedCount <= 0) {
                    startedCount = 0;
                    isAppBackground = true;
                    isBackground = true;
                    isAppMinimized = true;
                    isAppRunBackground = true;
                    if (!isOpeningExternalApp && !takingPhoto && !isSelectingImage && !isSelectingPicture) {
                        needShowAppLock = true;
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (activityList) {
                    for (int i = activityList.size() - 1; i >= 0; i--) {
                        Activity a = activityList.get(i).get();
                        if (a == null || a == activity) {
                            activityList.remove(i);
                        }
                    }
                }
            }
        });
    }

    public static String getAppName() {
        return appContext.getString(ak.im.R.string.app_name);
    }

    public static boolean isAppDebug() {
        return appDebug;
    }

    public static void initAppDebug() {
        appDebug = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Debug builds log everything; release builds from info up. */
    public static void initAkLogUtil() {
        Log.setLogLevel(appDebug ? android.util.Log.VERBOSE : android.util.Log.INFO);
    }

    /** Reads the app's stored configuration (server, language, switches) into AppConfigManager. */
    public static void initAppConfig() {
        AppConfigManager.getInstance().initConfig();
    }

    /** The crash report service is not part of this build: crashes go to CrashHandler's log. */
    public static void initBugly() {
        Log.i(TAG, "crash report service not used, crashes are logged by CrashHandler");
    }

    /** A random key, made once per installation and kept in the app's private preferences. */
    public static void initLocalKey(Context context) {
        SharedPreferences sp = context.getSharedPreferences("local_key", Context.MODE_PRIVATE);
        String key = sp.getString("local_key", null);
        if (key == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            sp.edit().putString("local_key", key).apply();
        }
        localKey = key;
    }

    /** The installation's key (null before initLocalKey): it encrypts the account's vault files. */
    public static String getLocalKey() {
        return localKey;
    }

    /** The folder that holds the app's files: external files dir where there is one. */
    public static void initRootPath() {
        File dir = appContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = appContext.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        rootPath = dir.getAbsolutePath() + File.separator;
    }

    /** The folder that holds the app's files, ending in a separator. */
    public static String getRootPath() {
        if (rootPath == null) {
            initRootPath();
        }
        return rootPath;
    }

    public static String getProgressName(Context context) {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : context.getPackageName();
    }

    public static String getCPUArchecture() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }

    public static void printMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        Runtime rt = Runtime.getRuntime();
        Log.i(TAG, "memory avail:" + info.availMem + ",total:" + info.totalMem + ",low:" + info.lowMemory
                + ",heap max:" + rt.maxMemory() + ",heap used:" + (rt.totalMemory() - rt.freeMemory()));
    }

    /** The push service of this device's ROM. */
    public static String getRealPushType() {
        return PushHelper.getPushType();
    }

    public static String getPushType() {
        return getRealPushType();
    }

    public static String getChannel() {
        try {
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), 128);
            if (ai.metaData != null && ai.metaData.getString("CHANNEL") != null) {
                return ai.metaData.getString("CHANNEL");
            }
        } catch (Exception e) {
            Log.w(TAG, "no channel:" + e.getMessage());
        }
        return "official";
    }

    public static int getAppVersionCode() {
        try {
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The country name of a calling code ("86"), from the list of the current language. */
    public static String getCountryName(String countryCode) {
        for (Object[] item : AppConfigManager.getInstance().getCurrentLanguageCountryList()) {
            if (String.valueOf(item[1]).equals(countryCode)) {
                return ((String) item[0]).trim();
            }
        }
        return "";
    }

    public static boolean isCoreServiceRunning() {
        return AKCoreService.isServiceRunning;
    }

    /** Drops the connection to the server before an exit (the push services keep none of their own here). */
    public void disconnectXmppRelatedAndMiPush() {
        XMPPConnectionManager.getInstance().disconnect("exit");
    }

    public static List<WeakReference<Activity>> getActivityList() {
        synchronized (activityList) {
            return new ArrayList<>(activityList);
        }
    }

    public static Activity getTopActivity() {
        synchronized (activityList) {
            for (int i = activityList.size() - 1; i >= 0; i--) {
                Activity a = activityList.get(i).get();
                if (a != null) {
                    return a;
                }
            }
        }
        return null;
    }

    public static int getAkeyActivityCount() {
        int c = 0;
        for (WeakReference<Activity> ref : getActivityList()) {
            if (ref.get() != null) {
                c++;
            }
        }
        return c;
    }

    public static boolean isMainActivityExist() {
        return findActivity("MainActivity") != null;
    }

    /** The calculator disguise screen is the one in front. */
    public static boolean judgeCalculator() {
        Activity top = getTopActivity();
        return top != null && top.getClass().getSimpleName().contains("Calculator");
    }

    public static void finishDeviceActivity() {
        finishActivities(a -> a.getClass().getSimpleName().contains("Device"));
    }

    public static void closeChooseMemberActivity() {
        finishActivities(a -> a.getClass().getSimpleName().contains("ChooseMember"));
    }

    public static void closeComplainActivity() {
        finishActivities(a -> a.getClass().getSimpleName().contains("Complain"));
    }

    public static void finishOtherActivityExceptMain() {
        finishActivities(a -> !"MainActivity".equals(a.getClass().getSimpleName()));
    }

    /**
     * Before an exit: every running activity but the given one (null: all of them) is finished.
     * reason tells who asks (1 the security exit, 2 an expired certificate).
     */
    public void doPreparedWorkBeforeExit(int reason, Activity keep) {
        Log.i(TAG, "prepare exit, reason " + reason);
        finishActivities(a -> a != keep && !a.isFinishing());
    }

    /** Whether every activity but the given one is destroyed. */
    public boolean isActivitiesDestroyedExceptForActivity(Activity keep) {
        for (WeakReference<Activity> ref : getActivityList()) {
            Activity a = ref.get();
            if (a != null && a != keep && !a.isDestroyed()) {
                return false;
            }
        }
        return true;
    }

    private static Activity findActivity(String simpleName) {
        for (WeakReference<Activity> ref : getActivityList()) {
            Activity a = ref.get();
            if (a != null && simpleName.equals(a.getClass().getSimpleName())) {
                return a;
            }
        }
        return null;
    }

    /** Finishes each running activity that the test accepts. */
    private static void finishActivities(Predicate<Activity> test) {
        for (WeakReference<Activity> ref : getActivityList()) {
            Activity a = ref.get();
            if (a != null && test.test(a)) {
                a.finish();
            }
        }
    }

    public static boolean isAppHadLogin() {
        return appHadLogin;
    }

    public static void setAppHadLogin(boolean hadLogin) {
        appHadLogin = hadLogin;
    }

    public static boolean isFirstLogin() {
        return firstLogin;
    }

    public static void setFirstLogin(boolean first) {
        firstLogin = first;
    }

    public static boolean getCheckedAuthInfo() {
        return checkedAuthInfo;
    }

    public static void setCheckedAuthInfo(boolean checked) {
        checkedAuthInfo = checked;
    }

    public static void setBnOffLine(boolean offLine) {
        bnOffLine = offLine;
    }

    public static void setIsNeedShowAppLock(boolean need) {
        needShowAppLock = need;
    }

    public static String getsCurrentChatUser() {
        return sCurrentChatUser;
    }

    public static void setsCurrentChatUser(String user) {
        sCurrentChatUser = user;
    }

    /** The network time that DateUtils fetched last (0: none could be had), and when, by the uptime clock. */
    private long internetTime = 0;
    private long internetTimeAt = 0;

    public synchronized void initInternetTime(long time) {
        internetTime = time;
        internetTimeAt = SystemClock.elapsedRealtime();
    }

    public synchronized boolean isInternetTimeRight() {
        return internetTime != 0;
    }

    /** The current time by the network clock when it was fetched, else by the device clock. */
    public synchronized long getRightTime() {
        if (internetTime == 0) {
            return System.currentTimeMillis();
        }
        return internetTime + (SystemClock.elapsedRealtime() - internetTimeAt);
    }
}
