package ak.im.module;

import android.net.Uri;

/**
 * A file being uploaded from a form or chat: where it comes from, its progress and status
 * (1 uploading, 2 done, 4 failed), and the stored file's id and keys once it is up.
 */
public class TransmissionBean {
	public String id;
	public String name;
	public Uri localUri;
	public String localPath;
	public String thumbnailPath;
	public long fileSize;
	public long startTime;
	public int progress;
	public int status;
	public String fid;
	public String fileKey;
	public String thumbFid;
	public String thumbKey;
	public String url;
}
