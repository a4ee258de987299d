package ak.im.module;

import com.asim.protobuf.Akeychat;

/** A notice sent by another box (server) the user belongs to, shown as a dialog. */
public class OtherBoxNotice {
	private final Akeychat.NoticeMessage notice;
	private final String stanzaId;

	public OtherBoxNotice(Akeychat.NoticeMessage notice, String stanzaId) {
		this.notice = notice;
		this.stanzaId = stanzaId;
	}

	public Akeychat.NoticeMessage getNotice() { return notice; }
	public String getStanzaId() { return stanzaId; }
}
