package ak.im.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A file downloaded from a web page, kept in the download_record table. The columns hold the
 * main fields; toJsonString/loadModel carry the whole model through the "other" column.
 */
public class WebFileDownloadModel {
	public String key;
	public String name;
	public String url;
	public String mimeType;
	public String localPath;
	/** 0 unread, 1 read. */
	public int readStatus;
	/** 0 running, 1 finished, other values failed. */
	public int downloadStatus;
	public long totalBytes;
	public long currentBytes;
	public long startTime;
	public int progress;

	public String toJsonString() {
		JSONObject o = new JSONObject();
		o.put("key", key);
		o.put("name", name);
		o.put("url", url);
		o.put("mimeType", mimeType);
		o.put("localPath", localPath);
		o.put("readStatus", readStatus);
		o.put("downloadStatus", downloadStatus);
		o.put("totalBytes", totalBytes);
		o.put("currentBytes", currentBytes);
		o.put("startTime", startTime);
		o.put("progress", progress);
		return o.toJSONString();
	}

	/** Fills the fields of model that json holds and that are still unset. */
	public static void loadModel(WebFileDownloadModel model, String json) {
		if (model == null || json == null || json.isEmpty()) return;
		JSONObject o;
		try {
			o = JSON.parseObject(json);
		} catch (Exception e) {
			return;
		}
		if (o == null) return;
		if (model.key == null) model.key = o.getString("key");
		if (model.name == null) model.name = o.getString("name");
		if (model.url == null) model.url = o.getString("url");
		if (model.mimeType == null) model.mimeType = o.getString("mimeType");
		if (model.localPath == null) model.localPath = o.getString("localPath");
		if (model.totalBytes == 0) model.totalBytes = o.getLongValue("totalBytes");
		if (model.currentBytes == 0) model.currentBytes = o.getLongValue("currentBytes");
		if (model.startTime == 0) model.startTime = o.getLongValue("startTime");
		if (model.progress == 0) model.progress = o.getIntValue("progress");
	}
}
