package wealedger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The red packet themes fetched so far, shared by every screen that draws a red packet. */
public class RedPacketThemeStore {
	private static final List<RedPacketTheme> redPackageThemeList = new CopyOnWriteArrayList<>();

	public static List<RedPacketTheme> getRedPackageThemeList() {
		return redPackageThemeList;
	}
}
