package ak.im.module;

/** A finished upload: the stored file's id and where it can be fetched, its name and size. */
public class UploadFileResult {
	public String fid;
	public String uploadUrl;
	private String mName;
	private long mSize;

	public String getmName() { return mName; }
	public void setmName(String mName) { this.mName = mName; }
	public long getmSize() { return mSize; }
	public void setmSize(long mSize) { this.mSize = mSize; }
}
