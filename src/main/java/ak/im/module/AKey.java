/*
 * Keeps a key device's state in protected fields that subclasses assign directly, and declares
 * every device operation abstract. ASKey, for example, sets name, type and status in its
 * constructor and serialNumber in generateSN. The operations report failure through their result,
 * false or null, since none of them declares a checked exception.
 */
package ak.im.module;

/**
 * A hardware key that holds the user's identity keys and does the message and file crypto.
 * Type is "akey.tf" (SD card), "akey.bt" (Bluetooth) or "akey.sw" (software); status is
 * "attached" or "detached". The subclasses drive the device.
 */
public abstract class AKey {
	protected String path;
	protected String type;
	protected String status;
	protected String name;
	protected String serialNumber;
	/**
	 * Nothing here reads or sets working apart from its accessors, and like any boolean field it
	 * starts false.
	 */
	protected boolean working;

	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSerialNumber() { return serialNumber; }
	public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
	public boolean isWorking() { return working; }
	public void setWorking(boolean working) { this.working = working; }

	/**
	 * ASKey answers false to both commands, so callers must check the result before going on.
	 */
	public abstract boolean startCommand();
	public abstract boolean stopCommand();
	public abstract byte[] getDeviceSN();
	public abstract boolean binding(int type, String appId, String phoneNo, String randomStr);
	public abstract boolean setId(byte[] id);
	public abstract boolean setPrivateKey(byte[] privKey);
	public abstract boolean setPublicKey(byte[] pubKey);
	public abstract byte[] messageDecrypt(byte[] msg);
	public abstract byte[] messageEncrypt(byte[] msg);
	public abstract boolean fileDecrypt(String encrFilePath, String plainFilePath);
	public abstract boolean fileEncrypt(String plainFilePath, String encrFilePath);
	public abstract byte[] challenge(byte[] sn);
	public abstract byte[] generateIdKey(String keyType);
	public abstract boolean storeIdKey(String keyType, byte[] idKey);
	/**
	 * ASKey gives 512 for both sizes.
	 */
	public abstract int getDataMtuSize();
	public abstract int getDataBlkSize();
}
