/*
 * Wraps a contact User as a search row, giving its account name as the row's name.
 */
package ak.im.module;

/** A contact that matches the search. */
public class USearchResultModel extends SearchResultModel {
	private final User user;

	public USearchResultModel(int type, User user, int count, String displayName) {
		// A null user gives a null name rather than failing.
		super(type, user == null ? null : user.getName(), count, displayName);
		this.user = user;
	}

	public User getUser() { return user; }
}
