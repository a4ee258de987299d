package ak.im.module;

import com.asim.protobuf.Akeychat;

/** A member's place (position, from 1) in a group's sign-in ranking, with the member's sign-in data. */
public class UserSignInfo {
	private final Akeychat.UserMucSignInInfo userMucSignInInfo;
	private final int position;

	public UserSignInfo(Akeychat.UserMucSignInInfo userMucSignInInfo, int position) {
		this.userMucSignInInfo = userMucSignInInfo;
		this.position = position;
	}

	public Akeychat.UserMucSignInInfo getUserMucSignInInfo() { return userMucSignInInfo; }
	public int getPosition() { return position; }
}
