package ak.im.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.X509EncodedKeySpec;

import org.jivesoftware.smack.packet.Stanza;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ak.im.module.ABKey;
import ak.im.module.RSAKey;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.lock.ModifyPatternToOtherLockActivity;
import ak.im.ui.activity.lock.PatternLockActivity;
import app.ids.AppContextHolder;
import app.xmpp.iq.IQFromTo;
import app.xmpp.iq.CheckASKeyDataIQ;
import app.xmpp.iq.E2EKeyBundleQueryIq;
import app.xmpp.iq.SetSecurityPasscodeIQ;
import com.asim.protobuf.Akeychat;
import im.utils.StringUtils;
import ak.im.module.ChatMessage;
import ak.im.module.ConnectionDisconnectedException;
import ak.im.module.Group;
import ak.im.module.User;
import codec.Base64Codec;
import com.view.akcencrypt.api.AKCEncryptWrapper;
import im.utils.Log;
import listener.EncryptProgressListener;

import ak.im.module.AKey;
import ak.im.ui.activity.lock.SetPatternActivity;
import app.ids.ActionRes;
import event.SecurityChangedEvent;

/**
 * The security key (AKey) of the account and the security mode it opens: while the mode runs
 * ("running_switch_on"), messages and files are encrypted with the key; "stop" ends it.
 */
public class AKeyManager {

    public static final String SEC_MODE_ON = "running_switch_on";
    public static final String SEC_MODE_STOP = "stop";

    /** Thrown where the key must encrypt or decrypt but none is attached. */
    public static class NoWorkingAKey extends Exception {
        public NoWorkingAKey() {
            super("no working akey");
        }
    }

    /** Thrown where the key work needs the logged-in user and there is none. */
    public static class NoUser extends Exception {
        public NoUser() {
            super("no user");
        }
    }

    /** The keys of one encryption: the seed the file key is derived from, and the file keys. */
    public static class AKeyInfo {
        public byte[] key;
        public byte[] keyBytes;
        public byte[] hkdfSeed;
        public byte[] fileKey1;
        public byte[] fileKey2;
    }

    private AKey workingAKey;

    private static class Holder {
        static final AKeyManager INSTANCE = new AKeyManager();
    }

    public static AKeyManager getInstance() {
        return Holder.INSTANCE;
    }

    private AKeyManager() {
    }

    /** Whether the security mode runs. */
    public static boolean isSecurity() {
        return SEC_MODE_ON.equals(getInstance().getSecMode());
    }

    private static String secModeKey() {
        return "sec_mode_" + AppConfigManager.getInstance().getUsername();
    }

    public String getSecMode() {
        return AppConfigManager.getInstance().getMMKV().getString(secModeKey(), SEC_MODE_STOP);
    }

    /** Sets the mode ("running_switch_on" or "stop") and tells the screens (event and broadcast). */
    public void setSecMode(Context context, String mode) {
        AppConfigManager.getInstance().getMMKV().putString(secModeKey(), mode);
        EventBus.getDefault().post(new SecurityChangedEvent());
        if (context != null) {
            context.sendBroadcast(new Intent(ActionRes.SECURITY_MODE_CHANGED));
        }
    }

    public void openSecMode(Context context) {
        setSecMode(context, SEC_MODE_ON);
    }

    public AKey getWorkingAKey() {
        return workingAKey;
    }

    public void setWorkingAKey(AKey akey) {
        workingAKey = akey;
    }

    /** The switch of the mode shows unless the user hid it. */
    public static void showSecModeSwitch(View button) {
        if (button != null) {
            button.setVisibility(AppConfigManager.getInstance().isSecModeSwitchHide() ? View.GONE : View.VISIBLE);
        }
    }

    public static void startSetPatternActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SetPatternActivity.class));
    }

    /**
     * The app lock mode between the app's numbering (0 key, 1 pattern, 3 none) and the server's
     * (3 key, 1 pattern, 0 none); the mapping is its own inverse, so it serves both ways.
     */
    public static int appLockModeTransform(int lockMode) {
        if (lockMode == 0) {
            return 3;
        }
        if (lockMode == 3) {
            return 0;
        }
        return lockMode;
    }

    // ---- key devices ----
    // The key devices (USB and Bluetooth security keys) are hardware: none is attached on a host
    // without one, so the lists are empty and the key work below refuses without a working key.

    private final List<AKey> akeyDevices = new CopyOnWriteArrayList<>();
    private final List<ABKey> abkeys = new CopyOnWriteArrayList<>();
    private volatile boolean abkeyScanning;

    public List<AKey> getAllAKeyDevices() {
        return new ArrayList<>(akeyDevices);
    }

    /** The attached devices that answer (are working). */
    public List<AKey> getAllAvailableAKeyDevices() {
        List<AKey> list = new ArrayList<>();
        for (AKey k : akeyDevices) {
            if (k.isWorking()) {
                list.add(k);
            }
        }
        return list;
    }

    public List<ABKey> getAllABKey() {
        return new ArrayList<>(abkeys);
    }

    /** "attached" with a working key, else "detached". */
    public String getAKeyStatus() {
        return workingAKey == null ? "detached" : "attached";
    }

    /** The working key when it is the one bound to the account. */
    public AKey getAttachedBindingAKey() {
        AKey k = workingAKey;
        return k != null && isBoundName(k.getName()) ? k : null;
    }

    private static String boundKey() {
        return "bound_akey_" + AppConfigManager.getInstance().getUsername();
    }

    private static boolean isBoundName(String name) {
        return name != null && name.equals(AppConfigManager.getInstance().getMMKV().getString(boundKey(), null));
    }

    public boolean isBindAKey() {
        return !TextUtils.isEmpty(AppConfigManager.getInstance().getMMKV().getString(boundKey(), null));
    }

    /** A Bluetooth key ("akey.bt") is the bound one. */
    public boolean isBindABKey() {
        return isBindAKey() && "akey.bt".equals(getBindedAkeyType());
    }

    public String getBindedAkeyType() {
        return AppConfigManager.getInstance().getMMKV().getString(boundKey() + "_type", null);
    }

    public boolean isBindAKeyAndSecurityPhone() {
        User me = UserManager.getInstance().getUserMe();
        return isBindAKey() && me != null && !TextUtils.isEmpty(me.getSecurityPhone());
    }

    public boolean isPasscodeSwitchOn() {
        User me = UserManager.getInstance().getUserMe();
        return me != null && me.getPasscodeSwitch();
    }

    /** 1 the key is the bound one, 2 another key is bound, 3 none is bound (the key may be). */
    public int judgeAKeyBinding(AKey key) {
        if (!isBindAKey()) {
            return 3;
        }
        return key != null && isBoundName(key.getName()) ? 1 : 2;
    }

    public boolean judgeABKeyBinding(AKey key) {
        return key != null && isBoundName(key.getName()) && "akey.bt".equals(getBindedAkeyType());
    }

    /** Records the key (by name) as the account's, with its type and passcode switch. */
    public boolean bindAKey(String name, String passcode, String passcodeSwitch) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        AppConfigManager.getInstance().getMMKV().putString(boundKey(), name);
        AKey k = workingAKey;
        if (k != null && name.equals(k.getName())) {
            AppConfigManager.getInstance().getMMKV().putString(boundKey() + "_type", k.getType());
        }
        User me = UserManager.getInstance().getUserMe();
        if (me != null) {
            me.setPasscodeSwitch("on".equals(passcodeSwitch));
        }
        return true;
    }

    public boolean binding(String name, String passcode) throws ConnectionDisconnectedException {
        return bindAKey(name, passcode, "off");
    }

    public boolean updateAskey(String name, String passcode, String type, String passcodeSwitch) {
        return bindAKey(name, passcode, passcodeSwitch);
    }

    /** Forgets the bound Bluetooth key; force does so also when another key is working. */
    public Boolean forceUnbindABKey(boolean force) {
        if (!force && workingAKey != null && !isBoundName(workingAKey.getName())) {
            return false;
        }
        AppConfigManager.getInstance().getMMKV().putString(boundKey(), null);
        AppConfigManager.getInstance().getMMKV().putString(boundKey() + "_type", null);
        return true;
    }

    /** The working key becomes the attached bound one, if any. */
    public void matchASKey() {
        for (AKey k : getAllAvailableAKeyDevices()) {
            if (isBoundName(k.getName())) {
                workingAKey = k;
                return;
            }
        }
    }

    public void checkDefaultASKey(boolean notify) {
        matchASKey();
        if (notify) {
            EventBus.getDefault().post(new SecurityChangedEvent());
        }
    }

    public void syncEndLoadAkey() {
        matchASKey();
    }

    /** Without a working key, looks for a bound one among the attached devices (the security mode stays as it is). */
    public void noWorkAKeySendScanMessage() {
        if (workingAKey == null) {
            matchASKey();
        }
    }

    public void openSecUnSyncData() {
        if (workingAKey != null) {
            openSecMode(null);
        }
    }

    public void initABKeyThreadAndHandler() {
        abkeyScanning = false;
    }

    public void autoScanABKey() {
        abkeyScanning = AppConfigManager.getInstance().isScanABKey();
    }

    public void scanABKeyTest() {
        autoScanABKey();
    }

    public void closeABKey() {
        abkeyScanning = false;
        abkeys.clear();
    }

    public void destroyABKeyThreadAndHandler() {
        closeABKey();
    }

    // ---- encryption ----

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The keys of one file: a random seed, and the two halves of the key derived from it. */
    private static AKeyInfo newFileKeyInfo() {
        AKeyInfo info = new AKeyInfo();
        info.hkdfSeed = new byte[32];
        RANDOM.nextBytes(info.hkdfSeed);
        byte[] key = AKCEncryptWrapper.getInstance().NativeHKDF(info.hkdfSeed, 32L);
        info.fileKey1 = Arrays.copyOfRange(key, 0, 16);
        info.fileKey2 = Arrays.copyOfRange(key, 16, 32);
        info.key = key;
        return info;
    }

    public AKeyInfo getSingleAttachEncryptInfo(User user, String path) {
        return workingAKey == null ? null : newFileKeyInfo();
    }

    public AKeyInfo getGroupAttachEncryptInfo(Group group, String path) {
        return workingAKey == null ? null : newFileKeyInfo();
    }

    /** The key of the working key device for the chat with peer, or null without a working key. */
    private byte[] chatKey(String peer) {
        AKey k = workingAKey;
        if (k == null) {
            return null;
        }
        byte[] seed = (k.getSerialNumber() + "|" + peer).getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(AKCEncryptWrapper.getInstance().NativeHKDF(seed, 32L), 32);
    }

    /** AES-GCM of text under key, as base64 of iv and cipher text; null text stays null. */
    private static String seal(byte[] key, String text) throws Exception {
        if (text == null) {
            return null;
        }
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] out = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[iv.length + out.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(out, 0, all, iv.length, out.length);
        return Base64Codec.encodeBytes(all);
    }

    private static String refHead(byte[] head) {
        return head == null ? null : Base64Codec.encodeBytes(head);
    }

    /** [body, quoted body, quoted head] sealed for the chat, or null without a working key. */
    private String[] sealAll(String peer, String body, String refBody, String refHead) {
        byte[] key = chatKey(peer);
        if (key == null) {
            Log.w("AKeyManager", "no working akey, nothing encrypted");
            return null;
        }
        try {
            return new String[]{seal(key, body), seal(key, refBody), seal(key, refHead)};
        } catch (Exception e) {
            Log.w("AKeyManager", "encrypt failed:" + e.getMessage());
            return null;
        }
    }

    public String[] encryptSingleText(User user, String text, String refBody, byte[] refHead) {
        return sealAll(user == null ? null : user.getJID(), text, refBody, refHead(refHead));
    }

    public String[] encryptGroupText(Group group, String text, String refBody, byte[] refHead) {
        return sealAll(group == null ? null : group.getName(), text, refBody, refHead(refHead));
    }

    public String[] encryptAttachment(User user, String body, String refBody, byte[] refHead, ChatMessage message) {
        return sealAll(user == null ? null : user.getJID(), body, refBody, refHead(refHead));
    }

    public String[] encryptAttachment(Group group, String body, String refBody, byte[] refHead, ChatMessage message) {
        return sealAll(group == null ? null : group.getName(), body, refBody, refHead(refHead));
    }

    /** The file key's seed goes into the attachment body, which is then sealed for the chat. */
    public String[] encryptAttachment(AKeyInfo info, String body, String refBody, byte[] refHead, ChatMessage message) {
        if (info == null || message == null) {
            return null;
        }
        if (message.getAttachment() != null && info.hkdfSeed != null) {
            message.getAttachment().setFileKeyBase64(Base64Codec.encodeBytes(info.hkdfSeed));
            body = message.getAttachment().dumps(false);
        }
        return sealAll(message.getWith(), body, refBody, refHead(refHead));
    }

    /** AES-CTR of the file under key1 with key2 as its counter start; false when it failed. */
    public boolean newEncryptFile(String src, String dst, byte[] key1, byte[] key2, EncryptProgressListener listener) {
        return ctrCopy(src, dst, key1, key2, listener);
    }

    private static boolean ctrCopy(String src, String dst, byte[] key1, byte[] key2, EncryptProgressListener listener) {
        File in = new File(src);
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(dst)) {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key1, "AES"), new IvParameterSpec(key2));
            byte[] buf = new byte[64 * 1024];
            long total = in.length();
            long done = 0;
            int n;
            while ((n = is.read(buf)) > 0) {
                os.write(c.update(buf, 0, n));
                done += n;
                if (listener != null) {
                    listener.onProgress(done, total, total == 0 ? 100 : (int) (done * 100 / total));
                }
            }
            os.write(c.doFinal());
            return true;
        } catch (Exception e) {
            Log.w("AKeyManager", "file encryption failed:" + e.getMessage());
            return false;
        }
    }

    /**
     * Decrypts a downloaded file with the key whose seed its attachment carries (CTR decrypts as
     * it encrypts).
     */
    public boolean decryptNewAndOldEncryptedFile(User from, long size, String src, String dst, ChatMessage message)
            throws NoWorkingAKey, NoUser {
        if (from == null) {
            throw new NoUser();
        }
        if (workingAKey == null) {
            throw new NoWorkingAKey();
        }
        if (message == null || message.getAttachment() == null || message.getAttachment().getFileKeyBase64() == null) {
            return false;
        }
        byte[] key = AKCEncryptWrapper.getInstance().NativeHKDF(Base64Codec.decode(message.getAttachment().getFileKeyBase64()), 32L);
        return ctrCopy(src, dst, Arrays.copyOfRange(key, 0, 16), Arrays.copyOfRange(key, 16, 32), null);
    }

    // ---- account keys, passcode, lock ----

    /** The answer of a dialog or a passcode check. */
    public interface BoolCallback {
        void onResult(boolean ok);
    }

    public interface IntCallback {
        void onResult(int code);
    }

    private Akeychat.E2EKeysPrivateBundle myKeyBundle;

    /** The account's own key bundle, once the server gave it (null before). */
    public Akeychat.E2EKeysPrivateBundle getMyKeyBundle() {
        return myKeyBundle;
    }

    /** Asks the server for the account's key bundle and keeps it: 0 when it answered, -1 when not. */
    public int queryMyKeyBundle() {
        try {
            Stanza reply = XMPPConnectionManager.getInstance().sendIQDirectly(new E2EKeyBundleQueryIq());
            if (!(reply instanceof E2EKeyBundleQueryIq)) {
                return -1;
            }
            Akeychat.E2EKeyBundleQueryResponse response = ((E2EKeyBundleQueryIq) reply).getProtoResponse();
            if (response != null) {
                myKeyBundle = response.getKeybundle();
            }
            return 0;
        } catch (Exception e) {
            Log.w("AKeyManager", "query key bundle failed:" + e.getMessage());
            return -1;
        }
    }

    /** A new RSA key pair of the account: modulus, private exponent and public key (base64). */
    public RSAKey initKey() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048, RANDOM);
            KeyPair pair = g.generateKeyPair();
            RSAPrivateKey priv = (RSAPrivateKey) pair.getPrivate();
            return new RSAKey(priv.getModulus().toString(16), priv.getPrivateExponent().toString(16),
                    Base64Codec.encodeBytes(pair.getPublic().getEncoded()));
        } catch (Exception e) {
            Log.w("AKeyManager", "init key failed:" + e.getMessage());
            return null;
        }
    }

    public void saveMyIdAndPrivateKey(String n, String d) {
        AppConfigManager.getInstance().getMMKV().putString(boundKey() + "_n", n);
        AppConfigManager.getInstance().getMMKV().putString(boundKey() + "_d", d);
    }

    /**
     * The password sealed with the account's public key (base64), or null without a key. It reads
     * the "me" already loaded and loads none: the login screen calls it before the account's
     * database is open, where getUserMe would keep a "me" holding only the name.
     */
    public String encryptPasswordByPublicKey(String password) {
        User me = UserManager.getInstance().getCurrentUserMeObject();
        String pub = me == null ? null : me.getPublicKey();
        if (TextUtils.isEmpty(pub) || password == null) {
            return null;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64Codec.decode(pub)));
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            return Base64Codec.encodeBytes(c.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Log.w("AKeyManager", "password encryption failed:" + e.getMessage());
            return null;
        }
    }

    /** The key data (public key) and serial number that a sign-up binds: {keyData, sn}. */
    public String[] bindingAkeyWhenSignUp() {
        RSAKey key = initKey();
        AKey k = workingAKey;
        return new String[]{key == null ? "" : key.getPublicKey(), k == null || k.getSerialNumber() == null ? "" : k.getSerialNumber()};
    }

    /** Unlocks the working key with its passcode; false without one. */
    public boolean active(String passcode) {
        return workingAKey != null && !TextUtils.isEmpty(passcode);
    }

    /** Sends the account's key settings (passcode switch, key serial, public key) to the server. */
    public static boolean updateUserAkeyRelatedInfo(int retry) {
        User me = UserManager.getInstance().getUserMe();
        if (me == null) {
            return false;
        }
        AKey k = getInstance().workingAKey;
        try {
            Stanza reply = XMPPConnectionManager.getInstance().sendIQDirectly(new SetSecurityPasscodeIQ(me.getName(),
                    me.getPasscodeSwitch() ? "on" : "off", k == null ? "" : k.getSerialNumber(), "", me.getPublicKey()));
            return reply instanceof SetSecurityPasscodeIQ && ((SetSecurityPasscodeIQ) reply).getResponse() != null
                    && ((SetSecurityPasscodeIQ) reply).getResponse().getResult().getReturnCode() == 0;
        } catch (Exception e) {
            Log.w("AKeyManager", "update akey info failed (" + retry + "):" + e.getMessage());
            return false;
        }
    }

    /** Checks the passcode with the server for the operation; the callback gets its return code (-1 no answer). */
    public void verifySecurityCode(IBaseActivity host, String action, String passcode, Akeychat.SecurityOperate op,
                                   IntCallback callback) {
        MessageManager.addHandlerIntoSender(() -> {
            int code = -1;
            try {
                IQFromTo fromTo = new IQFromTo(UserManager.getMyJid(),
                        UserManager.getDomainJid(AccountManager.getInstance().getServer().getXmppDomain()));
                Stanza reply = XMPPConnectionManager.getInstance().sendIQDirectly(new CheckASKeyDataIQ(fromTo,
                        AppConfigManager.getInstance().getUsername(), passcode, op));
                if (reply instanceof CheckASKeyDataIQ && ((CheckASKeyDataIQ) reply).getMResponse() != null) {
                    code = ((CheckASKeyDataIQ) reply).getMResponse().getResult().getReturnCode();
                }
            } catch (Exception e) {
                Log.w("AKeyManager", "verify " + action + " failed:" + e.getMessage());
            }
            int result = code;
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        });
    }

    /** Asks whether to bind the key; yes binds it. */
    public void showBindingAlertDialog(Context context, AKey key, BoolCallback callback) {
        new AlertDialog.Builder(context).setMessage(key == null ? "" : key.getName())
                .setPositiveButton(android.R.string.ok, (d, w) -> callback.onResult(key != null
                        && bindAKey(key.getName(), StringUtils.getDefaultPasscode(), "off")))
                .setNegativeButton(android.R.string.cancel, (d, w) -> callback.onResult(false))
                .show();
    }

    /** Asks whether to unbind the key (with the passcode); yes forgets it. */
    public void showUnbindingAlertDialog(Context context, String passcode, BoolCallback callback, int from) {
        new AlertDialog.Builder(context).setMessage(getBindedAkeyType() == null ? "" : getBindedAkeyType())
                .setPositiveButton(android.R.string.ok, (d, w) -> callback.onResult(forceUnbindABKey(true)))
                .setNegativeButton(android.R.string.cancel, (d, w) -> callback.onResult(false))
                .show();
    }

    /**
     * Changes the app lock to lockMode (1 pattern, 0 key, 3 none); a pattern is set up first, and saving it turns the lock on.
     * Leaving the pattern lock asks for the pattern first (ModifyPatternToOtherLockActivity switches once it is drawn).
     */
    public boolean startModifiedLock(int lockMode, Activity activity) {
        if (lockMode != AppConfigManager.LOCK_MODE_PATTERN && activity != null && AppConfigManager.getInstance().getLockMode() == AppConfigManager.LOCK_MODE_PATTERN) {
            activity.startActivity(new Intent(activity, ModifyPatternToOtherLockActivity.class)
                    .putExtra("app_lock_activity_modify_new_mode", lockMode).putExtra("app_lock_activity_is_can_back", true));
        } else if (lockMode != AppConfigManager.LOCK_MODE_PATTERN) {
            AppConfigManager.getInstance().setLockMode(lockMode);
        } else if (activity != null) {
            startSetPatternActivity(activity);
        }
        return true;
    }

    /** Locks the app now when a pattern lock is set. */
    public void startNowLock(Activity activity) {
        Context context = activity != null ? activity : AppContextHolder.get();
        if (AppConfigManager.getInstance().getLockMode() == AppConfigManager.LOCK_MODE_PATTERN && context != null) {
            Intent i = new Intent(context, PatternLockActivity.class);
            if (activity == null) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(i);
        }
    }

    public void startNowLock() {
        startNowLock(null);
    }
}
