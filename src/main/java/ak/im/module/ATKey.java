/*
 * Adapts an SD-card-form secure device to the AKey interface. scanDevice checks up to three sysfs
 * mmc block directories, matches on the card type and name, and returns an attached instance whose
 * serial has been rewritten by convertSN. Binding, key storage and data crypto go through the
 * ASKeyWrapper singleton. Enumeration, root path and device serial go through the SDCObj
 * singleton. Each message or file crypto call opens its own device handle with connectDev and
 * releases it with disconnectDev. Files are encrypted in 512-byte plaintext blocks and decrypted
 * in 528-byte reads.
 */
package ak.im.module;

import im.utils.FileUtil;
import im.utils.Log;

import android.annotation.SuppressLint;

import com.ISI.ISISD.SDCObj;
import com.view.askey.api.ASKeyWrapper;

import common.ByteArrayReverser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class ATKey extends AKey {
	public final static String TAG = "ATKey";
	public final static int ATKEY_DATA_MTU = 512;
	public final static int ATKEY_DATA_BLOCK_LEN = 512;
	public final static int ATKEY_IV_LEN = 16; // yes, it is 128-bit length
	
	/**
	 * sd serves binding, key storage and the encrypt/decrypt calls; sdif serves enumDev,
	 * setRootPath and getDeviceSN.
	 */
	final ASKeyWrapper sd = ASKeyWrapper.getInstance();
	final SDCObj sdif = SDCObj.getInstance();
	
	private static final String ATKEY_NAME_OLD = "SA02G";
	private static final String ATKEY_NAME_NEW = "AS";
	private static final String ATKEY_TYPE = "SD";
	
	private static final String SYS_SDCARD_PATH1 = "/sys/block/mmcblk0/device";
	private static final String SYS_SDCARD_PATH2 = "/sys/block/mmcblk1/device";
	private static final String SYS_SDCARD_PATH3 = "/sys/block/mmcblk2/device";
	private static final String SYS_SDCARD_TYPE = "/type";
	private static final String SYS_SDCARD_NAME = "/name";
	private static final String SYS_SDCARD_SERIAL = "/serial";
	
	private static final String[] SYS_SDCARD_PATHS = {SYS_SDCARD_PATH1, SYS_SDCARD_PATH2, SYS_SDCARD_PATH3};
	
	/**
	 * Static, but only the constructor fills it, so convertSN can look up a size only after some
	 * ATKey has been built; scanDevice builds one just before it calls convertSN. Each
	 * construction re-puts the same seven entries, so the map never grows past seven.
	 */
	private static final Map<Integer, String> capacity = new HashMap<Integer, String>();
	
	public ATKey(String path){
		this.path = path;
		type = "akey.tf";
		status = "detached";
		capacity.put(8, "8");
		capacity.put(16, "9");
		capacity.put(32, "A");
		capacity.put(64, "B");
		capacity.put(128, "C");
		capacity.put(256, "D");
		capacity.put(512, "E");
	}
	
	/**
	 * A leading "0X" is stripped first; serials then starting with "0" or containing the marker
	 * are returned unchanged plus "0001". Otherwise type must be "AS" followed by a size key, or
	 * Integer.valueOf throws, and sn needs at least 8 hex digits. Example: type "AS16", sn
	 * "53050010" gives cap "9", mfr "5", day 0x3=3, month 0x05=5, year 0x0010=16, so
	 * "0"+"9"+"1"+"5"+"03"+"05"+"0016" = "091503050016".
	 */
	public static String convertSN(String type, String sn){
		if (sn.startsWith("0X")){
			sn = sn.substring(2, sn.length());
		}
		if (sn.startsWith("0") || sn.contains("31201B78")){
			return sn + "0001";
		}
		
		String cap = capacity.get(Integer.valueOf(type.replace(ATKEY_NAME_NEW, "")));
		String mfr = sn.substring(0, 1);
		int day = Integer.valueOf(sn.substring(1, 2), 16);
		int month = Integer.valueOf(sn.substring(2, 4), 16);
		int year = Integer.valueOf(sn.substring(4, 8), 16);
		String tgtSn = "0" + cap + "1" + mfr + String.format("%02d", day) + String.format("%02d", month) + String.format("%04d", year);
		
		Log.i(TAG, "name " + type + ", src serial: " + sn + ", tgt serial: " + tgtSn);
		return tgtSn;
	}
	
	/**
	 * Paths are tried in array order, and the first card whose type equals "SD" and whose name is
	 * "SA02G" or starts with "AS" is returned. Any exception is swallowed and the next path is
	 * tried. This covers a missing sysfs file, a null readLine, or a convertSN failure such as a
	 * name without a numeric size. Returns null when no path matches.
	 */
	public static ATKey scanDevice(){
		String deviceType = null;
		String deviceName = null;
		FileReader fReader = null;
		BufferedReader bReader = null;
		for (String sdcardPath: SYS_SDCARD_PATHS){
			try{
				fReader = new FileReader(sdcardPath + SYS_SDCARD_TYPE);
				bReader = new BufferedReader(fReader);
				deviceType = bReader.readLine().trim().toUpperCase();
				bReader.close();
				fReader = new FileReader(sdcardPath + SYS_SDCARD_NAME);
				bReader = new BufferedReader(fReader);
				deviceName = bReader.readLine().trim().toUpperCase();
				if (deviceType.equals(ATKEY_TYPE)
						&& (deviceName.equals(ATKEY_NAME_OLD) || deviceName.startsWith(ATKEY_NAME_NEW))
						){
					// The object carries an empty path; attached status and the converted serial
					// are set before it is returned.
					ATKey atKey = new ATKey("");
					atKey.setStatus("attached");
					// The name reader is closed before the variables are reused for the serial
					// file; the serial reader is closed by the finally block.
					bReader.close();
					fReader = new FileReader(sdcardPath + SYS_SDCARD_SERIAL);
					bReader = new BufferedReader(fReader);
					atKey.setSerialNumber(convertSN(deviceName, bReader.readLine().trim().toUpperCase()));
					return atKey;
				}
			}catch(Exception e){}
			finally{
				try{
					fReader.close();
					bReader.close();
				}catch(Exception e){}
			}
		}
		return null;
	}
	
	public String enumDev(){
		return sdif.enumDev();
	}
	
	/**
	 * Creates the directory first and logs whether that succeeded. It then passes the same path as
	 * both of the first two byte arrays, with the fixed file name as the third. getBytes uses the
	 * platform default charset.
	 */
	public boolean setRootPath(String rootPath) {
		boolean ret = false;
		String fileName = "/sdif.dat";
		
		Log.w(TAG, "create path: " + FileUtil.createDir(new File(rootPath)));
		
		ret = sdif.setRootPath(rootPath.getBytes(), rootPath.getBytes(), fileName.getBytes());
		
		return ret;
	}
	
	@Override
	public boolean startCommand(){
		return true;
	}
	
	@Override
	public boolean stopCommand(){
		return true;
	}
	
	@Override
	public byte[] getDeviceSN(){
		return sdif.getDeviceSN();
	}
	
	@Override
	public boolean binding(int type, String appId, String phoneNo, String randomStr){
		boolean ret = false;
		Log.i(TAG, "before binding-atkey,name:" + null + ",len:" + appId.length());
		String name = getName();
		switch (type) {
		case 0: // 判断是否绑定，返回值： 如果绑定，true；否则，false
			ret = sd.cloudAKeyBinded(null, name);
			break;

		case 1: // 申请绑定，返回值： 申请成功，true；否则，false
			ret = sd.cloudAKeyActivate(null, phoneNo);
			break;

		case 2: // 自由解绑，返回值： true -- 解绑成功， false -- 解绑失败
			ret = sd.cloudAKeyUnbinding(null, phoneNo);
			break;

		case 3: // 强制解绑，返回值： true -解绑成功 false -解绑失败
			ret = sd.cloudAKeyUnbinding(null, phoneNo);
			break;

		case 4: // 二次匹配，返回值： true -匹配成功 false -匹配失败
			ret = sd.cloudAKeySerialMatch(null, name);
			break;

		case 5: // 非正常模式强制解绑
			ret = sd.cloudAKeyForcedUnbind(null);
			break;
		default:
			break;
		}
		return ret;
	}
	
	@Override
	public boolean setId(byte[] id){
		return sd.setId(id);
	}
	
	@Override
	public boolean setPrivateKey(byte[] privKey){
		// Returns true without any result from savePrivateKey; setPublicKey behaves the same way.
		sd.savePrivateKey(privKey);
		return true;
    }
	
	@Override
	public boolean setPublicKey(byte[] pubKey){
		sd.savePublicKey(pubKey);
		return true;
    }
	
	@Override
	public byte[] messageDecrypt(byte[] msg){
		byte[] res ;
		// Connect and disconnect bracket each single call, so no handle is held between messages.
		int deviceHandle = sd.connectDev();
		res = sd.DecryptData(deviceHandle, msg);
		sd.disconnectDev(deviceHandle);
		return res;
	}
	
	@Override
	public byte[] messageEncrypt(byte[] msg){
		byte[] res ;
		int deviceHandle = sd.connectDev();
		res = sd.EncryptData(deviceHandle, msg);
		sd.disconnectDev(deviceHandle);
		return res;
	}
	
	/**
	 * Decrypts in 528-byte reads, which is the 512 data block plus the 16-byte IV. Returns false
	 * when a file cannot be opened, reading or writing fails, or closing fails.
	 */
	@Override
	public boolean fileDecrypt(String encrFilePath, String plainFilePath){
		Log.i(TAG, "Decrypt encr file = " + encrFilePath + ", plain file = " + plainFilePath + " by thread " + Thread.currentThread().getId());
		boolean ret = false;
		
		File pTextFile = new File(plainFilePath);
		File cTextFile = new File(encrFilePath);
		FileInputStream inputStream = null;
		FileOutputStream outputsStream = null;
		try {
			inputStream = new FileInputStream(cTextFile);
			outputsStream = new FileOutputStream(pTextFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Only input can be open here, when the output file failed to open after the input
			// succeeded.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			return ret;
		}
		
		int readSize = 0;
		int cipherBlockLen = ATKEY_DATA_BLOCK_LEN + ATKEY_IV_LEN;
		byte[] cipherBlock = new byte[cipherBlockLen];
		byte[] plainBlock;
		long cFileLen = cTextFile.length();
		long decSize = 0;
		readSize = (int) cFileLen / cipherBlockLen;
		long offset = cFileLen % cipherBlockLen;
		int deviceHandle = sd.connectDev();
		try {
			while ((readSize = inputStream.read(cipherBlock)) != -1) {
				// A short read is trimmed with Arrays.copyOf so the device sees only the bytes
				// read. Example: a 1100-byte file arrives as reads of 528, 528 and 44.
				plainBlock = sd.DecryptData(deviceHandle, readSize == cipherBlockLen ? cipherBlock : Arrays.copyOf(cipherBlock, readSize));
				outputsStream.write(plainBlock, 0, plainBlock.length);
				decSize = decSize + plainBlock.length;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return ret;
		} finally{
			// Runs on both normal and IOException exits, so the device handle is always released
			// before the streams close.
			sd.disconnectDev(deviceHandle);
			try {
				inputStream.close();
				outputsStream.flush();
				outputsStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return ret;
			}
		}

		Log.i(TAG, "file Decrypt: src len = " + cFileLen + ", tgt len = " + decSize);
		
		return true;
	}
	
	
	@Override
	public boolean fileEncrypt(String plainFilePath, String encrFilePath){
		Log.i(TAG, "fileEncrypt plain file = " + plainFilePath + ", encr file = " + encrFilePath + " by thread " + Thread.currentThread().getId());
		
		boolean ret = false;
		
		File pTextFile = new File(plainFilePath);
		File cTextFile = new File(encrFilePath);
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		final int plainBlockLen = ATKEY_DATA_BLOCK_LEN;
		byte[] plainBlock = new byte[plainBlockLen];
		byte[] cipherBlock;
		int readSize = 0;
		long encSize = 0;
		
		try {
			// read plain file
			inputStream = new FileInputStream(pTextFile);
			// create cipher file
			outputStream = new FileOutputStream(cTextFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Only input can be open here, when opening the output file failed.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			return ret;
		}
		long pFileLen = pTextFile.length();

		// encrypt file
		int deviceHandle = sd.connectDev();
		try {
			while ((readSize = inputStream.read(plainBlock)) != -1) {
				cipherBlock = sd.EncryptData(deviceHandle, readSize == plainBlockLen ? plainBlock : Arrays.copyOf(plainBlock, readSize));

				outputStream.write(cipherBlock, 0, cipherBlock.length);
				encSize = encSize + cipherBlock.length;
				Log.i(TAG, "plain block len = " + plainBlockLen + ", encr block len = " + cipherBlock.length);
			}

		} catch (IOException e) {
			e.printStackTrace();
			return ret;
		} finally {
			// Releases the handle before closing the streams on every exit from the loop.
			sd.disconnectDev(deviceHandle);
			try {
				inputStream.close();
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return ret;
			}
		}

		Log.i(TAG, "file Encrypt: src len = " + pFileLen + ", tgt len = " + encSize);

		return true;
	}
	
	@Override
	public byte[] challenge(byte[] sn){
		return null;
	}
	
	@Override
	public byte[] generateIdKey(String keyType){
		byte[] idKey;
		if (keyType.equals("akey.tf") || keyType.equals("akey.bt")){
			idKey = sd.generateIDKey();
		} else {
			idKey = sd.generateIDKeyForAUKey();
		}
		// the key material itself is not logged
		Log.i(TAG, "IDKey generated, len: " + (idKey == null ? 0 : idKey.length));
		return idKey;
	}
	@Override
	public boolean storeIdKey(String keyType, byte[] idKey){
		if (keyType.equals("akey.tf") || keyType.equals("akey.bt")){
			sd.storeIDKey(idKey);
		} else {
			byte[] encData = new byte[128];
			System.arraycopy(idKey, 0, encData, 0, 128);
			byte[] encKey = new byte[128];
			System.arraycopy(idKey, 128, encKey, 0, 128);
			
			encData = ByteArrayReverser.revertByteArray(encData);
			encKey = ByteArrayReverser.revertByteArray(encKey);
			
			byte[] tgt = new byte[256];
			System.arraycopy(encData, 0, tgt, 0, 128);
			System.arraycopy(encKey, 0, tgt, 128, 128);
			
			sd.storeIDKeyForAUKey(tgt);
		}
		return true;
	}
	
	@Override
	public int getDataMtuSize(){
		return ATKEY_DATA_MTU;
	}
	
	@Override
	public int getDataBlkSize(){
		return ATKEY_DATA_BLOCK_LEN;
	}
	
}
