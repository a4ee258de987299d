package ak.im.module;

import org.pjsip.pjsua2.app.CallParty;

import java.util.ArrayList;

/** A group voice or video call: the group (simple name) and the parties who joined. */
public class ThreeTeeCall {
	private String simpleName;
	private boolean video;
	private final ArrayList<CallParty> joinedUser = new ArrayList<>();

	public ThreeTeeCall(String simpleName, boolean video) {
		this.simpleName = simpleName;
		this.video = video;
	}

	public String getSimpleName() { return simpleName; }
	public boolean isVideo() { return video; }
	public ArrayList<CallParty> getJoinedUser() { return joinedUser; }
}
