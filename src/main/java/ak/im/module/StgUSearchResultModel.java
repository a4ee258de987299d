package ak.im.module;

/** A search result row for a stranger on the server that matches the search. */
public class StgUSearchResultModel extends SearchResultModel {
	public StgUSearchResultModel(int type, String name, int count, String displayName) {
		super(type, name, count, displayName);
	}
}
