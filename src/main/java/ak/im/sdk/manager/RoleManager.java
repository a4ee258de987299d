/*
 * Keeps client-side role records (permission flags, message-size limits and three lists of role
 * ids) in a ConcurrentHashMap cache backed by a "role" table, reached through a DbHelper fetched
 * on first use. generateARole and upDateARole turn a server RoleSyncResponse into a Role. The
 * first fills defaults for absent flags; the second leaves absent fields as they were. Both change
 * the cached instance in place when one exists. saveRoleFields writes a Role as ContentValues, and
 * the two cursor builders read rows back, with booleans stored as "true"/"false" strings. Lookups
 * try the cache first and then the table; getRoleResult and judgeSpeakLimitByRole rank permissions
 * and check message size against the current user's role.
 */
package ak.im.sdk.manager;

import ak.db.DbHelper;
import ak.im.module.ChatMessage;
import ak.im.module.Role;
import ak.im.module.User;
import im.utils.ExpressionUtils;
import im.utils.Log;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.ids.AppContextHolder;
import app.StringRes;

import ak.im.callback.Action;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.ProtocolStringList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A single shared instance comes from getInstance, but the constructor is public. A second
 * instance gets its own cache map while sharing the static dbHelper.
 */
public class RoleManager {

    /**
     * Static, so every RoleManager instance shares one helper. It is filled lazily by getDbHelper,
     * and the insert, update and delete paths check this field directly, so they need an earlier
     * getDbHelper call.
     */
    private static DbHelper dbHelper;
    /**
     * Cache of roles keyed by role id, package-visible and replaceable through setCurrentRoles.
     * Values are the same Role objects that generateARole and upDateARole modify, so edits show up
     * here before anything is saved.
     */
    ConcurrentHashMap<String, Role> currentRoles;
    private String logTag = "RoleManager";

    public RoleManager(ConcurrentHashMap<String, Role> currentRoles) {
        this.currentRoles = currentRoles;
    }

    // Replaces the Role.SELF placeholder with the id of the role itself
    private ArrayList<String> replaceSelfWithId(ProtocolStringList ids, String roleId) {
        // Copies the protobuf list into a mutable ArrayList so the placeholder can be replaced.
        // Only the first Role.SELF found by indexOf is swapped. For example, [a, SELF, SELF] with
        // roleId r gives [a, r, SELF].
        ArrayList<String> tempIds = new ArrayList<>(ids);
        if (tempIds.contains(Role.SELF)) {
            tempIds.set(tempIds.indexOf(Role.SELF), roleId);
        }
        return tempIds;
    }

    private DbHelper getDbHelper() {
        // Fetches the helper once and keeps it in the static field. Later calls reuse it without
        // logging.
        if (dbHelper == null) {
            Log.w(logTag, "dbhelper is null get again");
            dbHelper = DbHelper.getDataBaseHelper();
        }
        return dbHelper;
    }

    /**
     * Full column list used by saveOrUpdateRoleInDBWithoutWorker. Order does not matter, because
     * saveRoleFields matches each name in a switch. A new column needs an entry here, a case in
     * saveRoleFields, and a read in both cursor builders.
     */
    private String[] getRoleColumns() {
        return new String[]{"role_id",
                "name",
                "description",
                "allowed_roles_ids",
                "need_auth_roles_ids",
                "forbidden_roles_ids",
                "head_shot_url",
                "head_shot_name",
                "head_shot_switch",
                "allow_create_group",
                "allow_delete_friend",
                "allow_delete_message",
                "allow_remote_destroy",
                "share_invitation_code",
                "allow_group_send",
                "allow_close_receipt",
                "trustdevicelogin",
                "role_send_message_limit",
                "role_send_message_length",
                "role_send_message_rows",
                "allow_role_send_message_limit",
                "allow_role_send_message_length",
                "allow_role_send_message_rows",
                "private_info_user_visible_day",
                "private_info_user_visible_day_used_for_miyun",
                "role_force_read",
                "allow_use_smart_reply"};
    }

    /**
     * Checks the in-memory map first, then the table. A true result can therefore come from memory
     * alone, which is why saveRoleFields falls back to insert when an update touches no row.
     */
    private boolean hasRole(String userId) {
        if (currentRoles.get(userId) != null) {
            return true;
        }
        return getDbHelper().isExistsByField("role", "role_id", userId);
    }

    /**
     * Initialization-on-demand holder: INSTANCE is created when SingletonHolder is first loaded,
     * starting with an empty map.
     */
    public static RoleManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        static final RoleManager INSTANCE = new RoleManager(new ConcurrentHashMap<String, Role>());
    }

    /**
     * Stores a role in the cache under its id, replacing any earlier entry with that id.
     */
    public void addRoleToRam(Role u) {
        if (currentRoles != null) {
            // A null role or a role with a null id is logged and skipped, never put into the map.
            // The log shows the name when the role exists.
            if (u == null || u.getId() == null) {
                String userId = u != null ? u.getName() : null;
                Log.w(logTag, "user is null add into currentRoles failed:" + userId);
            } else
                currentRoles.put(u.getId(), u);
        } else {
            Log.w(logTag, "currentRoles is null add into currentRoles failed:" + u);
        }
    }

    /**
     * Queues the action on MessageManager's DB handler instead of running it on the caller's
     * thread.
     */
    public void addUserManagerWork(Action r) {
        MessageManager.getInstance().addDBHandler(r);
    }

    private void deleteRolesFromDb(List rolesIds) {
        // Needs dbHelper already set by an earlier getDbHelper call; otherwise nothing is deleted
        // and only a warning is logged.
        if (dbHelper != null && rolesIds != null) {
            getDbHelper().deleteByField("role", "role_id", rolesIds);
        } else {
            Log.w(logTag, "some var is null,del-local-roles-failed");
        }
    }

    /**
     * Deletes the table rows through the queued DB handler, so they may still exist when this
     * returns. The cache is not touched; removeLocalRoles does that.
     */
    public void batchDeleteLocalRoles(List<String> rolesIds) {
        addUserManagerWork(() -> {
            deleteRolesFromDb(rolesIds);
        });
    }

    /**
     * Builds or refreshes a role from a sync response. Returns null for a null response or an
     * empty id. When the id is already cached, the cached object is changed in place and returned.
     * Otherwise a new Role is returned without being added to the map.
     */
    public Role generateARole(Akeychat.RoleSyncResponse response) {
        if (response == null) {
            return null;
        }
        Log.i(logTag, "role generate " + response);
        String roleId = response.getId();
        if (TextUtils.isEmpty(roleId)) {
            Log.d(logTag, "response role id is null");
            return null;
        }
        Role tempRole;
        // With no map, a fresh Role is always built, so existing values cannot carry over.
        if (currentRoles != null) {
            if (currentRoles.containsKey(roleId)) {
                tempRole = currentRoles.get(roleId);
            } else {
                tempRole = new Role();
            }
        } else {
            tempRole = new Role();
        }

        if (response.hasId()) {
            tempRole.setId(response.getId());
        }
        if (response.hasName()) {
            tempRole.setName(response.getName());
        }
        // hasHeadSwitch records whether this response carried the switch. saveRoleFields writes
        // head_shot_switch only when it is true, so a response without the switch keeps the stored
        // column value.
        if (response.hasHeadShotSwitch()) {
            tempRole.setHead_shot_switch(response.getHeadShotSwitch() + "");
            tempRole.setHasHeadSwitch(true);
        } else {
            tempRole.setHasHeadSwitch(false);
        }
        if (response.hasDescription()) {
            tempRole.setDescription(response.getDescription());
        }
        if (response.hasHeadShotName()) {
            tempRole.setHead_shot_name(response.getHeadShotName());
        }
        if (response.hasHeadShotUrl()) {
            tempRole.setHead_shot_url(response.getHeadShotUrl());
        }

        // Each list follows one rule: a clear flag empties it; otherwise it is replaced only when
        // the response has at least one id. An empty list without the clear flag keeps the old
        // ids. The same rule applies to need-auth and forbidden below.
        if (!response.getClearAllowed()) {
            if (response.getAllowedRolesIdsCount() > 0) {
                tempRole.setAllowed_roles_ids(replaceSelfWithId(response.getAllowedRolesIdsList(), roleId));
            }
        } else {
            tempRole.setAllowed_roles_ids(new ArrayList<String>());
        }

        if (!response.getClearNeedAuth()) {
            if (response.getNeedAuthRolesIdsCount() > 0) {
                tempRole.setNeed_auth_roles_ids(replaceSelfWithId(response.getNeedAuthRolesIdsList(), roleId));
            }
        } else {
            tempRole.setNeed_auth_roles_ids(new ArrayList<String>());
        }

        if (!response.getClearForbidden()) {
            if (response.getForbiddenRolesIdsCount() > 0) {
                tempRole.setForbidden_roles_ids(replaceSelfWithId(response.getForbiddenRolesIdsList(), roleId));
            }
        } else {
            tempRole.setForbidden_roles_ids(new ArrayList<String>());
        }

        // In this method an absent permission flag becomes true. For example, a response without
        // allowCreateGroup turns a cached false into true. upDateARole leaves the cached value
        // instead.
        if (response.hasAllowCreateGroup()) {
            tempRole.setAllow_create_group(response.getAllowCreateGroup());
        } else {
            tempRole.setAllow_create_group(true);
        }

        if (response.hasAllowDeleteFriend()) {
            tempRole.setAllow_delete_friend(response.getAllowDeleteFriend());
        } else {
            tempRole.setAllow_delete_friend(true);
        }

        if (response.hasAllowDeleteMessage()) {
            tempRole.setAllow_delete_message(response.getAllowDeleteMessage());
        } else {
            tempRole.setAllow_delete_message(true);
        }

        if (response.hasAllowRemoteDestroy()) {
            tempRole.setAllow_remote_destroy(response.getAllowRemoteDestroy());
        } else {
            tempRole.setAllow_remote_destroy(true);
        }

        if (response.hasShareInvitationCode()) {
            tempRole.setShare_invitation_code(response.getShareInvitationCode());
        } else {
            tempRole.setShare_invitation_code(true);
        }

        if (response.hasAllowCloseReceipt()) {
            tempRole.setAllow_close_receipt(response.getAllowCloseReceipt());
        } else {
            tempRole.setAllow_close_receipt(true);
        }

        if (response.hasAllowGroupSend()) {
            tempRole.setAllow_group_send(response.getAllowGroupSend());
        } else {
            tempRole.setAllow_group_send(true);
        }

        // trustdevicelogin is the one flag here that defaults to false when absent.
        if (response.hasTrustdevicelogin()) {
            tempRole.setTrustdevicelogin(response.getTrustdevicelogin());
        } else {
            tempRole.setTrustdevicelogin(false);
        }

        // The send-limit switches and values, visible-day settings, force-read and smart-reply get
        // no default. When absent, a cached role keeps its values and a new Role keeps whatever
        // Role starts with.
        if (response.hasAllowRoleSendMessageLength()) {
            tempRole.setAllow_role_send_message_length(response.getAllowRoleSendMessageLength());
        }

        if (response.hasAllowRoleSendMessageLimit()) {
            tempRole.setAllow_role_send_message_limit(response.getAllowRoleSendMessageLimit());
        }

        if (response.hasAllowRoleSendMessageRows()) {
            tempRole.setAllow_role_send_message_rows(response.getAllowRoleSendMessageRows());
        }

        if (response.hasRoleSendMessageRows()) {
            tempRole.setRole_send_message_rows(response.getRoleSendMessageRows());
        }

        if (response.hasRoleSendMessageLimit()) {
            tempRole.setRole_send_message_limit(response.getRoleSendMessageLimit());
        }

        if (response.hasRoleSendMessageLength()) {
            tempRole.setRole_send_message_length(response.getRoleSendMessageLength());
        }

        if (response.hasRoleVisibleDayUsedForMiyun()) {
            tempRole.setUserVisibleDayUsedForMiyun(response.getRoleVisibleDayUsedForMiyun());
        }

        if (response.hasRoleVisibleDay()) {
            tempRole.setUserVisibleDay(response.getRoleVisibleDay());
        }

        if (response.hasForceOnlyRead()) {
            tempRole.setForce_only_read(response.getForceOnlyRead());
        }
        if (response.hasAllowUseSmartReply()){
            tempRole.setAllow_use_smart_reply(response.getAllowUseSmartReply());
        }

        return tempRole;
    }

    /**
     * Maps one row of "select * from role" to a new Role. rowNum is not used. Boolean columns are
     * read as strings through Boolean.valueOf, so "true" in any case gives true, and null or any
     * other text gives false.
     */
    private static Role buildRoleFromCursor(Cursor c, int rowNum) {
        Role ur = new Role();
        int index;
        index = c.getColumnIndex("role_id");
        ur.setId(c.getString(index));
        index = c.getColumnIndex("name");
        ur.setName(c.getString(index));
        index = c.getColumnIndex("description");
        ur.setDescription(c.getString(index));

        index = c.getColumnIndex("allowed_roles_ids");
        // The id lists are stored as single strings and turned back into lists by
        // Role.changeStringToList, the counterpart of changeListToString in saveRoleFields.
        ur.setAllowed_roles_ids(ur.changeStringToList(c.getString(index)));
        index = c.getColumnIndex("need_auth_roles_ids");
        ur.setNeed_auth_roles_ids(ur.changeStringToList(c.getString(index)));
        index = c.getColumnIndex("forbidden_roles_ids");
        ur.setForbidden_roles_ids(ur.changeStringToList(c.getString(index)));
        index = c.getColumnIndex("head_shot_url");
        ur.setHead_shot_url(c.getString(index));
        index = c.getColumnIndex("head_shot_name");
        ur.setHead_shot_name(c.getString(index));
        index = c.getColumnIndex("head_shot_switch");
        ur.setHead_shot_switch(c.getString(index));

        index = c.getColumnIndex("allow_create_group");
        ur.setAllow_create_group(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("allow_delete_friend");
        ur.setAllow_delete_friend(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("allow_delete_message");
        ur.setAllow_delete_message(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("allow_remote_destroy");
        ur.setAllow_remote_destroy(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("share_invitation_code");
        ur.setShare_invitation_code(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("allow_group_send");
        ur.setAllow_group_send(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("allow_close_receipt");
        ur.setAllow_close_receipt(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("trustdevicelogin");
        ur.setTrustdevicelogin(Boolean.valueOf(c.getString(index)));

        index = c.getColumnIndex("allow_role_send_message_length");
        ur.setAllow_role_send_message_length(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("allow_role_send_message_limit");
        ur.setAllow_role_send_message_limit(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("allow_role_send_message_rows");
        ur.setAllow_role_send_message_rows(Boolean.valueOf(c.getString(index)));

        index = c.getColumnIndex("role_send_message_length");
        ur.setRole_send_message_length(c.getString(index));
        index = c.getColumnIndex("role_send_message_limit");
        ur.setRole_send_message_limit(c.getString(index));
        index = c.getColumnIndex("role_send_message_rows");
        ur.setRole_send_message_rows(c.getString(index));
        index = c.getColumnIndex("private_info_user_visible_day");
        // The visible-day count is stored as an integer, so it is read with getInt rather than
        // parsed from a string.
        ur.setUserVisibleDay(c.getInt(index));

        index = c.getColumnIndex("private_info_user_visible_day_used_for_miyun");
        ur.setUserVisibleDayUsedForMiyun(Boolean.valueOf(c.getString(index)));

        index = c.getColumnIndex("role_force_read");
        final Boolean allString = Boolean.valueOf(c.getString(index));
        ur.setForce_only_read(allString);

        index = c.getColumnIndex("allow_use_smart_reply");
        ur.setAllow_use_smart_reply(Boolean.valueOf(c.getString(index)));
        Log.debug("force","all "+ allString+","+ur.getId());

        return ur;
    }

    /**
     * Same mapping as buildRoleFromCursor, except the id comes from the roleId argument rather
     * than the role_id column. The query in getRoleById filters on that id, so both match.
     */
    private static Role buildRoleFromCursorWithId(String roleId, Cursor c, int rowNum) {
        Role ur = new Role();
        ur.setId(roleId);
        int index;
        index = c.getColumnIndex("name");
        ur.setName(c.getString(index));
        index = c.getColumnIndex("description");
        ur.setDescription(c.getString(index));

        index = c.getColumnIndex("allowed_roles_ids");
        ur.setAllowed_roles_ids(ur.changeStringToList(c.getString(index)));
        index = c.getColumnIndex("need_auth_roles_ids");
        ur.setNeed_auth_roles_ids(ur.changeStringToList(c.getString(index)));
        index = c.getColumnIndex("forbidden_roles_ids");
        ur.setForbidden_roles_ids(ur.changeStringToList(c.getString(index)));
        index = c.getColumnIndex("head_shot_url");
        ur.setHead_shot_url(c.getString(index));
        index = c.getColumnIndex("head_shot_name");
        ur.setHead_shot_name(c.getString(index));
        index = c.getColumnIndex("head_shot_switch");
        ur.setHead_shot_switch(c.getString(index));

        index = c.getColumnIndex("allow_create_group");
        ur.setAllow_create_group(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("allow_delete_friend");
        ur.setAllow_delete_friend(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("allow_delete_message");
        ur.setAllow_delete_message(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("allow_remote_destroy");
        ur.setAllow_remote_destroy(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("share_invitation_code");
        ur.setShare_invitation_code(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("allow_group_send");
        ur.setAllow_group_send(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("allow_close_receipt");
        ur.setAllow_close_receipt(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("trustdevicelogin");
        ur.setTrustdevicelogin(Boolean.valueOf(c.getString(index)));

        index = c.getColumnIndex("allow_role_send_message_length");
        ur.setAllow_role_send_message_length(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("allow_role_send_message_limit");
        ur.setAllow_role_send_message_limit(Boolean.valueOf(c.getString(index)));
        index = c.getColumnIndex("allow_role_send_message_rows");
        ur.setAllow_role_send_message_rows(Boolean.valueOf(c.getString(index)));

        index = c.getColumnIndex("role_send_message_length");
        ur.setRole_send_message_length(c.getString(index));
        index = c.getColumnIndex("role_send_message_limit");
        ur.setRole_send_message_limit(c.getString(index));
        index = c.getColumnIndex("role_send_message_rows");
        ur.setRole_send_message_rows(c.getString(index));
        index = c.getColumnIndex("private_info_user_visible_day");
        ur.setUserVisibleDay(c.getInt(index));

        index = c.getColumnIndex("private_info_user_visible_day_used_for_miyun");
        ur.setUserVisibleDayUsedForMiyun(Boolean.valueOf(c.getString(index)));

        index = c.getColumnIndex("role_force_read");
        final Boolean aBooForceRead = Boolean.valueOf(c.getString(index));
        ur.setForce_only_read(aBooForceRead);

        index = c.getColumnIndex("allow_use_smart_reply");
        ur.setAllow_use_smart_reply(Boolean.valueOf(c.getString(index)));

        Log.debug("force","one "+ aBooForceRead+","+ur.getId());
        return ur;
    }

    /**
     * Returns null when no helper can be obtained. Otherwise it returns whatever queryForList
     * gives for the SQL, run with no bind arguments.
     */
    private <T> List<T> queryRoleList(DbHelper.RowMapper<T> rowMapper, String sql) {
        List<T> object;
        if (getDbHelper() == null) {
            Log.w(logTag, "query For List is failed for null db helper");
            return null;
        }
        object = getDbHelper().queryForList(rowMapper, sql, null);
        return object;
    }

    /**
     * Returns null when no helper is available. Otherwise args are bound to the "?" placeholders
     * in sql and one mapped object is returned.
     */
    private <T> T queryRoleObject(DbHelper.RowMapper<T> rowMapper, String sql, String[] args) {
        T object;
        if (getDbHelper() == null) {
            Log.w(logTag, "query for obj failed for null db helper,sql:" + sql + ",args:" + args);
            return null;
        }
        object = getDbHelper().queryForObject(rowMapper, sql, args);
        return object;
    }

    /**
     * Returns -1 when dbHelper has not been set, otherwise the helper's update result.
     * saveRoleFields treats 0 as "no row matched" and falls back to insert.
     */
    private int updateRecord(String tableName, ContentValues values, String where, String[] args) {
        int nRec = -1;
        if (dbHelper != null) {
            nRec = getDbHelper().update(tableName, values, where, args);
        } else {
            Log.w(logTag, "db helper is null,update failed");
        }
        return nRec;
    }

    /**
     * Writes only the named columns of a role. The result is 0 when no value was collected, -1
     * when the helper is missing, and otherwise the update or insert result. Booleans are written
     * with Boolean.toString so the cursor builders can read them back with Boolean.valueOf.
     */
    private long saveRoleFields(Role role, String[] fields) {
        ContentValues values = new ContentValues();
        for (String field : fields) {
            switch (field) {
                case "role_id":
                    values.put(field, role.getId());
                    break;
                case "name":
                    values.put(field, role.getName());
                    break;
                case "description":
                    values.put(field, role.getDescription());
                    break;
                case "allowed_roles_ids":
                    // Lists are flattened with Role.changeListToString so they fit one text
                    // column.
                    values.put(field, role.changeListToString(role.getAllowed_roles_ids()));
                    break;
                case "need_auth_roles_ids":
                    values.put(field, role.changeListToString(role.getNeed_auth_roles_ids()));
                    break;
                case "forbidden_roles_ids":
                    values.put(field, role.changeListToString(role.getForbidden_roles_ids()));
                    break;
                case "head_shot_url":
                    values.put(field, role.getHead_shot_url());
                    break;
                case "head_shot_name":
                    values.put(field, role.getHead_shot_name());
                    break;
                case "head_shot_switch":
                    // The column is skipped rather than written as false when the last sync
                    // carried no switch, so an update keeps the stored value.
                    if (role.isHasHeadSwitch())
                        values.put(field, Boolean.toString(role.isHead_shot_switch()));
                    break;
                case "allow_create_group":
                    values.put(field, Boolean.toString(role.isAllow_create_group()));
                    break;
                case "allow_delete_friend":
                    values.put(field, Boolean.toString(role.isAllow_delete_friend()));
                    break;
                case "allow_delete_message":
                    values.put(field, Boolean.toString(role.isAllow_delete_message()));
                    break;
                case "allow_remote_destroy":
                    values.put(field, Boolean.toString(role.isAllow_remote_destroy()));
                    break;
                case "share_invitation_code":
                    values.put(field, Boolean.toString(role.isShare_invitation_code()));
                    break;
                case "allow_group_send":
                    values.put(field, Boolean.toString(role.isAllow_group_send()));
                    break;
                case "allow_close_receipt":
                    values.put(field, Boolean.toString(role.isAllow_close_receipt()));
                    break;
                case "trustdevicelogin":
                    values.put(field, Boolean.toString(role.isTrustdevicelogin()));
                    break;

                case "allow_role_send_message_length":
                    values.put(field, Boolean.toString(role.isAllow_role_send_message_length()));
                    break;
                case "allow_role_send_message_limit":
                    values.put(field, Boolean.toString(role.isAllow_role_send_message_limit()));
                    break;
                case "allow_role_send_message_rows":
                    values.put(field, Boolean.toString(role.isAllow_role_send_message_rows()));
                    break;

                case "role_send_message_length":
                    values.put(field, role.getRole_send_message_length());
                    break;
                case "role_send_message_limit":
                    values.put(field, role.getRole_send_message_limit());
                    break;
                case "role_send_message_rows":
                    values.put(field, role.getRole_send_message_rows());
                    break;
                case "private_info_user_visible_day_used_for_miyun":
                    values.put(field, Boolean.toString(role.isUserVisibleDayUsedForMiyun()));
                    break;
                case "private_info_user_visible_day":
                    values.put(field, role.getUserVisibleDay());
                    break;
                case "role_force_read":
                    values.put(field, Boolean.toString(role.isForce_only_read()));
                    break;
                case "allow_use_smart_reply":
                    values.put(field,Boolean.toString(role.isAllow_use_smart_reply()));
                default:
                    break;
            }
        }
        // Nothing to write, for example an empty fields array, so no database call is made.
        if (values.size() == 0) {
            return 0;
        }
        long record;
        // Existence is checked in memory before the table, so a role present in currentRoles
        // takes the update path first, and is inserted when no row was updated.
        if (hasRole(role.getId())) {
            Log.w(logTag, "update a new role" + values.size());
            record = updateRecord("role", values, "role_id=?", new String[]{role.getId()});
            if (record == 0) {
                record = insert("role", values);
            }
        } else {
            Log.w(logTag, "insert a new role" + values.size());
            record = insert("role", values);
        }
        return record;
    }

    /**
     * Loads every row through buildRoleFromCursor. The result is null when no helper is available.
     */
    public List<Role> getAllRoleFromDB() {
        return queryRoleList((cursor, rowNum) -> buildRoleFromCursor(cursor, rowNum), "select * from role");
    }

    public ConcurrentHashMap<String, Role> getCurrentRoles() {
        return currentRoles;
    }

    /**
     * Cache-first lookup. On a miss it queries the table by id and puts a found role into the map,
     * so later calls return that same object. Returns null for an empty id or an unknown role.
     */
    public Role getRoleById(String roleId) {
        if (TextUtils.isEmpty(roleId)) {
            return null;
        }
        Role role = null;
        if (currentRoles.containsKey(roleId)) {
            role = currentRoles.get(roleId);
        } else {
            role = queryRoleObject((cursor, rowNum) -> buildRoleFromCursorWithId(roleId, cursor, rowNum), "select * from role where role_id=?", new String[]{roleId});
            if (role != null) {
                currentRoles.put(roleId, role);
            }
        }
        return role;
    }

    /**
     * Memory-only lookup that never touches the table. It returns null when the id is empty, when
     * the cache is empty, or when the id is not cached.
     */
    public Role getRoleByIdFromDam(String roleId) {
        if (TextUtils.isEmpty(roleId)) {
            Log.i(logTag, "user_role_id is null");
            return null;
        }

        if (currentRoles == null || currentRoles.size() == 0) {

            Log.i(logTag, "currentRoles is null");
            return null;
        }

        Role role = null;
        if (currentRoles.containsKey(roleId)) {
            role = currentRoles.get(roleId);
        } else {
            role = null;
        }

        return role;
    }

    // Result: 1 allowed, 2 needs authentication, 3 forbidden, 0 not listed
    public int getRoleResult(Role role) {
        // A non-null role is checked against the current user's role id. Role.ALL in a list
        // matches every user. Lists are checked in order allowed, need-auth, forbidden, so the
        // first match wins. For example, a role listing the user in both allowed and forbidden
        // gives 1.
        if (role != null) {
            String myRoleId = UserManager.getInstance().getUserMe().getUser_role_id();
            List<String> allowRoleIds;
            // A missing list is treated as empty, so it matches nothing.
            if (role.getAllowed_roles_ids() == null) {
                allowRoleIds = new ArrayList<>();
            } else {
                allowRoleIds = role.getAllowed_roles_ids();
            }

            if (allowRoleIds.contains(Role.ALL) || allowRoleIds.contains(myRoleId)) {
                return 1;
            }

            List<String> needAuthRoleIds;
            if (role.getNeed_auth_roles_ids() == null) {
                needAuthRoleIds = new ArrayList<>();
            } else {
                needAuthRoleIds = role.getNeed_auth_roles_ids();
            }

            if (needAuthRoleIds.contains(Role.ALL) || needAuthRoleIds.contains(myRoleId)) {
                return 2;
            }

            List<String> forbiddenRoleIds;
            if (role.getForbidden_roles_ids() == null) {
                forbiddenRoleIds = new ArrayList<>();
            } else {
                forbiddenRoleIds = role.getForbidden_roles_ids();
            }

            if (forbiddenRoleIds.contains(Role.ALL) || forbiddenRoleIds.contains(myRoleId)) {
                return 3;
            }
            return 0;
        } else {
            // Without a role, the account's auto-add-friend setting decides: 2 when it is off, and
            // 1 from the final return when it is on.
            if (!AccountManager.getInstance().isAllowAutoAddFriend()) {
                return 2;
            }
        }
        return 1;
    }

    /**
     * Resolves the current user's role id through getRoleById, which may load it from the table
     * and cache it.
     */
    public Role getUserMeRole() {
        User myUser = UserManager.getInstance().getUserMe();
        return getRoleById(myUser.getUser_role_id());
    }

    /**
     * Rebuilds the cache from the table. Existing entries are cleared, or a new map is made when
     * none exists, so roles held only in memory are dropped.
     */
    public void initLocalRoles() {

        if (currentRoles != null) {
            currentRoles.clear();
        } else {
            currentRoles = new ConcurrentHashMap<>();
        }

        // Each row is keyed by its role_id. Duplicate ids keep the last row read.
        List<Role> roles = getAllRoleFromDB();
        for (Role role : roles) {
            currentRoles.put(role.getId(), role);
        }
    }

    /**
     * Single-row insert. Returns -1 when dbHelper has not been set; otherwise it passes on the
     * helper's result.
     */
    public long insert(String table, ContentValues values) {
        long nRet = -1;

        if (dbHelper != null) {
            nRet = getDbHelper().insert(table, values);
        } else {
            Log.w(logTag, "db helper is null,insert failed");
        }

        return nRet;
    }

    /**
     * Reports the role's head shot switch as a boolean.
     */
    public boolean isOpenIdentification(Role role) {
        return role.isHead_shot_switch();
    }

    /**
     * Checks a chat message against the current user's role limits. It returns a localized message
     * for the first limit exceeded, or null when the message passes, is not checked, or no role is
     * found. Length is checked before rows, so a message over both limits gets the length message.
     */
    public String judgeSpeakLimitByRole(ChatMessage m) {
        if (m == null) {
            return null;
        }

        // Only text messages or burn_after_read messages are checked; anything else returns null
        // straight away.
        if (!"text".equals(m.getType()) && !"burn_after_read".equals(m.getDestroy())) {
            return null;
        }

        Role myRole = getUserMeRole();
        if (myRole == null) {
            Log.i(logTag, "my role is null");
            return null;
        }

        String content = m.getContent();
        JSONArray atList = m.getmBeAtJidsList();
        int atJidCount = 0;
        // Works out how many characters the @ mentions take off the length count. Splitting on
        // spaces into more pieces than mentions subtracts the mention count; otherwise one less.
        // For example, "@a hi" with one mention splits into 2 pieces, and 2 > 1 subtracts 1.
        if (atList != null && atList.size() > 0) {

            if (content.split(" ").length > atList.size()) {
                atJidCount = atList.size();
            } else {
                atJidCount = atList.size() - 1;
            }
        }
        // The counted length is ExpressionUtils.calculateStringCount of the content minus the
        // mention adjustment above.
        int length = ExpressionUtils.calculateStringCount(content) - atJidCount;
        Log.i(logTag, " role length is " + myRole.getRole_send_message_length() +
                "*,role rows is  " + myRole.getRole_send_message_rows() + "*,role limit is" + myRole.getRole_send_message_limit());
        // The limit applies only when the role's switch is on. Otherwise message length is not
        // checked.
        if (myRole.isAllow_role_send_message_length()) {
            String sLength = myRole.getRole_send_message_length();
            try {
                Integer limitLength = Integer.valueOf(sLength);
                // The limit is inclusive: with a limit of 10, a length of 10 passes and 11 is
                // rejected.
                if (limitLength < length) {
                    Log.i(logTag, "is limit length ");
                    return AppContextHolder.get().getString(StringRes.limite_size_for_msg,limitLength);
                }
            } catch (Exception e) {
                Log.e(logTag, "judgeSpeakLimitByRole failed" + " , reason is " + e.getMessage());
                e.printStackTrace();
            }

        }

        // String.split drops trailing empty strings, so "a\nb\n" counts 2 rows while "a\n\nb"
        // counts 3.
        String[] lines = content.split("\n");
        int rows = lines.length;
        if (myRole.isAllow_role_send_message_rows()) {
            String sRows = myRole.getRole_send_message_rows();
            try {
                Integer limitRows = Integer.valueOf(sRows);
                if (limitRows < rows) {
                    Log.i(logTag, "is limit length ");
                    return AppContextHolder.get().getString(StringRes.limite_length_for_msg,limitRows);
                }
            } catch (Exception e) {
                Log.e(logTag, "judgeSpeakLimitByRole failed" + " , reason is " + e.getMessage());
                e.printStackTrace();
            }
        }


        return null;
    }

    /**
     * Removes ids from the cache only; table rows stay until batchDeleteLocalRoles runs. Ids not
     * in the cache are logged and skipped.
     */
    public void removeLocalRoles(List<String> rolesIds) {
        if (currentRoles != null) {
            for (String roleId : rolesIds) {
                if (currentRoles.containsKey(roleId)) {
                    currentRoles.remove(roleId);
                } else {
                    Log.w(logTag, "currentRoles does not contains " + roleId);
                }
            }
        } else {
            Log.w(logTag, "currentRoles is null and remove failed");
        }
    }

    /**
     * Saves every column in getRoleColumns right away on the calling thread, not through the DB
     * handler queue.
     */
    public long saveOrUpdateRoleInDBWithoutWorker(Role role) {
        return saveRoleFields(role, getRoleColumns());
    }

    /**
     * Replaces the cache reference. Lookups and initLocalRoles then work on the new map, and the
     * old one is no longer changed.
     */
    public void setCurrentRoles(ConcurrentHashMap<String, Role> currentRoles) {
        this.currentRoles = currentRoles;
    }

    /**
     * Same as generateARole, except absent permission flags are not defaulted. A cached role keeps
     * its current values and a new Role keeps Role's own initial values. The id lists follow the
     * same clear-or-replace-if-non-empty rule.
     */
    public Role upDateARole(Akeychat.RoleSyncResponse response) {
        if (response == null) {
            return null;
        }
        Log.i(logTag, "role update " + response);
        String roleId = response.getId();
        if (TextUtils.isEmpty(roleId)) {
            Log.d(logTag, "response role id is null");
            return null;
        }
        Role tempRole;
        if (currentRoles != null) {
            if (currentRoles.containsKey(roleId)) {
                tempRole = currentRoles.get(roleId);
            } else {
                tempRole = new Role();
            }
        } else {
            tempRole = new Role();
        }

        if (response.hasId()) {
            tempRole.setId(response.getId());
        }
        if (response.hasName()) {
            tempRole.setName(response.getName());
        }
        if (response.hasHeadShotSwitch()) {
            tempRole.setHead_shot_switch(response.getHeadShotSwitch() + "");
            tempRole.setHasHeadSwitch(true);
        } else {
            tempRole.setHasHeadSwitch(false);
        }
        if (response.hasDescription()) {
            tempRole.setDescription(response.getDescription());
        }
        if (response.hasHeadShotName()) {
            tempRole.setHead_shot_name(response.getHeadShotName());
        }
        if (response.hasHeadShotUrl()) {
            tempRole.setHead_shot_url(response.getHeadShotUrl());
        }

        if (!response.getClearAllowed()) {
            if (response.getAllowedRolesIdsCount() > 0) {
                tempRole.setAllowed_roles_ids(replaceSelfWithId(response.getAllowedRolesIdsList(), roleId));
            }
        } else {
            tempRole.setAllowed_roles_ids(new ArrayList<>());
        }

        if (!response.getClearNeedAuth()) {
            if (response.getNeedAuthRolesIdsCount() > 0) {
                tempRole.setNeed_auth_roles_ids(replaceSelfWithId(response.getNeedAuthRolesIdsList(), roleId));
            }
        } else {
            tempRole.setNeed_auth_roles_ids(new ArrayList<>());
        }

        if (!response.getClearForbidden()) {
            if (response.getForbiddenRolesIdsCount() > 0) {
                tempRole.setForbidden_roles_ids(replaceSelfWithId(response.getForbiddenRolesIdsList(), roleId));
            }
        } else {
            tempRole.setForbidden_roles_ids(new ArrayList<>());
        }
        // Unlike generateARole, there is no else branch, so a response without this flag leaves
        // the field as it is. The same holds for each flag below.
        if (response.hasAllowCreateGroup()) {
            tempRole.setAllow_create_group(response.getAllowCreateGroup());
        }

        if (response.hasAllowDeleteFriend()) {
            tempRole.setAllow_delete_friend(response.getAllowDeleteFriend());
        }

        if (response.hasAllowDeleteMessage()) {
            tempRole.setAllow_delete_message(response.getAllowDeleteMessage());
        }

        if (response.hasAllowRemoteDestroy()) {
            tempRole.setAllow_remote_destroy(response.getAllowRemoteDestroy());
        }

        if (response.hasShareInvitationCode()) {
            tempRole.setShare_invitation_code(response.getShareInvitationCode());
        }

        if (response.hasAllowGroupSend()) {
            tempRole.setAllow_group_send(response.getAllowGroupSend());
        }

        if (response.hasAllowCloseReceipt()) {
            tempRole.setAllow_close_receipt(response.getAllowCloseReceipt());
        }
        if (response.hasTrustdevicelogin()) {
            tempRole.setTrustdevicelogin(response.getTrustdevicelogin());
        }
        if (response.hasAllowRoleSendMessageLength()) {
            tempRole.setAllow_role_send_message_length(response.getAllowRoleSendMessageLength());
        }

        if (response.hasAllowRoleSendMessageLimit()) {
            tempRole.setAllow_role_send_message_limit(response.getAllowRoleSendMessageLimit());
        }

        if (response.hasAllowRoleSendMessageRows()) {
            tempRole.setAllow_role_send_message_rows(response.getAllowRoleSendMessageRows());
        }

        if (response.hasRoleSendMessageRows()) {
            tempRole.setRole_send_message_rows(response.getRoleSendMessageRows());
        }

        if (response.hasRoleSendMessageLimit()) {
            tempRole.setRole_send_message_limit(response.getRoleSendMessageLimit());
        }

        if (response.hasRoleSendMessageLength()) {
            tempRole.setRole_send_message_length(response.getRoleSendMessageLength());
        }

        if (response.hasRoleVisibleDayUsedForMiyun()) {
            tempRole.setUserVisibleDayUsedForMiyun(response.getRoleVisibleDayUsedForMiyun());
        }

        if (response.hasRoleVisibleDay()) {
            tempRole.setUserVisibleDay(response.getRoleVisibleDay());
        }

        if (response.hasForceOnlyRead()) {
            tempRole.setForce_only_read(response.getForceOnlyRead());
        }

        if (response.hasAllowUseSmartReply()){
            tempRole.setAllow_use_smart_reply(response.getAllowUseSmartReply());
        }

        return tempRole;
    }

    /**
     * Batch insert through the helper. The result is a one-element array holding -1 when dbHelper
     * has not been set.
     */
    public long[] insert(String table, List<ContentValues> valuesList) {
        long[] nRet = new long[]{-1};

        if (dbHelper != null) {
            nRet = getDbHelper().insert(table, valuesList);
        } else {
            Log.w(logTag, "db helper is null,insert failed");
        }

        return nRet;
    }

    /**
     * 获取指定用户身份信息的权限
     */
    public int getRoleResult(Role role,User user) {
        // Same ranking as getRoleResult(Role), but it compares against the given user's role id
        // instead of the current user's. A null role again falls back to the auto-add-friend
        // setting.
        if (role != null) {
            String myRoleId = user.getUser_role_id();
            List<String> allowRoleIds;
            if (role.getAllowed_roles_ids() == null) {
                allowRoleIds = new ArrayList<>();
            } else {
                allowRoleIds = role.getAllowed_roles_ids();
            }

            if (allowRoleIds.contains(Role.ALL) || allowRoleIds.contains(myRoleId)) {
                return 1;
            }

            List<String> needAuthRoleIds;
            if (role.getNeed_auth_roles_ids() == null) {
                needAuthRoleIds = new ArrayList<>();
            } else {
                needAuthRoleIds = role.getNeed_auth_roles_ids();
            }

            if (needAuthRoleIds.contains(Role.ALL) || needAuthRoleIds.contains(myRoleId)) {
                return 2;
            }

            List<String> forbiddenRoleIds;
            if (role.getForbidden_roles_ids() == null) {
                forbiddenRoleIds = new ArrayList<>();
            } else {
                forbiddenRoleIds = role.getForbidden_roles_ids();
            }

            if (forbiddenRoleIds.contains(Role.ALL) || forbiddenRoleIds.contains(myRoleId)) {
                return 3;
            }
            return 0;
        } else {
            if (!AccountManager.getInstance().isAllowAutoAddFriend()) {
                return 2;
            }
        }
        return 1;
    }


    /**
     * Looks up the role by id through getRoleById, which may load it from the table and cache it,
     * then ranks it like getRoleResult(Role). An empty or unknown id takes the null-role branch.
     */
    public int getRoleResult(String roleId) {
        Log.d(logTag, "the role id is " + roleId);
        Role role = getRoleById(roleId);
        if (role != null) {
            String myRoleId = UserManager.getInstance().getUserMe().getUser_role_id();
            List<String> allowRoleIds;
            if (role.getAllowed_roles_ids() == null) {
                allowRoleIds = new ArrayList<>();
            } else {
                allowRoleIds = role.getAllowed_roles_ids();
            }

            if (allowRoleIds.contains(Role.ALL) || allowRoleIds.contains(myRoleId)) {
                return 1;
            }

            List<String> needAuthRoleIds;
            if (role.getNeed_auth_roles_ids() == null) {
                needAuthRoleIds = new ArrayList<>();
            } else {
                needAuthRoleIds = role.getNeed_auth_roles_ids();
            }

            if (needAuthRoleIds.contains(Role.ALL) || needAuthRoleIds.contains(myRoleId)) {
                return 2;
            }

            List<String> forbiddenRoleIds;
            if (role.getForbidden_roles_ids() == null) {
                forbiddenRoleIds = new ArrayList<>();
            } else {
                forbiddenRoleIds = role.getForbidden_roles_ids();
            }

            if (forbiddenRoleIds.contains(Role.ALL) || forbiddenRoleIds.contains(myRoleId)) {
                return 3;
            }
            return 0;
        } else {
            Log.d(logTag, "the role is empty ");
            if (!AccountManager.getInstance().isAllowAutoAddFriend()) {
                return 2;
            }
        }
        return 1;
    }

    /**
     * Variant for callers that have already counted length and rows. It applies the same switches,
     * inclusive limits and length-before-rows order as the ChatMessage version, but builds its
     * return text inline with the limit number instead of from string resources.
     */
    public String judgeSpeakLimitByRole(int length, int rows) {
        Role myRole = getUserMeRole();
        if (myRole == null) {
            Log.i(logTag, "my role is null");
            return null;
        }

        // A missing or non-numeric limit is caught and logged below, and the rows check still
        // runs.
        if (myRole.isAllow_role_send_message_length()) {
            String sLength = myRole.getRole_send_message_length();
            try {
                Integer limitLength = Integer.valueOf(sLength);
                if (limitLength < length) {
                    Log.i(logTag, "is limit length ");
                    return "消息长度不能超过" + limitLength + "字";
                }
            } catch (Exception e) {
                Log.e(logTag, "judgeSpeakLimitByRole failed" + " , reason is " + e.getMessage());
                e.printStackTrace();
            }

        }

        if (myRole.isAllow_role_send_message_rows()) {
            String sRows = myRole.getRole_send_message_rows();
            try {
                Integer limitRows = Integer.valueOf(sRows);
                if (limitRows < rows) {
                    Log.i(logTag, "is limit length ");
                    return "消息不能超过" + limitRows + "行";
                }
            } catch (Exception e) {
                Log.e(logTag, "judgeSpeakLimitByRole failed" + " , reason is " + e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }


}
