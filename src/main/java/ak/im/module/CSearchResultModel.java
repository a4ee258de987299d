package ak.im.module;

/** A search result row for a chat with a contact whose messages match the search. */
public class CSearchResultModel extends SearchResultModel {
	public CSearchResultModel(int type, String name, int count, String displayName) {
		super(type, name, count, displayName);
	}
}
