package ak.im.module;

import java.util.ArrayList;

/** A group voice or video call: the group (simple name) and the users who joined. */
public class ThreeTeeCall {
	private String simpleName;
	private boolean video;
	private ArrayList<String> joinedUser = new ArrayList<>();

	public ThreeTeeCall(String simpleName, boolean video) {
		this.simpleName = simpleName;
		this.video = video;
	}

	public String getSimpleName() { return simpleName; }
	public boolean isVideo() { return video; }
	public ArrayList<String> getJoinedUser() { return joinedUser; }
}
