/*
 * Builds a broadcast text row that keeps the builder's content text, set once when the row is
 * made.
 */
package ak.im.module;

import java.util.ArrayList;

/** A broadcast text. */
public class BroadcastTxtMessage extends BroadcastBaseMessage {
	private final String content;

	public BroadcastTxtMessage(ArrayList<String> sendTargets, ChatMessageBuilder builder) {
		super(sendTargets, builder);
		this.content = builder.getContent();
	}

	public String getContent() { return content; }
}
