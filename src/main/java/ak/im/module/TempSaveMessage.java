package ak.im.module;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unsent drafts of the chats, kept in memory by chat (with): the draft text, the burn mode it was
 * written in and, for groups, the users @-mentioned in it.
 */
public class TempSaveMessage {
	private static final TempSaveMessage INSTANCE = new TempSaveMessage();

	private final Map<String, CharSequence> tempSaveMapList = new ConcurrentHashMap<>();
	private final Map<String, String> tempSaveForBurnList = new ConcurrentHashMap<>();
	private final Map<String, List<User>> tempSaveForAtMessageUserList = new ConcurrentHashMap<>();

	public static TempSaveMessage getInstance() {
		return INSTANCE;
	}

	/** Keeps the draft of chat with; the burn mode and mentions only when given. */
	public void saveMessage(String with, CharSequence text, String burnMode, List<User> atUsers, boolean isGroup) {
		tempSaveMapList.put(with, text);
		if (burnMode != null) tempSaveForBurnList.put(with, burnMode);
		else tempSaveForBurnList.remove(with);
		if (isGroup && atUsers != null) tempSaveForAtMessageUserList.put(with, atUsers);
		else tempSaveForAtMessageUserList.remove(with);
	}

	/** Drops the whole draft of chat with. */
	public void removeList(String with) {
		tempSaveMapList.remove(with);
		tempSaveForBurnList.remove(with);
		tempSaveForAtMessageUserList.remove(with);
	}

	public Map<String, CharSequence> getTempSaveMapList() { return tempSaveMapList; }
	public Map<String, String> getTempSaveForBurnList() { return tempSaveForBurnList; }
	public Map<String, List<User>> getTempSaveForAtMessageUserList() { return tempSaveForAtMessageUserList; }
}
