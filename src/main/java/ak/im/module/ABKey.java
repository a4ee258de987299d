package ak.im.module;

import android.content.Context;
import android.widget.Toast;

/**
 * A Bluetooth LE hardware key (type "akey.bt"), found by scanning; path is its Bluetooth address.
 * Stand-in for the key device: no such device exists on this host, so nothing is ever connected,
 * access is never granted and every key operation fails.
 */
public class ABKey extends BaseABKey implements Comparable<ABKey> {
	private int rssi;

	public ABKey(String address, String name, int rssi) {
		this.path = address;
		this.name = name;
		this.rssi = rssi;
		this.type = "akey.bt";
		this.status = "detached";
	}

	/** Signal strength of the last scan, in dBm. */
	public int getRssi() { return rssi; }
	public void setRssi(int rssi) { this.rssi = rssi; }

	/** Stronger signal first. */
	@Override
	public int compareTo(ABKey other) {
		return Integer.compare(other.rssi, rssi);
	}

	/** Unbinding needs the key attached; without one the user is told so. */
	public static void showUnbindingAlertDialog(Context context, String passcode, Runnable onDone) {
		Toast.makeText(context, "No Bluetooth key is connected", Toast.LENGTH_SHORT).show();
		if (onDone != null) onDone.run();
	}

	@Override public boolean startCommand() { return false; }
	@Override public boolean stopCommand() { return false; }
	@Override public byte[] getDeviceSN() { return null; }
	@Override public boolean binding(int type, String appId, String phoneNo, String randomStr) { return false; }
	@Override public boolean setId(byte[] id) { return false; }
	@Override public boolean setPrivateKey(byte[] privKey) { return false; }
	@Override public boolean setPublicKey(byte[] pubKey) { return false; }
	@Override public byte[] messageDecrypt(byte[] msg) { return null; }
	@Override public byte[] messageEncrypt(byte[] msg) { return null; }
	@Override public boolean fileDecrypt(String encrFilePath, String plainFilePath) { return false; }
	@Override public boolean fileEncrypt(String plainFilePath, String encrFilePath) { return false; }
	@Override public byte[] challenge(byte[] sn) { return null; }
	@Override public byte[] generateIdKey(String keyType) { return null; }
	@Override public boolean storeIdKey(String keyType, byte[] idKey) { return false; }
	@Override public int getDataMtuSize() { return 20; }
	@Override public int getDataBlkSize() { return 16; }
}
