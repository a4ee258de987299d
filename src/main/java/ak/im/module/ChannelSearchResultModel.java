package ak.im.module;

/** A search result row for a channel that matches the search. */
public class ChannelSearchResultModel extends SearchResultModel {
	public ChannelSearchResultModel(int type, String name, int count, String displayName) {
		super(type, name, count, displayName);
	}
}
