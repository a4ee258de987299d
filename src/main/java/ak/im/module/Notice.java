/*
 * Holds one friend or group request notice as plain mutable fields, each read and written through
 * its own getter and setter with no checks or conversions, so a stored value, null included, comes
 * back unchanged.
 */
package ak.im.module;

/** A friend or group request notice kept in the im_notice table (dispStatus "display"/"hide"). */
public class Notice {
	/**
	 * There is no equals or hashCode override, so two notices with the same id stay distinct in
	 * collections.
	 */
	private String id;
	private String type;
	private String content;
	private String title;
	private String status;
	private String with;
	private String src;
	private String addtional;
	/**
	 * time and timestamp are separate: setting one never updates the other, so callers keep them
	 * consistent.
	 */
	private String time;
	private long timestamp;
	/**
	 * Expected to be "display" or "hide", but any string is accepted.
	 */
	private String dispStatus;
	private String readStatus;
	private String avatarUrl;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getWith() { return with; }
	public void setWith(String with) { this.with = with; }
	public String getSrc() { return src; }
	public void setSrc(String src) { this.src = src; }
	public String getAddtional() { return addtional; }
	public void setAddtional(String addtional) { this.addtional = addtional; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public long getTimestamp() { return timestamp; }
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	public String getDispStatus() { return dispStatus; }
	public void setDispStatus(String dispStatus) { this.dispStatus = dispStatus; }
	public String getReadStatus() { return readStatus; }
	public void setReadStatus(String readStatus) { this.readStatus = readStatus; }
	public String getAvatarUrl() { return avatarUrl; }
	public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
}
