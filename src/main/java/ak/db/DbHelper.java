/*
 * Keeps the signed-in user's SQLite database open in one static instance that initDBHelper
 * replaces, getDataBaseHelper returns and destroy clears. All three methods are synchronized on
 * the class, so a switch between users is never seen half done. The helper is built with the
 * username's file name and opened at once, which is where onCreate runs on a new file or onUpgrade
 * runs on an older one, before the instance is published. Both paths run every SCHEMA statement,
 * and since each uses IF NOT EXISTS, a table that an older file already has keeps the columns it
 * has.
 */
package ak.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The signed-in user's database: one file per username (see {@link DbPathUtil}), holding the
 * tables that the managers read and write. {@link #initDBHelper} opens it after login,
 * {@link #getDataBaseHelper} hands it to the managers and {@link #destroy} closes it on logout.
 */
public class DbHelper extends DatabaseHelper {

    /** The row mapper under this class's name, for callers (Kotlin too) that name it DbHelper.RowMapper. */
    public interface RowMapper<T> extends DatabaseHelper.RowMapper<T> {
    }

    /**
     * The one open helper, or null before the first initDBHelper and after destroy; it is read and
     * written only inside the class's synchronized static methods.
     */
    private static DbHelper instance;

    /**
     * Compared with equals in initDBHelper, so a different username, even one that differs only in
     * letter case, closes this database and opens another file.
     */
    private final String username;
    /** The version the file had before this run upgraded it; 0 when it was created or current. */
    private int olderVersion;

    /** Each table with the columns that the managers' SQL, ContentValues and cursor reads name. */
    static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " contact_name TEXT UNIQUE, role_id TEXT, ver_code INTEGER, contact_nickname TEXT,"
                    + " contact_namepy TEXT, contact_sortletters TEXT, contact_namecode TEXT,"
                    + " contact_namefirstchar TEXT, alias TEXT, contact_gender TEXT, contact_remark TEXT,"
                    + " contact_location TEXT, thumbnail_url TEXT, original_avatar_url TEXT,"
                    + " contact_bindingid TEXT, platform TEXT, app_ver TEXT, show_phone_switch TEXT,"
                    + " akey_id TEXT, passcode_switch TEXT, screen_shot_punish TEXT, department INTEGER,"
                    + " stick INTEGER, contact_group TEXT, contact_sort_number REAL, pub_key BLOB, duty TEXT,"
                    + " label TEXT, phone TEXT, mimo_wechat TEXT, mimo_thuraya TEXT, mimo_email TEXT,"
                    + " mimo_bd TEXT, mimo_whatsapp TEXT, new_group TEXT, push_status TEXT, user_status TEXT)",
            "CREATE TABLE IF NOT EXISTS strangers (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " stg_name TEXT UNIQUE, stg_nick_name TEXT, stg_name_py TEXT, stg_sort_letter TEXT,"
                    + " stg_name_code TEXT, stg_name_initial TEXT, stg_gender TEXT, stg_remark TEXT,"
                    + " stg_location TEXT, stg_thumb_url TEXT, stg_org_avt_url TEXT, stg_akey_id TEXT,"
                    + " stg_department INTEGER, stg_group TEXT, stg_sort_number REAL, stg_duty TEXT,"
                    + " role_id TEXT, stg_status TEXT, stg_pub_key BLOB, stg_new_group TEXT)",
            "CREATE TABLE IF NOT EXISTS my_info (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " my_info_name TEXT UNIQUE, my_info_ver_code INTEGER, my_info_nickname TEXT,"
                    + " my_info_namepy TEXT, my_info_sortletters TEXT, my_info_namefirstchar TEXT,"
                    + " my_info_gender TEXT, my_info_remark TEXT, my_info_location TEXT,"
                    + " my_info_thumbnail_url TEXT, my_info_avatar_url TEXT, my_info_bindingid TEXT,"
                    + " my_info_publickey TEXT, my_info_platform TEXT, my_info_app_ver TEXT,"
                    + " my_info_show_phone_switch TEXT, my_info_akey_id TEXT, my_info_passcode TEXT,"
                    + " my_info_screenshot_punish TEXT, my_info_department INTEGER, my_info_group TEXT,"
                    + " my_info_sort_number REAL, duty TEXT, label TEXT, my_info_role TEXT, phone TEXT,"
                    + " mimo_wechat TEXT, mimo_email TEXT, mimo_thuraya TEXT, mimo_bd TEXT, mimo_whatsapp TEXT,"
                    + " new_group TEXT, my_info_f_friend_list TEXT, my_info_f_no_read_friend_list TEXT)",
            "CREATE TABLE IF NOT EXISTS akey_assistant (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " akey_assistant_name TEXT UNIQUE, akey_assistant_nickname TEXT, akey_assistant_gender TEXT,"
                    + " akey_assistant_remark TEXT, akey_assistant_location TEXT, akey_assistant_avatar_url TEXT,"
                    + " akey_assistant_thumbnail_url TEXT, akey_assistant_ver_code INTEGER, stick INTEGER)",
            "CREATE TABLE IF NOT EXISTS groups (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " group_name TEXT UNIQUE, group_simplename TEXT, ver_code INTEGER, group_nickname TEXT,"
                    + " group_owner TEXT, group_news TEXT, group_security TEXT, group_avatarurl TEXT,"
                    + " group_only_owner_voice TEXT, group_only_audio TEXT, akey_id TEXT,"
                    + " allow_search_by_akey_id TEXT, screen_punish TEXT, read_screen_punish TEXT,"
                    + " members_info TEXT, public_group TEXT, black_board TEXT, manager_info TEXT,"
                    + " attention_list TEXT, focusList TEXT, push_status TEXT, join_direct TEXT,"
                    + " allow_r_destroy TEXT, keys BLOB, mem_hide TEXT, forbidden_check_mem_info TEXT,"
                    + " ban_speak_mems TEXT, forbidden_burn TEXT, group_info_prohibited TEXT,"
                    + " group_info_allow_members_vote TEXT, group_nickname_prohibited TEXT, sign_in_auto TEXT,"
                    + " sign_in_public TEXT, sign_in_switch TEXT, sign_in_message TEXT, leave_group_remind TEXT,"
                    + " group_allow_send_card TEXT, group_speak_frequency INTEGER,"
                    + " group_message_store_day INTEGER, allow_group_muc TEXT, stick INTEGER)",
            "CREATE TABLE IF NOT EXISTS role (_id INTEGER PRIMARY KEY AUTOINCREMENT, role_id TEXT UNIQUE,"
                    + " name TEXT, description TEXT, allowed_roles_ids TEXT, need_auth_roles_ids TEXT,"
                    + " forbidden_roles_ids TEXT, head_shot_url TEXT, head_shot_name TEXT, head_shot_switch TEXT,"
                    + " allow_create_group TEXT, allow_delete_friend TEXT, allow_delete_message TEXT,"
                    + " allow_remote_destroy TEXT, share_invitation_code TEXT, allow_group_send TEXT,"
                    + " allow_close_receipt TEXT, trustdevicelogin TEXT, allow_role_send_message_length TEXT,"
                    + " allow_role_send_message_limit TEXT, allow_role_send_message_rows TEXT,"
                    + " role_send_message_length TEXT, role_send_message_limit TEXT, role_send_message_rows TEXT,"
                    + " private_info_user_visible_day INTEGER, private_info_user_visible_day_used_for_miyun INTEGER,"
                    + " role_force_read TEXT, allow_use_smart_reply TEXT)",
            "CREATE TABLE IF NOT EXISTS im_notice (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,"
                    + " content TEXT, title TEXT, status TEXT, with TEXT, src TEXT, addtional TEXT, time TEXT,"
                    + " timestamp INTEGER, dispStatus TEXT, readStatus TEXT, avatar_url TEXT)",
            "CREATE TABLE IF NOT EXISTS im_msg_his (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " unique_id TEXT UNIQUE, with TEXT, from_jid TEXT, chatType TEXT, type TEXT, dir TEXT,"
                    + " status TEXT, readStatus TEXT, content TEXT, time TEXT, timestamp INTEGER, security TEXT,"
                    + " destroy TEXT, seq_no INTEGER, attachment TEXT, attention TEXT, at_jids TEXT,"
                    + " msg_storage TEXT, batch_sign TEXT, call_info TEXT)",
            "CREATE TABLE IF NOT EXISTS my_private_info (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " my_private_info_type TEXT UNIQUE, my_private_info_typevalue TEXT)",
            "CREATE TABLE IF NOT EXISTS simple_data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " key TEXT UNIQUE, value TEXT)",
            "CREATE TABLE IF NOT EXISTS sync_info (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " sync_type TEXT UNIQUE, sync_ver_code INTEGER)",
            "CREATE TABLE IF NOT EXISTS download_record (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " key TEXT, name TEXT, readStatus INTEGER, dlStatus INTEGER, mimeType TEXT,"
                    + " totalBytes INTEGER, url TEXT, timestamp INTEGER, other TEXT)",
            "CREATE TABLE IF NOT EXISTS emoticon (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " emoticon_id TEXT UNIQUE, emoticon_url TEXT, emoticon_location_url TEXT,"
                    + " emoticon_time INTEGER)",
    };

    /**
     * Private so that helpers come only from initDBHelper; the file name is the username plus
     * ".db", so user "alice" gets "alice.db".
     */
    private DbHelper(Context context, String username, int version) {
        super(context, DbPathUtil.getDatabaseName(username), version);
        this.username = username;
    }

    /**
     * Opens the database of username, closing the one of another user. When the account was
     * renamed (oldUsername differs) and only the old file exists, that file becomes the new one.
     */
    public static synchronized void initDBHelper(Context context, String oldUsername, String username, int version) {
        // Asked again for the same user, the open helper is kept and the version argument is
        // ignored; for any other user the old database is closed first, so at most one is open.
        if (instance != null) {
            if (instance.username.equals(username)) return;
            destroy();
        }
        // Runs only for a real rename: with oldUsername "a" and username "b", a.db becomes b.db
        // when a.db exists and b.db does not; if b.db already exists, a.db is left in place and
        // b.db is opened below.
        if (oldUsername != null && !oldUsername.isEmpty() && !oldUsername.equals(username)) {
            // Both paths use DbPathUtil's naming, the same name the constructor passes on, so the
            // renamed file is the one the new helper opens.
            File oldFile = DbPathUtil.getEncryptedDatabasePath(context, oldUsername);
            File newFile = DbPathUtil.getEncryptedDatabasePath(context, username);
            if (oldFile.exists() && !newFile.exists()) oldFile.renameTo(newFile);
        }
        // The helper keeps the application context, since it outlives any activity that called
        // init.
        DbHelper helper = new DbHelper(context.getApplicationContext(), username, version);
        // Opening here runs creation or upgrade now, so olderVersion is set before any caller
        // reads it; if opening throws, instance is not assigned and, after a switch of user, stays
        // null.
        helper.getWritableDatabase();
        // Published only after the open has succeeded.
        instance = helper;
    }

    /**
     * May return null, before login or after destroy, so each caller has to check it.
     */
    public static synchronized DbHelper getDataBaseHelper() {
        return instance;
    }

    /** Closes the current user's database; getDataBaseHelper returns null until the next init. */
    public static synchronized void destroy() {
        if (instance != null) {
            // Closed before the reference is cleared, so no unreachable helper is left holding the
            // file open.
            instance.close();
            instance = null;
        }
    }

    /**
     * Lets callers see whether this run upgraded the file: a file at version 3 opened with version
     * 5 reports 3, while a new or current file reports 0.
     */
    public int getOlderVersion() {
        return olderVersion;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs the 13 statements in array order; none refers to another table and none inserts
        // rows.
        for (String sql : SCHEMA) db.execSQL(sql);
    }

    /** Tables are created with IF NOT EXISTS, so an older file gains the tables it lacks. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recorded before the tables are added; this is the value getOlderVersion reports for this
        // run.
        olderVersion = oldVersion;
        // Rerunning the create statements neither drops nor alters existing tables, so their rows
        // survive, but a column added to SCHEMA does not reach a table the file already has.
        onCreate(db);
    }
}
