/*
 * Describes one user role: permission flags, per-role send limits, visible days and three role-id
 * lists that decide which other roles its users may reach. Plain getters and setters carry each
 * field, and getters hand back the stored object itself, so changing a returned list changes the
 * role. changeStringToList and changeListToString turn the id lists into comma-separated text and
 * back. isHead_shot_switch reads the stored switch text as a boolean.
 */
package ak.im.module;

import java.util.ArrayList;
import java.util.List;

/**
 * A user role: what users of the role may do (create groups, delete friends or messages, destroy
 * remotely, send to many, ...), message limits, and which roles it may reach (allowed, needing
 * approval, forbidden; ALL stands for every role, SELF for the role itself).
 */
public class Role {
	public static final String DEFAULT = "default";
	public static final String ALL = "all";
	public static final String SELF = "self";

	private String id;
	private String name;
	private String description;
	/**
	 * Each list stays null until its setter runs. The three lists are independent of each other,
	 * so one role id may sit in more than one of them.
	 */
	private List<String> allowed_roles_ids;
	private List<String> need_auth_roles_ids;
	private List<String> forbidden_roles_ids;
	private String head_shot_url;
	private String head_shot_name;
	private boolean allow_create_group;
	private boolean allow_delete_friend;
	private boolean allow_delete_message;
	private boolean allow_remote_destroy;
	private boolean share_invitation_code;
	private boolean allow_group_send;
	private boolean allow_close_receipt;
	private boolean trustdevicelogin;
	/**
	 * The three send limits are kept as text, unparsed. Each has an allow_ flag with a matching
	 * name, stored and set separately from the limit itself.
	 */
	private String role_send_message_length;
	private String role_send_message_limit;
	private String role_send_message_rows;
	private boolean allow_role_send_message_length;
	private boolean allow_role_send_message_limit;
	private boolean allow_role_send_message_rows;
	/**
	 * Stays 0 when never set; userVisibleDayUsedForMiyun is a separate flag stored beside it and
	 * is not derived from this value.
	 */
	private int userVisibleDay;
	private boolean userVisibleDayUsedForMiyun;
	private boolean force_only_read;
	private boolean allow_use_smart_reply;
	/**
	 * Kept as raw text rather than a boolean, so isHead_shot_switch can accept more than one
	 * spelling of on.
	 */
	private String head_shot_switch;

	/** Role ids stored as text (comma-separated) back to a list; empty text gives an empty list. */
	public List<String> changeStringToList(String text) {
		// A fresh list is built on each call, so a caller may change it without touching the role.
		List<String> list = new ArrayList<>();
		// Null text gives an empty list, never null.
		if (text == null) return list;
		// Each piece is trimmed and blank pieces are skipped, so " a, ,b " gives [a, b], and ""
		// gives [] because its single piece is blank.
		for (String s : text.split(",")) {
			if (!s.trim().isEmpty()) list.add(s.trim());
		}
		return list;
	}

	public String changeListToString(List<String> list) {
		// Joins with bare commas and no spaces, and a null list gives "". Round trip: [a, "", b]
		// becomes "a,,b", which changeStringToList reads back as [a, b].
		return list == null ? "" : String.join(",", list);
	}

	/** The head-shot switch as stored: "true" turns it on. */
	public String getHead_shot_switch() { return head_shot_switch; }
	public void setHead_shot_switch(String value) { this.head_shot_switch = value; }
	/**
	 * Besides "true" in any letter case, the exact text "1" also counts as on; null or any other
	 * text gives false.
	 */
	public boolean isHead_shot_switch() { return "true".equalsIgnoreCase(head_shot_switch) || "1".equals(head_shot_switch); }
	/**
	 * Stored apart from head_shot_switch, so a switch that never arrived can be told apart from
	 * one that arrived set to off.
	 */
	private boolean hasHeadSwitch;

	/** Whether the server sent a head-shot switch at all. */
	public boolean isHasHeadSwitch() { return hasHeadSwitch; }
	public void setHasHeadSwitch(boolean hasHeadSwitch) { this.hasHeadSwitch = hasHeadSwitch; }

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	/**
	 * Returns the stored list itself, or null when no list was ever set.
	 */
	public List<String> getAllowed_roles_ids() { return allowed_roles_ids; }
	public void setAllowed_roles_ids(List<String> allowed_roles_ids) { this.allowed_roles_ids = allowed_roles_ids; }
	public List<String> getNeed_auth_roles_ids() { return need_auth_roles_ids; }
	public void setNeed_auth_roles_ids(List<String> need_auth_roles_ids) { this.need_auth_roles_ids = need_auth_roles_ids; }
	public List<String> getForbidden_roles_ids() { return forbidden_roles_ids; }
	public void setForbidden_roles_ids(List<String> forbidden_roles_ids) { this.forbidden_roles_ids = forbidden_roles_ids; }
	public String getHead_shot_url() { return head_shot_url; }
	public void setHead_shot_url(String head_shot_url) { this.head_shot_url = head_shot_url; }
	public String getHead_shot_name() { return head_shot_name; }
	public void setHead_shot_name(String head_shot_name) { this.head_shot_name = head_shot_name; }
	public boolean isAllow_create_group() { return allow_create_group; }
	public void setAllow_create_group(boolean allow_create_group) { this.allow_create_group = allow_create_group; }
	public boolean isAllow_delete_friend() { return allow_delete_friend; }
	public void setAllow_delete_friend(boolean allow_delete_friend) { this.allow_delete_friend = allow_delete_friend; }
	public boolean isAllow_delete_message() { return allow_delete_message; }
	public void setAllow_delete_message(boolean allow_delete_message) { this.allow_delete_message = allow_delete_message; }
	public boolean isAllow_remote_destroy() { return allow_remote_destroy; }
	public void setAllow_remote_destroy(boolean allow_remote_destroy) { this.allow_remote_destroy = allow_remote_destroy; }
	public boolean isShare_invitation_code() { return share_invitation_code; }
	public void setShare_invitation_code(boolean share_invitation_code) { this.share_invitation_code = share_invitation_code; }
	public boolean isAllow_group_send() { return allow_group_send; }
	public void setAllow_group_send(boolean allow_group_send) { this.allow_group_send = allow_group_send; }
	public boolean isAllow_close_receipt() { return allow_close_receipt; }
	public void setAllow_close_receipt(boolean allow_close_receipt) { this.allow_close_receipt = allow_close_receipt; }
	public boolean isTrustdevicelogin() { return trustdevicelogin; }
	public void setTrustdevicelogin(boolean trustdevicelogin) { this.trustdevicelogin = trustdevicelogin; }
	public String getRole_send_message_length() { return role_send_message_length; }
	public void setRole_send_message_length(String role_send_message_length) { this.role_send_message_length = role_send_message_length; }
	public String getRole_send_message_limit() { return role_send_message_limit; }
	public void setRole_send_message_limit(String role_send_message_limit) { this.role_send_message_limit = role_send_message_limit; }
	public String getRole_send_message_rows() { return role_send_message_rows; }
	public void setRole_send_message_rows(String role_send_message_rows) { this.role_send_message_rows = role_send_message_rows; }
	public boolean isAllow_role_send_message_length() { return allow_role_send_message_length; }
	public void setAllow_role_send_message_length(boolean allow_role_send_message_length) { this.allow_role_send_message_length = allow_role_send_message_length; }
	public boolean isAllow_role_send_message_limit() { return allow_role_send_message_limit; }
	public void setAllow_role_send_message_limit(boolean allow_role_send_message_limit) { this.allow_role_send_message_limit = allow_role_send_message_limit; }
	public boolean isAllow_role_send_message_rows() { return allow_role_send_message_rows; }
	public void setAllow_role_send_message_rows(boolean allow_role_send_message_rows) { this.allow_role_send_message_rows = allow_role_send_message_rows; }
	public int getUserVisibleDay() { return userVisibleDay; }
	public void setUserVisibleDay(int userVisibleDay) { this.userVisibleDay = userVisibleDay; }
	public boolean isUserVisibleDayUsedForMiyun() { return userVisibleDayUsedForMiyun; }
	public void setUserVisibleDayUsedForMiyun(boolean userVisibleDayUsedForMiyun) { this.userVisibleDayUsedForMiyun = userVisibleDayUsedForMiyun; }
	public boolean isForce_only_read() { return force_only_read; }
	public void setForce_only_read(boolean force_only_read) { this.force_only_read = force_only_read; }
	public boolean isAllow_use_smart_reply() { return allow_use_smart_reply; }
	public void setAllow_use_smart_reply(boolean allow_use_smart_reply) { this.allow_use_smart_reply = allow_use_smart_reply; }
}
