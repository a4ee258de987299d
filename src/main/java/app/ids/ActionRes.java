package app.ids;

/**
 * Broadcast actions, intent keys, purposes and a few shared values that the code reads from
 * ActionRes. Names that stand for the same broadcast share one value, so that a receiver
 * registered under one name hears a sender that uses another.
 */
public final class ActionRes {
    private static final String P = "ak.im.action.";

    // The security mode (and with it the title bar's colour) changed.
    public static final String SECURITY_MODE_CHANGED = P + "security_mode_changed";
    public static final String ACTION_SECURITY_MODE_CHANGED = SECURITY_MODE_CHANGED;
    public static final String ACTION_SECURITY_CHANGED = SECURITY_MODE_CHANGED;
    public static final String SECURITY_CHANGED = SECURITY_MODE_CHANGED;
    public static final String SEC_MODE_CHANGED = SECURITY_MODE_CHANGED;
    public static final String ACTION_REFRESH_TITLE_COLOR = SECURITY_MODE_CHANGED;
    public static final String REFRESH_TITLE_THEME = SECURITY_MODE_CHANGED;
    public static final String REFRESH_TITLE_ACTION = SECURITY_MODE_CHANGED;
    public static final String A = SECURITY_MODE_CHANGED;

    // AKey (hardware key) status.
    public static final String AKEY_STATUS_UPDATE = P + "akey_status_update";
    public static final String ACTION_AKEY_STATUS_UPDATE = AKEY_STATUS_UPDATE;
    public static final String AKEY_STATUS_CHANGED = P + "akey_status_changed";
    public static final String AKEY_STATUS_ATTACH = P + "akey_status_attach";
    public static final String AKEY_STATUS_UNATTACH = P + "akey_status_unattach";
    public static final String AKEY_STATUS_WORKING = P + "akey_status_working";

    // Contacts and users.
    public static final String ACTION_CONTACT_CHANGED = P + "contact_changed";
    public static final String ACTION_CONTACTER_CHANGED = ACTION_CONTACT_CHANGED;
    public static final String ACTION_CONTACT_UPDATE = ACTION_CONTACT_CHANGED;
    public static final String ACTION_ROSTER_CHANGED = P + "roster_changed";
    public static final String ACTION_PRESENCE_CHANGED = P + "presence_changed";
    public static final String ACTION_SUBSCRIBE_USER = P + "subscribe_user";
    /** Extra "aim_user": the user that was deleted. */
    public static final String ACTION_DELETE_USER = P + "delete_user";
    public static final String i = ACTION_DELETE_USER;
    /** Extra "aim_user": the user whose key changed. */
    public static final String j = P + "user_key_modified";
    public static final String USER_LIST_CHANGED = P + "user_list_changed";

    // Groups.
    public static final String ACTION_GROUP_CHANGED = P + "group_changed";
    public static final String ACTION_REFRESH_GROUP_INFO = P + "group_info_refresh";
    public static final String GROUP_CHANGED_ACTION = ACTION_REFRESH_GROUP_INFO;
    public static final String GROUP_INFO_REFRESH = ACTION_REFRESH_GROUP_INFO;
    public static final String GROUP_REFRESH_ACTION = ACTION_REFRESH_GROUP_INFO;
    public static final String ACTION_REFRESH_GROUP_VIEWS = P + "group_views_refresh";
    public static final String GROUP_MEMBER_CHANGED = P + "group_member_changed";
    public static final String ACTION_UPLOAD_GROUP_AVATAR = P + "upload_group_avatar";
    public static final String ACTION_NOTICE_CHANGED = P + "notice_changed";

    // Messages and sessions.
    public static final String REFRESH_MSG = P + "refresh_msg";
    public static final String DELETE_CONTACT_MSG = P + "delete_contact_msg";
    public static final String DELETE_SESSION = P + "delete_session";
    public static final String ACTION_REMOTE_DESTROY = P + "remote_destroy";
    public static final String REMOTE_DESTROY = ACTION_REMOTE_DESTROY;
    public static final String ACTION_MESSAGE_REMOTE_DESTROY = ACTION_REMOTE_DESTROY;
    public static final String ACTION_DESTROY_MSGS = P + "destroy_msgs";
    public static final String ACTION_MESSAGE_DESTROYED = P + "message_destroyed";
    /** Extra "toast_content_string_key": the text to show. */
    public static final String SHOW_TOAST_ACTION = P + "show_toast";
    public static final String VOICE_INPUT_OPENED = P + "voice_input_opened";

    // Unstable (temporary) chats.
    public static final String UNSTABLE_CHAT_STATUS = P + "unstable_chat_status";
    public static final String ACTION_UNSTABLE_CHAT_STATUS = UNSTABLE_CHAT_STATUS;
    public static final String UNSTABLE_CHAT_STATUS_ACTION = UNSTABLE_CHAT_STATUS;
    public static final String T = UNSTABLE_CHAT_STATUS;
    public static final String UNSTABLE_CHAT_CONFIG_ACTION = P + "unstable_chat_config";
    public static final String UNSTABLE_TIME_CHANGED = P + "unstable_time_changed";

    /** Appended to action names that are built from a fixed prefix. */
    public static final String ACTION_SUFFIX = ".ak.im";

    // Values of "purpose" extras.
    public static final String ENSURE_PURPOSE = "ensure";
    public static final String THREE_TEE_CALL_PURPOSE = "three_tee_call";
    public static final String REG_BT_MASTER = Constants.REG_BT_MASTER;

    // Intent keys of the workflow field picker.
    public static final String WORKFLOW_ID = "workflow_id";
    public static final String FIELD_ID = "field_id";
    public static final String SELECT_RESULT = "select_result";

    // Row kinds of the phone-contact list (User.getContacFriend()).
    public static final String WAIT_ADD_TITLE = "wait_add_title";
    public static final String UNREGISTERED_TITLE = "unregistered_title";
    public static final String ADDED_TITLE = "added_title";
    public static final String WAIT_ADD_CONTACT = "wait_add_contact";
    public static final String ADDED_CONTACT = "added_contact";

    /** Largest emoticon file, in bytes, that may be sent. */
    public static final long EMOTICON_MAX_SIZE = 2L * 1024 * 1024;
    public static final long MAX_EMOTICON_SIZE = EMOTICON_MAX_SIZE;

    // Server versions (major, minor, patch) below which a feature is missing: isOldServer(...).
    public static final int[] OLD_SERVER_VERSION = {12, 8, 9};
    public static final int[] SCREENSHOT_PUNISH_SERVER_VERSION = {12, 8, 9};
    public static final int[] READ_SCREENSHOT_SERVER_VERSION = {12, 8, 9};

    /** MMKV key of the app version code seen at the last login. */
    public static final String appVersionKey = "app_version_code";

    /** Enterprise id of the server of the current login (set on connect). */
    public static String enterpriseId;
    /** Set when the next SASL authentication must start with a new client. */
    public static String pendingSaslReset;

    private ActionRes() {
    }
}
