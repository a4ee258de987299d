package ak.im.module;

import java.util.ArrayList;

/** A broadcast voice message; playing is set while the list plays it. */
public class BroadcastAudioMessage extends BroadcastBaseMessage {
	private final String srcPath;
	private final int timeLen;
	private boolean playing;

	public BroadcastAudioMessage(ArrayList<String> sendTargets, ChatMessageBuilder builder) {
		super(sendTargets, builder);
		this.srcPath = builder.getFilePath();
		this.timeLen = (int) builder.getDuration();
	}

	public String getSrcPath() { return srcPath; }
	/** Length in seconds. */
	public int getTimeLen() { return timeLen; }
	public boolean isPlaying() { return playing; }
	public void setPlaying(boolean playing) { this.playing = playing; }
}
