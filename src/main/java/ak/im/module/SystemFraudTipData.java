/*
 * Holds the fraud tip as a bean whose equality ignores returnCode, so two tips with the same
 * title, url, time and update_time are equal even when their return codes differ.
 */
package ak.im.module;

import java.util.Objects;

/** The anti-fraud tip the server shows users (cached per user), and when it last changed. */
public class SystemFraudTipData {
	private int returnCode;
	private String title;
	private String url;
	private long time;
	private long update_time;

	public int getReturnCode() { return returnCode; }
	public void setReturnCode(int returnCode) { this.returnCode = returnCode; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
	public long getUpdate_time() { return update_time; }
	public void setUpdate_time(long update_time) { this.update_time = update_time; }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SystemFraudTipData)) return false;
		SystemFraudTipData d = (SystemFraudTipData) o;
		// returnCode is left out; both times and both strings must match, and two null strings
		// count as equal.
		return update_time == d.update_time && Objects.equals(title, d.title) && Objects.equals(url, d.url)
				&& time == d.time;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the four fields equals compares, so equal tips always hash alike.
		return Objects.hash(title, url, time, update_time);
	}
}
