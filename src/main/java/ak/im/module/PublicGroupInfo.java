package ak.im.module;

import java.util.List;

/** A page of public groups found by a search, and how many there are in all. */
public class PublicGroupInfo {
	public long mTotalCount;
	public List<Group> mGroups;
}
