/*
 * Chooses one vendor push channel for the device and reports its registration token through a
 * shared PushCallback. init must run first: it stores the Context and callback in the singleton,
 * and the package's receiver classes read that callback to forward later events. getToken maps the
 * device to a type with getPushType. Huawei gets its token synchronously. OPPO reports through a
 * listener, vivo through a lambda, and Meizu and Xiaomi through their receiver classes. Any other
 * device is only logged. registerFcm is a separate path that reports a Firebase token or a failure
 * through a TokenCallback.
 */
package push;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.meizu.cloud.pushsdk.PushManager;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import pushcommon.PushCallback;
import pushcommon.RomUtils;
import pushcommon.TokenCallback;

public class PushHelper {
    /**
     * getToken and XMMessageReceiver compare these type strings with equals, and FCM_TYPE tags
     * messages forwarded from Firebase.
     */
    public static String HUAWEI_TYPE = "huawei";
    public static String XIAOMI_TYPE = "xiaomi";
    public static String OPPO_TYPE = "oppo";

    public static String VIVO_TYPE = "vivo";

    public static String MEIZU_TYPE = "meizu";
    public static String FCM_TYPE = "fcm";

    public static String TAG = "AllPushClient";

    /**
     * Set by init and null before it; every SDK call below passes it on.
     */
    Context context = null;
    /**
     * Package-private so the receivers in this package read it directly; it is null until init
     * runs, which receivers must check or wait for.
     */
    PushCallback callback;

    public void init(Context context, PushCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this class, and
     * class initialization is thread-safe.
     */
    private static class InstanceHolder{
        static PushHelper instance = new PushHelper();
    }

    public static PushHelper getInstance(){
        return InstanceHolder.instance;
    }

    /**
     * Starts from the lowercase manufacturer and overrides it with a fixed type on the first
     * RomUtils match, in the order Xiaomi, Huawei, vivo, OPPO, Meizu. A device matching none, for
     * example one reporting "samsung", returns "samsung", which getToken handles as an other
     * phone.
     */
    public static String getPushType(){
        String type = Build.MANUFACTURER.toLowerCase();
        Log.d(TAG, "The Phone's MANUFACTURER is " + type);
        if (RomUtils.isXiaomi()) {
            type = XIAOMI_TYPE;
        } else if (RomUtils.isHuawei()) {
            type = HUAWEI_TYPE;
        } else if (RomUtils.isVivo()){
            type = VIVO_TYPE;
        }else if(RomUtils.isOppo()){
            type = OPPO_TYPE;
        }else if(RomUtils.isMeizu()){
            type = MEIZU_TYPE;
        }
        Log.d(TAG, "The Phone's push type is " + type);
        return type==null?"":type;
    }

    /**
     * Firebase is initialized before the Play services check. If the check is not SUCCESS,
     * onFailed is called synchronously and no token is requested; otherwise the result arrives
     * later through onTokenTaskComplete.
     */
    public void registerFcm(TokenCallback callback){
            FirebaseApp.initializeApp(context);
            if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS){
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onTokenTaskComplete(callback,task));
            }else{
                callback.onFailed();
            }
    }

    /**
     * Reduces the task to one string: the token on success, otherwise the exception message, or
     * "empty" when the failed task carries no exception. The success flag is passed alongside so
     * callers can tell which one it is.
     */
    private static void onTokenTaskComplete(TokenCallback callback,Task task){
        String errorOrTokenStr;
        boolean isSuccessful = task.isSuccessful();
        if (isSuccessful) {
            errorOrTokenStr = (String) task.getResult();
        } else {
            Exception exception = task.getException();
            if (exception == null) {
                errorOrTokenStr = "empty";
            } else {
                errorOrTokenStr = exception.getMessage();
            }
        }
        callback.onComplete(isSuccessful,errorOrTokenStr);
    }

    /**
     * appKeys[0] and appKeys[1] are passed as the app id and key pair to the OPPO, Meizu and
     * Xiaomi SDKs; the Huawei and vivo branches do not read the array.
     */
    public void getToken(String[] appKeys,String vivoAppId){
        String type = getPushType();
            if (HUAWEI_TYPE.equals(type)) {
                // On a device typed as Huawei, a non-empty vivoAppId is reported as the token, and
                // HMS is not queried.
                if(!TextUtils.isEmpty(vivoAppId)){
                    callback.onSuccess(vivoAppId);
                    return;
                }
                // token stays null if any call in the try block throws, so any failure there ends
                // in onError("hw") below.
                String token = null;
                try {
                    String appId = AGConnectServicesConfig.fromContext(context).getString("client/app_id");
                    callback.onLog(TAG, "hw appid is " + appId);
                    token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                    callback.onLog(TAG, "hw token is " + token);
                    callback.onSuccess(token);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "hw error is " + e.getMessage());
                }
                if(TextUtils.isEmpty(token)){
                    callback.onError("hw");
                }
            } else if (OPPO_TYPE.equals(type)) {
                // The SDK is initialized before isSupportPush is asked. An unsupported device only
                // gets a log line, with no onError.
                HeytapPushManager.init(context, true);
                if (HeytapPushManager.isSupportPush(context)) {
                    callback.onLog(TAG, "support push on oppo");
                    HeytapPushManager.register(context, appKeys[0], appKeys[1], new ICallBackResultService() {
                        @Override
                        public void onRegister(int code, String str) {
                            callback.onLog(TAG, "oppo push code is " + code+",str is "+str);
                            // Code 0 means success, and str then carries the registration id. Any
                            // other code reports "oppo-code:<code>,reason:<str>" and then calls
                            // HeytapPushManager.getRegister.
                            if(code==0){
                                callback.onSuccess(str);
                            }else{
                                callback.onError("oppo-code:"+code+",reason:"+str);
                                HeytapPushManager.getRegister();
                            }
                        }

                        // This and the remaining listener methods only log; in each one both
                        // branches of the if write the same text.
                        @Override
                        public void onUnRegister(int code) {
                            if(code==0){

                                callback.onLog("oppopush", "onUnRegister code=" + code);
                            }else{

                                callback.onLog("oppopush", "onUnRegister code=" + code);
                            }


                        }

                        @Override
                        public void onGetPushStatus(int code, int status) {
                            if (code == 0 && status == 0) {
                                callback.onLog("oppopush", "onGetPushStatus code=" + code + ",status=" + status);
                            } else {
                                callback.onLog("oppopush", "onGetPushStatus code=" + code + ",status=" + status);
                            }

                        }

                        @Override
                        public void onGetNotificationStatus(int code, int status) {
                            if (code == 0 && status == 0) {
                                callback.onLog("oppopush", "onGetPushStatus code=" + code + ",status=" + status);
                            } else {
                                callback.onLog("oppopush", "onGetPushStatus code=" + code + ",status=" + status);
                            }
                        }

                        @Override
                        public void onError(int code, String str) {
                            callback.onLog("oppopush", "onError code=" + code+",reason is "+str);
                        }

                        @Override
                        public void onSetPushTime(int code, String result) {
                            callback.onLog("oppopush", "onGetPushStatus  code=" + code + ",result:" + result);
                        }
                    });
                } else {
                    callback.onLog(TAG, "not support push on oppo");
                }
            } else if (VIVO_TYPE.equals(type)) {
                try {
                    PushClient.getInstance(context).initialize();
                    // The result arrives asynchronously in handleVivoRegisterResult. Exceptions
                    // from initialize or turnOnPush are only printed and reach no callback.
                    PushClient.getInstance(context).turnOnPush(state -> handleVivoRegisterResult(state));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (MEIZU_TYPE.equals(type)) {
                // The outcome is delivered later to MzPushMsgReceiver.onRegisterStatus.
                PushManager.register(context, appKeys[0], appKeys[1]);

            } else if (XIAOMI_TYPE.equals(type)) {
                callback.onLog("pushxiaomi", "register xiaomi push XMMessageReceiver");
                // The outcome is delivered later to XMMessageReceiver.onCommandResult as the
                // "register" command.
                MiPushClient.registerPush(context, appKeys[0], appKeys[1]);
            } else {
                // Unmatched types get no onSuccess or onError, only this log line.
                callback.onLog("other", type + " is other phone,no push");
            }

    }

    /**
     * A nonzero state from turnOnPush becomes onError("vivo-<state>"), for example "vivo-101".
     * State 0 goes on to read the registration id.
     */
    private void handleVivoRegisterResult(int result) {
        if (result != 0) {
            callback.onLog(TAG, "vivo open push failed,101 means not support push:" + result);// 101 表示不支持接口
            callback.onError("vivo-"+result);
        } else {
            String regId = PushClient.getInstance(context).getRegId();

            // second attempt if the first read returned nothing
            if (TextUtils.isEmpty(regId)) {
                regId = PushClient.getInstance(context).getRegId();
            }
            // If the id is still empty after two reads, it is only logged and no onError is sent.
            if (!TextUtils.isEmpty(regId)) {
                callback.onSuccess(regId);
                callback.onLog(TAG, "vivo open push success,check reg id:"+regId);
            } else {
                callback.onLog(TAG, "vivo open push failed,getRegId is null");
            }
        }
    }
}
