// Stand-in for the maker's hardware-key library (com.view.askey, a device not present here): no key is attached,
// so every device call fails and nothing is stored.
package com.view.askey.api;

public class ASKeyWrapper {
    private static final ASKeyWrapper INSTANCE = new ASKeyWrapper();

    public static ASKeyWrapper getInstance() {
        return INSTANCE;
    }

    public boolean cloudAKeyBinded(Object context, String name) {
        return false;
    }

    public boolean cloudAKeyActivate(Object context, String phoneNo) {
        return false;
    }

    public boolean cloudAKeyUnbinding(Object context, String phoneNo) {
        return false;
    }

    public boolean cloudAKeySerialMatch(Object context, String name) {
        return false;
    }

    public boolean cloudAKeyForcedUnbind(Object context) {
        return false;
    }

    public boolean setId(byte[] id) {
        return false;
    }

    public void savePrivateKey(byte[] key) {
    }

    public void savePublicKey(byte[] key) {
    }

    /** A negative handle: no device to connect to. */
    public int connectDev() {
        return -1;
    }

    public void disconnectDev(int handle) {
    }

    public byte[] DecryptData(int handle, byte[] data) {
        return null;
    }

    public byte[] EncryptData(int handle, byte[] data) {
        return null;
    }

    public byte[] generateIDKey() {
        return null;
    }

    public byte[] generateIDKeyForAUKey() {
        return null;
    }

    public void storeIDKey(byte[] key) {
    }

    public void storeIDKeyForAUKey(byte[] key) {
    }
}
