/*
 * An immutable record of one message in a group on a date; all three fields decide equality and
 * hash, so a hash set of them holds one entry per group, message id and date.
 */
package ak.im.module;

import java.util.Objects;

/** One message spoken in a group (by name) on a day, for the group speaking-frequency limit. */
public class GroupSpeakBean {
	private final String groupName;
	private final String messageId;
	private final String date;

	public GroupSpeakBean(String groupName, String messageId, String date) {
		this.groupName = groupName;
		this.messageId = messageId;
		this.date = date;
	}

	public String getGroupName() { return groupName; }
	public String getMessageId() { return messageId; }
	public String getDate() { return date; }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof GroupSpeakBean)) return false;
		GroupSpeakBean b = (GroupSpeakBean) o;
		// Objects.equals treats two nulls as equal, so null fields never throw here.
		return Objects.equals(groupName, b.groupName) && Objects.equals(messageId, b.messageId)
				&& Objects.equals(date, b.date);
	}

	@Override
	public int hashCode() {
		return Objects.hash(groupName, messageId, date);
	}
}
