package im.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import ak.im.sdk.manager.AppConfigManager;
import app.ids.AppContextHolder;

/** Strings of the app: resources, JIDs and names, ids, input checks. */
public class StringUtils {

    /** Separates a name from the id of the server it lives on: "name#serverId". */
    public static final String SPLICER = "#";

    private static final Pattern LEGAL_NAME = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9_\\- ]+$");

    public static String getStrByResId(int resId, Object... args) {
        if (args == null || args.length == 0) {
            return AppContextHolder.get().getString(resId);
        }
        return AppContextHolder.get().getString(resId, args);
    }

    /** Null, "" or only blanks. */
    public static boolean isEmptyString(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean empty(String s) {
        return TextUtils.isEmpty(s);
    }

    public static boolean notEmpty(String s) {
        return !TextUtils.isEmpty(s);
    }

    /** The text, or "" for null. */
    public static String doEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String getEmptyStr() {
        return "";
    }

    /** Letters, digits, Chinese characters, '_', '-' and spaces only. */
    public static boolean checkString(String s) {
        return s != null && LEGAL_NAME.matcher(s.trim()).matches();
    }

    /** True for "name#serverId" with a server id after the '#'. */
    public static boolean isContainsSplicer(String name) {
        if (name == null) {
            return false;
        }
        int i = name.indexOf(SPLICER);
        return i > 0 && i < name.length() - 1;
    }

    /** True for a search keyword of the form "name:more" with a name before the ':'. */
    public static boolean isContainsSplicerName(String keyword) {
        return keyword != null && keyword.indexOf(':') > 0;
    }

    private static String domain() {
        return AppConfigManager.getInstance().getServer().getXmppDomain();
    }

    /** "name@domain" on the current server; a name that already has a domain is kept. */
    public static String getJidByName(String name) {
        if (name == null) {
            return null;
        }
        if (name.contains("@")) {
            return name;
        }
        return name + "@" + domain();
    }

    /** The part of a JID before '@'. */
    public static String getUserNameByJid(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return at >= 0 ? jid.substring(0, at) : jid;
    }

    /** A group's full name: "simple@conference.domain". */
    public static String getGroupNameBySimpleName(String simpleName) {
        if (simpleName == null) {
            return null;
        }
        if (simpleName.contains("@")) {
            return simpleName;
        }
        return simpleName + "@conference." + domain();
    }

    public static String generateGroupNameBySimpleName(String simpleName) {
        return getGroupNameBySimpleName(simpleName);
    }

    public static String getSessionIdByName(String with, String me) {
        return SessionIdHelper.getSessionIdByName(with, me);
    }

    /** The phone number a phone user's name holds. */
    public static String getCellphoneByName(String name) {
        String bare = getUserNameByJid(name);
        if (bare == null) {
            return null;
        }
        return bare.replaceAll("[^0-9+]", "");
    }

    /**
     * The text an input filter lets in: as much of {@code source} as fits after {@code current}
     * within {@code max} characters.
     */
    public static String getInputContent(String current, String source, int max) {
        int room = max - (current == null ? 0 : current.length());
        if (source == null || room <= 0) {
            return "";
        }
        return source.length() <= room ? source : source.substring(0, room);
    }

    /**
     * True when the server's group list version is exactly {@code step} ahead of the local one,
     * so the change is known and the whole list need not be synced.
     */
    public static boolean dontNeedSyncAllGroup(long localVersion, long remoteVersion, int step) {
        return remoteVersion - localVersion == step;
    }

    /** The passcode an AKey holds while the user has set none. */
    public static String getDefaultPasscode() {
        return "000000";
    }

    public static String genMessageUniqueId() {
        return UUID.randomUUID().toString();
    }

    /** Control messages' ids, told apart from chat messages' by their prefix. */
    public static String genCtrlMessageUniqueId() {
        return "ctrl_" + UUID.randomUUID();
    }

    /** The digits 0 to 9 in random order, for a keypad. */
    public static List<String> randomArr() {
        List<String> digits = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            digits.add(String.valueOf(i));
        }
        Collections.shuffle(digits);
        return digits;
    }

    /** True when the text holds a web address. */
    public static boolean ifWebAddress(String text) {
        return text != null && SignatureUtils.WEB_URL_PATTERN.matcher(text).find();
    }

    /** A switch stored in the database as text: "on", "true" or "1" is on. */
    public static boolean getDBSwicth(String value) {
        return "on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * A group tip from its string resource, filled with the three names (absent ones empty): the
     * group (its name or simple name) shows as its nickname, a member named by firstName or
     * secondName as his name in it.
     */
    public static String generateGroupTipsContent(int resId, String groupName, String firstName, String secondName) {
        ak.im.sdk.manager.GroupManager gm = ak.im.sdk.manager.GroupManager.getInstance();
        ak.im.module.Group group = groupName == null ? null : gm.getGroupBySimpleName(getUserNameByJid(groupName));
        if (group == null) {
            return getStrByResId(resId, doEmpty(groupName), doEmpty(firstName), doEmpty(secondName));
        }
        return getStrByResId(resId, TextUtils.isEmpty(group.getNickName()) ? groupName : group.getNickName(),
                memberNick(group, firstName), memberNick(group, secondName));
    }

    /** A member's name in the group, else the name as given (empty when absent). */
    private static String memberNick(ak.im.module.Group group, String name) {
        String simple = getUserNameByJid(name);
        return simple != null && group.getMemberByName(simple) != null
                ? ak.im.sdk.manager.GroupManager.getInstance().getDisplayNickForGroupMember(group, simple, AppContextHolder.get())
                : doEmpty(name);
    }

    public static String generateGroupTipsContent(String groupName, String firstName, String secondName, int resId) {
        return generateGroupTipsContent(resId, groupName, firstName, secondName);
    }

    /** How many of the characters are ASCII (below 0x80). */
    public static int string2Asii(String s) {
        int n = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) < 0x80) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The UTF-16 code units as lower-case hex, four digits each ("d83d" for an emoji's first half). */
    public static String string2Unicode(String s) {
        StringBuilder sb = new StringBuilder();
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                sb.append(String.format(java.util.Locale.ROOT, "%04x", (int) s.charAt(i)));
            }
        }
        return sb.toString();
    }

    /** The display names of a group's members but this account, for a tip ("A、B、C"). */
    public static String generateGroupMemberNicknameExceptForMe(String groupName) {
        ak.im.sdk.manager.GroupManager gm = ak.im.sdk.manager.GroupManager.getInstance();
        ak.im.module.Group group = gm.getGroupBySimpleName(getUserNameByJid(groupName));
        if (group == null || group.getMemberMap() == null) {
            return "";
        }
        String me = AppConfigManager.getInstance().getUsername();
        android.content.Context ctx = app.ids.AppContextHolder.get();
        StringBuilder sb = new StringBuilder();
        for (String member : group.getMemberMap().keySet()) {
            if (member.equals(me)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("、");
            }
            sb.append(gm.getDisplayNickForGroupMember(group, member, ctx));
        }
        return sb.toString();
    }

    /** The tip that the owner turned the alert on screenshots ({@code punish}) on or off. */
    public static String generateGroupTipsContentScreenShotPunlish(String groupName, String owner, boolean punish) {
        ak.im.sdk.manager.GroupManager gm = ak.im.sdk.manager.GroupManager.getInstance();
        ak.im.module.Group group = gm.getGroupBySimpleName(getUserNameByJid(groupName));
        String nick = gm.getDisplayNickForGroupMember(group, getUserNameByJid(owner), app.ids.AppContextHolder.get());
        return getStrByResId(punish ? ak.im.R.string.utils_tip_screenshot_punish_on
                : ak.im.R.string.utils_tip_screenshot_punish_off, TextUtils.isEmpty(nick) ? doEmpty(owner) : nick);
    }
}
