package ak.im.module;

/** A search result row for a public group on the server that matches the search. */
public class StgGSearchResultModel extends SearchResultModel {
	public StgGSearchResultModel(int type, String name, int count, String displayName) {
		super(type, name, count, displayName);
	}
}
