// Stand-in for MMKV (com.tencent:mmkv; its native store does not load on the JVM): a key-value store kept in a file under the root dir.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps every value as text in a Properties file in the root dir, loaded once when the instance is
 * made and rewritten whole through a .tmp file on each change, unlike MMKV's memory-mapped store;
 * only the default instance can be opened, as the stub has no mmkvWithID.
 */
public class MMKV {
    private static final String DEFAULT_ID = "mmkv.default";
    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Sets the root dir (files/mmkv of the app) and returns it. */
    public static String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        synchronized (instances) {
            rootDir = dir.getAbsolutePath();
        }
        return rootDir;
    }

    public static MMKV defaultMMKV() {
        synchronized (instances) {
            if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
            MMKV kv = instances.get(DEFAULT_ID);
            if (kv == null) {
                kv = new MMKV(new File(rootDir, DEFAULT_ID));
                instances.put(DEFAULT_ID, kv);
            }
            return kv;
        }
    }

    private synchronized MMKV put(String key, String value) {
        values.setProperty(key, value);
        save();
        return this;
    }

    private synchronized String get(String key) {
        return values.getProperty(key);
    }

    private void save() {
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            values.store(out, null);
        } catch (IOException e) {
            // A failed write is only printed, so the new value stays in memory but not in the
            // file.
            e.printStackTrace();
            return;
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            tmp.renameTo(file);
        }
    }

    public MMKV putString(String key, String value) {
        if (value == null) return remove(key);
        return put(key, value);
    }

    public String getString(String key, String defValue) {
        String v = get(key);
        return v == null ? defValue : v;
    }

    public MMKV putBoolean(String key, boolean value) {
        return put(key, Boolean.toString(value));
    }

    public boolean getBoolean(String key, boolean defValue) {
        String v = get(key);
        return v == null ? defValue : Boolean.parseBoolean(v);
    }

    public MMKV putInt(String key, int value) {
        return put(key, Integer.toString(value));
    }

    public int getInt(String key, int defValue) {
        String v = get(key);
        try {
            return v == null ? defValue : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public MMKV putLong(String key, long value) {
        return put(key, Long.toString(value));
    }

    public long getLong(String key, long defValue) {
        String v = get(key);
        try {
            return v == null ? defValue : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public synchronized MMKV remove(String key) {
        if (values.remove(key) != null) save();
        return this;
    }
}
