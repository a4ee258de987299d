package im.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/** The app's shared helpers: logging of failures, starting the core service, phones, sizes. */
public class AkeyChatUtils {

    private static final String TAG = "AkeyChatUtils";

    /** The core service that keeps the XMPP connection. */
    public static final String CORE_SERVICE_CLASS = "ak.im.service.AKCoreService";

    /** A start step that takes longer than this (ms) is logged as a warning. */
    public static final long SLOW_STEP_MS = 1000L;

    /** The longer side of an image bubble, in pixels. */
    public static int baseSizePx = 400;

    public static void logException(Throwable e) {
        if (e == null) {
            return;
        }
        Log.e(TAG, "exception: " + e, e);
    }

    /** An observer that keeps its subscription, so that a pending request can be dropped. */
    public abstract static class HoldingObserver<T> implements io.reactivex.Observer<T> {
        public io.reactivex.disposables.Disposable disposable;

        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {
            disposable = d;
        }

        @Override
        public void onComplete() {
        }
    }

    /** Gets the answer of the pending auto add-friend request (UserManager); null when none waits. */
    public static HoldingObserver<com.asim.protobuf.Akeychat.OpBaseResult> opBaseResultObserver;
    /** Gets the result of the pending auto join of a group (GroupManager); null when none waits. */
    public static HoldingObserver<Object> autoJoinMucObserver;

    /** The chat screen, named here as the core service is (the screens are built apart). */
    public static final String CHAT_ACTIVITY_CLASS = "ak.im.ui.activity.ChatActivity";

    /** Opens the feedback chat with the user (name), for the purpose and with the messages to forward, if any. */
    public static void startFeedBackActivity(Activity activity, String name, String purpose,
                                             java.util.ArrayList<? extends android.os.Parcelable> forwardMessages) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent().setClassName(activity, CHAT_ACTIVITY_CLASS);
        intent.putExtra("message.prop.chattype", "feedback");
        intent.putExtra("aim_user", name);
        if (!TextUtils.isEmpty(purpose)) {
            intent.putExtra("purpose", purpose);
        }
        if (forwardMessages != null) {
            intent.putParcelableArrayListExtra("message.im.key.array", new java.util.ArrayList<>(forwardMessages));
        }
        activity.startActivity(intent);
    }

    /** Logs how long a start step took; a slow step as a warning. */
    public static void checkTimeDiff(long diffMs, String step) {
        if (diffMs > SLOW_STEP_MS) {
            Log.w(TAG, "slow: " + step + " took " + diffMs + "ms");
        } else {
            Log.i(TAG, step + " took " + diffMs + "ms");
        }
    }

    /** Starts the core service (as a foreground service from Android 8 on). */
    public static void startAKCoreService(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), CORE_SERVICE_CLASS));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.w(TAG, "start core service failed: " + e.getMessage());
        }
    }

    public static boolean isChina(String countryCode) {
        if (countryCode == null) {
            return false;
        }
        String code = countryCode.trim();
        if (code.startsWith("+")) {
            code = code.substring(1);
        }
        return "86".equals(code);
    }

    /** The phone as the server takes it: the number alone in China, "+" and the country code before it elsewhere. */
    public static String getWholePhone(String countryCode, String phone) {
        if (phone == null) {
            return null;
        }
        String number = phone.trim();
        if (isChina(countryCode) || TextUtils.isEmpty(countryCode) || number.startsWith("+")) {
            return number;
        }
        String code = countryCode.startsWith("+") ? countryCode.substring(1) : countryCode;
        return "+" + code + number;
    }

    /** The number for reading: an 11-digit Chinese mobile in groups of 3-4-4, others as they are. */
    public static String getNewDisplayPhone(String countryCode, String phone) {
        if (phone == null) {
            return "";
        }
        String number = stripCountryCode(countryCode, phone.trim());
        if (isChina(countryCode) && number.length() == 11) {
            return number.substring(0, 3) + " " + number.substring(3, 7) + " " + number.substring(7);
        }
        return number;
    }

    /** "+86 138 1234 5678". */
    public static String getDisplayPhone(String countryCode, String phone) {
        String code = countryCode == null ? "" : (countryCode.startsWith("+") ? countryCode.substring(1) : countryCode);
        String number = getNewDisplayPhone(countryCode, phone);
        return code.isEmpty() ? number : "+" + code + " " + number;
    }

    private static String stripCountryCode(String countryCode, String phone) {
        if (countryCode == null) {
            return phone;
        }
        String code = countryCode.startsWith("+") ? countryCode.substring(1) : countryCode;
        if (!code.isEmpty() && phone.startsWith("+" + code)) {
            return phone.substring(code.length() + 1);
        }
        return phone;
    }

    /** The text with each occurrence of {@code part} in the highlight colour. */
    public static SpannableString addColorToStr(String text, String part) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(part)) {
            return span;
        }
        int from = text.indexOf(part);
        while (from >= 0) {
            span.setSpan(new ForegroundColorSpan(Color.parseColor("#3C8CFF")), from, from + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = text.indexOf(part, from + part.length());
        }
        return span;
    }

    /** True when the failure is, or was caused by, a certificate that is not trusted. */
    public static boolean IsOrContainCertificateException(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateException || t instanceof CertPathValidatorException
                    || t instanceof SSLPeerUnverifiedException || t instanceof SSLHandshakeException) {
                return true;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }

    /** True when the failure comes from a certificate outside its validity dates (or a wrong device date). */
    public static boolean IsCertificateDateValidException(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateExpiredException || t instanceof CertificateNotYetValidException) {
                return true;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }

    /** Takes the audio focus while playing ({@code mute} true) and gives it back after. */
    @SuppressWarnings("deprecation")
    public static boolean muteAudioFocus(Context context, boolean mute) {
        if (context == null) {
            return false;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return false;
        }
        int result = mute
                ? am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                : am.abandonAudioFocus(null);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public static String getFormatFileSize(long size) {
        return FileUtil.longSizeToStr(size);
    }

    public static void startActivityWithoutAnimation(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /** Opens the app's page in the store app. */
    public static void goToMarket(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "no market app: " + e.getMessage());
        }
    }

    /** Width and height of an image bubble: the longer side is baseSizePx, the ratio kept. */
    public static int[] calculateScaledSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return new int[]{baseSizePx, baseSizePx};
        }
        if (width >= height) {
            return new int[]{baseSizePx, Math.max(1, (int) ((long) baseSizePx * height / width))};
        }
        return new int[]{Math.max(1, (int) ((long) baseSizePx * width / height)), baseSizePx};
    }

    /** Turns the screen on for a moment (an incoming call or message). */
    @SuppressWarnings("deprecation")
    public static void wakeScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null || pm.isInteractive()) {
            return;
        }
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ak:wake");
        lock.acquire(3000L);
    }

    /** A password of 8 to 16 characters that holds both letters and digits. */
    public static boolean checkAKPwd(String pwd) {
        if (pwd == null || pwd.length() < 8 || pwd.length() > 16) {
            return false;
        }
        boolean letter = false;
        boolean digit = false;
        for (char c : pwd.toCharArray()) {
            if (c >= '0' && c <= '9') {
                digit = true;
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                letter = true;
            }
        }
        return letter && digit;
    }

    public static void setTextColor(TextView textView, int colorRes) {
        if (textView != null) {
            textView.setTextColor(androidx.core.content.ContextCompat.getColor(textView.getContext(), colorRes));
        }
    }

    public static void startCallPhone(Context context, String phone) {
        if (context == null || TextUtils.isEmpty(phone)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startSendSMS(Context context, String phone, String body) {
        if (context == null || TextUtils.isEmpty(phone)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens a web address in the browser. */
    public static void startOutsideWeb(String url, Context context) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "no browser for " + url);
        }
    }
    /** The request code under which a crop's result comes back to the screen. */
    public static final int REQUEST_CROP = 5;

    /** Opens the system's crop screen for a square crop of {@code src}, written to {@code out}. */
    public static void crop(Uri src, Uri out, Activity activity) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 480);
        intent.putExtra("outputY", 480);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, out);
        intent.putExtra("outputFormat", android.graphics.Bitmap.CompressFormat.JPEG.toString());
        try {
            activity.startActivityForResult(intent, REQUEST_CROP);
        } catch (Exception e) {
            Log.w(TAG, "no crop screen: " + e.getMessage());
        }
    }

    /** An 11-digit mainland mobile number in the input. */
    public static boolean isMobileNumber(TextView input) {
        return input != null && PhoneUtils.isMobileNumberNew(input.getText().toString().trim());
    }

    /** A number of 5 to 15 digits in the input (numbers outside the mainland). */
    public static boolean isCountryMobileNumber(TextView input) {
        return input != null && input.getText().toString().trim().matches("\\d{5,15}");
    }

    /** The loudspeaker is for a phone held away from the ear (the proximity sensor reads far). */
    public static boolean needSpeakerMode(android.hardware.SensorEvent event, float maxRange) {
        return event == null || event.values.length == 0 || event.values[0] >= maxRange;
    }

    /** Hides the preview's bars and the system bars, for the picture alone. */
    @SuppressWarnings("deprecation")
    public static void hideTitleAfterImageClick(android.view.View head, android.view.View bottom, Activity activity) {
        head.setVisibility(android.view.View.GONE);
        bottom.setVisibility(android.view.View.GONE);
        activity.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Shows the bars again with the system bars as they were. */
    @SuppressWarnings("deprecation")
    public static void displayTitleAfterImageClick(android.view.View head, android.view.View bottom, Activity activity,
                                                   int systemUiVisibility, int navigationBarColor, int statusBarColor) {
        head.setVisibility(android.view.View.VISIBLE);
        bottom.setVisibility(android.view.View.VISIBLE);
        activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        activity.getWindow().setNavigationBarColor(navigationBarColor);
        activity.getWindow().setStatusBarColor(statusBarColor);
    }
    /** The chooser was opened by another app sharing into this one. */
    public static boolean isOutsideSend(String purpose) {
        return "outside_send".equals(purpose);
    }
    /**
     * Whether a server's certificate is checked: a server named by a host name is; one reached by
     * an IP address or as localhost carries a certificate of its own making and is not.
     */
    public static boolean isNeedVerifyCertificate(java.net.URL url) {
        if (url == null || url.getHost() == null) {
            return false;
        }
        String host = url.getHost();
        boolean ipv4 = host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        boolean ipv6 = host.contains(":") || host.startsWith("[");
        return !(ipv4 || ipv6 || "localhost".equalsIgnoreCase(host));
    }

    public static boolean isNeedVerifyCertificate(String url) {
        try {
            return !TextUtils.isEmpty(url) && isNeedVerifyCertificate(new java.net.URL(url));
        } catch (java.net.MalformedURLException e) {
            return false;
        }
    }

    /** Builds made for one customer (OEM builds) check internal servers against the customer's CA; this flavor does not. */
    public static boolean oemNeedServerCertificateVerify() {
        return !flavor.FlavorUtils.isFlavor("carrot");
    }
    /** The account of the app's assistant (the customer service contact). */
    public static final String ASSISTANT_NAME = "customerservice";

    /** True for the assistant's account name or JID. */
    public static boolean isAKeyAssistant(String nameOrJid) {
        if (nameOrJid == null) {
            return false;
        }
        int at = nameOrJid.indexOf('@');
        return ASSISTANT_NAME.equals(at >= 0 ? nameOrJid.substring(0, at) : nameOrJid);
    }
    /**
     * Logs a user action (an ak.im.module.AppAction code) with its target and value: in a group
     * ({@code inGroup}) the target is the group's simple name. The action log service can't be
     * reached here, so the entry goes to the app log.
     */
    public static void logNormalAppAction(boolean inGroup, String target, int action, String value, long count) {
        logNormalAppAction(inGroup, target, action, value, count, null);
    }

    public static void logNormalAppAction(boolean inGroup, String target, int action, String value, long count,
                                          java.util.Map<String, String> extra) {
        Log.i(TAG, "app action " + action + (inGroup ? " in group " : " for ") + target + ": " + value
                + ", count " + count + (extra == null || extra.isEmpty() ? "" : ", " + extra));
    }

    /** Logs a remote destroy of a chat's messages ({@code onlyLocal} when only this device's copy went). */
    public static void logRemoteDestroyAction(boolean onlyLocal, String with, int action) {
        Log.i(TAG, "app action " + action + " destroy with " + with + (onlyLocal ? " (local only)" : ""));
    }
    private static void postToMain(Runnable r) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            r.run();
        } else {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(r);
        }
    }

    /** A short toast, from any thread. */
    public static void showToast(String text) {
        Context context = app.ids.AppContextHolder.get();
        if (context == null || text == null) {
            return;
        }
        postToMain(() -> android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show());
    }

    public static void showToast(int stringRes) {
        Context context = app.ids.AppContextHolder.get();
        if (context != null) {
            showToast(context.getString(stringRes));
        }
    }

    /** True (and a toast of {@code hint}) when the input is empty or blank. */
    public static boolean isEmpty(TextView input, String hint) {
        if (input == null || input.getText() == null || input.getText().toString().trim().isEmpty()) {
            showToast(hint);
            return true;
        }
        return false;
    }

    /** True when the app holds the permission. */
    public static boolean judgeThePermission(String permission) {
        Context context = app.ids.AppContextHolder.get();
        return context != null && androidx.core.content.ContextCompat.checkSelfPermission(context, permission)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private static void startSettings(Intent intent) {
        Context context = app.ids.AppContextHolder.get();
        if (context == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "no settings screen: " + e.getMessage());
        }
    }

    /** Opens the system settings page of this app. */
    public static void gotoPhoneSetting() {
        Context context = app.ids.AppContextHolder.get();
        if (context != null) {
            startSettings(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null)));
        }
    }

    /** Opens the system date and time settings. */
    public static void gotoPhoneDateSetting() {
        startSettings(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
    }

    /** True when the system does not hold the app back to save battery. */
    public static boolean isIgnoringBatteryOptimizations() {
        Context context = app.ids.AppContextHolder.get();
        if (context == null) {
            return false;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** A content URI of the app's file provider for a file that another app opens or writes. */
    public static Uri getUriByFileProvider(Context context, java.io.File file) {
        try {
            return androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "no file provider for " + file + ": " + e.getMessage());
            return Uri.fromFile(file);
        }
    }

    /** Tells the user why an IQ request failed. */
    public static void handleIQException(ak.im.module.IQException e) {
        if (e == null) {
            return;
        }
        String reason = e.getMessage();
        if (ak.im.module.IQException.OFFLINE.equals(reason)) {
            showToast(ak.im.R.string.net_err_op_failed);
        } else if (ak.im.module.IQException.SERVER_INTERNAL_ERR.equals(reason)) {
            showToast(ak.im.R.string.server_error_try_later);
        } else {
            showToast(ak.im.R.string.request_failed);
        }
    }
}
