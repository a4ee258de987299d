package ak.im.modules.display_name;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ak.im.module.OrgDepBean;
import ak.im.module.User;

/** The organisation names shown for a user: short, and with the user's duties in each department. */
public class OrgDepartmentManger {

	/** The user's own department name (simple form), or "" when unknown. */
	public static String getUserSimpleOrgName(User user) {
		if (user == null) return "";
		String name = user.getSimpleOrgName();
		if (TextUtils.isEmpty(name)) name = user.getOrgDisplayName();
		return name == null ? "" : name;
	}

	/** The full department name followed by the user's duty there ("Dept/Team duty"), or "". */
	public static String getDetailOrgNameWithGroupDuty(User user) {
		if (user == null) return "";
		String org = user.getDetailOrgName();
		if (TextUtils.isEmpty(org)) org = user.getOrgDisplayName();
		if (TextUtils.isEmpty(org)) return "";
		String duty = user.getDuty();
		return TextUtils.isEmpty(duty) ? org : org + " " + duty;
	}

	/** The departments and duties the user holds, empty when none are known. */
	public static List<OrgDepBean> getNewGroupData(User user) {
		if (user == null || user.getNewGroup() == null) return new ArrayList<>();
		return user.getNewGroup();
	}
}
