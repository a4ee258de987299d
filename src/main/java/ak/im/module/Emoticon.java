package ak.im.module;

/** A saved sticker: its id, the stored file's key (url), the local copy and when it was saved. */
public class Emoticon {
	public String id;
	public String url;
	public String localUrl;
	public long time;

	public String getId() { return id; }
	public String getUrl() { return url; }
	public long getTime() { return time; }
}
