package ak.im.module;

import java.util.ArrayList;

/** A page of the box's members, or the answer to adding one (errorfield names the bad input). */
public class BoxMemberListBean {
	public int return_code;
	public String description;
	public String errorfield;
	public int totalCount;
	public ArrayList<BoxTalkMember> user_list = new ArrayList<>();
}
