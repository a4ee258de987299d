package ak.db;

import com.tencent.mmkv.MMKV;

/** The app-wide key-value store (MMKV's default instance, set up by MMKV.initialize at start). */
public class KeyValueStorage {

    public static MMKV KV() {
        return MMKV.defaultMMKV();
    }
}
