package ak.im.modules.dlp;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.PrivacyInfoManager;

/**
 * Data-loss prevention: a file carries a DLP label ({"level": n}); a user may see the source of
 * a labelled file only up to the user's own DLP level. Files the user chose to send without a
 * label are remembered by path.
 */
public class DLPManger {
	private static final Set<String> nullDLPInfo = Collections.synchronizedSet(new HashSet<>());

	/** Shows the DLP badge on the user's avatar when DLP applies to the user. */
	public static void setUserDLPIcon(ImageView icon, boolean show) {
		if (icon != null) icon.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Whether the source of the message's file may be shown. */
	public static boolean showDLPSourceFile(ChatMessage message) {
		if (message == null || message.getAttachment() == null) return true;
		return showDLPSourceByAttachment(message.getAttachment().getDLPInfo());
	}

	/** Whether a file with this DLP label may be shown: unlabelled ones always. */
	public static boolean showDLPSourceByAttachment(String dlpInfo) {
		int level = fileLevel(dlpInfo);
		return level <= 0 || level <= userLevel();
	}

	/** These files are to be sent without a DLP label. */
	public static void setNullDLPInfo(List<String> filePaths) {
		if (filePaths != null) nullDLPInfo.addAll(filePaths);
	}

	/** Whether the file at path goes without a DLP label; the mark is used up by asking. */
	public static boolean takeNullDLPInfo(String path) {
		return nullDLPInfo.remove(path);
	}

	private static int fileLevel(String dlpInfo) {
		if (TextUtils.isEmpty(dlpInfo)) return 0;
		try {
			JSONObject o = JSON.parseObject(dlpInfo);
			return o == null ? 0 : o.getIntValue("level");
		} catch (Exception e) {
			return 0;
		}
	}

	private static int userLevel() {
		String level = PrivacyInfoManager.Companion.getInstance().getPrivacyConfig().getUserDLPLevel();
		try {
			return TextUtils.isEmpty(level) ? 0 : Integer.parseInt(level.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
