package ak.im.module;

/** An entry of a message's long-press menu: the operation code and its label. */
public class MsgLongClickMenuItem {
	private final int mOpType;
	private final String content;

	public MsgLongClickMenuItem(int opType, String content) {
		this.mOpType = opType;
		this.content = content;
	}

	public int getmOpType() { return mOpType; }
	public String getContent() { return content; }
}
