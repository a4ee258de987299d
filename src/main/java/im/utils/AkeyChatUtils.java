package im.utils;

import android.app.Activity;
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
import ak.im.BeepInputDataActivity;
import ak.im.ui.activity.ApprovalNotificationActivity;
import ak.im.ui.activity.AttachManageActivity;
import ak.im.ui.activity.BurnMsgViewActivity;
import ak.im.ui.activity.ChannelInfoActivity;
import ak.im.ui.activity.ChannelListActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.ChooseEnterpriseActivity;
import ak.im.ui.activity.FolderPreviewActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.GroupInfoActivity;
import ak.im.ui.activity.GroupPreviewActivity;
import ak.im.ui.activity.ImageActivity;
import ak.im.ui.activity.ImageSelectPreviewActivity;
import ak.im.ui.activity.InputPasswordActivity;
import ak.im.ui.activity.InputPhoneActivity;
import ak.im.ui.activity.InputSMSCodeActivity;
import ak.im.ui.activity.LaunchReviewActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.NotificationListActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.SearchActivity;
import ak.im.ui.activity.SelectCountryActivity;
import ak.im.ui.activity.TipsInputActivity;
import ak.im.ui.activity.UserInfoActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.activity.VideoPreviewActivity;
import ak.im.ui.activity.WebViewActivity;
import ak.im.ui.activity.WorkflowApplyActivity;
import ak.im.ui.activity.WorkflowSelectActivity;

/** The app's shared helpers: logging of failures, starting the core service, phones, sizes. */
public class AkeyChatUtils {

    private static final String TAG = "AkeyChatUtils";

    /** A start step that takes longer than this (ms) is logged as a warning. */
    public static final long SLOW_STEP_MS = 1000L;

    /** The longer side of an image bubble, in pixels: 120dp, the size of the rows' image thumb. */
    public static int baseSizePx = (int) (120 * android.content.res.Resources.getSystem().getDisplayMetrics().density);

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

    /** Opens the feedback chat with the user (name), for the purpose and with the messages to forward, if any. */
    public static void startFeedBackActivity(Activity activity, String name, String purpose,
                                             java.util.ArrayList<? extends android.os.Parcelable> forwardMessages) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ChatActivity.class);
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
        Intent intent = new Intent(context, ak.im.service.AKCoreService.class);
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

    public static void startCallPhone(ak.im.ui.activity.IBaseActivity host, String phone) {
        startCallPhone(host.getActivity(), phone);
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
     * Whether a server's certificate is checked: it is for every server, one reached by an IP
     * address or as localhost too.
     */
    public static boolean isNeedVerifyCertificate(java.net.URL url) {
        return url != null && url.getHost() != null;
    }

    public static boolean isNeedVerifyCertificate(String url) {
        try {
            return !TextUtils.isEmpty(url) && isNeedVerifyCertificate(new java.net.URL(url));
        } catch (java.net.MalformedURLException e) {
            return true;
        }
    }

    /** Every build checks the servers' certificates: internal servers against the private CA, others against the system's. */
    public static boolean oemNeedServerCertificateVerify() {
        return true;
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

    // ---- chats, contacts and screens ----

    private static String xmppDomain() {
        return ak.im.sdk.manager.AppConfigManager.getInstance().getCurrentServerDomain();
    }

    /** The JID of a bot: "name@bot.domain". */
    public static String getBotJid(String name) {
        return name == null || name.contains("@") ? name : name + "@bot." + xmppDomain();
    }

    /** The JID of a channel: "name@channel.domain". */
    public static String getChannelJid(String name) {
        return name == null || name.contains("@") ? name : name + "@channel." + xmppDomain();
    }

    /** True when the app is online; else a toast says that the operation needs the network. */
    public static boolean checkIsConnected() {
        if (ak.im.sdk.manager.AppConfigManager.getInstance().isOnline()) {
            return true;
        }
        showToast(ak.im.R.string.net_err_op_failed);
        return false;
    }

    /** Starts the screen {@code screen} with the intent's extras and flags. */
    private static void startScreen(Context context, Class<? extends Activity> screen, Intent intent) {
        if (context == null) {
            return;
        }
        intent.setClass(context, screen);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static void startForResult(Activity activity, Intent intent, int requestCode) {
        if (activity == null) {
            return;
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (android.content.ActivityNotFoundException e) {
            Log.w(TAG, "no screen for " + intent + ": " + e.getMessage());
        }
    }


    /** Opens the chat with {@code with} of the chat type, with a message to send there ({@code msg}), if any. */
    public static void startChatActivity(Context context, String with, ak.im.module.ChatMessage msg, String chatType,
                                         String purpose) {
        Intent intent = new Intent();
        if ("approval_notice".equals(chatType) || "session_type_notification".equals(chatType)) {
            // the approval notices' and the friend and group notifications' own lists
            startScreen(context, "approval_notice".equals(chatType) ? ApprovalNotificationActivity.class
                    : NotificationListActivity.class, intent);
            return;
        }
        boolean group = "group".equals(chatType);
        intent.putExtra("message.prop.chattype", chatType == null ? "single" : chatType);
        intent.putExtra(group ? "aim_group" : "aim_user", with);
        if (msg != null) {
            intent.putExtra("message.im.key", msg);
        }
        if (purpose != null) {
            intent.putExtra("purpose", purpose);
        }
        startScreen(context, group ? GroupChatActivity.class : ChatActivity.class, intent);
    }

    public static void startChannelChatActivity(Context context, String channel, ak.im.module.ChatMessage msg, String purpose) {
        startChatActivity(context, getChannelJid(channel), msg, "channel", purpose);
    }

    public static void startBotChatActivity(Context context, String bot, ak.im.module.ChatMessage msg, String purpose) {
        startChatActivity(context, getBotJid(bot), msg, "bot", purpose);
    }

    /** Opens the chat with the messages (their unique ids) of the given search kind (1 single, 2 group, 3 channel, 4 bot) picked out. */
    public static void startAChatActivity(String with, int kind, String[] msgIds, Context context) {
        Intent intent = new Intent();
        intent.putExtra("message.prop.chattype", kind == 2 ? "group" : kind == 3 ? "channel" : kind == 4 ? "bot" : "single");
        intent.putExtra(kind == 2 ? "aim_group" : "aim_user", with);
        intent.putExtra("search_type", kind);
        intent.putExtra("message.im.key.array", msgIds);
        startScreen(context, kind == 2 ? GroupChatActivity.class : ChatActivity.class, intent);
    }

    public static void startUserInfoActivity(Context context, String user) {
        startScreen(context, UserInfoActivity.class, new Intent().putExtra("aim_user", user));
    }

    /** A member's information as the group ({@code groupMode} 1, its simple name) shows it. */
    public static void startUserInfoActivity(Context context, String user, int groupMode, String groupSimpleName) {
        startScreen(context, UserInfoActivity.class, new Intent().putExtra("aim_user", user)
                .putExtra("group_mode", groupMode).putExtra("group_name_key", groupSimpleName));
    }

    public static void startChannelInfoActivity(Context context, String channel) {
        startScreen(context, ChannelInfoActivity.class, new Intent().putExtra("12CFF710F2357181", channel));
    }

    /** A bot's profile: its chat is its page (the app has no bot profile screen). */
    public static void startBotInfoActivity(Context context, String bot) {
        startBotChatActivity(context, bot, null, null);
    }

    public static void startChannelListActivity(Context context) {
        startScreen(context, ChannelListActivity.class, new Intent());
    }

    /** The bots one follows sit in the list of channels and bots. */
    public static void startBotListActivity(Context context) {
        startScreen(context, ChannelListActivity.class, new Intent().putExtra("purpose", "bot"));
    }

    public static void startSearchActivity(Context context, String searchType, boolean classify) {
        startSearchActivity(context, searchType, classify, null);
    }

    public static void startSearchActivity(Context context, String searchType, boolean classify, String hint) {
        Intent intent = new Intent().putExtra("search_type", searchType).putExtra("EXTRA_IS_CLASSIFY", classify);
        if (hint != null) {
            intent.putExtra("EXTRA_SEARCH_HINT", hint);
        }
        startScreen(context, SearchActivity.class, intent);
    }

    /** Back to the main screen, over the screens above it. */
    public static void switchToMainActivity(Activity activity) {
        startScreen(activity, MainActivity.class, new Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /** Starts the intent that was handed to the main screen (a launch with a purpose). */
    public static void startLauncherActivityIntent(Intent intent, Activity activity) {
        if (intent == null || activity == null) {
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Log.w(TAG, "no screen for " + intent);
        }
    }

    /** The app shows web pages in the browser. */
    public static void startWebActivity(String url, Context context) {
        startOutsideWeb(url, context);
    }

    /** A page of the workspace: it is opened as any web page. */
    public static void startWebActivityForWorkSpace(String url, Context context) {
        startOutsideWeb(url, context);
    }

    /** A report page of a chat: the chat ({@code with}) and the extra go with the address. */
    public static void startZMWebActivity(String url, Context context, String with, String extra) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri.Builder b = Uri.parse(url).buildUpon();
        if (with != null) {
            b.appendQueryParameter("with", with);
        }
        if (extra != null) {
            b.appendQueryParameter("extra", extra);
        }
        startOutsideWeb(b.build().toString(), context);
    }

    /** The shared web page (its title, description and app) on the web screen. */
    public static void startShareWebViewActivity(com.asim.protobuf.Akeychat.AKWebShare share, Context context) {
        if (share != null) {
            startScreen(context, WebViewActivity.class,
                    new Intent().putExtra("purpose", "webpage").putExtra("share_info", share.toByteArray()));
        }
    }

    /** A channel's article on the web screen. */
    public static void startArticleViewActivity(ak.im.module.IMMessage.ArticleMsgInfo info, Context context) {
        if (info != null) {
            startScreen(context, WebViewActivity.class,
                    new Intent().putExtra("purpose", "articles").putExtra("a-m-k", info));
        }
    }

    /** The country list; its choice comes back under request code 25. */
    public static void startSelectCountry(Activity activity) {
        startForResult(activity, new Intent(activity, SelectCountryActivity.class), 25);
    }

    public static void startNewBroadcastActivity(Activity activity, java.util.ArrayList<String> targets) {
        startScreen(activity, NewBroadcastActivity.class,
                new Intent().putStringArrayListExtra("aim_user_list", targets));
    }

    /** The image at a local path, full screen. */
    public static void startImageActivityOpenFile(Activity activity, String path) {
        startScreen(activity, ImageActivity.class, new Intent().putExtra("image_path", path));
    }

    /** The image at a web address, full screen. */
    public static void startImageActivityOpenHttp(Activity activity, String url) {
        startScreen(activity, ImageActivity.class, new Intent().putExtra("image_url", url));
    }

    public static void startVideoPreviewActivity(Activity activity, ak.im.module.ChatMessage msg) {
        startScreen(activity, VideoPreviewActivity.class, new Intent().putExtra("message.im.key", msg));
    }

    public static void startFolderPreviewActivity(ak.im.ui.activity.IBaseActivity host, String msgId, String folderPath,
                                                  boolean readOnly) {
        startFolderPreviewActivity(host, msgId, folderPath, null, null, readOnly);
    }

    /**
     * A received folder (an archive) or a folder within it: {@code folderPath} the folder listed
     * (an archive's path to open it), {@code archivePath} the archive it comes from,
     * {@code diskPath} the path shown above the list.
     */
    public static void startFolderPreviewActivity(ak.im.ui.activity.IBaseActivity host, String msgId, String folderPath,
                                                  String archivePath, String diskPath, boolean readOnly) {
        Intent intent = new Intent().putExtra("message.im.key", msgId).putExtra("folder_key", folderPath)
                .putExtra("only_read", readOnly);
        if (archivePath != null) {
            intent.putExtra("attachment.file.path.key", archivePath);
        }
        if (diskPath != null) {
            intent.putExtra("folder_file_path", diskPath);
        }
        startScreen(host.getActivity(), FolderPreviewActivity.class, intent);
    }

    /** A new review in the group (its name or simple name). */
    public static void startGroupReviewActivity(ak.im.ui.activity.IBaseActivity host, String group) {
        startScreen(host.getActivity(), LaunchReviewActivity.class, new Intent().putExtra("aim_group", group));
    }

    /** The files of a chat kept on the server (the cloud drive), for {@code purpose}. */
    public static void startCloudDriverActivity(ak.im.ui.activity.IBaseActivity host, String purpose, String with, long size,
                                                boolean readOnly) {
        startScreen(host.getActivity(), AttachManageActivity.class, new Intent()
                .putExtra("purpose", purpose).putExtra("aim_user", with).putExtra("size", size).putExtra("only_read", readOnly)
                .putExtra("session_id", ak.im.sdk.manager.SessionManager.getInstance().generateSessionID(with)));
    }

    /**
     * Shows the QR code of a server, user, group or channel ({@code type}: server, userinfo,
     * groupinfo, channelinfo) with its name and id, for another device to scan.
     */
    public static void startQRCodeActivity(Context context, String type, String name, String id) {
        if (context == null || TextUtils.isEmpty(name)) {
            return;
        }
        com.alibaba.fastjson.JSONObject content = new com.alibaba.fastjson.JSONObject();
        content.put("type", type);
        content.put("name", name);
        if (id != null) {
            content.put("id", id);
        }
        QrCodeUtils.getQRCode(content.toJSONString()).subscribe(bitmap -> {
            android.widget.ImageView image = new android.widget.ImageView(context);
            image.setImageBitmap(bitmap);
            ak.view.AKeyDialog dialog = new ak.view.AKeyDialog(context);
            ak.im.module.Group group = "groupinfo".equals(type) ? ak.im.sdk.manager.GroupManager.getInstance().getGroupBySimpleName(name) : null;
            dialog.setTitle(group != null ? group.getNickName() : name).setView(image).setCanceledOnTouchOutside(true);
            dialog.setPositiveButton(ak.im.R.string.ok, v -> dialog.dismiss());
            dialog.show();
        }, AkeyChatUtils::logException);
    }

    /** The code scanner; the scan comes back under request code 11. */
    public static void startQRCodeScanActivity(ak.im.ui.activity.IBaseActivity host, String purpose) {
        Activity activity = host.getActivity();
        startForResult(activity, new Intent().setClassName(activity, "ak.im.ui.activity.CaptureActivity")
                .putExtra("purpose", purpose), 11);
    }

    /** Request codes under which the pickers' results come back (see the chat screens' onActivityResult). */
    public static final int RESULT_TAKE_PHOTO = 12;
    public static final int RESULT_CHOOSE_FILE = 13;
    public static final int RESULT_CHOOSE_MICRO_VIDEO = 14;
    public static final int RESULT_CHOOSE_MEDIA = 17;

    /** The system's file picker for the mime type. */
    public static void startFilePickActivity(Activity activity, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
        startForResult(activity, intent, RESULT_CHOOSE_FILE);
    }

    /** Picks a file to send to {@code with} (any chat when null). */
    public static void handleFileSendAction(ak.im.ui.activity.IBaseActivity host, String with) {
        if (!ak.im.sdk.manager.AppConfigManager.getInstance().isSupportFileSend()) {
            showToast(ak.im.R.string.forbidden_send_file);
            return;
        }
        startFilePickActivity(host.getActivity(), "*/*");
    }

    /** Images and videos from the gallery; they come back as a list of paths. */
    public static void startSelectImageActivity(ak.im.ui.activity.IBaseActivity host, java.util.ArrayList<String> selected) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"})
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startForResult(host.getActivity(), intent, RESULT_CHOOSE_MEDIA);
    }

    /** The photo just taken goes to the preview, to be sent from there. */
    public static void startImageChooseActivity(java.io.File photo, ak.im.ui.activity.IBaseActivity host, String with) {
        if (photo == null) {
            return;
        }
        java.util.ArrayList<String> list = new java.util.ArrayList<>();
        list.add(photo.getAbsolutePath());
        Activity activity = host.getActivity();
        startForResult(activity, new Intent(activity, ImageSelectPreviewActivity.class)
                .putStringArrayListExtra("photodata", list).putExtra("aim_user", with), RESULT_CHOOSE_MEDIA);
    }

    /** The system camera for a short video. */
    public static void startVideoRecord(ak.im.ui.activity.IBaseActivity host) {
        startForResult(host.getActivity(), new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE),
                RESULT_CHOOSE_MICRO_VIDEO);
    }

    /** The temp file a photo for an avatar is taken into (request code 4). */
    public static String getTempPicPath() {
        return FileUtil.getGlobalCachePath() + "temp_pic.jpg";
    }

    /** Asks whether an avatar comes from the gallery (request code 3) or the camera (request code 4). */
    public static void showDialogChooseImage(ak.im.ui.activity.IBaseActivity host) {
        Activity activity = host.getActivity();
        ak.view.AKeyDialog dialog = new ak.view.AKeyDialog(activity);
        dialog.setMessage(activity.getString(ak.im.R.string.utils_choose_avatar))
                .setPositiveButton(ak.im.R.string.utils_from_album, v -> {
                    dialog.dismiss();
                    startForResult(activity, new Intent(Intent.ACTION_PICK).setType("image/*"), 3);
                })
                .setNegativeButton(ak.im.R.string.utils_take_photo, v -> {
                    dialog.dismiss();
                    Intent camera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    camera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                            getUriByFileProvider(activity, new java.io.File(getTempPicPath())));
                    camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startForResult(activity, camera, 4);
                })
                .show();
    }

    /**
     * Whether to go on with the system's permission request. A permission that the user refused
     * before (kept as false under its name) is not asked again: the hint says why it is needed and
     * offers the app's settings ({@code showHint}).
     */
    public static boolean handlePermissionDenied(ak.im.ui.activity.IBaseActivity host, String hint, String permission, boolean showHint) {
        if (judgeThePermission(permission)
                || ak.im.sdk.manager.AppConfigManager.getInstance().getMMKV().getBoolean(permission, true)) {
            return true;
        }
        if (showHint && host != null) {
            ak.view.AKeyDialog dialog = new ak.view.AKeyDialog(host.getActivity());
            dialog.setMessage(hint).setPositiveButton(ak.im.R.string.go_setting, v -> {
                dialog.dismiss();
                gotoPhoneSetting();
            }).show();
        }
        return false;
    }

    /**
     * Starts a call with {@code with} (a video call or a voice call) through the VoIP engine, when
     * online and no other call runs; {@code fromChat} when it starts from the chat with them.
     */
    public static void prepareAVCall(Activity activity, String with, boolean video, boolean fromChat) {
        if (activity == null || TextUtils.isEmpty(with) || !checkIsConnected()) {
            return;
        }
        org.pjsip.pjsua2.app.VoIpManager voip = org.pjsip.pjsua2.app.VoIpManager.getInstance();
        if (voip.getmCurrentCall() != null) {
            showToast(ak.im.R.string.utils_in_call);
            return;
        }
        String me = ak.im.sdk.manager.AppConfigManager.getInstance().getUsername();
        voip.startCallActivity(me, StringUtils.getUserNameByJid(with), null, video ? 1 : 0);
    }

    /** The text as sent: trailing blanks and line breaks dropped. */
    public static String checkTextBeforeSend(String text) {
        if (text == null) {
            return null;
        }
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }

    /** Results of {@link #judgeFileSize}. */
    public static final int FILE_SIZE_OK = 0;
    public static final int FILE_NOT_FOUND = 1;
    public static final int FILE_EMPTY = 2;
    public static final int FILE_TOO_LARGE = 3;

    /** The largest file that may be sent, in bytes. */
    public static final long MAX_SEND_FILE_SIZE = 1024L * 1024 * 1024;

    /** Whether the file may be sent: {@link #FILE_SIZE_OK}, else why not. */
    public static int judgeFileSize(String path) {
        if (TextUtils.isEmpty(path) || !new java.io.File(path).isFile()) {
            return FILE_NOT_FOUND;
        }
        long length = new java.io.File(path).length();
        if (length == 0) {
            return FILE_EMPTY;
        }
        return length > MAX_SEND_FILE_SIZE ? FILE_TOO_LARGE : FILE_SIZE_OK;
    }

    /** Tells the user why a file of {@link #judgeFileSize}'s result can't be sent. */
    public static void handleJudgeFileSizeResult(ak.im.ui.activity.IBaseActivity host, int result) {
        if (result == FILE_NOT_FOUND) {
            showToast(ak.im.R.string.media_file_does_not);
        } else if (result == FILE_EMPTY) {
            showToast(ak.im.R.string.utils_file_empty);
        } else if (result == FILE_TOO_LARGE) {
            showToast(ak.im.R.string.utils_file_too_large);
        }
    }

    /** The data that another app handed over with its share action (JSON text), or null. */
    public static String parseOuterActionData(Intent intent) {
        if (intent == null) {
            return null;
        }
        String data = intent.getStringExtra("data");
        if (data == null && intent.getData() != null) {
            data = intent.getData().getQueryParameter("data");
        }
        return data;
    }

    /** Width and height of a message's image bubble, from its attachment's size. */
    public static int[] calculateScaledSize(ak.im.module.ChatMessage msg) {
        ak.im.module.Attachment att = msg == null ? null : msg.getAttachment();
        return att == null ? calculateScaledSize(0, 0) : calculateScaledSize(att.getWidth(), att.getHeight());
    }

    /** The attachment of the message that a message quotes. */
    public static ak.im.module.Attachment loadRefAttachment(ak.im.module.Attachment attachment) {
        if (attachment == null || TextUtils.isEmpty(attachment.getRefBody())) {
            return attachment;
        }
        ak.im.module.Attachment ref = ak.im.module.Attachment.loads(attachment.getRefBody());
        return ref == null ? attachment : ref;
    }

    /** A thumbnail (the longer side 200 px) of an image to upload beside it; null when it can't be read. */
    public static ak.im.module.AKImageInfo generateAKImageThumb(String path) {
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            return null;
        }
        o.inJustDecodeBounds = false;
        o.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / 400);
        android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeFile(path, o);
        if (b == null) {
            return null;
        }
        float scale = 200f / Math.max(b.getWidth(), b.getHeight());
        android.graphics.Bitmap thumb = scale < 1 ? android.graphics.Bitmap.createScaledBitmap(b,
                Math.max(1, (int) (b.getWidth() * scale)), Math.max(1, (int) (b.getHeight() * scale)), true) : b;
        ak.im.module.AKImageInfo info = new ak.im.module.AKImageInfo();
        info.path = path;
        info.thumbnailPath = FileUtil.genTempFilePath(".thumb.jpg");
        if (!MediaTypeUtils.saveImage(thumb, info.thumbnailPath)) {
            return null;
        }
        return info;
    }

    /** The names of a broadcast's receivers, one line. */
    public static String getBroadcastTargetName(java.util.List<String> targets) {
        if (targets == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String t : targets) {
            if (sb.length() > 0) {
                sb.append("、");
            }
            sb.append(broadcastTargetDisplayName(t));
        }
        return sb.toString();
    }

    /** A broadcast receiver's name as the contacts show it (display name), else its account name. */
    private static String broadcastTargetDisplayName(String jid) {
        ak.im.module.User u = ak.im.sdk.manager.UserManager.getInstance().getContacterByUserName(StringUtils.getUserNameByJid(jid));
        return u == null ? StringUtils.getUserNameByJid(jid) : u.getDisplayName();
    }

    /** A label for each receiver of a broadcast. */
    public static java.util.ArrayList<android.view.View> getBroadcastTargetNameList(java.util.List<String> targets,
                                                                                 Context context) {
        java.util.ArrayList<android.view.View> views = new java.util.ArrayList<>();
        if (targets != null) {
            int pad = DensityUtils.dipToPx(context, 4);
            for (String t : targets) {
                TextView tv = new TextView(context);
                tv.setText(broadcastTargetDisplayName(t));
                tv.setPadding(pad, pad, pad, pad);
                views.add(tv);
            }
        }
        return views;
    }

    /** Opens a file in the app that handles its type. */
    public static void openFile(Activity activity, String path) {
        if (activity == null || !FileUtil.checkPathValid(path)) {
            showToast(ak.im.R.string.media_file_does_not);
            return;
        }
        java.io.File file = new java.io.File(path);
        String ext = FileUtil.getFileType(file.getName(), false);
        String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(getUriByFileProvider(activity, file), mime == null ? "*/*" : mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            showToast(ak.im.R.string.utils_no_app_for_file);
        }
    }

    /** Opens a message's file: an image or a video in the app's viewer, others in the app for their type. */
    public static void openFileUnfied(Activity activity, String path, ak.im.module.ChatMessage msg) {
        ak.im.module.Attachment att = msg == null ? null : msg.getAttachment();
        if (att != null && MediaTypeUtils.isImageFile(att)) {
            startImageActivityOpenFile(activity, path);
        } else if (att != null && att.getMimeType() != null && att.getMimeType().startsWith("video/")) {
            startVideoPreviewActivity(activity, msg);
        } else {
            openFile(activity, path);
        }
    }

    /** A message that burns after reading opens on its own screen. */
    public static void openBurnMessage(Activity activity, ak.im.module.ChatMessage msg) {
        startScreen(activity, BurnMsgViewActivity.class, new Intent().putExtra("message.im.key", msg));
    }

    /** Stops the jobs that watch the network for the connection (at logout). */
    public static void cancelConnectivityJobScheduler() {
        Context context = app.ids.AppContextHolder.get();
        android.app.job.JobScheduler js = context == null ? null
                : (android.app.job.JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) {
            js.cancelAll();
        }
    }

    /**
     * A call needs the permission to open the call screen over other apps (from the background).
     * The hint dialog that offers its settings is kept in the view's tag (tv_approval_key) for the
     * caller to dismiss; it shows only when the permission is missing. The answer goes to
     * {@code onResult} either way.
     */
    public static void checkBackendPermission(Activity activity, android.view.View view,
                                              kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> onResult) {
        if (activity == null || view == null) {
            return;
        }
        ak.view.AKeyDialog dialog = new ak.view.AKeyDialog(activity);
        dialog.setMessage(activity.getString(ak.im.R.string.utils_need_backend_permission))
                .setPositiveButton(ak.im.R.string.go_setting, v -> {
                    dialog.dismiss();
                    startSettings(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName())));
                });
        view.setTag(app.ids.ViewIds.tv_approval_key, dialog);
        boolean granted = android.provider.Settings.canDrawOverlays(activity);
        if (!granted) {
            dialog.show();
        }
        onResult.invoke(granted);
    }

    /**
     * The picker of approvers by rank (a 61suo workflow): users of {@code level} for
     * {@code currentUser}, up to {@code maxCount}; the choice comes back under request code 20.
     */
    public static void start61SuoSelectUserActivity(ak.im.ui.activity.IBaseActivity host, java.util.ArrayList<String> selected,
                                                    int maxCount, boolean selectMore, String level, String currentUser) {
        Activity activity = host.getActivity();
        Intent intent = new Intent(activity, UserListActivity.class)
                .putExtra("is_61_suo", true).putExtra("key_61_suo_level", level)
                .putExtra("key_61_suo_cur_user", currentUser).putExtra("extra_select_more", selectMore)
                .putExtra("max_count", maxCount);
        if (selected != null) {
            intent.putStringArrayListExtra("aim_user_list", selected);
        }
        startForResult(activity, intent, 20);
    }

    /** A channel's earlier articles are its chat's history. */
    public static void startArticleListActivity(Context context, String channel) {
        startChannelChatActivity(context, channel, null, null);
    }

    /** The group's chat showing the messages of the members one pays special attention to. */
    public static void watchSpecialAttentionMsg(Activity activity, String group) {
        startScreen(activity, GroupChatActivity.class, new Intent().putExtra("message.prop.chattype", "group")
                .putExtra("aim_group", group).putExtra("watch_special_attention_key", "spec_attn_on"));
    }

    /**
     * Tells, on the screen in front, of a notice waiting on another server of the account; OK
     * (or {@code onOk}) closes it and forgets the notice.
     */
    public static void showDialog(ak.im.module.OtherBoxNotice notice, android.view.View.OnClickListener onOk) {
        if (notice == null) {
            return;
        }
        postToMain(() -> {
            Activity top = ak.application.AKApplication.getTopActivity();
            if (top == null || top.isFinishing()) {
                return;
            }
            String serverId = notice.getNotice().getServerId();
            com.asim.protobuf.Akeychat.ServerSyncResponseV2 server = ak.im.sdk.manager.AppConfigManager.getInstance()
                    .getServerById(serverId);
            String name = server == null || TextUtils.isEmpty(server.getDomain()) ? serverId : server.getDomain();
            ak.view.AKeyDialog dialog = new ak.view.AKeyDialog(top);
            dialog.setMessage(top.getString(ak.im.R.string.utils_other_box_notice, name))
                    .setPositiveButton(ak.im.R.string.ok, v -> {
                        dialog.dismiss();
                        ak.im.sdk.manager.AccountManager.otherBoxNotice = null;
                        if (onOk != null) {
                            onOk.onClick(v);
                        }
                    }).show();
        });
    }

    /** Asks for the note to send with a friend request to the user; it comes back under request code 50. */
    public static void addFriend(ak.im.module.User user, Activity activity) {
        if (user == null || activity == null) {
            return;
        }
        startForResult(activity, new Intent(activity, TipsInputActivity.class)
                .putExtra("aim_user", user.getJID()).putExtra("ver_type", "add_friend"), 50);
    }

    /**
     * Makes the observer that gets the answer of the pending automatic friend request to
     * {@code jid} (UserManager.checkRequestAddFriend subscribes it): on success the chat with them
     * opens ({@code openChat}) and the screen closes ({@code finishHost}).
     */
    public static void generateAutoAddFriendSub(String jid, boolean finishHost, boolean openChat,
                                                ak.im.ui.activity.IBaseActivity host) {
        opBaseResultObserver = new HoldingObserver<com.asim.protobuf.Akeychat.OpBaseResult>() {
            @Override
            public void onNext(com.asim.protobuf.Akeychat.OpBaseResult result) {
                if (result.getReturnCode() != 0) {
                    showToast(TextUtils.isEmpty(result.getDescription())
                            ? app.ids.AppContextHolder.get().getString(ak.im.R.string.request_failed) : result.getDescription());
                    return;
                }
                Activity activity = host == null ? null : host.getActivity();
                if (openChat && activity != null) {
                    startChatActivity(activity, jid, null, "single", null);
                }
                if (finishHost && activity != null) {
                    activity.finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                logException(e);
                showToast(ak.im.R.string.request_failed);
            }
        };
    }

    /**
     * Whether a message may be forwarded: not one that burns after reading, not one whose file is
     * read-only, and no file where the server forbids sending files ({@code hint}: say why not).
     */
    public static boolean beforeTransmitDoCheck(ak.im.module.ChatMessage msg, boolean hint, boolean supportFileSend) {
        if (msg == null) {
            return false;
        }
        int why = 0;
        if ("burn_after_read".equals(msg.getDestroy())) {
            why = ak.im.R.string.utils_burn_not_forward;
        } else if (msg.getAttachment() != null && msg.getAttachment().isReadOnly()) {
            why = ak.im.R.string.utils_read_only_not_forward;
        } else if ("file".equals(msg.getType()) && !supportFileSend) {
            why = ak.im.R.string.forbidden_send_file;
        }
        if (why != 0 && hint) {
            showToast(why);
        }
        return why == 0;
    }

    /**
     * The screen of what a card (or a code) names, as the card's lookup found it: a user's
     * information, a group's details (its preview when one is not in it), a channel's or a bot's
     * page. {@code finishHost}: the screen that asked closes; {@code onDone} runs after.
     */
    public static app.rx.RxObserver<Object> generateUGCHandleSubscriber(ak.im.ui.activity.IBaseActivity host,
                                                                       Activity activity, boolean finishHost,
                                                                       Runnable onDone) {
        return new app.rx.RxObserver<Object>() {
            @Override
            public void onNext(Object o) {
                if (o instanceof ak.im.module.User) {
                    startUserInfoActivity(activity, ((ak.im.module.User) o).getJID());
                } else if (o instanceof ak.im.module.Group) {
                    startScreen(activity, GroupInfoActivity.class,
                            new Intent().putExtra("aim_group", ((ak.im.module.Group) o).getName()));
                } else if (o instanceof ak.im.module.AKChannel) {
                    startChannelInfoActivity(activity, ((ak.im.module.AKChannel) o).name);
                } else if (o instanceof ak.im.module.AKBot) {
                    startBotInfoActivity(activity, ((ak.im.module.AKBot) o).name);
                } else if (o instanceof String) {
                    startScreen(activity, GroupPreviewActivity.class,
                            new Intent().putExtra("aim_group", StringUtils.getUserNameByJid((String) o)));
                } else {
                    showToast(ak.im.R.string.utils_not_found);
                }
                if (finishHost && activity != null) {
                    activity.finish();
                }
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (host != null) {
                    host.dismissPGDialog();
                }
                showToast(ak.im.R.string.utils_not_found);
            }
        };
    }

    /** What a code in a picture says: an address opens, other text shows (to copy). */
    public static void recogniseQRCode(String text, ak.im.ui.activity.IBaseActivity host, Activity activity) {
        if (TextUtils.isEmpty(text)) {
            showToast(ak.im.R.string.utils_no_code);
            return;
        }
        if (text.startsWith("http://") || text.startsWith("https://")) {
            startWebActivity(text, activity);
            return;
        }
        ak.view.AKeyDialog dialog = new ak.view.AKeyDialog(activity);
        dialog.setMessage(text).setPositiveButton(ak.im.R.string.utils_copy, v -> {
            dialog.dismiss();
            android.content.ClipboardManager cm = (android.content.ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(android.content.ClipData.newPlainText("code", text));
            }
        }).show();
    }

    /** What another app sends to this one goes to the chat chooser (as an outside send). */
    public static void handleOutsideIntent(Intent intent, Activity activity) {
        startChooserFor(intent, "outside_send", activity);
    }

    /** What another app shares with its share action goes to the chat chooser. */
    public static void handleAKShareIntent(Intent intent, Activity activity) {
        startChooserFor(intent, "me.carrot.ak_share_action", activity);
    }

    private static void startChooserFor(Intent outside, String purpose, Activity activity) {
        if (outside == null || activity == null) {
            return;
        }
        Intent intent = new Intent(outside).setAction(null).setClass(activity, RecentChatListActivity.class)
                .putExtra("purpose", purpose).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Log.w(TAG, "no chat chooser: " + e.getMessage());
        }
    }

    /**
     * A link or file opened with the app: an address opens as a web page, a file goes to the chat
     * chooser; with {@code hint} the user is asked first.
     */
    public static void handleBrowserOpenEvent(Intent intent, boolean hint, Activity activity) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || activity == null) {
            return;
        }
        Runnable open = () -> {
            String scheme = data.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                startWebActivity(data.toString(), activity);
            } else {
                Intent send = new Intent(intent).putExtra(Intent.EXTRA_STREAM, data);
                send.setType(intent.getType() == null ? activity.getContentResolver().getType(data) : intent.getType());
                handleOutsideIntent(send, activity);
            }
        };
        if (!hint) {
            open.run();
            return;
        }
        ak.view.AKeyDialog dialog = new ak.view.AKeyDialog(activity);
        dialog.setMessage(activity.getString(ak.im.R.string.utils_open_link_hint, data.toString()))
                .setPositiveButton(ak.im.R.string.ok, v -> {
                    dialog.dismiss();
                    open.run();
                }).setNegativeButton(ak.im.R.string.cancel, v -> dialog.dismiss()).show();
    }

    /**
     * Whether names (a nickname, a group name: {@code names}) hold a word the server forbids; the
     * answer (true: refused) goes to {@code action} on the main thread. {@code type} and
     * {@code target} name the field and its owner; {@code signUp}: before the account exists.
     */
    public static void checkNickName(com.uber.autodispose.AutoDisposeConverter<Object> converter,
                                     com.uber.autodispose.AutoDisposeConverter<Object> errorConverter,
                                     com.alibaba.fastjson.JSONArray names, String type, Object target, boolean signUp,
                                     callback.AsyncAction<Boolean, String> action) {
        io.reactivex.Observable.<Object>fromCallable(() -> {
            ak.im.sdk.manager.AppConfigManager config = ak.im.sdk.manager.AppConfigManager.getInstance();
            for (Object name : names) {
                if (name != null && config.checkSensitive(name.toString())) {
                    return true;
                }
            }
            return false;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(converter)
                .subscribe(refused -> action.call((Boolean) refused), e -> {
                    logException(e);
                    action.call(false);
                });
    }

    /**
     * After the check of a group avatar's upload: with the check passed, {@code onUploaded} gets
     * the picture's path (it keeps it and has the group's avatar changed); else why not is told.
     */
    public static void uploadGroupAvatar(ak.im.module.ImageTokenResult result, java.io.File file,
                                         kotlin.jvm.functions.Function1<String, String> onUploaded, String path,
                                         Activity activity) {
        if (result == null || result.getReturn_code() != 0) {
            showToast(result == null || TextUtils.isEmpty(result.getDescription())
                    ? app.ids.AppContextHolder.get().getString(ak.im.R.string.request_failed) : result.getDescription());
            return;
        }
        if (file == null || !file.isFile()) {
            showToast(ak.im.R.string.media_file_does_not);
            return;
        }
        onUploaded.invoke(path);
    }

    /** A long press on a member's name copies it. */
    public static boolean handleGroupMemberLongClick(TextView nickView, ak.im.module.Group group,
                                                     ak.im.ui.activity.IBaseActivity host) {
        if (nickView == null || TextUtils.isEmpty(nickView.getText())) {
            return false;
        }
        android.content.ClipboardManager cm = (android.content.ClipboardManager)
                nickView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return false;
        }
        cm.setPrimaryClip(android.content.ClipData.newPlainText("name", nickView.getText()));
        showToast(ak.im.R.string.utils_copied);
        return true;
    }

    /** A stored file's download address by its key. */
    public static String getDownloadUrl(String key) {
        return FileUtil.getDownloadUrlByKey(key);
    }

    /** The next step of signing up or resetting the password ({@code purpose}): the phone number. */
    public static void startInputPhoneActivity(ak.im.ui.activity.IBaseActivity host, String purpose) {
        startScreen(host.getActivity(), InputPhoneActivity.class, new Intent().putExtra("purpose", purpose));
    }

    public static void startInputSMSCodeActivity(ak.im.ui.activity.IBaseActivity host, String purpose) {
        startScreen(host.getActivity(), InputSMSCodeActivity.class, new Intent().putExtra("purpose", purpose));
    }

    public static void startInputPasswordActivity(ak.im.ui.activity.IBaseActivity host, String purpose) {
        startScreen(host.getActivity(), InputPasswordActivity.class, new Intent().putExtra("purpose", purpose));
    }

    /** The last step of signing up: the nickname and picture of the new account. */
    public static void startInputProfilesActivity(ak.im.ui.activity.IBaseActivity host, String purpose) {
        startScreen(host.getActivity(), BeepInputDataActivity.class, new Intent().putExtra("purpose", purpose));
    }

    /** The server (enterprise) to sign up on, by its code or a scan ({@code purpose}). */
    public static void startChooseEnterpriseActivity(Activity activity, String purpose) {
        startScreen(activity, ChooseEnterpriseActivity.class, new Intent().putExtra("purpose", purpose));
    }

    /** A new application of the workflow type. */
    public static void startWorkflowApplyActivity(String workflowType, Activity activity) {
        startScreen(activity, WorkflowApplyActivity.class, new Intent().putExtra("purpose", workflowType));
    }

    /** The options of a workflow's field; the choice comes back (select_result) under request code 0x0f. */
    public static void startWorkflowSelectActivity(String workflowId, String fieldId, Activity activity) {
        startForResult(activity, new Intent(activity, WorkflowSelectActivity.class)
                .putExtra(app.ids.ActionRes.WORKFLOW_ID, workflowId).putExtra(app.ids.ActionRes.FIELD_ID, fieldId), 0x0f);
    }

    /**
     * The users for a field of a workflow (the ones chosen so far, one or up to {@code max}); the
     * choice comes back (aim_user_list) under request code 16.
     */
    public static void startSelectUserActivity(ak.im.ui.activity.IBaseActivity host, java.util.ArrayList<String> chosen,
                                               boolean single, int max, String title) {
        Activity activity = host.getActivity();
        Intent intent = new Intent(activity, UserListActivity.class)
                .putExtra("purpose", "workflow_select_user").putExtra("radioMode", single)
                .putExtra("extra_select_more", !single).putExtra("max_count", max).putExtra("extra_back_text", title);
        if (chosen != null) {
            intent.putStringArrayListExtra("aim_user_list", chosen);
        }
        startForResult(activity, intent, 16);
    }

    /** Shares a picture of the app's (its file name in the cache) with another app. */
    public static void shareToPhone(String fileName, Activity activity) {
        java.io.File file = new java.io.File(fileName);
        if (!file.isAbsolute()) {
            file = new java.io.File(FileUtil.getGlobalCachePath(), fileName);
        }
        if (!file.isFile()) {
            showToast(ak.im.R.string.media_file_does_not);
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, getUriByFileProvider(activity, file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, null));
    }

    // ---- received folders (archives) ----

    /** Where a folder message's archive is unpacked. */
    public static String getUnzipFolderPath(ak.im.module.ChatMessage msg) {
        return FileUtil.getUserFilePath() + "unzip" + java.io.File.separator
                + app.crypto.Md5Util.MD5Encode(msg == null ? "" : String.valueOf(msg.getUniqueId()));
    }

    /** Where an archive found inside a folder message is unpacked. */
    public static String getUnzipFolderPath(ak.im.module.ChatMessage msg, String archivePath) {
        return getUnzipFolderPath(msg) + java.io.File.separator + new java.io.File(archivePath).getName() + ".d";
    }

    /** Unpacks the archive into the folder; 0 when done, -1 when it can't be read (or needs a password). */
    private static int unzip(String archive, String destDir) {
        java.io.File dest = new java.io.File(destDir);
        if (archive == null || !new java.io.File(archive).isFile()) {
            return -1;
        }
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.FileInputStream(archive))) {
            String root = dest.getCanonicalPath() + java.io.File.separator;
            for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                java.io.File out = new java.io.File(dest, e.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    Log.w(TAG, "entry outside the folder: " + e.getName());
                    continue;
                }
                if (e.isDirectory()) {
                    FileUtil.createDir(out);
                } else {
                    FileUtil.createDir(out.getParentFile());
                    try (java.io.OutputStream os = new java.io.FileOutputStream(out)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            os.write(buf, 0, n);
                        }
                    }
                }
            }
            return 0;
        } catch (java.io.IOException e) {
            Log.w(TAG, "unzip " + archive + " failed: " + e.getMessage());
            return -1;
        }
    }

    /** Unpacks a folder message's archive (its file) for the preview. */
    public static int unzipFolderArchive(ak.im.module.ChatMessage msg) {
        ak.im.module.Attachment att = msg == null ? null : msg.getAttachment();
        String src = att == null ? null : att.getSrcUri();
        if (src != null && FileUtil.isVaultPath(src)) {
            src = FileUtil.copyVaultFileToTemp(src).getAbsolutePath();
        }
        return unzip(src, getUnzipFolderPath(msg));
    }

    /** Unpacks an archive found in a folder message; an archive with a password can't be opened here. */
    public static int unzipFolderArchive(ak.im.module.ChatMessage msg, String archivePath, String password) {
        return unzip(archivePath, getUnzipFolderPath(msg, archivePath));
    }

    /** The files and folders of a folder message's unpacked archive. */
    public static java.util.List<ak.im.module.FolderPreviewItem> listFolderItem(ak.im.module.ChatMessage msg) {
        return listFolderItem(getUnzipFolderPath(msg), msg);
    }

    /** The files and folders in the folder, folders first, by name. */
    public static java.util.List<ak.im.module.FolderPreviewItem> listFolderItem(String folder, ak.im.module.ChatMessage msg) {
        java.util.List<ak.im.module.FolderPreviewItem> items = new java.util.ArrayList<>();
        java.io.File[] files = folder == null ? null : new java.io.File(folder).listFiles();
        if (files == null) {
            return items;
        }
        java.util.Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        for (java.io.File f : files) {
            items.add(new ak.im.module.FolderPreviewItem(f.getAbsolutePath()));
        }
        return items;
    }

    /**
     * The "brit" flavour's video meeting: its meeting service is not part of this build (the
     * default flavour starts an ordinary video call instead), so the request is only logged.
     */
    public static void delBritVideoMeeting(Context context) {
        Log.w(TAG, "the brit flavour's video meeting service is not in this build");
    }

    /** Keeps the connection alive in the background: the core service, unless it runs already. */
    public static void startJobService(ak.im.ui.activity.IBaseActivity activity) {
        ServiceStarter.getInstance().start();
    }

    /**
     * What the check of the device's environment, asked for by the server, found: a login result
     * to end the session with, or null when nothing is to be reported. This build checks nothing.
     */
    public static app.xmpp.iq.LoginResult getEnvironmentDetectResult(Context context) {
        return null;
    }

    /**
     * The label, department and organisation editors that the profile and workflow screens open
     * are not part of this build; the request is only logged.
     */
    public static void startLabelActivity(ak.im.ui.activity.IBaseActivity activity) {
        Log.w(TAG, "the label editor is not in this build");
    }

    public static void startOrgEditActivity(String field, Activity activity) {
        Log.w(TAG, "the organisation editor (" + field + ") is not in this build");
    }

    public static void startChooseDepartmentActivity(ak.im.ui.activity.IBaseActivity activity) {
        Log.w(TAG, "the department picker is not in this build");
    }

    /**
     * The check of a picture before it is uploaded, by the image-check service that the token
     * names. No such service is part of this build, so the check fails and the callers upload
     * as they do on any failed check.
     */
    public static io.reactivex.Observable<ak.im.module.ImageCheckResult> checkImage(
            ak.im.module.ImageTokenResult token, java.io.File file, String name) {
        return io.reactivex.Observable.error(new UnsupportedOperationException("no image-check service"));
    }

    // ---- members that go through the managers (added once the core cycle is in the build) ----

    /** Tells of a received single chat message (a contact's or, {@code unstable}, a stranger's). */
    public static void dispatchSingleMsg(String jid, boolean unstable, boolean enableVoice) {
        ak.im.module.User user = ak.im.sdk.manager.UserManager.getInstance().getUserInfoByJid(jid);
        ak.im.sdk.manager.NotifyManager.getInstance().dispatchIMMessageNotify(user, false, unstable, enableVoice);
    }

    public static void dispatchChannelMsg(String jid, boolean enableVoice) {
        ak.im.module.AKChannel channel = ak.im.sdk.manager.ChannelManager.getSingleton().getChannelAnyway(jid);
        ak.im.sdk.manager.NotifyManager.getInstance().dispatchChannelMessageNotify(channel, enableVoice);
    }

    public static void dispatchBotMsg(String jid, boolean enableVoice) {
        ak.im.module.AKBot bot = ak.im.sdk.manager.BotManager.getSingleton().getBotByName(StringUtils.getUserNameByJid(jid));
        if (bot != null) {
            ak.im.sdk.manager.NotifyManager.getInstance().dispatchBotMessageNotify(bot, enableVoice);
        }
    }

    /** A message of a feedback session (its id is the message's with). */
    public static void dispatchFeedbackMsg(String sessionId, boolean enableVoice) {
        ak.im.sdk.manager.NotifyManager.getInstance().dispatchFdMessageNotify(sessionId, false, enableVoice);
    }

    /** Purposes under which the chat chooser forwards: one message, the waiting messages, an article. */
    private static final String TRANSMIT_ONE = "dHJhbnNtaXQtbmV3LW1zZw==";
    private static final String TRANSMIT_WAITING = "dHJhbnNtaXRfbXNncw==";


    /** The chat chooser for one message (kept in the temporary messages under its unique id). */
    public static void prepareTransmitMsg(ak.im.module.ChatMessage msg, Activity activity) {
        if (msg == null) {
            return;
        }
        ak.im.sdk.manager.MessageManager.addOneMsgIntoTmp(msg);
        startScreen(activity, RecentChatListActivity.class, new Intent().putExtra("purpose", TRANSMIT_ONE)
                .putExtra("message.im.key", msg.getUniqueId()));
    }

    /** The chat chooser for the messages waiting to be forwarded (MessageManager's list). */
    public static void toRecentChatListForTransmit(ak.im.ui.activity.IBaseActivity host) {
        startScreen(host.getActivity(), RecentChatListActivity.class, new Intent().putExtra("purpose", TRANSMIT_WAITING));
    }

    /** A copy of the message to send to another chat. */
    private static ak.im.module.ChatMessage copyForTransmit(ak.im.module.ChatMessage m, String with, String chatType) {
        ak.im.module.ChatMessage copy = ak.im.sdk.manager.MessageManager.generateOneTextMessage(
                ak.im.sdk.manager.MessageManager.generateDefaultTextMessageBuilder(m.getContent())
                        .setWith(with).setChatType(chatType));
        copy.setType(m.getType());
        copy.setAttachment(m.getAttachment());
        copy.setShareInfo(m.getShareInfo());
        return copy;
    }

    private static void sendTransmitted(java.util.List<ak.im.module.ChatMessage> out, Activity activity) {
        ak.im.sdk.manager.MessageManager.saveAndSendMessages(out)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(ok -> {
                    showToast(ak.im.R.string.utils_transmit_done);
                    if (activity != null) {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                }, e -> {
                    logException(e);
                    showToast(ak.im.R.string.request_failed);
                });
    }

    /** Forwards one message to {@code with} (a chat of the chat type); {@code openChat} then opens that chat. */
    public static void doTransmitMsg(ak.im.module.ChatMessage msg, String with, Activity activity, String chatType,
                                     boolean openChat) {
        if (msg == null || with == null) {
            return;
        }
        java.util.List<ak.im.module.ChatMessage> out = new java.util.ArrayList<>();
        out.add(copyForTransmit(msg, with, chatType));
        sendTransmitted(out, activity);
        if (openChat) {
            startChatActivity(activity, with, null, chatType, null);
        }
    }

    /** Forwards the messages to {@code with}. */
    public static void doTransmitMessages(java.util.List<ak.im.module.ChatMessage> messages, String with,
                                          ak.im.ui.activity.IBaseActivity host, String chatType) {
        if (messages == null || messages.isEmpty() || with == null) {
            return;
        }
        java.util.List<ak.im.module.ChatMessage> out = new java.util.ArrayList<>();
        for (ak.im.module.ChatMessage m : messages) {
            out.add(copyForTransmit(m, with, chatType));
        }
        ak.im.sdk.manager.MessageManager.getInstance().clearWaitingTransmitList();
        sendTransmitted(out, host.getActivity());
    }

    /** Forwards a channel's article to {@code with}. */
    public static void doTransmitArticle(ak.im.module.IMMessage.ArticleMsgInfo info, String with, Activity activity,
                                         String chatType) {
        if (info == null || with == null) {
            return;
        }
        java.util.List<ak.im.module.ChatMessage> out = new java.util.ArrayList<>();
        out.add(ak.im.sdk.manager.MessageManager.generateOneArticleMessage(info, chatType, with));
        sendTransmitted(out, activity);
    }

    /**
     * A message of what another app shares (the share action's JSON: title, description, the app's
     * name and icon, the page's logo) for {@code with}.
     */
    public static ak.im.module.ChatMessage generateAKShareMsgByIntent(String with, String chatType, Intent intent) {
        com.alibaba.fastjson.JSONObject json = null;
        try {
            json = com.alibaba.fastjson.JSON.parseObject(parseOuterActionData(intent));
        } catch (Exception e) {
            Log.w(TAG, "bad share data: " + e.getMessage());
        }
        com.asim.protobuf.Akeychat.AKWebShare.Builder share = com.asim.protobuf.Akeychat.AKWebShare.newBuilder();
        String url = null;
        if (json != null) {
            share.setTitle(String.valueOf(json.getOrDefault("ak_share_title", "")))
                    .setDescription(String.valueOf(json.getOrDefault("ak_share_description", "")))
                    .setAppName(String.valueOf(json.getOrDefault("ak_share_app_name", "")))
                    .setAppSmallIcon(String.valueOf(json.getOrDefault("ak_share_app_icon", "")))
                    .setWebLogoUrl(String.valueOf(json.getOrDefault("ak_share_logo", "")));
            url = json.getString("ak_share_url");
        }
        ak.im.module.ChatMessage m = ak.im.sdk.manager.MessageManager.generateOneTextMessage(
                ak.im.sdk.manager.MessageManager.generateDefaultTextMessageBuilder(url == null ? "" : url)
                        .setWith(with).setChatType(chatType));
        m.setType("webpage");
        m.setShareInfo(share.build());
        return m;
    }

    /** A message of content shared into the app: the file at {@code path} if any, else the text. */
    public static ak.im.module.ChatMessage generateChatMessageByShareContent(String text, String path, String with,
                                                                         String chatType, Intent intent) {
        ak.im.module.ChatMessageBuilder b;
        if (!TextUtils.isEmpty(path) && FileUtil.checkPathValid(path)) {
            String type = intent == null ? null : intent.getType();
            b = type != null && type.startsWith("image") ? ak.im.sdk.manager.MessageManager.generateDefaultImageMessageBuilder(path)
                    : ak.im.sdk.manager.MessageManager.generateDefaultFileMessageBuilder(path, false);
        } else {
            b = ak.im.sdk.manager.MessageManager.generateDefaultTextMessageBuilder(text == null ? "" : text);
        }
        b.setWith(with).setChatType(chatType);
        if ("text".equals(b.getType())) {
            return ak.im.sdk.manager.MessageManager.generateOneTextMessage(b);
        }
        return "image".equals(b.getType()) ? ak.im.sdk.manager.MessageManager.generateOneImageMessage(b)
                : ak.im.sdk.manager.MessageManager.generateOneFileMessage(b);
    }

    /** Opens the chat with {@code with} carrying the shared page of the share action. */
    public static void sendAKShareContent(Activity activity, String with, String chatType, Intent intent) {
        startChatActivity(activity, with, generateAKShareMsgByIntent(with, chatType, intent), chatType, "me.carrot.ak_share_action");
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Opens the chat with {@code with} carrying what another app sends (a file by its content uri,
     * else the text); a file is refused where the server forbids sending files.
     */
    public static void sendAkeyIMMessage(Activity activity, String with, Uri stream, String mimeType, String chatType,
                                         Intent intent, boolean supportFileSend) {
        String path = null;
        if (stream != null) {
            if (!supportFileSend) {
                showToast(ak.im.R.string.forbidden_send_file);
                return;
            }
            path = FileUtil.getPath(activity, stream);
        }
        String text = intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT);
        startChatActivity(activity, with, generateChatMessageByShareContent(text, path, with, chatType, intent), chatType,
                "outside_send");
        if (activity != null) {
            activity.finish();
        }
    }

    /** The users chosen in the user picker (their jids under aim_user_list) into {@code into}. */
    public static void handleSelectUsers(ak.im.ui.activity.IBaseActivity host, Intent data,
                                         java.util.ArrayList<ak.im.module.User> into) {
        java.util.ArrayList<String> jids = data == null ? null : data.getStringArrayListExtra("aim_user_list");
        if (jids == null || into == null) {
            return;
        }
        for (String jid : jids) {
            ak.im.module.User u = ak.im.sdk.manager.UserManager.getInstance().getUserInfoByJid(jid);
            if (u != null && !into.contains(u)) {
                into.add(u);
            }
        }
    }

    /** Sends the card message to each user chosen in the user picker (jids under aim_user_list). */
    public static void handleSelectUsers(ak.im.ui.activity.IBaseActivity host, Intent data, ak.im.module.ChatMessage card) {
        java.util.ArrayList<String> jids = data == null ? null : data.getStringArrayListExtra("aim_user_list");
        if (jids == null || jids.isEmpty() || card == null) {
            return;
        }
        java.util.List<ak.im.module.ChatMessage> out = new java.util.ArrayList<>();
        for (String jid : jids) {
            out.add(copyForTransmit(card, jid, "single"));
        }
        sendTransmitted(out, null);
    }

    /** Saves an image or file message's attachment into the pictures folder of the app. */
    public static void saveAsMsgAttachment(ak.im.module.ChatMessage msg) {
        ak.im.module.Attachment att = msg == null ? null : msg.getAttachment();
        String src = att == null ? null : att.getSrcUri();
        if (!FileUtil.checkPathValid(src)) {
            showToast(ak.im.R.string.media_file_does_not);
            return;
        }
        String name = TextUtils.isEmpty(att.getFilename()) ? new java.io.File(src).getName() : att.getFilename();
        String dest = FileUtil.getDownloadFileSaveName(FileUtil.getSaveAttachImagePath(), name);
        boolean ok = FileUtil.isVaultPath(src) ? FileUtil.copyFile(FileUtil.copyVaultFileToTemp(src), dest)
                : FileUtil.copyFile(src, dest);
        showToast(ok ? app.ids.AppContextHolder.get().getString(ak.im.R.string.utils_saved_to, dest)
                : app.ids.AppContextHolder.get().getString(ak.im.R.string.request_failed));
    }

    /**
     * Shows a message's image in the view: the path found before, else the placeholder while a
     * task finds or downloads it (the list is then asked to show it, ImageScaleRequest).
     */
    public static void loadChatMessageBitmap(ak.im.module.ChatMessage msg, android.widget.ImageView view,
                                             android.graphics.Bitmap placeholder, boolean isRef, boolean doNotScale,
                                             int[] size) {
        if (msg == null || view == null) {
            return;
        }
        ak.im.sdk.manager.GlideImageManager images = ak.im.sdk.manager.GlideImageManager.getInstance();
        String cached = images.getCachedPath(msg.getUniqueId(), isRef);
        if (FileUtil.checkPathValid(cached)) {
            images.displayImage(cached, app.ids.ColorRes.image_loading, view);
            return;
        }
        view.setImageBitmap(placeholder);
        app.task.BitmapWorkerTask task = new app.task.BitmapWorkerTask(!doNotScale);
        task.setCurrentMsg(msg);
        task.setIsRefMsg(isRef);
        if (size != null) {
            task.setWH(size);
        }
        task.exec();
    }

    /** An image of a message's own attachment, at the bubble's size. */
    public static void loadBitmap(ak.im.module.ChatMessage msg, android.widget.ImageView view,
                                  android.graphics.Bitmap placeholder, boolean doNotScale, int[] size) {
        loadChatMessageBitmap(msg, view, placeholder, false, doNotScale, size);
    }

    /** Removes the group and, when {@code notify}, tells its members. */
    public static void destroyGroup(String group, Boolean notify) {
        boolean ok = ak.im.sdk.manager.GroupManager.getInstance().destroyOneGroup(group, Boolean.TRUE.equals(notify));
        if (!ok) {
            showToast(ak.im.R.string.request_failed);
        }
    }

    /**
     * Destroys every message of the group's chat at its members (the room remote destroy): here the others' messages
     * go, and this user's own stay, marked by the handler and read as destroyed at the server's receipt.
     */
    public static void destroyGroupAllMsgs(ak.im.ui.activity.IBaseActivity host, ak.im.module.Group group) {
        if (group == null) {
            return;
        }
        ak.im.sdk.manager.MessageManager.addHandlerIntoSender(new ak.im.callback.RoomRemoteDestroyHandler(group.getName()));
        ak.im.sdk.manager.MessageManager.getInstance().deleteReceivedMessages(group.getName());
        ak.im.sdk.manager.SessionManager.getInstance().changeSessionWhenDelete(group.getName(), null);
        EventBusUtils.sendEvent(new events.SessionRemoteDestroyEvent(group.getSimpleName()));
        logRemoteDestroyAction(false, group.getName(), 0);
    }

    /** Sends the friend request to the user (the note {@code tips} is shown by the screen that asked). */
    public static void addUser(ak.im.module.User user, String tips, boolean fromSearch) {
        if (user == null) {
            return;
        }
        ak.im.sdk.manager.UserManager.getInstance().requestAutoAddFriend(user.getPhone(), user.getName(), "username")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(r -> showToast(r.getReturnCode() == 0 ? ak.im.R.string.utils_request_sent : ak.im.R.string.request_failed),
                        e -> {
                            logException(e);
                            showToast(ak.im.R.string.request_failed);
                        });
    }

    /** The friend request made before the login (from a share) is sent now that the account is online. */
    public static void addFriendFromShareInfo() {
        ak.im.sdk.manager.UserManager.getInstance().checkRequestAddFriend();
    }

    /** Asks, then removes the friend from the roster and this device (kept as a stranger). */
    public static void deleteOneFriend(ak.im.module.User user, ak.im.ui.activity.IBaseActivity host) {
        if (user == null || host == null) {
            return;
        }
        host.showAlertDialog(host.getContext().getString(ak.im.R.string.utils_delete_friend_confirm, user.getNickName()),
                v -> {
                    host.dismissAlertDialog();
                    io.reactivex.Observable.fromCallable(() -> {
                        ak.im.sdk.manager.UserManager um = ak.im.sdk.manager.UserManager.getInstance();
                        um.removeFriendFromRoster(user.getJID());
                        um.safeDeleteAFriend(user);
                        return true;
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(ok -> host.getActivity().finish(), e -> {
                                logException(e);
                                showToast(ak.im.R.string.request_failed);
                            });
                });
    }

    /** What a card names: the user, the group (its name when one is not in it), the channel or the bot. */
    public static io.reactivex.Observable<Object> recogniseCardInfo(ak.im.module.IMMessage.CardInfo info,
                                                                   ak.im.ui.activity.IBaseActivity host) {
        return io.reactivex.Observable.fromCallable(() -> {
            String type = info.cardType == null ? "single" : info.cardType;
            Object found;
            if ("group".equals(type)) {
                ak.im.module.Group g = ak.im.sdk.manager.GroupManager.getInstance().getGroupBySimpleName(
                        StringUtils.getUserNameByJid(info.name));
                found = g != null ? g : info.name;
            } else if ("channel".equals(type)) {
                found = ak.im.sdk.manager.ChannelManager.getSingleton().getChannelAnyway(info.name);
            } else if ("bot".equals(type)) {
                found = ak.im.sdk.manager.BotManager.getSingleton().getBotByName(info.name);
            } else {
                found = ak.im.sdk.manager.UserManager.getInstance().getUserInfoByName(info.name, true, true);
            }
            if (found == null) {
                throw new java.util.NoSuchElementException(info.name);
            }
            return found;
        });
    }

    /** "C-S-M-P" when a message of the type may go to the chat, else why not (the group's or the contact's rule). */
    public static String checkSendMessagePermission(String with, String chatType, String msgType, String destroy) {
        if ("group".equals(chatType)) {
            return ak.im.sdk.manager.GroupManager.checkSendGroupMessage(StringUtils.getUserNameByJid(with), msgType);
        }
        return ak.im.sdk.manager.UserManager.checkSendSingleMessage(with, msgType, destroy);
    }

    /**
     * Asks ({@code message}) and then signs out: the account's connection and session end, and
     * with {@code clearData} its data on this device goes too.
     */
    public static void handleExitProgress(Activity activity, ak.im.ui.activity.IBaseActivity host, String message,
                                          boolean clearData) {
        host.showAlertDialog(message, v -> {
            host.dismissAlertDialog();
            host.showPGDialog(ak.im.R.string.utils_signing_out);
            new ak.im.callback.SecurityExitThread(activity, 8, clearData).start();
        });
    }

    /** A menu for a member: to pay special attention to their messages in the group, or to stop. */
    public static void doAddOrCancelSpecialAttentionOperation(java.util.ArrayList<ak.im.module.AKeyMenuOperation> ops,
                                                              ak.im.module.User user, Activity activity,
                                                              ak.im.module.Group group) {
        if (user == null || group == null || activity == null) {
            return;
        }
        ak.im.sdk.manager.GroupManager gm = ak.im.sdk.manager.GroupManager.getInstance();
        com.alibaba.fastjson.JSONArray list = group.getmAttentionList();
        if (list != null && list.contains(user.getName())) {
            ops.add(new ak.im.module.AKeyMenuOperation(activity.getString(ak.im.R.string.utils_cancel_special_attention),
                    () -> gm.cancelGroupMemebrIntoSpecialAttentionList(group, user.getName(), TAG)));
        } else {
            ops.add(new ak.im.module.AKeyMenuOperation(activity.getString(ak.im.R.string.utils_add_special_attention),
                    () -> gm.addGroupMemebrIntoSpecialAttentionList(group, user.getName(), TAG)));
        }
        String[] names = new String[ops.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ops.get(i).getName();
        }
        new android.app.AlertDialog.Builder(activity).setItems(names, (d, which) -> ops.get(which).perform()).show();
    }

    /** Makes a new group with the group's members (its copy). */
    public static void handleCopyGroupClick(ak.im.module.Group group, ak.im.ui.activity.IBaseActivity host) {
        if (group == null) {
            return;
        }
        host.showPGDialog(ak.im.R.string.please_wait);
        String copyName = host.getContext().getString(ak.im.R.string.utils_group_copy_name, group.getNickName());
        ak.im.sdk.manager.GroupManager.getInstance().copyOneGroupWithRx(group.getName(), copyName)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    host.dismissPGDialog();
                    showToast(r.getReturnCode() == 0 ? app.ids.AppContextHolder.get().getString(ak.im.R.string.utils_group_copied)
                            : r.getDescription());
                }, e -> {
                    host.dismissPGDialog();
                    logException(e);
                    showToast(ak.im.R.string.request_failed);
                });
    }

    /** One can't remove oneself from a group (the owner gives the group away, or quits it, in its details). */
    public static void showKickOwnerDialog(ak.im.module.GroupUser me, ak.im.ui.activity.IBaseActivity host, String group) {
        host.showTIPAlertDialog(host.getContext().getString(ak.im.R.string.utils_cannot_kick_self), null, v -> host.dismissAlertDialog());
    }

    /** Asks, then removes the member from the group. */
    public static void showKickMemberDialog(ak.im.module.GroupUser member, ak.im.module.Group group,
                                            ak.im.ui.activity.IBaseActivity host) {
        if (member == null || group == null) {
            return;
        }
        host.showAlertDialog(host.getContext().getString(ak.im.R.string.utils_kick_member_confirm, member.getDisplayName()), v -> {
            host.dismissAlertDialog();
            io.reactivex.Observable.fromCallable(() -> ak.im.sdk.manager.GroupManager.getInstance()
                    .kickMemberFromExistGroup(group.getName(), new org.json.JSONArray().put(member.getJID())))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(r -> showToast("kick_success".equals(r) ? app.ids.AppContextHolder.get().getString(ak.im.R.string.utils_member_removed)
                            : "kick_failed".equals(r) ? app.ids.AppContextHolder.get().getString(ak.im.R.string.request_failed) : r),
                            AkeyChatUtils::logException);
        });
    }

    /** The upload token for a picture ({@code type}) asked of the server; return_code 0 with it, else 1. */
    public static io.reactivex.Observable<ak.im.module.ImageTokenResult> getCheckApiToken(String type) {
        return io.reactivex.Observable.fromCallable(() -> {
            String token = ak.im.sdk.manager.TokenManager.getSingleton().getUploadTokenByFree();
            ak.im.module.ImageTokenResult r = new ak.im.module.ImageTokenResult();
            r.setToken(token);
            r.setReturn_code(TextUtils.isEmpty(token) ? 1 : 0);
            if (TextUtils.isEmpty(token)) {
                r.setDescription(app.ids.AppContextHolder.get().getString(ak.im.R.string.request_failed));
            }
            return r;
        });
    }

    /** The review's subject, originator and items with their scores, as lines of text. */
    private static java.util.List<String[]> reviewRows(com.asim.protobuf.Akeychat.MucReviewInfo info) {
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        rows.add(new String[]{info.getSubject(), info.getOriginator()});
        for (com.asim.protobuf.Akeychat.MucReviewItem item : info.getMucReviewItemListList()) {
            String score = TextUtils.isEmpty(item.getCurrentScore()) ? item.getCurScore() : item.getCurrentScore();
            rows.add(new String[]{item.getName(), score, item.getMaxScore()});
        }
        return rows;
    }

    private static String csvCell(String v) {
        String s = v == null ? "" : v;
        return s.contains(",") || s.contains("\"") || s.contains("\n") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    /** The review of the group as a CSV file, to forward to a chat. */
    public static void exportCSV(ak.im.module.Group group, com.asim.protobuf.Akeychat.MucReviewInfo info,
                                 ak.im.ui.activity.IBaseActivity host) {
        if (group == null || info == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String[] row : reviewRows(info)) {
            for (int i = 0; i < row.length; i++) {
                sb.append(i == 0 ? "" : ",").append(csvCell(row[i]));
            }
            sb.append("\n");
        }
        String name = (TextUtils.isEmpty(info.getSubject()) ? "review_" + info.getMucReviewId() : info.getSubject())
                .replaceAll("[\\\\/:*?\"<>|]", "_") + ".csv";
        String path = FileUtil.getDownloadFileSaveName(FileUtil.getUserFilePath(), name);
        if (!FileUtil.write(new java.io.File(path), new java.io.ByteArrayInputStream(
                sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)))) {
            showToast(ak.im.R.string.request_failed);
            return;
        }
        prepareTransmitMsg(ak.im.sdk.manager.MessageManager.generateOneFileMessage(
                ak.im.sdk.manager.MessageManager.generateDefaultFileMessageBuilder(path, false)), host.getActivity());
    }

    /** The review's result as a text, to forward to a chat. */
    public static void transmitReviewFeedback(ak.im.module.Group group, com.asim.protobuf.Akeychat.MucReviewInfo info,
                                              Activity activity) {
        if (info == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String[] row : reviewRows(info)) {
            sb.append(TextUtils.join(" ", row)).append("\n");
        }
        prepareTransmitMsg(ak.im.sdk.manager.MessageManager.generateOneTextMessage(
                ak.im.sdk.manager.MessageManager.generateDefaultTextMessageBuilder(sb.toString().trim())), activity);
    }

    /**
     * Asks ({@code message}) and signs out; with {@code switchTo} the account of that entry is
     * the one signed in next (changing accounts), with {@code clearData} this account's data goes.
     */
    public static void securityExit(Activity activity, ak.im.ui.activity.IBaseActivity host, String message,
                                    boolean clearData, ak.im.module.AccountInfo switchTo) {
        host.showAlertDialog(message, v -> {
            host.dismissAlertDialog();
            host.showPGDialog(ak.im.R.string.utils_signing_out);
            new ak.im.callback.SecurityExitThread(activity, 8, clearData, false, switchTo).start();
        });
    }

    /** A group one is in opens its details; another its preview (to join). */
    public static void startGroupInfoOrGroupPreviewActivity(Activity activity, String group) {
        String simple = StringUtils.getUserNameByJid(group);
        ak.im.module.Group g = ak.im.sdk.manager.GroupManager.getInstance().getGroupBySimpleName(simple);
        boolean member = g != null && g.isMemberInGroup(ak.im.sdk.manager.AppConfigManager.getInstance().getUsername());
        startScreen(activity, member ? GroupInfoActivity.class : GroupPreviewActivity.class,
                new Intent().putExtra("aim_group", simple));
    }

    /** The app server of the account's server: "type://host:port/". */
    private static String appServerUrl() {
        ak.im.module.Server s = ak.im.sdk.manager.AppConfigManager.getInstance().getServer();
        if (s == null || TextUtils.isEmpty(s.getAppSrvHost())) {
            return ak.application.AKApplication.baseUrl.endsWith("/") ? ak.application.AKApplication.baseUrl
                    : ak.application.AKApplication.baseUrl + "/";
        }
        return s.getSvrUrltype() + s.getAppSrvHost() + ":" + s.getAppSrvPort() + "/";
    }

    private static retrofit2.Retrofit retrofit(String baseUrl, String token) {
        String base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return new retrofit2.Retrofit.Builder().baseUrl(base)
                .client(HttpURLTools.getOkHttpClientBuilder(base, token, false).build())
                .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();
    }

    /** The box (BoxTalk) API at the address given. */
    public static retrofit2.Retrofit boxtalkBaseApi(String baseUrl) {
        return retrofit(baseUrl, ak.im.sdk.manager.AppConfigManager.getInstance().getAccessToken());
    }

    /** The box (BoxTalk) API of the account's server. */
    public static retrofit2.Retrofit boxtalkBaseApi() {
        return boxtalkBaseApi(appServerUrl());
    }

    public static retrofit2.Retrofit baseApi(boolean withToken) {
        return baseApi(withToken, null);
    }

    /**
     * The API of the account's app server, with the account's token ({@code withToken}) or
     * without; {@code uploadPath} names the file a request of it uploads (for the log).
     */
    public static retrofit2.Retrofit baseApi(boolean withToken, String uploadPath) {
        if (uploadPath != null) {
            Log.i(TAG, "api for the upload of " + uploadPath);
        }
        return retrofit(appServerUrl(), withToken ? ak.im.sdk.manager.AppConfigManager.getInstance().getAccessToken() : null);
    }

    /** Puts in the daily report whether the app may show notifications on this device. */
    public static void reportNotifySetting() {
        Context context = app.ids.AppContextHolder.get();
        boolean enabled = context != null && androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
        java.util.Map<String, String> map = new java.util.HashMap<>();
        map.put("notify", enabled ? "1" : "0");
        ak.im.uitls.AKCCheckPoint.aliyunLog(map, ak.im.uitls.AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_DALY.getValue());
    }
}
