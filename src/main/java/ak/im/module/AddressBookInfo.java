package ak.im.module;

import java.util.List;

/** A page of the public address book: the users found and how many there are in all. */
public class AddressBookInfo {
	public long mTotalCount;
	public List<User> mUsers;
}
