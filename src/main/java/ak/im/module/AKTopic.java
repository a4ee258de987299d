package ak.im.module;

/** A topic of a chat: a message whose text starts with "#name#" belongs to topic "name". */
public class AKTopic {
	public String topic;
	public String with;

	public AKTopic() {
	}

	public AKTopic(String topic, String with) {
		this.topic = topic;
		this.with = with;
	}

	/** The topic the text starts with ("#name#..." gives "#name#"), or null when it has none. */
	public static String findTopic(String content) {
		if (content == null || content.length() < 3 || content.charAt(0) != '#') return null;
		int end = content.indexOf('#', 1);
		if (end <= 1) return null;
		return content.substring(0, end + 1);
	}
}
