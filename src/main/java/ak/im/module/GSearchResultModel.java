package ak.im.module;

/** A search result row for a group that matches the search. */
public class GSearchResultModel extends SearchResultModel {
	public GSearchResultModel(int type, String name, int count, String displayName) {
		super(type, name, count, displayName);
	}
}
