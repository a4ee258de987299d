/*
 * Holds the attachment's fields as strings, numbers and flags, and turns them into and out of a
 * JSON object with org.json. loads reads each key with a default, so a missing key gives null, 0
 * or false. It yields null for empty text, bad JSON or an undecodable quoted-message head. dumps
 * writes non-null strings and every number and flag. It adds the local paths and the file status
 * only when asked, so the sent body and the stored body differ. Width, height and text rows are
 * kept as text and turned into ints on read.
 */
package ak.im.module;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import ak.im.ui.view.CapacityFormatter;

/**
 * The file part of a message: the uploaded file's key and its thumbnail's, sizes, name and type,
 * the key that decrypts it, and for replies and articles the quoted message or the article card.
 * dumps writes it as the JSON message body; loads reads that body back.
 */
public class Attachment {
	private String key;
	private String thumbKey;
	private String originKey;
	private String size;
	private String thumbSize;
	private String originSize;
	private String width;
	private String height;
	private String filename;
	private String mimeType;
	private String fileType;
	private String hash;
	/**
	 * Base64 text of the file key; it is stored under the JSON key "fileKey", not under the
	 * field's name.
	 */
	private String fileKeyBase64;
	/**
	 * Carried under the JSON key "version" by both loads and dumps; only the Java name is spelled
	 * this way.
	 */
	private int verson;
	private boolean readOnly;
	private boolean sendReadOnly;
	private int antiShot;
	/** Which no-screenshot effect an anti-shot image shows. */
	private String noshotEffect;
	/** Length of an audio file, in seconds. */
	private int audioLength;
	private String akcType;
	private int attType;
	private boolean emoticon;
	private String folderName;
	/** "download", "undownload" or "file_decryping": where the local copy stands. */
	private String fileStatus;
	private String thumbHash;
	/**
	 * Written and read as "dlpInfo", in lower case, in the JSON.
	 */
	private String DLPInfo;
	private int originTextLen;
	private String originTextRow;
	private String refUid;
	private String refSrc;
	private String refBody;
	private String refMsgType;
	/**
	 * Raw bytes in memory, but Base64 text without line breaks in the JSON.
	 */
	private byte[] refMsgHead;
	private String articleTitle;
	private String articleDescription;
	private String articleTitleImg;
	private String articleContentUrl;
	/** Local paths of this device: written by dumps(true) only. */
	private String srcUri;
	private String thumbUri;
	private String originUri;

	/** The attachment in json, or null when json is null or not valid JSON. */
	public static Attachment loads(String json) {
		// An empty string is treated like null, so "" also gives null instead of reaching the JSON
		// parser.
		if (TextUtils.isEmpty(json)) return null;
		try {
			return loads(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Any key may be missing, since each has a default. Because optString converts numbers to
	 * text, "size": 1234 reads back as "1234".
	 */
	public static Attachment loads(JSONObject o) {
		// A null object gives null rather than an attachment with every field left at its default.
		if (o == null) return null;
		Attachment a = new Attachment();
		a.key = o.optString("key", null);
		a.thumbKey = o.optString("thumbKey", null);
		a.originKey = o.optString("originKey", null);
		a.size = o.optString("size", null);
		a.thumbSize = o.optString("thumbSize", null);
		a.originSize = o.optString("originSize", null);
		a.width = o.optString("width", null);
		a.height = o.optString("height", null);
		a.filename = o.optString("filename", null);
		a.mimeType = o.optString("mimeType", null);
		a.fileType = o.optString("fileType", null);
		a.hash = o.optString("hash", null);
		a.fileKeyBase64 = o.optString("fileKey", null);
		// The JSON key is "version"; if it is missing the field stays 0.
		a.verson = o.optInt("version", 0);
		a.readOnly = o.optBoolean("readOnly", false);
		a.sendReadOnly = o.optBoolean("sendReadOnly", false);
		a.antiShot = o.optInt("antiShot", 0);
		a.noshotEffect = o.optString("noshotEffect", null);
		a.audioLength = o.optInt("audioLength", 0);
		a.akcType = o.optString("akcType", null);
		a.attType = o.optInt("attType", 0);
		a.emoticon = o.optBoolean("emoticon", false);
		a.folderName = o.optString("folderName", null);
		a.thumbHash = o.optString("thumbHash", null);
		a.DLPInfo = o.optString("dlpInfo", null);
		a.originTextLen = o.optInt("originTextLen", 0);
		a.originTextRow = o.optString("originTextRow", null);
		a.refUid = o.optString("refUid", null);
		a.refSrc = o.optString("refSrc", null);
		a.refBody = o.optString("refBody", null);
		a.refMsgType = o.optString("refMsgType", null);
		// This field is the one decoding step that can fail here, so it is read into a local
		// variable and checked before any field is set.
		String head = o.optString("refMsgHead", null);
		if (head != null) {
			try {
				// NO_WRAP matches the encoding in dumps, so the text has no line breaks.
				a.refMsgHead = Base64.decode(head, Base64.NO_WRAP);
			} catch (IllegalArgumentException e) {
				// Text that is not valid Base64 throws, and then the whole attachment is dropped
				// as null, not kept without its quoted head.
				return null;
			}
		}
		a.articleTitle = o.optString("articleTitle", null);
		a.articleDescription = o.optString("articleDescription", null);
		a.articleTitleImg = o.optString("articleTitleImg", null);
		a.articleContentUrl = o.optString("articleContentUrl", null);
		// The local paths and file status are read whenever they are present, so a body stored
		// with dumps(true) loads back with them. A sent body has none of them, so they stay null.
		a.srcUri = o.optString("srcUri", null);
		a.thumbUri = o.optString("thumbUri", null);
		a.originUri = o.optString("originUri", null);
		a.fileStatus = o.optString("fileStatus", null);
		return a;
	}

	/** The JSON body; withLocalPaths adds this device's file paths (for local storage, not sending). */
	public String dumps(boolean withLocalPaths) {
		// putOpt leaves out null values, so a null string field is simply missing from the output
		// and loads reads it back as null.
		JSONObject o = new JSONObject();
		try {
			o.putOpt("key", key);
			o.putOpt("thumbKey", thumbKey);
			o.putOpt("originKey", originKey);
			o.putOpt("size", size);
			o.putOpt("thumbSize", thumbSize);
			o.putOpt("originSize", originSize);
			o.putOpt("width", width);
			o.putOpt("height", height);
			o.putOpt("filename", filename);
			o.putOpt("mimeType", mimeType);
			o.putOpt("fileType", fileType);
			o.putOpt("hash", hash);
			o.putOpt("fileKey", fileKeyBase64);
			// The numbers and flags use put, so they are always written, even at 0 or false.
			o.put("version", verson);
			o.put("readOnly", readOnly);
			o.put("sendReadOnly", sendReadOnly);
			o.put("antiShot", antiShot);
			o.putOpt("noshotEffect", noshotEffect);
			o.put("audioLength", audioLength);
			o.putOpt("akcType", akcType);
			o.put("attType", attType);
			o.put("emoticon", emoticon);
			o.putOpt("folderName", folderName);
			o.putOpt("thumbHash", thumbHash);
			o.putOpt("dlpInfo", DLPInfo);
			o.put("originTextLen", originTextLen);
			o.putOpt("originTextRow", originTextRow);
			o.putOpt("refUid", refUid);
			o.putOpt("refSrc", refSrc);
			o.putOpt("refBody", refBody);
			o.putOpt("refMsgType", refMsgType);
			// Encoded without line breaks, the same way loads decodes it; a null head writes no
			// key at all.
			if (refMsgHead != null) o.put("refMsgHead", Base64.encodeToString(refMsgHead, Base64.NO_WRAP));
			o.putOpt("articleTitle", articleTitle);
			o.putOpt("articleDescription", articleDescription);
			o.putOpt("articleTitleImg", articleTitleImg);
			o.putOpt("articleContentUrl", articleContentUrl);
			// Only the stored copy carries these keys. With false, the body holds no device paths
			// or download state.
			if (withLocalPaths) {
				o.putOpt("fileStatus", fileStatus);
				o.putOpt("srcUri", srcUri);
				o.putOpt("thumbUri", thumbUri);
				o.putOpt("originUri", originUri);
			}
		} catch (JSONException e) {
			// A JSONException is rethrown unchecked, so callers of dumps need no try block.
			throw new IllegalStateException(e);
		}
		return o.toString();
	}

	@Override
	public String toString() {
		// The text includes the local paths, because it is built with dumps(true).
		return dumps(true);
	}

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getThumbKey() { return thumbKey; }
	public void setThumbKey(String thumbKey) { this.thumbKey = thumbKey; }
	public String getOriginKey() { return originKey; }
	public void setOriginKey(String originKey) { this.originKey = originKey; }
	public String getSize() { return size; }
	public void setSize(String size) { this.size = size; }
	/** The file size as shown, as other screens show a size ("51.86KB"); a size that is no number as it is. */
	public String getFileSize() {
		try {
			return CapacityFormatter.getShowCapacity(Long.parseLong(size));
		} catch (NumberFormatException e) {
			return size;
		}
	}
	public String getThumbSize() { return thumbSize; }
	public void setThumbSize(String thumbSize) { this.thumbSize = thumbSize; }
	public String getOriginSize() { return originSize; }
	public void setOriginSize(String originSize) { this.originSize = originSize; }
	/**
	 * Goes through toInt, so a missing or non-numeric width reads as 0.
	 */
	public int getWidth() { return toInt(width); }
	public void setWidth(String width) { this.width = width; }
	/**
	 * Like getWidth, a missing or bad height gives 0.
	 */
	public int getHeight() { return toInt(height); }
	public void setHeight(String height) { this.height = height; }
	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }
	public String getMimeType() { return mimeType; }
	public void setMimeType(String mimeType) { this.mimeType = mimeType; }
	public String getFileType() { return fileType; }
	public void setFileType(String fileType) { this.fileType = fileType; }
	public String getHash() { return hash; }
	public void setHash(String hash) { this.hash = hash; }
	public String getFileKeyBase64() { return fileKeyBase64; }
	public void setFileKeyBase64(String fileKeyBase64) { this.fileKeyBase64 = fileKeyBase64; }
	public int getVerson() { return verson; }
	public void setVerson(int verson) { this.verson = verson; }
	public boolean isReadOnly() { return readOnly; }
	public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
	public boolean isSendReadOnly() { return sendReadOnly; }
	public void setSendReadOnly(boolean sendReadOnly) { this.sendReadOnly = sendReadOnly; }
	public int getAntiShot() { return antiShot; }
	public void setAntiShot(int antiShot) { this.antiShot = antiShot; }
	public String getNoshotEffect() { return noshotEffect; }
	public void setNoshotEffect(String noshotEffect) { this.noshotEffect = noshotEffect; }
	public int getAudioLength() { return audioLength; }
	public void setAudioLength(int audioLength) { this.audioLength = audioLength; }
	public String getAkcType() { return akcType; }
	public void setAkcType(String akcType) { this.akcType = akcType; }
	public int getAttType() { return attType; }
	public void setAttType(int attType) { this.attType = attType; }
	public boolean isEmoticon() { return emoticon; }
	public void setEmoticon(boolean emoticon) { this.emoticon = emoticon; }
	public String getFileStatus() { return fileStatus; }
	public void setFileStatus(String fileStatus) { this.fileStatus = fileStatus; }
	public String getThumbHash() { return thumbHash; }
	public void setThumbHash(String thumbHash) { this.thumbHash = thumbHash; }
	public String getFolderName() { return folderName; }
	public void setFolderName(String folderName) { this.folderName = folderName; }
	public String getDLPInfo() { return DLPInfo; }
	public void setDLPInfo(String DLPInfo) { this.DLPInfo = DLPInfo; }
	public int getOriginTextLen() { return originTextLen; }
	public void setOriginTextLen(int originTextLen) { this.originTextLen = originTextLen; }
	/**
	 * Read as a number through toInt, although it is set and stored as text.
	 */
	public int getOriginTextRow() { return toInt(originTextRow); }

	/** Width, height and the text row count are kept as text (as in the JSON); callers read numbers. */
	private static int toInt(String value) {
		try {
			// Whitespace around the number is trimmed, so " 12 " gives 12. null, "" and "12.5" all
			// give 0 through the catch or the null check.
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	public void setOriginTextRow(String originTextRow) { this.originTextRow = originTextRow; }
	public String getRefUid() { return refUid; }
	public void setRefUid(String refUid) { this.refUid = refUid; }
	public String getRefSrc() { return refSrc; }
	public void setRefSrc(String refSrc) { this.refSrc = refSrc; }
	public String getRefBody() { return refBody; }
	public void setRefBody(String refBody) { this.refBody = refBody; }
	public String getRefMsgType() { return refMsgType; }
	public void setRefMsgType(String refMsgType) { this.refMsgType = refMsgType; }
	public byte[] getRefMsgHead() { return refMsgHead; }
	public void setRefMsgHead(byte[] refMsgHead) { this.refMsgHead = refMsgHead; }
	public String getArticleTitle() { return articleTitle; }
	public void setArticleTitle(String articleTitle) { this.articleTitle = articleTitle; }
	public String getArticleDescription() { return articleDescription; }
	public void setArticleDescription(String articleDescription) { this.articleDescription = articleDescription; }
	public String getArticleTitleImg() { return articleTitleImg; }
	public void setArticleTitleImg(String articleTitleImg) { this.articleTitleImg = articleTitleImg; }
	public String getArticleContentUrl() { return articleContentUrl; }
	public void setArticleContentUrl(String articleContentUrl) { this.articleContentUrl = articleContentUrl; }
	public String getSrcUri() { return srcUri; }
	public void setSrcUri(String srcUri) { this.srcUri = srcUri; }
	public String getThumbUri() { return thumbUri; }
	public void setThumbUri(String thumbUri) { this.thumbUri = thumbUri; }
	public String getOriginUri() { return originUri; }
	public void setOriginUri(String originUri) { this.originUri = originUri; }
}
