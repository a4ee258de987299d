/*
 * Builds a broadcast image row that keeps the builder's file path, set once when the row is made.
 */
package ak.im.module;

import java.util.ArrayList;

/** A broadcast image. */
public class BroadcastImageMessage extends BroadcastBaseMessage {
	private final String srcPath;

	public BroadcastImageMessage(ArrayList<String> sendTargets, ChatMessageBuilder builder) {
		super(sendTargets, builder);
		this.srcPath = builder.getFilePath();
	}

	public String getSrcPath() { return srcPath; }
}
