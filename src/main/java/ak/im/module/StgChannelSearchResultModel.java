package ak.im.module;

/** A search result row for a channel on the server that matches the search. */
public class StgChannelSearchResultModel extends SearchResultModel {
	public StgChannelSearchResultModel(int type, String name, int count, String displayName) {
		super(type, name, count, displayName);
	}
}
