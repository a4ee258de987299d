/*
 * Builds a broadcast file row that keeps the builder's file path and derives the shown file name
 * from it.
 */
package ak.im.module;

import java.io.File;
import java.util.ArrayList;

/** A broadcast file. */
public class BroadcastFileMessage extends BroadcastBaseMessage {
	private final String srcPath;

	public BroadcastFileMessage(ArrayList<String> sendTargets, ChatMessageBuilder builder) {
		super(sendTargets, builder);
		this.srcPath = builder.getFilePath();
	}

	public String getSrcPath() { return srcPath; }
	/**
	 * The name is the last part of the path, so "/sdcard/a/report.pdf" gives "report.pdf"; with no
	 * path it is null.
	 */
	public String getFileName() { return srcPath == null ? null : new File(srcPath).getName(); }
}
