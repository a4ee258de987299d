package ak.im.module;

/** A search result row for a bot on the server that matches the search. */
public class StgBotSearchResultModel extends SearchResultModel {
	public StgBotSearchResultModel(int type, String name, int count, String displayName) {
		super(type, name, count, displayName);
	}
}
