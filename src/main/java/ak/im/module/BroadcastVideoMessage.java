/*
 * Builds a broadcast video row with the builder's file path. The thumbnail path is not set by the
 * constructor; it stays null until setThumbPath is called.
 */
package ak.im.module;

import java.util.ArrayList;

/** A broadcast video with its thumbnail. */
public class BroadcastVideoMessage extends BroadcastBaseMessage {
	private final String srcPath;
	private String thumbPath;

	public BroadcastVideoMessage(ArrayList<String> sendTargets, ChatMessageBuilder builder) {
		super(sendTargets, builder);
		this.srcPath = builder.getFilePath();
	}

	public String getSrcPath() { return srcPath; }
	public String getThumbPath() { return thumbPath; }
	public void setThumbPath(String thumbPath) { this.thumbPath = thumbPath; }
}
