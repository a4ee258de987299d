package ak.im.module;

/** A search result row for a bot that matches the search. */
public class BotSearchResultModel extends SearchResultModel {
	public BotSearchResultModel(int type, String name, int count, String displayName) {
		super(type, name, count, displayName);
	}
}
