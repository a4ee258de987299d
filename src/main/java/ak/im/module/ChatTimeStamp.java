package ak.im.module;

/** The value of a "time" row of the message list: the date text shown above a day's messages. */
public class ChatTimeStamp extends ChatMessage {
	public String timeStampStr;

	public ChatTimeStamp(String timeStampStr) {
		this.timeStampStr = timeStampStr;
	}
}
