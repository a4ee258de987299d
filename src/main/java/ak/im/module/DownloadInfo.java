package ak.im.module;

/** Progress of one file download, posted to the UI handlers (what: 2 progress, 3 done, 5 failed). */
public class DownloadInfo {
	private final long currentProgerss;
	private final long total;
	private final int pos;
	private final String uniID;
	/** Percent done, 0 to 100. */
	public int progress;
	public int what;
	public String srcPath;

	public DownloadInfo(long current, long total, int pos, String uniID) {
		this.currentProgerss = current;
		this.total = total;
		this.pos = pos;
		this.uniID = uniID;
		this.progress = total > 0 ? (int) (current * 100 / total) : 0;
	}

	public long getCurrentProgerss() { return currentProgerss; }
	public long getTotal() { return total; }
	public int getPos() { return pos; }
	public String getUniID() { return uniID; }
}
