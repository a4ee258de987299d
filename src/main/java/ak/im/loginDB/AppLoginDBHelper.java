package ak.im.loginDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Settings kept across logins and users (the login database): text values by key, each with an
 * optional lifetime. put(key, value, seconds) with 0 seconds keeps the value until replaced.
 */
public class AppLoginDBHelper extends SQLiteOpenHelper {

    public AppLoginDBHelper(Context context) {
        super(context, "app_login.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS login_kv (key TEXT PRIMARY KEY, value TEXT, expire_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /** Stores value under key; it expires after the given seconds, or never when 0 or less. */
    public boolean put(String key, String value, int expireSeconds) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        cv.put("expire_at", expireSeconds > 0 ? System.currentTimeMillis() + expireSeconds * 1000L : 0L);
        return getWritableDatabase().insertWithOnConflict("login_kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** The value stored under key, or null when there is none or it has expired. */
    public String get(String key) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value, expire_at FROM login_kv WHERE key=?", new String[]{key})) {
            if (!c.moveToFirst()) return null;
            long expireAt = c.getLong(1);
            if (expireAt > 0 && expireAt < System.currentTimeMillis()) {
                remove(key);
                return null;
            }
            return c.getString(0);
        }
    }

    public void remove(String key) {
        getWritableDatabase().delete("login_kv", "key=?", new String[]{key});
    }

    public String getString(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    public boolean putString(String key, String value) {
        return put(key, value, 0);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public boolean putBoolean(String key, boolean value) {
        return put(key, String.valueOf(value), 0);
    }

    public int getInt(String key, int defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public boolean putInt(String key, int value) {
        return put(key, String.valueOf(value), 0);
    }

    public long getLong(String key, long defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public boolean putLong(String key, long value) {
        return put(key, String.valueOf(value), 0);
    }
}
