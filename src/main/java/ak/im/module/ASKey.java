package ak.im.module;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A security-chip key inside the phone (type "akey.sw"). Stand-in for the chip: this host has
 * none, so the key operations fail; only the serial number, derived from the user's name when
 * the chip gives none, is real.
 */
public class ASKey extends AKey {

	public ASKey(String name) {
		this.name = name;
		this.type = "akey.sw";
		this.status = "detached";
	}

	/** Sets a 12-character serial from the user name's MD5 (upper-case hex). */
	public void generateSN(String userName) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(String.valueOf(userName).getBytes(StandardCharsets.UTF_8));
			serialNumber = String.format("%032X", new BigInteger(1, d)).substring(0, 12);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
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
	@Override public int getDataMtuSize() { return 512; }
	@Override public int getDataBlkSize() { return 512; }
}
