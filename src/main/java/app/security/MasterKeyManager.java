package app.security;

/** Holds the master key of the local encrypted data while the app runs. */
public class MasterKeyManager {

    private static final MasterKeyManager INSTANCE = new MasterKeyManager();

    private byte[] masterkey;

    public static MasterKeyManager getInstance() {
        return INSTANCE;
    }

    /** Null forgets the key (when the local history is deleted). */
    public synchronized void setMasterkey(byte[] key) {
        masterkey = key == null ? null : key.clone();
    }
}
