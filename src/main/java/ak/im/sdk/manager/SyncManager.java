/*
 * Keeps the device's local copy of account data in step with the server over XMPP: own public and
 * private profile, an assistant contact, friends, groups, roles, channels, server list, global
 * settings and favourite images. Each kind has a version stored in the sync_info table.
 * getSyncInfoVersionCode turns those versions into a SparseArray keyed by slot numbers, and that
 * array is sent in a sync IQ. syncData applies each part of the reply only when the server's
 * version is higher, and each handler stores the new version through updateSyncInfo. A slower
 * path, prepareForSyncCheck then checkAllInfo, compares local and server hashes at most once a day
 * and re-downloads mismatched kinds in full.
 */
package ak.im.sdk.manager;

import ak.application.AKApplication;
import ak.db.DbHelper;
import ak.im.module.Emoticon;
import ak.im.module.Group;
import ak.im.module.OrgDepBean;
import ak.im.module.QueryModel;
import ak.im.module.Role;
import ak.im.module.TempSaveMessage;
import ak.im.module.User;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;
import im.utils.TimeUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.ProtocolStringList;

import codec.Base64Codec;
import common.ByteArrayReverser;
import app.crypto.Md5Util;

import io.reactivex.Observable;

import app.event.AppLoginStateEvent;
import app.event.FriendsListSyncedEvent;
import app.event.MessageViewHolder;
import app.event.UserQueryStanza;

import io.reactivex.schedulers.Schedulers;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

import app.rx.RxObserver;

import app.xmpp.iq.IQFromTo;
import app.xmpp.iq.AllInfoCheckIq;
import app.xmpp.iq.AllInfoSyncIq;
import app.xmpp.iq.ErrorTextParser;
import app.xmpp.iq.SeaweedfsCapacityIq;

/**
 * An enum with one constant serves as the process-wide instance. getSingleton and the constant
 * return the same object, so the fields below are shared by every caller and every thread that
 * uses this class.
 */
public enum SyncManager {

    /**
     * 同步管理类
     */
    Singleton;

    private String logTag = "SyncManager";
    /**
     * Subscriber of the 30-second timer armed in prepareForSyncCheck. It is kept so that destroy,
     * or a later call that arms the timer again, can dispose it before it fires.
     */
    private RxObserver checkDisposable;
    /**
     * One-shot guard for prepareForSyncCheck. The first call sets it to true, nothing in this
     * class resets it, and every later call returns early.
     */
    private boolean checked = false;

    /**
     * Filled lazily by getDbHelper. Code reads it through that method rather than directly, so a
     * null value is fetched again instead of being used.
     */
    private DbHelper dbHelper;

    public static SyncManager getSingleton() {
        return Singleton;
    }

    /**
     * Rebuilds the user's own public profile as a protobuf message, serialises it, Base64-encodes
     * the bytes and returns the MD5 of that text. checkSomeInfo compares the result with the
     * server's hash for the same kind. Any change in which fields are set, or in how their values
     * are converted, changes the hash and makes every check report a mismatch, which then triggers
     * a full download.
     */
    private String calculateMyPublicInfoMd5() {
        Akeychat.UserPublicSyncResponse.Builder respBuilder = Akeychat.UserPublicSyncResponse.newBuilder();
        User user = UserManager.getInstance().getUserMe();
        String fieldValue;
        respBuilder.setUsername(user.getName());
        ArrayList<String> testTypes = new ArrayList<String>();
        testTypes.add("my_public_info");
        // Slot 1 is where getSyncInfoVersionCode puts my_public_info. A requested type with no
        // stored row still gets 0, so get(1) returns a value here rather than null.
        SparseArray<Long> sparseArray = getSyncInfoVersionCode(testTypes);
        long verCode = sparseArray.get(1);
        respBuilder.setVersioncode(verCode);
        respBuilder.setNickname(user.getNickName());
        // Gender is stored as text on the user and converted back to the protobuf enum with
        // User.transformSex, so the hash is computed over the enum value.
        respBuilder.setSex(User.transformSex(user.getGender()));
        // Optional text fields are set only when non-empty. An empty local value therefore leaves
        // the field out of the message, which gives different bytes from setting it to an empty
        // string.
        fieldValue = user.getRemark();
        if (!TextUtils.isEmpty(fieldValue)) {
            respBuilder.setRemark(fieldValue);
        }
        fieldValue = user.getRegion();
        if (!TextUtils.isEmpty(fieldValue)) {
            respBuilder.setRegion(fieldValue);
        }
        fieldValue = user.getHeadImgThumb();
        if (!TextUtils.isEmpty(fieldValue)) {
            respBuilder.setPhotoThumbUrl(fieldValue);
        }
        fieldValue = user.getHeadImgOrignal();
        if (!TextUtils.isEmpty(fieldValue)) {
            respBuilder.setPhotoOriginalUrl(fieldValue);
        }
        fieldValue = user.getBindingID();
        if (!TextUtils.isEmpty(fieldValue)) {
            respBuilder.setBindingId(fieldValue);
        }
        fieldValue = user.getmPlatform();
        if (!TextUtils.isEmpty(fieldValue)) {
            respBuilder.setAppPlt(User.transformPlatform(fieldValue));
        }
        fieldValue = user.getAppVer();
        if (!TextUtils.isEmpty(fieldValue)) {
            respBuilder.setAppVer(fieldValue);
        }
        respBuilder.setShowPhoneSwitch(user.isShowPhoneNumber());

        fieldValue = user.getAkeyId();
        if (!TextUtils.isEmpty(fieldValue)) {
            respBuilder.setAkeyid(fieldValue);
        }

        respBuilder.setPasscode(user.getPasscodeSwitch());
        // 添加截屏惩罚
        respBuilder.setScreenshotPunish(user.isScreenShotPunish());
        Akeychat.UserPublicSyncResponse resp = respBuilder.build();
        // The hash is taken over the Base64 text of the serialised bytes, not over the raw bytes
        // themselves.
        byte[] dataBuf = resp.toByteArray();
        String data = Base64Codec.encodeBytes(dataBuf);
        return Md5Util.MD5Encode(data);
    }

    /**
     * Returns the cached helper, fetching it from DbHelper.getDataBaseHelper on first use or
     * whenever the field is null. All database access in this class goes through this method.
     */
    private DbHelper getDbHelper() {
        if (dbHelper == null) {
            Log.w(logTag, "dbhelper is null get again");
            dbHelper = DbHelper.getDataBaseHelper();
        }
        return dbHelper;
    }

    /**
     * Reconciles local friends with a friend list in a full sync reply. It is reached from
     * checkSomeInfo through handleAllSyncResponse, which requests the kind from version 0. New
     * names are created and saved, and changed friends replace the local copy while keeping its
     * stick flag. Local friends that the list does not contain are deleted. Returns -1 for a null
     * response or list, otherwise 0 after storing the list's version.
     */
    private int mergeFriendsList(Akeychat.FriendsSyncResponse data) {
        if (data == null) {
            Log.w(logTag, "friend info response is null sync-pri failed");
            return -1;
        }
        // The code treats this list as the complete set of friends, so a local name that is
        // missing from it is deleted in the second pass below.
        List<Akeychat.UserPublicSyncResponse> items = data.getAddFriendsList();

        if (items == null) {
            Log.w(logTag, "this is illegal ,do not continue check friend data.");
            return -1;
        }
        int length = items.size();
        // Used as a set of the usernames the server sent, with each name mapped to itself. The
        // deletion pass checks membership in it.
        Map<String, String> dataMap = new HashMap<>(length);
        for (int index = 0; index < length; index++) {
            Akeychat.UserPublicSyncResponse item = items.get(index);
            if (item == null) {
                Log.w(logTag, "data is null,index of:" + index);
                continue;
            }
            String name = item.getUsername();
            dataMap.put(name, name);
            User user = UserManager.getInstance().getContacterByUserName(name);
            // The friend is unknown locally, so a user is built from the server entry and saved.
            // There is no local copy to compare against, so the compare step is skipped.
            if (user == null) {
                User fromNetData = UserManager.getInstance().generateAFriend(item);
                UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(fromNetData);
                Log.w(logTag, "local user miss:" + fromNetData.getName());
                continue;
            }
            // inflateFriend builds a comparable User from the server entry, and compareFriendInfo
            // decides whether anything differs from the local copy.
            User userFromServer = UserManager.getInstance().inflateFriend(item);
            if (!user.compareFriendInfo(userFromServer)) {
                Log.w(logTag, "local user info:" + user + ",server user info:" + userFromServer);
                // After updateOldUserByNewUser receives both copies, the server copy takes the
                // local stick value, so pinning survives the save that follows.
                UserManager.getInstance().updateOldUserByNewUser(user, userFromServer);
                userFromServer.setStick(user.getStick());
                UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(userFromServer);
            } else {
                Log.i(logTag, "we think local and server user are same:" + user.getName());
            }
        }
        // Second pass: each local friend whose name the server did not send is queued for
        // deletion, and any temporarily saved message text keyed by that friend's JID is removed.
        List<User> localUsers = UserManager.getInstance().getFriendList();
        List<String> deletes = null;
        if (localUsers != null && localUsers.size() != 0) {
            for (User localUser : localUsers) {
                String localUserName = localUser.getName();
                if (!dataMap.containsKey(localUserName)) {
                    if (deletes == null) {
                        deletes = new ArrayList<>();
                    }
                    TempSaveMessage.getInstance().getTempSaveMapList().remove(localUser.getJID());
                    deletes.add(localUserName);
                }
            }
        } else {
            // When there are no local friends, this branch clears all temp-saved text and queues
            // every server username except customerservice into the same delete list.
            Map<String, CharSequence> map = TempSaveMessage.getInstance().getTempSaveMapList();
            if(map != null) map.clear();
            Set<String> setFix = dataMap.keySet();
            for(String userName : setFix){
                if(!"customerservice".equals(userName)){
                    if (deletes == null) {
                        deletes = new ArrayList<>();
                    }
                    deletes.add(userName);
                }

            }

        } // we must delete user who deleted by someone
        // Deletion runs once, as a batch, after both passes. When the queue is null or empty,
        // nothing is deleted.
        if (deletes != null && deletes.size() > 0) {
            UserManager.getInstance().batchDeleteLocalUsers(deletes);
        }
        // The version is stored only on this success path. updateSyncInfo never lowers a stored
        // value.
        updateSyncInfo("friends_list", data.getVersioncode());
        return 0;
    }

    /**
     * Runs the same reconcile as mergeFriendsList, but for groups. Stranger data in the response
     * goes to GroupManager.handleStranger first. Missing groups are then created, and changed
     * groups are replaced with their stick flag kept. Local groups that the server no longer lists
     * are deleted by their full name. Returns -1 for a null response or list, otherwise 0 after
     * storing the version under groups_list.
     */
    private int mergeGroupsList(Akeychat.MucRoomSyncResponse data) {
        if (data == null) {
            Log.w(logTag, "group info response is null sync-pri failed");
            return -1;
        }
        // Stranger data is handed over before the room list is read, so it is processed even when
        // the list check below fails.
        GroupManager.getInstance().handleStranger(data);
        List<Akeychat.MucRoomInfo> items = data.getAddMucRoomsList();
        if (items == null) {
            Log.w(logTag, "this is illegal ,do not continue check group data.");
            return -1;
        }
        int length = items.size();
        // Simple names of the server's groups, used as a membership set by the deletion pass.
        Map<String, String> groupMaps = new HashMap<>(length);

        for (int index = 0; index < length; index++) {
            Akeychat.MucRoomInfo item = items.get(index);
            if (item == null) {
                Log.w(logTag, "data is null,index of:" + index);
                continue;
            }
            String groupSimpleName = item.getMucroommname();
            groupMaps.put(groupSimpleName, groupSimpleName);
            // Groups are matched by simple name. Deletion, further down, uses each group's full
            // name as returned by getName.
            Group group = GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
            if (group == null) {
                Group newGroup = GroupManager.getInstance().generateAGroup(item);
                GroupManager.getInstance().saveGroupIntoDB(newGroup);
                Log.i(logTag, "local group miss:" + newGroup.getSimpleName());
                continue;
            }
            Group oldGroupInfo = group;
            Group newGroupInfo = GroupManager.getInstance().generateAGroup(item);
            // When compareGroupInfo reports a difference, the freshly generated group takes the
            // old group's stick value and replaces it both in memory and in the database.
            if (!oldGroupInfo.compareGroupInfo(newGroupInfo)) {
                newGroupInfo.setStick(oldGroupInfo.getStick());
                GroupManager.getInstance().addGroupIntoRamAndDB(newGroupInfo);

            } else {
                Log.i(logTag, "we think local group info and server info are same:" + oldGroupInfo.getSimpleName());
            }
        }
        Map<String, Group> groups = GroupManager.getInstance().getGroups();
        List<String> deleteGroups = new ArrayList<>();
        // An empty server list means every local group is queued for deletion.
        if (groupMaps.size() == 0) {
            Log.w(logTag, "we think you are nothing group so delete all your local group data");

            if (groups != null) {
                for (Map.Entry<String, Group> map : groups.entrySet()) {
                    deleteGroups.add(map.getValue().getName());
                }
            }
        } else {
            if (groups != null) {
                Set<String> groupIds = groups.keySet();
                // The local map is walked by key. A group stays when its simple name appears in
                // the server set and is queued by full name otherwise.
                for (Object groupId : groupIds) {
                    Group localGroup = groups.get(groupId);
                    String groupJid = localGroup.getName();
                    if (!groupMaps.containsKey(localGroup.getSimpleName())) {
                        deleteGroups.add(groupJid);
                    }
                }
            }
        }
        if (deleteGroups.size() > 0) {
            GroupManager.getInstance().deleteGroups(deleteGroups);
        }
        updateSyncInfo("groups_list", data.getVersioncode());
        return 0;
    }

    /**
     * Applies the per-id parts of a private-info response: contact aliases, group focus lists and
     * push switches. Each part runs only when the response has withProperties and that list is
     * non-empty. Callers run this after friends and groups have been synced, because each part
     * looks up existing contacts or groups and skips any id it cannot find.
     */
    private void applyPrivateProperties(Akeychat.UserPrivateSyncResponse data) {
        boolean isHasProperties = data.hasWithProperties();
        if (isHasProperties) {
            if (data.getWithProperties().getAliasCount() > 0) {
                doAliasList(data);
            }
        }
        if (isHasProperties) {
            if (data.getWithProperties().getFocusListCount() > 0) {
                doFocusList(data);
            }
        }
        if (isHasProperties) {
            if (data.getWithProperties().getPushstatusCount() > 0) {
                doPushStatus(data);
            }
        }
    }

    /**
     * Null guard in front of syncMyPrivateInfo. Returns -1 for a null response, otherwise that
     * method's result.
     */
    private int handlePrivateInfoResponse(Akeychat.UserPrivateSyncResponse data) {
        if (data == null) {
            Log.w(logTag, "private info response is null sync-pri failed");
            return -1;
        }
        return syncMyPrivateInfo(data);
    }

    /**
     * Writes a full public-profile response into the current user object. When a field is absent,
     * sex, remark, region, both photo URLs, binding id and public key are reset to default_sex or
     * an empty string, while other fields keep their local value. The method then stores the user,
     * records its version under my_public_info and refreshes version and platform info. Returns -1
     * only for a null response.
     */
    private int applyPublicInfoResponse(Akeychat.UserPublicSyncResponse data) {
        if (data == null) {
            Log.w(logTag, "public info response is null sync-pub failed");
            return -1;
        }
        User user = UserManager.getInstance().getUserMe();
        if (data.hasUsername()) {
            user.setName(data.getUsername());
            // The JID is rebuilt from the new name so that the two stay consistent.
            user.setJID(StringUtils.getJidByName(user.getName()));
        }
        if (data.hasVersioncode()) {
            user.setVersionCode(data.getVersioncode());
        }
        if (data.hasNickname()) {
            user.setNickName(data.getNickname());
        }
        if (data.hasSex()) {
            // Sex is stored as the enum constant's toString text. calculateMyPublicInfoMd5 turns
            // it back into the enum with User.transformSex.
            user.setGender(data.getSex().toString());
        } else {
            user.setGender("default_sex");
        }
        if (data.hasRemark()) {
            user.setRemark(data.getRemark());
        } else {
            user.setRemark("");
        }
        if (data.hasRegion()) {
            user.setRegion(data.getRegion());
        } else {
            user.setRegion("");
        }
        if (data.hasPhotoThumbUrl()) {
            user.setHeadImgThumb(data.getPhotoThumbUrl());
        } else {
            user.setHeadImgThumb("");
        }

        if (data.hasPhotoOriginalUrl()) {
            user.setHeadImgOrignal(data.getPhotoOriginalUrl());
        } else {
            user.setHeadImgOrignal("");
        }

        if (data.hasBindingId()) {
            user.setBindingID(data.getBindingId());
        } else {
            user.setBindingID("");
        }
        if (data.hasPublicKey()) {
            user.setPublicKey(data.getPublicKey());
        } else {
            user.setPublicKey("");
        }
        if (data.hasAppPlt()) {
            user.setmPlatform(data.getAppPlt().toString());
        }
        if (data.hasAppVer()) {
            user.setAppVer(data.getAppVer());
        }
        if (data.hasShowPhoneSwitch()) {
            // Stored as the text of the boolean, so true becomes "true".
            user.setShowPhoneNumber("" + data.getShowPhoneSwitch());
        }
        if (data.hasAkeyid()) {
            user.setAkeyId(data.getAkeyid());
        } else {
            Log.w(logTag, "no akey id:" + user.getName());
        }
        if (data.hasPasscode()) {
            user.setPasscodeSwitch(data.getPasscode());
        }
        // 设置截屏惩罚
        if (data.hasScreenshotPunish()) {
            user.setScreenShotPunish(data.getScreenshotPunish());
        }

        // Department details are filled in again right after the id changes, so the derived fields
        // match the new department.
        if (data.hasDepartmentId()) {
            user.setmDepartment(data.getDepartmentId());
            UserManager.getInstance().inflateUserDepartmentInfoAfterSetDepartmentId(user, false);
        }
        if (data.hasGroup()) {
            user.setmGroup(data.getGroup());
        }
        if (data.hasWeixinNickname()) {
            user.setWeChatNick(data.getWeixinNickname());
        }

        if (data.hasEmailAddress()) {
            user.setEmailAddress(data.getEmailAddress());
        }
        if (data.hasThurayaId()) {
            user.setThurayaId(data.getThurayaId());
        }
        if (data.hasBeidouId()) {
            user.setBdsId(data.getBeidouId());
        }
        if (data.hasWhatsappId()) {
            user.setWhatsAppId(data.getWhatsappId());
        }
        // The department list is replaced only when the response has entries, with each GroupInfo
        // becoming an OrgDepBean of department id and duty. An empty list leaves the old one in
        // place.
        if (data.getNewGroupList().size() > 0) {
            List<Akeychat.GroupInfo> groupInfoList = data.getNewGroupList();
            List<OrgDepBean> orgDepBeans = new ArrayList<>();
            for (Akeychat.GroupInfo groupInfo : groupInfoList) {
                OrgDepBean orgDepBean = new OrgDepBean(groupInfo.getDepartmentId(), groupInfo.getDuty());
                orgDepBeans.add(orgDepBean);
            }
           user.setNewGroup(orgDepBeans);
        }
        UserManager.getInstance().setUserMe(user);
        // The version comes from the user object, which took the response's version above only if
        // the response carried one.
        updateSyncInfo("my_public_info", user.getVersionCode());
        UserManager.getInstance().updateVersionAndPlatformInfo();
        return 0;
    }

    /**
     * Applies a full sync reply that checkSomeInfo requested after a hash mismatch. Parts are
     * applied in a fixed order: public, private, assistant, friends, groups, and then the per-id
     * private properties. Results are OR-ed, and the handlers return only 0 or -1, so any single
     * -1 makes the total -1; for example 0 | -1 | 0 = -1. Returns -1 at once for a null IQ or a
     * null body.
     */
    private int handleAllSyncResponse(AllInfoSyncIq iq) {
        int ret = -1;
        if (iq == null) {
            Log.w(logTag, "error data check sync-info-failed");
            return ret;
        }
        // handle data
        Akeychat.AllSyncResponse syncInfo = iq.getmAllSyncResponse();

        if (syncInfo == null) {
            Log.w(logTag, "all sync response is null");
            return ret;
        }
        if (syncInfo.hasUserPublicSyncResponse()) {
            Akeychat.UserPublicSyncResponse data = syncInfo.getUserPublicSyncResponse();
            ret = applyPublicInfoResponse(data);
            Log.i(logTag, "after handle pub info,ret:" + ret);
        } else {
            // With no public part, ret starts at success, and the later parts decide the outcome.
            // A missing later part leaves ret unchanged.
            ret = 0;
            Log.i(logTag, "pub info is correct pass check");
        }
        if (syncInfo.hasUserPrivateSyncResponse()) {
            Akeychat.UserPrivateSyncResponse data = syncInfo.getUserPrivateSyncResponse();
            ret |= handlePrivateInfoResponse(data);
            Log.i(logTag, "after handle pri info,ret:" + ret);
        } else {
            Log.i(logTag, "pri info is correct pass check");
        }
        if (syncInfo.hasAkeyXiaomiSyncResponse()) {
            Akeychat.AkeyXiaomiSyncResponse data = syncInfo.getAkeyXiaomiSyncResponse();
            ret |= handleXiaoMiInfoResponse(data);
            Log.i(logTag, "after handle xiaomi info,ret:" + ret);
        } else {
            Log.i(logTag, "xiao mi info is correct pass check");
        }
        if (syncInfo.hasFriendsSyncResponse()) {
            Akeychat.FriendsSyncResponse data = syncInfo.getFriendsSyncResponse();
            ret |= mergeFriendsList(data);
            Log.i(logTag, "after handle friend info,ret:" + ret);
        } else {
            Log.i(logTag, "friend info is correct pass check");
        }
        if (syncInfo.hasMucRoomSyncResponse()) {
            Akeychat.MucRoomSyncResponse data = syncInfo.getMucRoomSyncResponse();
            ret |= mergeGroupsList(data);
            Log.i(logTag, "after handle group info,ret:" + ret);
        } else {
            Log.i(logTag, "group info is correct pass check");
        }
        // Runs last because alias, focus and push-status handling look up the contacts and groups
        // merged just above.
        if (syncInfo.hasUserPrivateSyncResponse()) {
            applyPrivateProperties(syncInfo.getUserPrivateSyncResponse());
        }
        return ret;
    }

    private int handleXiaoMiInfoResponse(Akeychat.AkeyXiaomiSyncResponse data) {
        if (data == null) {
            Log.w(logTag, "xiaomi info response is null sync-pri failed");
            return -1;
        }
        return syncAkeyXiaoMiInfo(data);
    }

    /**
     * Orders friend entries by username with String.compareTo. calculateFriendInfoMd5 sorts with
     * it so that the hashed bytes do not depend on list order.
     */
    private static int compareFriendsByUsername(Akeychat.UserPublicSyncResponse aInfo, Akeychat.UserPublicSyncResponse bInfo) {
        String aUsername = aInfo.getUsername();
        String bUsername = bInfo.getUsername();
        return aUsername.compareTo(bUsername);
    }

    /**
     * Orders rooms by room name. calculateGroupInfoMd5 sorts with it for the same reason.
     */
    private static int compareGroupsByName(Akeychat.MucRoomInfo aInfo, Akeychat.MucRoomInfo bInfo) {
        String aName = aInfo.getMucroommname();
        String bName = bInfo.getMucroommname();
        return aName.compareTo(bName);
    }

    /**
     * Orders push switches by withId. This is one of the three sorts in calculatePrivateInfoMd5.
     */
    private static int comparePushStatusByWithId(Akeychat.UserPrivateWithBoolean a, Akeychat.UserPrivateWithBoolean b) {
        String aWithId = a.getWithId();
        String bWithId = b.getWithId();
        return aWithId.compareTo(bWithId);
    }

    /**
     * Orders aliases by withId for the private-info hash.
     */
    private static int compareAliasByWithId(Akeychat.UserPrivateWithString a, Akeychat.UserPrivateWithString b) {
        String aWithId = a.getWithId();
        String bWithId = b.getWithId();
        return aWithId.compareTo(bWithId);
    }

    /**
     * Orders focus entries by withId for the private-info hash.
     */
    private static int compareFocusByWithId(Akeychat.UserPrivateWithString a, Akeychat.UserPrivateWithString b) {
        String aWithId = a.getWithId();
        String bWithId = b.getWithId();
        return aWithId.compareTo(bWithId);
    }


    /**
     * Row mapper for the check_sync row in simple_data. It reads the long in the value column.
     */
    private static Long readCheckTimeValue(final Cursor cursor, final int idx) {
        return cursor.getLong(cursor.getColumnIndex("value"));
    }

    /**
     * Row mapper for the sync_feedback row in simple_data. It reads the long in the value column.
     */
    private static Long readFeedbackTimeValue(final Cursor cursor, final int idx) {
        return cursor.getLong(cursor.getColumnIndex("value"));
    }

    /**
     * Row mapper for sync_info: the key is the sync_type text and the value is the stored version.
     * A null cursor yields a model with no key, which getSyncInfoVersionCode ignores because a
     * null key matches no type name.
     */
    private QueryModel readSyncInfoModel(final Cursor cursor, final int idx) {
        QueryModel data = new QueryModel();
        if (cursor != null) {
            String type = cursor.getString(cursor.getColumnIndex("sync_type"));
            long verCode = cursor.getLong(cursor.getColumnIndex("sync_ver_code"));
            data.setKey(type);
            data.setValue(verCode);
            Log.i(logTag, "lwxx we get sync info,type:" + type + ",ver_code:" + verCode);
        }
        return data;
    }

    /**
     * Hashes the assistant contact stored under the name customerservice, using the same build,
     * serialise, Base64 and MD5 steps as the public-profile hash. Only name, version, nickname,
     * sex and four optional text fields are included. The version is read from slot 3.
     */
    public String calculateAkeyAssistantInfoMd5() {
        User user = UserManager.getInstance().getContacterByUserName("customerservice");
        Akeychat.AkeyXiaomiSyncResponse.Builder respBuilder = Akeychat.AkeyXiaomiSyncResponse.newBuilder();
        String fieldValue;
        respBuilder.setUsername(user.getName());
        ArrayList<String> testTypes = new ArrayList<String>();
        testTypes.add("akey_assistant");
        SparseArray<Long> sparseArray = getSyncInfoVersionCode(testTypes);
        long verCode = sparseArray.get(3);
        respBuilder.setVersioncode(verCode);
        respBuilder.setNickname(user.getNickName());
        respBuilder.setSex(User.transformSex(user.getGender()));
        fieldValue = user.getRemark();
        if (!TextUtils.isEmpty(fieldValue)) {
            respBuilder.setRemark(fieldValue);
        }
        fieldValue = user.getRegion();
        if (!TextUtils.isEmpty(fieldValue)) {
            respBuilder.setRegion(fieldValue);
        }
        fieldValue = user.getHeadImgThumb();
        if (!TextUtils.isEmpty(fieldValue)) {
            respBuilder.setPhotoThumbUrl(fieldValue);
        }
        fieldValue = user.getHeadImgOrignal();
        if (!TextUtils.isEmpty(fieldValue)) {
            respBuilder.setPhotoOriginalUrl(fieldValue);
        }
        Akeychat.AkeyXiaomiSyncResponse resp = respBuilder.build();
        byte[] dataBuf = resp.toByteArray();
        String data = Base64Codec.encodeBytes(dataBuf);
        return Md5Util.MD5Encode(data);
    }

    /**
     * Hashes the friend list: the version from slot 4, then each friend's public entry in username
     * order. Sorting makes the result independent of the order UserManager returns, so friends [b,
     * a] and [a, b] hash the same. With no friends, only the version is serialised.
     */
    public String calculateFriendInfoMd5() {
        Akeychat.FriendsSyncResponse.Builder respBuilder = Akeychat.FriendsSyncResponse.newBuilder();
        ArrayList<String> testTypes = new ArrayList<String>();
        testTypes.add("friends_list");
        SparseArray<Long> sparseArray = getSyncInfoVersionCode(testTypes);
        long verCode = sparseArray.get(4);
        respBuilder.setVersioncode(verCode);
        // The list is sorted in place, so the list object UserManager returned is reordered.
        List<Akeychat.UserPublicSyncResponse> friends = UserManager.getInstance().getFriendInfoList();
        if ((friends != null) && (friends.size() > 0)) {
            Collections.sort(friends, (friend1, friend2) -> compareFriendsByUsername(friend1, friend2));
            for (Akeychat.UserPublicSyncResponse friend : friends) {
                respBuilder.addAddFriends(friend);
            }
        }
        Akeychat.FriendsSyncResponse resp = respBuilder.build();
        byte[] dataBuf = resp.toByteArray();
        String data = Base64Codec.encodeBytes(dataBuf);
        return Md5Util.MD5Encode(data);
    }

    /**
     * Hashes the group list: the version from slot 5, then each room entry sorted by room name.
     * With no groups, only the version goes into the message.
     */
    public String calculateGroupInfoMd5() {
        Akeychat.MucRoomSyncResponse.Builder respBuilder = Akeychat.MucRoomSyncResponse.newBuilder();
        ArrayList<String> testTypes = new ArrayList<String>();
        testTypes.add("groups_list");
        SparseArray<Long> sparseArray = getSyncInfoVersionCode(testTypes);
        long verCode = sparseArray.get(5);
        respBuilder.setVersioncode(verCode);
        List<Akeychat.MucRoomInfo> groups = GroupManager.getInstance().getGroupInfoList();
        if ((groups != null) && (groups.size() > 0)) {

            Collections.sort(groups, (group1, group2) -> compareGroupsByName(group1, group2));
            for (Akeychat.MucRoomInfo group : groups) {
                respBuilder.addAddMucRooms(group);
            }
        }
        Akeychat.MucRoomSyncResponse resp = respBuilder.build();
        byte[] dataBuf = resp.toByteArray();
        String data = Base64Codec.encodeBytes(dataBuf);
        return Md5Util.MD5Encode(data);
    }

    /**
     * Hashes the user's own private settings as held in AppConfigManager and on the user object,
     * with the version from slot 2. Push switches from contacts and from groups are merged into
     * one list, and each per-id list is sorted by withId, so the bytes depend only on content.
     */
    public  String calculatePrivateInfoMd5() {
        Akeychat.UserPrivateSyncResponse.Builder respBuilder = Akeychat.UserPrivateSyncResponse.newBuilder();
        String username = AppConfigManager.getInstance().getUsername();
        respBuilder.setUsername(username);
        ArrayList<String> types = new ArrayList<String>();
        types.add("my_private_info");
        SparseArray<Long> sparseArray = getSyncInfoVersionCode(types);
        long verCode = sparseArray.get(2);
        respBuilder.setVersioncode(verCode);
        boolean validReceipt = AppConfigManager.getInstance().getPrivacyDestroySwitch();
        respBuilder.setSendDestroyReceipts(validReceipt);
        validReceipt = AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch();
        respBuilder.setSendRecvReadReceipts(validReceipt);
        validReceipt = AppConfigManager.getInstance().getPrivacyShowSwitch();
        respBuilder.setShowReceiptsLabel(validReceipt);
        boolean autoClose = AppConfigManager.getInstance().isSecurityAutoClose();
        respBuilder.setSecurityModeAutoClose(autoClose);

        int lockMode = AppConfigManager.getInstance().getLockMode();
        // The stored lock mode passes through AKeyManager.appLockModeTransform before hashing.
        // generateUserMePrivateInfoSyncResponse calls the same function on the server's lock
        // value.
        int lockSet = AKeyManager.appLockModeTransform(lockMode);
        respBuilder.setAppLock(lockSet);
        String fieldValue = AppConfigManager.getInstance().getPatternUnlockCode();
        if (!TextUtils.isEmpty(fieldValue)) {
            respBuilder.setAppLockPattern(fieldValue);
        }
        boolean isScan = AppConfigManager.getInstance().isScanABKey();
        respBuilder.setAutoScanABKey(isScan);
        boolean isPhone = AppConfigManager.getInstance().getSearchPhoneNum();
        respBuilder.setPhonesearch(isPhone);
        boolean isAKeyId = AppConfigManager.getInstance().getSearchAsimId();
        respBuilder.setAkeyidsearch(isAKeyId);
        fieldValue = UserManager.getInstance().getUserMe().getSecurityPhone();
        if (!TextUtils.isEmpty(fieldValue)) {
            respBuilder.setSecurityphone(fieldValue);
        }
        boolean pushsoundswitch = AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch();
        respBuilder.setPushsoundswitch(pushsoundswitch);
        // 设置withProperties
        Akeychat.UserPrivateWithProperties.Builder withPropertiesBuilder = Akeychat.UserPrivateWithProperties.newBuilder();
        List<Akeychat.UserPrivateWithBoolean> pushstatusList = UserManager.getInstance().getPushSwitchList();
        // Group switches are appended to the contact list before a single sort, so entries from
        // both sources are interleaved by withId.
        pushstatusList.addAll(GroupManager.getInstance().getPushSwitchList());
        if (pushstatusList.size() > 0) {
            Collections.sort(pushstatusList, (pushstatus1, pushstatus2) -> comparePushStatusByWithId(pushstatus1, pushstatus2));
            for (Akeychat.UserPrivateWithBoolean pushstatusItem : pushstatusList) {
                withPropertiesBuilder.addPushstatus(pushstatusItem);
            }
        }
        List<Akeychat.UserPrivateWithString> aliasList = UserManager.getInstance().getAliasList();
        if ((aliasList != null) && (aliasList.size() > 0)) {
            Collections.sort(aliasList, (alias1, alias2) -> compareAliasByWithId(alias1, alias2));
            for (Akeychat.UserPrivateWithString aliasItem : aliasList) {
                withPropertiesBuilder.addAlias(aliasItem);
            }
        }
        List<Akeychat.UserPrivateWithString> focusList = GroupManager.getInstance().getFocusList();
        if ((focusList != null) && (focusList.size() > 0)) {
            Collections.sort(focusList, (focus1, focus2) -> compareFocusByWithId(focus1, focus2));
            for (Akeychat.UserPrivateWithString focusItem : focusList) {
                withPropertiesBuilder.addFocusList(focusItem);
            }
        }
        Akeychat.UserPrivateWithProperties withProperties = withPropertiesBuilder.build();
        // withProperties is set even when all three lists are empty, so an empty properties
        // message is part of the hashed bytes.
        respBuilder.setWithProperties(withProperties);
        boolean secModeSwitchHidden = AppConfigManager.getInstance().isSecModeSwitchHide();
        respBuilder.setSecModeSwitchHidden(secModeSwitchHidden);
        // 登录密码是否支持指纹验证的开关
        boolean passcodeTouchId = AppConfigManager.getInstance().getTouchId();
        respBuilder.setPasscodeAuthTouchID(passcodeTouchId);
        // 是否允许公开功能
        boolean publicSwitch = AppConfigManager.getInstance().getPublicSwitch();
        respBuilder.setPublicSwitch(publicSwitch);
        // 设置idNo
        String idNo = AppConfigManager.getInstance().getIDNO();
        // The id number is added only when non-empty, following the same rule as the other
        // optional text fields.
        if (!TextUtils.isEmpty(idNo)) {
            respBuilder.setIdCard(idNo);
        }
        Akeychat.UserPrivateSyncResponse resp = respBuilder.build();
        byte[] dataBuf = resp.toByteArray();
        String data = Base64Codec.encodeBytes(dataBuf);
        return Md5Util.MD5Encode(data);
    }
    /*
     type可以是以下五种：
    my_public_info 自己的公开信息
    my_private_info 自己的私有偏好设置信息
    akey_assistant 官方小助手信息
    friends_list 朋友列表
    groups_list 群组列表
     */
    public int checkAllInfo() {
        // Keys 1 to 5 are the slots for my_public_info, my_private_info, akey_assistant,
        // friends_list and groups_list. This is the same numbering getSyncInfoVersionCode uses.
        SparseBooleanArray flags = new SparseBooleanArray(5);
        flags.put(1, true);
        flags.put(2, true);
        flags.put(3, true);
        flags.put(4, true);
        flags.put(5, true);
        return checkSomeInfo(flags);
    }

    /**
     * Asks the server for hashes of the selected kinds, hashes all five kinds locally, and puts
     * version 0 into a request map for each mismatch so that the server sends that kind in full.
     * handleAllSyncResponse merges the full reply. Returns -1 when the check or the follow-up
     * request fails, 0 when every hash matches, and otherwise the merge result.
     */
    public int checkSomeInfo(SparseBooleanArray selectFlags) {
        AllInfoCheckIq checkResponse = getAllInfoCheckResponse(selectFlags);
        if (checkResponse == null) {
            Log.w(logTag, "check failed we need check it again");
            return -1;
        }
        Akeychat.AllInfoCheckResponse serverResult = checkResponse.getmAllCheckResponse();
        if (serverResult == null) {
            Log.w(logTag, "check response is null check failed need check it again");
            return -1;
        }
        String serverPubMd5 = serverResult.getPublicInfoMessageMd5();
        String serverPriMd5 = serverResult.getPrivateInfoMessageMd5();
        String serverCSMd5 = serverResult.getAkeyXiaomiInfoMessageMd5();
        String serverFriendsMd5 = serverResult.getFriendsMessageMd5();
        String serverGroupMd5 = serverResult.getMucroomsMessageMd5();
        // All five local hashes are computed whatever selectFlags holds. A kind the server did not
        // report has a null or non-matching server hash and counts as a mismatch.
        String localPubData = calculateMyPublicInfoMd5();
        String localPriData = calculatePrivateInfoMd5();
        String localCSData = calculateAkeyAssistantInfoMd5();
        String localFriendsData = calculateFriendInfoMd5();
        String localGroupData = calculateGroupInfoMd5();
        SparseArray<Long> map = new SparseArray<>(5);
        // A missing hash on either side counts as a mismatch, so the kind is downloaded again
        // instead of being taken as current.
        if ((serverPubMd5 == null) || (localPubData == null) || !serverPubMd5.equals(localPubData)) {
            Log.w(logTag, "public info excp need sync it,server-pub-md5:" + serverPubMd5 + ",local-pub-md5:" + localPubData);
            // Version 0 is requested as the base. If only friends differ, the map is {4: 0} and
            // only the friend list is fetched.
            map.put(1, 0l);
        } else {
            Log.i(logTag, "result is same,local-pub-md5:" + localPubData + ",server-md5:" + serverPubMd5);
        }
        if ((serverPriMd5 == null) || (localPriData == null) || !serverPriMd5.equals(localPriData)) {
            Log.w(logTag, "private info excp need sync it,server-pri-md5:" + serverPriMd5 + ",local-pri-md5:" + localPriData);
            map.put(2, 0l);
        } else {
            Log.i(logTag, "result is same,local-pri-md5:" + localPriData + ",server-md5:" + serverPriMd5);
        }
        if ((serverCSMd5 == null) || (localCSData == null) || !serverCSMd5.equals(localCSData)) {
            Log.w(logTag, "xiaomi info excp need sync it,server-x-md5:" + serverCSMd5 + ",local-x-md5:" + localCSData);
            map.put(3, 0l);
        } else {
            Log.i(logTag, "result is same,local-xiaomi-md5:" + localCSData + ",server-md5:" + serverCSMd5);
        }
        if ((serverFriendsMd5 == null) || (localFriendsData == null) || !serverFriendsMd5.equals(localFriendsData)) {
            Log.w(logTag, "friend info excp need sync it,server-f-md5:" + serverFriendsMd5 + ",local-f-md5:" + localFriendsData);
            map.put(4, 0l);
        } else {
            Log.i(logTag, "result is same,local-friends-md5:" + localFriendsData + ",server-md5:" + serverFriendsMd5);
        }
        if ((serverGroupMd5 == null) || (localGroupData == null) || !serverGroupMd5.equals(localGroupData)) {
            Log.w(logTag, "group info excp need sync it,server-g-md5:" + serverGroupMd5 + ",local-g-md5:" + localGroupData);
            map.put(5, 0l);
        } else {
            Log.i(logTag, "result is same,local-group-md5:" + localGroupData + ",server-md5:" + serverGroupMd5);
        }
        // A single sync request carries every mismatched kind at once.
        if (map.size() > 0) {
            AllInfoSyncIq iq = getSyncInfoResponse(map);
            if (iq == null) {
                Log.w(logTag, "sync-info-check-result is null");
                return -1;
            }
            return handleAllSyncResponse(iq);
        } else {
            Log.i(logTag, "everything is ok do not need sync anything");
        }
        return 0;
    }

    /**
     * Resets a type's stored version to 0, creating the row if needed. Unlike updateSyncInfo, this
     * always writes, so the next getSyncInfoVersionCode returns 0 for the type and the next sync
     * asks for the whole kind.
     */
    public void clearSyncInfo(String syncType) {
        ContentValues values = new ContentValues();
        values.put("sync_ver_code", 0);
        if (getDbHelper().isExistsByField("sync_info", "sync_type", syncType)) {
            getDbHelper().update("sync_info", values, "sync_type=? ", new String[]{syncType});
        } else {
            values.put("sync_type", syncType);
            getDbHelper().insert("sync_info", values);
        }
    }

    /**
     * Disposes the pending check timer if it is still live. It does not reset checked, so
     * prepareForSyncCheck will not arm the timer again afterwards.
     */
    public void destroy() {
        if ((checkDisposable != null) && !checkDisposable.isDisposed()) {
            checkDisposable.dispose();
        }
    }

    /**
     * 设置联系人的备注名
     * @param data 私有信息同步结果
     */
    public void doAliasList(Akeychat.UserPrivateSyncResponse data) {
        Log.i(logTag, "My Private info AliasCount :" + data.getWithProperties().getAliasCount());
        if (data.getWithProperties().getAliasCount() > 0) {
            List<Akeychat.UserPrivateWithString> aliasList = data.getWithProperties().getAliasList();
            for (int i = 0; i < aliasList.size(); i++) {
                Akeychat.UserPrivateWithString item = aliasList.get(i);
                Log.i(logTag, "Alias getWithId :" + item.getWithId() + "getValue :" + item.getValue());
                // Only ids already in the contacts map are touched. Aliases for unknown ids are
                // dropped rather than kept for later.
                if (UserManager.getInstance().contactersContainsKey(item.getWithId())) {
                    User user = UserManager.getInstance().getContacterByUserName(item.getWithId());
                    if (user != null) {
                        user.setRemarkNickName(item.getValue());
                        UserManager.getInstance().updateContactAlias(user);
                    }
                }
            }
        }
    }

    /**
     * Replaces each named group's attention list with the JSON array held in the entry's value; an
     * empty value gives an empty array. Groups and ContentValues are collected in parallel, one
     * pair per group found, and written in a single saveGroupsAsync call. Ids with no local group
     * are skipped.
     */
    public void doFocusList(Akeychat.UserPrivateSyncResponse data) {
        if (data.getWithProperties().getFocusListCount() > 0) {
            List<Akeychat.UserPrivateWithString> focusList = data.getWithProperties().getFocusListList();
            JSONArray jsonArray = null;
            ArrayList<Group> groups = new ArrayList<>();
            ArrayList<ContentValues> values = new ArrayList<>();
            for (Akeychat.UserPrivateWithString focusWith : focusList) {
                String withId = focusWith.getWithId();
                String focusString = focusWith.getValue();
                Log.i(logTag, withId + "'s focus list:" + focusString);
                // A fresh array for each item keeps one group's list from carrying over to the
                // next.
                jsonArray = new JSONArray();
                if (!StringUtils.isEmptyString(focusString)) {
                    jsonArray = JSON.parseArray(focusString);
                }
                Group group = GroupManager.getInstance().getGroupBySimpleName(withId);
                if (group != null) {
                    group.setmAttentionList(jsonArray);
                    groups.add(group);
                    ContentValues value = new ContentValues();
                    // The focusList column stores the array's JSON text.
                    value.put("focusList", group.getmAttentionList().toString() + "");
                    values.add(value);
                }
            }
            GroupManager.getInstance().saveGroupsAsync(groups, values);
        }
    }

    /**
     * Applies per-id push flags to contacts and groups. The server value is stored inverted: true
     * becomes push status false, and false becomes true. Each id is tried as a contact and,
     * separately, as a group, so one entry can update both.
     */
    public void doPushStatus(Akeychat.UserPrivateSyncResponse data) {
        Log.i(logTag, "My Private info ContacterPushstatusCount :" + data.getWithProperties().getPushstatusCount());
        if (data.getWithProperties().getPushstatusCount() > 0) {
            List<Akeychat.UserPrivateWithBoolean> pushstatusList = data.getWithProperties().getPushstatusList();
            ArrayList<Group> groups = new ArrayList<>();
            ArrayList<ContentValues> values = new ArrayList<>();
            for (int i = 0; i < pushstatusList.size(); i++) {
                Akeychat.UserPrivateWithBoolean pushstatusItem = pushstatusList.get(i);
                Log.i(logTag, "Pushstatus getWithId :" + pushstatusItem.getWithId() + "getValue :" + pushstatusItem.getValue());
                // Contact membership is checked with the full id, while the lookups below use only
                // the part before "@". For example, "g7@host" is looked up as "g7".
                boolean isNeedToSet = UserManager.getInstance().contactersContainsKey(pushstatusItem.getWithId());
                Log.i(logTag, "userName :" + pushstatusItem.getWithId() + " isNeedToSet :" + isNeedToSet);

                if (isNeedToSet) {
                    User user = UserManager.getInstance().getContacterByUserName(pushstatusItem.getWithId().split("@")[0]);
                    if (user != null) {
                        Log.i(logTag, "set pushStatus :" + (!pushstatusItem.getValue()));
                        user.setPushStatus(!pushstatusItem.getValue());
                        UserManager.getInstance().updateContactPushStatus(user);
                    }
                }
                Group group = GroupManager.getInstance().getGroupBySimpleName(pushstatusItem.getWithId().split("@")[0]);
                if (group != null) {
                    Log.i(logTag, "set pushStatus :" + (!pushstatusItem.getValue()) + ",with:");
                    group.setPushStatus(!pushstatusItem.getValue());
                    groups.add(group);
                    ContentValues value = new ContentValues();
                    // Stored as the boolean's text, for example "false".
                    value.put("push_status", group.getPushStatus() + "");
                    values.add(value);
                }
            }
            // Called even when no group matched, in which case both lists are empty.
            GroupManager.getInstance().saveGroupsAsync(groups, values);
        }
    }

    /**
     * Copies every field present in a private-info response into PrivacySwitchManager, each under
     * its own string key. Absent fields keep their current value, with the security phone as the
     * one exception. A change to either visible-day value also posts a MessageViewHolder event.
     */
    public void generateUserMePrivateInfoSyncResponse(Akeychat.UserPrivateSyncResponse data) {
        Log.i(logTag, "My Private info response :" + data.getVersioncode() + " " + data.getUsername());

        if (data.hasSendRecvReadReceipts()) {
            Log.i(logTag, "My Private info SendRecvReadReceipts :" + data.getSendRecvReadReceipts());
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setPrivacySwitch(data.getSendRecvReadReceipts(), "sendRecvReadReceipts");
        }
        if (data.hasSendDestroyReceipts()) {
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setPrivacySwitch(data.getSendDestroyReceipts(), "sendDestroyReceipts");
        }
        if (data.hasShowReceiptsLabel()) {
            Log.i(logTag, "My Private info ShowReceiptsLabel :" + data.getShowReceiptsLabel());
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setPrivacySwitch(data.getShowReceiptsLabel(), "showReceiptsLabel");
        }
        if (data.hasSecurityModeAutoClose()) {
            Log.i(logTag, "My Private info SecurityModeAutoClose :" + data.getSecurityModeAutoClose());
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setPrivacySwitch(data.getSecurityModeAutoClose(), "securityModeAutoClose");
        }
        // The lock mode is applied only when the same response carries a lock pattern. A lock
        // value without a pattern is ignored.
        boolean isSetSuppotPlain = false;
        if (data.hasAppLockPattern()) {
            Log.i(logTag, "My Private info AppLockPattern :" + data.getAppLockPattern());
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setPatternUnlockCode(data.getAppLockPattern());
            isSetSuppotPlain = true;
        } else {
            Log.i(logTag, "My Private info no AppLockPattern ");
        }

        if (data.hasAppLock()) {
            if (isSetSuppotPlain) {
                Log.i(logTag, "AppLock is " + data.getAppLock());
                int lockMode = AKeyManager.appLockModeTransform(data.getAppLock());
                PrivacyInfoManager.PrivacySwitchManager.getInstance().setLockMode(lockMode);
            }
        }
        if (data.hasSecModeSwitchHidden()) {
            Log.i(logTag, "My Private info SecModeSwitchHidden :" + data.getSecModeSwitchHidden());
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setSecModeSwitchHidden(data.getSecModeSwitchHidden());
        }
        // 自动扫描圆形二维码
        if (data.hasAutoScanABKey()) {
            Log.i(logTag, "My Private info AutoScanABKey :" + data.getAutoScanABKey());
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setPrivacySwitch(data.getAutoScanABKey(), "autoScanABKey");
        }
        if (data.hasPhonesearch()) {
            Log.i(logTag, "My Private info Phonesearch :" + data.getPhonesearch());
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setPrivacySwitch(data.getPhonesearch(), "phonesearch");
        }
        if (data.hasAkeyidsearch()) {
            Log.i(logTag, "My Private info Akeyidsearch :" + data.getAkeyidsearch());
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setPrivacySwitch(data.getAkeyidsearch(), "akeyidsearch");
        }
        if (data.hasSecurityphone()) {
            Log.i(logTag, "My Private info Securityphone :" + data.getSecurityphone());
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setSecurityPhone(data.getSecurityphone());
        } else {
            // An absent security phone is overwritten with the value that
            // ByteArrayReverser.getEmptyString() returns, rather than left as it was.
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setSecurityPhone(ByteArrayReverser.getEmptyString());
        }
        if (data.hasPushsoundswitch()) {
            Log.i(logTag, "My Private info Pushsoundswitch :" + data.getPushsoundswitch());
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setPrivacySwitch(data.getPushsoundswitch(), "pushsoundswitch");
        }

        if (data.hasPasscodeAuthTouchID()) {
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setPrivacySwitch(data.getPasscodeAuthTouchID(), "touch_id");
        }
        // 设置公开功能是否开启
        if (data.hasPublicSwitch()) {
            Log.i(logTag, "My Private info PublicSwitch :" + data.getPublicSwitch());
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setPrivacySwitch(data.getPublicSwitch(), "public_switch");
        }
        // 设置其他隐私字段
        if (data.hasNoshotCount()) {
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setOtherPrivacy(data.getNoshotCount(), "no_shot_count");
        }
        if (data.hasRemoteDestroyCount()) {
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setOtherPrivacy(data.getRemoteDestroyCount(), "remoute_destroy_count");
        }
        if (data.hasUnstableSessionCount()) {
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setOtherPrivacy(data.getUnstableSessionCount(), "unstable_count");
        }
        if (data.hasSipCount()) {
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setOtherPrivacy(data.getSipCount(), "sip_count");
        }
        if (data.hasIdCard()) {
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setOtherPrivacy(data.getIdCard(), "id_no");
        }
        if (data.hasSignatureInfos()) {
            PrivacyInfoManager.PrivacySwitchManager.getInstance().updateSignatureInfo(true, data.getSignatureInfos());
        }
        if (data.hasConfidentialityLevel()) {
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setOtherPrivacy(data.getConfidentialityLevel().name(), "pri_info_user_dlp");
        }

        if(data.hasLevel()){
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setOtherPrivacy(data.getLevel().name(), "pri_info_user_level");
            // The level name is stored twice: once as a generic privacy value and once through
            // setLevel61Suo.
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setLevel61Suo(data.getLevel().name());
        }

        //加入用户内群保留天数的代码
        Log.i(logTag,"pyx " +data.hasUserVisibleDay() );
        if(data.hasUserVisibleDay()){
            Log.i(logTag,"pyx " + data.getUserVisibleDay());
            PrivacyInfoManager.PrivacySwitchManager.getInstance().updateUserVisibleDay(data.getUserVisibleDay());
            EventBusUtils.sendEvent(new MessageViewHolder()); //发送修改天数event
        }

        Log.i(logTag,"pyx " +data.hasUserVisibleDayUsedForMiyun() );
        if(data.hasUserVisibleDayUsedForMiyun()){
            Log.i(logTag,"pyx " + data.getUserVisibleDayUsedForMiyun());
            PrivacyInfoManager.PrivacySwitchManager.getInstance().updateUserVisibleDayForMiyun(data.getUserVisibleDayUsedForMiyun());
            EventBusUtils.sendEvent(new MessageViewHolder()); //发送修改天数event
        }

        // Applied only when present, like most of the switches above.
        if (data.hasClosePushWhenDesktopActive()) {
            PrivacyInfoManager.PrivacySwitchManager.getInstance().updateClosePushWhenDeskTopActive(data.getClosePushWhenDesktopActive());
        }
    }

    /**
     * Sends a hash-check IQ for the selected kinds and blocks the calling thread until the reply
     * arrives or Smack's default reply timeout passes. The reply is returned only when it arrived,
     * is an AllInfoCheckIq and carries no error. Every other outcome returns null, including a
     * missing or unauthenticated connection.
     */
    public AllInfoCheckIq getAllInfoCheckResponse(SparseBooleanArray selectFlags) {
        IQFromTo callback = UserManager.getIQFromTo();
        AllInfoCheckIq syncAll = new AllInfoCheckIq(selectFlags, callback);
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        StanzaCollector collector =null;
        if ((connection == null) || !connection.isAuthenticated()) {
            Log.w(logTag, "connection is null or not authenticated sync all failed");
            return null;
        }
        // The collector is registered before sending, so a fast reply cannot arrive unseen. It
        // matches replies by stanza id.
        collector = connection.createStanzaCollector(new StanzaIdFilter(syncAll.getStanzaId()));
        Stanza packet = null;
        try {
            connection.sendStanza(syncAll);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(logTag, "encounter excp(fail) when sync all ");
            // Every exit cancels the collector so that it stops gathering stanzas.
            collector.cancel();
            return null;
        }
        AllInfoCheckIq resp = null;
        try {
            packet = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            resp = (AllInfoCheckIq) packet;
            collector.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.w(logTag, "encounter excp(fail) when sync all result");
            collector.cancel();
            // A ClassCastException means a reply arrived as another stanza type. When it is an IQ,
            // its error condition text is only logged.
            if (ex instanceof ClassCastException) {
                IQ iq = (IQ) packet;
                if (iq == null) {
                    return null;
                }
                String text = iq.getError().getConditionText();
                Log.w(logTag, "query my pro text:" + text);
            }
            return null;
        }
        if (resp == null) {
            Log.w(logTag, "response is null when  sync all result");
            return null;
        }
        // A reply of the right type can still carry an error element, which is treated as failure.
        if (resp.getError() != null) {
            Log.w(logTag, "encounter excp (err code) when sync all:" + resp.getError().toString());
            return null;
        }
        return resp;
    }

    /**
     * Returns the time of the last completed hash check, or 0 when none is stored. With 0, the
     * next check in prepareForSyncCheck always runs, since any current time minus 0 exceeds a day.
     */
    public long getLastDataCheckTime() {
        final String selectSql = "SELECT * FROM simple_data WHERE key=?";
        Long value = getDbHelper().queryForObject(SyncManager::readCheckTimeValue, selectSql,
                new String[]{"check_sync"});
        if (value == null) {
            Log.w(logTag, "time is null");
            return 0l;
        }
        return value.longValue();
    }

    /**
     * Runs the same lookup for the sync_feedback key in simple_data, returning 0 when it is
     * absent.
     */
    public long getSyncFeedbackTime() {
        final String selectSql = "SELECT * FROM simple_data WHERE key=?";
        Long value = getDbHelper().queryForObject(SyncManager::readFeedbackTimeValue, selectSql,
                new String[]{"sync_feedback"});
        if (value == null) {
            Log.w(logTag, "time is null");
            return 0l;
        }
        return value.longValue();
    }

    /**
     * Sends a sync IQ built from a map of slot to base version and waits up to 90 * 1000 = 90,000
     * ms for the reply. Unlike the check request, it requires only a connection, not an
     * authenticated one. Returns null on send failure, timeout, a reply of another type or an
     * error reply. For a reply of another type, its error text is parsed and logged.
     */
    public AllInfoSyncIq getSyncInfoResponse(SparseArray<Long> selectFlags) {
        AllInfoSyncIq syncAll = new AllInfoSyncIq(selectFlags);
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w(logTag, "connection is null sync all failed");
            return null;
        }
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(syncAll.getStanzaId()));
        Stanza packet = null;
        try {
            connection.sendStanza(syncAll);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(logTag, "encounter excp(fail) when sync all ");
            collector.cancel();
            return null;
        }
        AllInfoSyncIq resp = null;
        try {
            packet = collector.nextResult(90 * 1000);
            resp = (AllInfoSyncIq) packet;
            collector.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.w(logTag, "encounter excp(fail) when sync all result");
            collector.cancel();
            String text = null;
            // Without a packet there is no error text to read.
            if (packet == null) {
                Log.w(logTag, "packet is null");
                return null;
            }
            if (ex instanceof ClassCastException) {
                IQ iq = (IQ) packet;
                try {
                    text = ErrorTextParser.parseErrorText(iq.getChildElementXML().toString());
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }

                Log.w(logTag, "query my pro text:" + text);
            }
            return null;
        }
        if (resp == null) {
            Log.w(logTag, "response is null when  sync all result");
            return null;
        }
        if (resp.getError() != null) {
            Log.w(logTag, "encounter excp (err code) when sync all:" + resp.getError().toString());
            return null;
        }
        return resp;
    }

    /**
     * Reads stored versions for the given sync types and returns them by slot: 1 my_public_info, 2
     * my_private_info, 3 akey_assistant, 4 friends_list, 5 groups_list, 6 license_info, 7
     * channel_info, 8 global_conf, 9 server_list, 11 global_roles, 12 global_emoticon. Returns
     * null for a null or empty list. Each requested type in this table gets a slot, 0 when no row
     * exists. An upgraded database can also force extra slots to 0.
     */
    public SparseArray<Long> getSyncInfoVersionCode(List<String> types) {
        SparseArray<Long> sparseArray = new SparseArray<>();
        StringBuilder sql = new StringBuilder();
        if ((types == null) || (types.size() == 0)) {
            Log.w(logTag, "type is empty ");
            return null;
        }
        int size = types.size();
        // Builds one query with the type names joined by "or". For example, ["friends_list",
        // "groups_list"] gives SELECT * FROM sync_info WHERE sync_type='friends_list' or
        // sync_type='groups_list'.
        sql.append("SELECT * FROM sync_info WHERE ");
        for (int index = 0; index < size; index++) {
            sql.append("sync_type");
            sql.append("=");
            sql.append("'").append(types.get(index)).append("'");
            if (index < (size - 1)) {
                sql.append(" or ");
            }
        }
        Log.i(logTag, "sync all-sql:" + sql.toString());
        List<QueryModel> data = getDbHelper().queryForList(this::readSyncInfoModel, sql.toString(), null);
        // Rows whose type name is not in the table above are ignored.
        if (data != null && data.size() > 0) {
            for (QueryModel item : data) {
                if (item != null) {
                    String key = (String) item.getKey();
                    if ("my_public_info".equals(key)) {
                        sparseArray.put(1, (Long) item.getValue());
                    } else if ("my_private_info".equals(key)) {
                        sparseArray.put(2, (Long) item.getValue());
                    } else if ("akey_assistant".equals(key)) {
                        sparseArray.put(3, (Long) item.getValue());
                    } else if ("friends_list".equals(key)) {
                        sparseArray.put(4, (Long) item.getValue());
                    } else if ("groups_list".equals(key)) {
                        sparseArray.put(5, (Long) item.getValue());
                    } else if ("license_info".equals(key)) {
                        sparseArray.put(6, (Long) item.getValue());
                    } else if ("channel_info".equals(key)) {
                        sparseArray.put(7, (Long) item.getValue());
                    } else if ("global_conf".equals(key)) {
                        sparseArray.put(8, (Long) item.getValue());
                    } else if ("global_roles".equals(key)) {
                        sparseArray.put(11, (Long) item.getValue());
                    } else if ("global_emoticon".equals(key)) {
                        sparseArray.put(12, (Long) item.getValue());
                    } else if("server_list".equals(key)){
                        sparseArray.put(9,(Long)item.getValue());
                    }
                }
            }
        }
        // The second pass gives each requested type without a row the value 0. Callers can then
        // unbox map.get(slot) into a long. Type names outside the table get no slot.
        for (int index = 0; index < size; index++) {
            String type = types.get(index);
            if ("my_public_info".equals(type)) {
                Long temp = sparseArray.get(1);
                if (temp == null) {
                    sparseArray.put(1, 0l);
                }
            } else if ("my_private_info".equals(type)) {
                Long temp = sparseArray.get(2);
                if (temp == null) {
                    sparseArray.put(2, 0l);
                }
            } else if ("akey_assistant".equals(type)) {
                Long temp = sparseArray.get(3);
                if (temp == null) {
                    sparseArray.put(3, 0l);
                }
            } else if ("friends_list".equals(type)) {
                Long temp = sparseArray.get(4);
                if (temp == null) {
                    sparseArray.put(4, 0l);
                }
            } else if ("groups_list".equals(type)) {
                Long temp = sparseArray.get(5);
                if (temp == null) {
                    sparseArray.put(5, 0l);
                }
            } else if ("license_info".equals(type)) {
                Long temp = sparseArray.get(6);
                if (temp == null) {
                    sparseArray.put(6, 0l);
                }
            } else if ("channel_info".equals(type)) {
                Long temp = sparseArray.get(7);
                if (temp == null) {
                    sparseArray.put(7, 0l);
                }
            } else if ("global_conf".equals(type)) {
                Long temp = sparseArray.get(8);
                if (temp == null) {
                    sparseArray.put(8, 0l);
                }
            } else if ("global_roles".equals(type)) {
                Long temp = sparseArray.get(11);
                if (temp == null) {
                    sparseArray.put(11, 0l);
                }
            } else if ("global_emoticon".equals(type)) {
                Long temp = sparseArray.get(12);
                if (temp == null) {
                    sparseArray.put(12, 0l);
                }
            }else if("server_list".equals(type)){
                Long temp = sparseArray.get(9);
                if(temp == null){
                    sparseArray.put(9,0l);
                }
            }
        }
        // When the database was upgraded from an older schema (getOlderVersion above 0), some
        // slots are forced to 0 so those kinds are fetched in full. The checks are independent. An
        // old version of 70 zeroes slots 1 and 4 (below 78), 5 (below 81), 8 (below 71) and 11
        // (below 82), but not slot 2, since 70 is not below 68. Slots are set even when their type
        // was not requested.
        int oldDbVer = getDbHelper().getOlderVersion();
        Log.i(logTag, "check old db ver:" + oldDbVer);
        if ((oldDbVer > 0) && (oldDbVer < 58)) {
            sparseArray.put(1, 0l);
            sparseArray.put(4, 0l);
        }
        if ((oldDbVer > 0) && (oldDbVer < 71)) {
            sparseArray.put(8, 0l);
        }
        if ((oldDbVer > 0) && (oldDbVer < 68)) {
            sparseArray.put(2, 0l);
        }
        if ((oldDbVer > 0) && (oldDbVer < 72)) {
            sparseArray.put(8, 0l);
        }

        if ((oldDbVer > 0) && (oldDbVer < 78)) {
            sparseArray.put(1, 0l);
            sparseArray.put(4, 0l);
        }

        if ((oldDbVer > 0) && (oldDbVer < 80)) {
            sparseArray.put(1, 0l);
            sparseArray.put(4, 0l);
        }

        if ((oldDbVer > 0) && (oldDbVer < 81)) {
            sparseArray.put(5, 0l);
        }

        if ((oldDbVer > 0) && (oldDbVer < 82)) {
            sparseArray.put(11, 0l);
        }

        if ((oldDbVer > 0) && (oldDbVer < 89)) {
            sparseArray.put(8, 0l);
        }
        return sparseArray;
    }

    /**
     * Arms a one-time hash check that fires 30 seconds later on the io scheduler. The first call
     * sets checked, and later calls return at once. A timer that is still live is disposed before
     * a new one is created.
     */
    public void prepareForSyncCheck() {
        if (checked) {
            Log.w(logTag, "had checked");
            return;
        }
        checked = true;
        if ((checkDisposable != null) && !checkDisposable.isDisposed()) {
            checkDisposable.dispose();
        }
        Log.i(logTag, "prepare for sync check");
        checkDisposable = new RxObserver<Long>() {
            @Override
            public void onComplete() {
                Log.i(logTag, "sync-check-complete");
            }

            @Override
            public void onNext(Long aLong) {
                Log.i(logTag, "start sync-data-check");
                long lastCheckTime = getLastDataCheckTime();
                long now = TimeUtils.getRightTime();
                // 距上次检查超过一天才重新检查
                if ((now - lastCheckTime) > 86400000L) {
                    int result = checkAllInfo();
                    // The check time is stored only when checkAllInfo returned 0. A failed check
                    // keeps the previous time, so the next run that reaches here checks again.
                    if (result == 0) {
                        long updateResult = updateCheckTimeIntoDatabase(TimeUtils.getRightTime());
                        Log.i(logTag, "check data time update result:" + updateResult);
                    }
                } else {
                    Log.w(logTag, "last check time:"
                            + lastCheckTime + "(" + TimeUtils.getMillon(lastCheckTime) + ")"
                            + ",do not need check");
                }
            }
        };
        // Observable.timer emits a single value and then completes, so onNext runs the check at
        // most once per timer.
        Observable.timer(30, TimeUnit.SECONDS, Schedulers.io())
                .subscribe(checkDisposable);
    }

    /**
     * With a null session id, the session of the user's own JID is looked up first. A non-null id
     * is passed through unchanged.
     */
    public Map.Entry<Long, Long> queryAkeyCloudCapacity(String sessionId) {
        if (sessionId == null) {
            User ownerUser = UserManager.getInstance().getUserMe();
            sessionId = SessionManager.getInstance().getAKSession(ownerUser.getJID()).getSessionId();
        }
        return querySeaweedCapacity(sessionId);
    }

    /**
     * Queries the server's storage capacity for a session and returns (current, max). A reply
     * without the limit flag counts as limited, and an explicit no-limit reply gives (-1, -1).
     * Returns null for a missing connection, a timeout, a reply of another type or any exception.
     * The collector is cancelled in finally on each path after it is created.
     */
    public Map.Entry<Long, Long> querySeaweedCapacity(String sessionId) {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w(logTag, "connection is null");
            return null;
        }
        SeaweedfsCapacityIq iq = new SeaweedfsCapacityIq(sessionId);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        try {
            connection.sendStanza(iq);
            Stanza packet = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            // The instanceof test also covers a timeout, where nextResult returns null.
            if (packet instanceof SeaweedfsCapacityIq) {
                Akeychat.GetSeaweedfsCapacityResponse resq = ((SeaweedfsCapacityIq) packet).getmResponse();
                boolean isLimit = true;
                if (resq.hasIsCapacityLimit()) {
                    isLimit = resq.getIsCapacityLimit();
                }
                Log.i(logTag, "querySeaweedCapacity is " + resq.toString() + "_" + isLimit);
                if (isLimit) {
                    return new AbstractMap.SimpleEntry<>(resq.getCurrentcapacity(), resq.getMaxcapacity());
                } else {
                    return new AbstractMap.SimpleEntry<>(-1L, -1L);
                }

            } else {
                Log.w(logTag, "query seaweed capacity reply time out,packet error");
            }
        } catch (Exception ex) {
            Log.w(logTag, "query seaweed capacity failed");
            ex.printStackTrace();
        } finally {
            collector.cancel();
        }
        return null;
    }

    /**
     * Requests only the friend list (slot 4) from the given base version and applies it with
     * syncFriendsListInfo, whose result is not returned. Returns -1 only when the request fails.
     * syncData passes 0 when the local friend count disagrees with the server's.
     */
    public int startSyncFriendsListInfo(long verCode){
        SparseArray<Long> verMap = new SparseArray<>();
        verMap.put(4,verCode);
        AllInfoSyncIq syncAllReq =  SyncManager.getSingleton().getSyncInfoResponse(verMap);
        if (syncAllReq == null) {
            return -1;
        }
        Akeychat.FriendsSyncResponse info = syncAllReq.getmAllSyncResponse().getFriendsSyncResponse();
        syncFriendsListInfo(info);
        return 0;
    }

    /**
     * Builds the assistant contact from its sync response, saves it directly without the worker,
     * adds it to the in-memory contacts and stores its version under akey_assistant. Returns -1
     * when the response or the built user is null.
     */
    public int syncAkeyXiaoMiInfo(Akeychat.AkeyXiaomiSyncResponse data) {
        if (data == null) {
            Log.w(logTag, "akey xiaomi sync info is null");
            return -1;
        }
        User user = UserManager.getInstance().generateAKAssistantInfoSyncResponse(data);
        if (user == null) {
            Log.w(logTag, "generate xiao mi is null");
            return -1;
        }
        Log.i(logTag, "akey xiao mi:" + user.toString());
        UserManager.getInstance().saveOrUpdateCustomerServiceInDBWithoutWorker(user);
        UserManager.getInstance().addOneUserIntoContacters(user);
        updateSyncInfo("akey_assistant", data.getVersioncode());
        return 0;
    }

    /**
     * Runs a full sync of ten kinds through syncData. license_info is not in the list, so slot 6
     * is never requested here. do_login is passed through unchanged.
     */
    public int syncAll(boolean do_login) {
        Log.i(logTag, "start sync all info");
        ArrayList<String> types = new ArrayList<String>();
        types.add("my_public_info");
        types.add("my_private_info");
        types.add("akey_assistant");
        types.add("friends_list");
        types.add("groups_list");
        types.add("channel_info");
        types.add("global_conf");
        types.add("global_roles");
        types.add("global_emoticon");
        types.add("server_list");
        return syncData(types, do_login);
    }

    /**
     * 同步频道信息
     *
     * @param verCode 服务端的频道版本号
     * @return 0 表示成功或无需同步，-1 表示失败
     */
    public int syncChannelListInfo(long verCode) {
        ArrayList<String> types = new ArrayList<String>();
        types.add("channel_info");
        SparseArray<Long> map = getSyncInfoVersionCode(types);
        if (map == null) {
            return -1;
        }
        // keyAt(0) reads the entry with the smallest slot number in the map.
        long val = map.get(map.keyAt(0));
        Log.w(logTag, "remote ver code:" + verCode + ",local ver code:" + val);
        // The sync is skipped when the remote version is at most one above the local one. Remote
        // 10 with local 9 gives 9 <= 9 and returns 0; local 8 gives 9 <= 8, which is false, so the
        // list is fetched.
        if (((verCode - 1) <= val)) {
            return 0;
        }
        AllInfoSyncIq syncAllReq = SyncManager.getSingleton().getSyncInfoResponse(map);
        if (syncAllReq == null) {
            Log.w(logTag, "channel sync iq is null");
            return -1;
        }
        Akeychat.ChannelsSyncResponse info = syncAllReq.getmAllSyncResponse().getChannelsSyncResponse();
        // The handler's result is only logged. The method returns 0 once a reply has arrived.
        int ret = ChannelManager.getSingleton().handleSyncChannelInfoResponse(info);
        Log.i(logTag, "check channel sync result:" + ret);
        return 0;
    }

    /**
     * Main sync: reads local versions for the given types, sends one request, then applies the
     * reply in a fixed order: public info, roles, private info, assistant, server list, friends,
     * groups, per-id private properties, channels, global params, bots and favourite images. Each
     * versioned part is applied only when the local version is below the server's. Results are
     * OR-ed, so any -1 makes the total -1. If the request fails, -1 is returned before anything is
     * applied.
     */
    public int syncData(ArrayList<String> dataTypes, boolean do_login) {
        Log.i(logTag, "start sync my info:" + dataTypes.toString());
        // The checkpoint calls time the request ("is") and the processing ("is2"). They run only
        // while the CHECKPOINT_LOGIN check is active.
        if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
            AKCCheckPoint.actionPointStart("CHECKPOINT_LOGIN", "is");
        }
        // The type list must include every kind whose slot is unboxed below with map.get;
        // syncAll's list does.
        SparseArray<Long> map = getSyncInfoVersionCode(dataTypes);
        AllInfoSyncIq syncAllReq = SyncManager.getSingleton().getSyncInfoResponse(map);
        if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
            AKCCheckPoint.actionPointEnd("CHECKPOINT_LOGIN", "is");
        }
        if (syncAllReq == null) {
            return -1;
        }
        if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
            AKCCheckPoint.actionPointStart("CHECKPOINT_LOGIN", "is2");
        }
        AllInfoSyncIq resp = syncAllReq;
        int ret = 0;
        Akeychat.AkeyXiaomiSyncResponse csInfo = resp.getmAllSyncResponse().getAkeyXiaomiSyncResponse();
        Akeychat.RolesSyncResponse roleInfo = resp.getmAllSyncResponse().getRolesSyncResponse();

        // A part missing from the reply comes back from the protobuf getter as a default message
        // with version 0. That is not above any non-negative stored version, so the part is
        // skipped.
        Akeychat.UserPublicSyncResponse userPubInfo = resp.getmAllSyncResponse().getUserPublicSyncResponse();
        {
            long verCode = map.get(1);
            long serverVerCode = userPubInfo.getVersioncode();
            // For example, local 5 and server 7 applies the update, while local 7 and server 7
            // skips it.
            if (verCode < serverVerCode) {
                ret |= syncMyPublicInfo(userPubInfo);
            }
            // These three calls run whether or not public info changed.
            AppConfigManager.getInstance().addCurrentLoginAccount();
            UserManager.getInstance().updateVersionAndPlatformInfo();
            AKeyManager.getInstance().syncEndLoadAkey();
            Log.i(logTag, "public info  local-ver:" + verCode + ",remote-ver:" + serverVerCode);
        }

        // Roles are compared against slot 11. A role apply failure ORs -1 into the result, and the
        // role version is stored only inside syncRoleInfo.
        if (roleInfo != null) {
            Log.e(logTag, roleInfo.toString());
            long verCode = map.get(11);
            long serverVerCode = roleInfo.getVersioncode();
            if (verCode < serverVerCode) {
                ret |= SyncManager.getSingleton().syncRoleInfo(roleInfo);
            }
            Log.e(logTag, "roles info  local-ver:" + verCode + ",remote-ver:" + serverVerCode);
        }else {
            Log.d(logTag, "sync role failed,response is null");
        }

        Akeychat.UserPrivateSyncResponse userPriInfo = resp.getmAllSyncResponse().getUserPrivateSyncResponse();
        {
            long verCode = map.get(2);
            long serverVerCode = userPriInfo.getVersioncode();
            if (verCode < serverVerCode) {
                ret |= syncMyPrivateInfo(userPriInfo);
            }
            User user = UserManager.getInstance().getUserMe();
            if(user != null){
                Log.i(logTag, "my role is " + RoleManager.getInstance().getRoleByIdFromDam(user.getUser_role_id()));
            }
            boolean complete = AKApplication.isAppHadLogin();
            boolean windowStateChoose = AppConfigManager.getInstance().isSecurityAutoClose();
            boolean isSecMode = AKeyManager.isSecurity();
            boolean isClientSupportPlain = AppConfigManager.getInstance().isSupportPlainMode();
            // Plain-mode support is the local setting OR-ed with the server's global flag, so
            // either one can turn it on.
            if (resp.getmAllSyncResponse().hasGlobalParamsSyncResponse()) {
                Akeychat.GlobalParamsSyncResponse resq = resp.getmAllSyncResponse().getGlobalParamsSyncResponse();
                if (resq.hasSupportPlainMode()) {
                    isClientSupportPlain |= resq.getSupportPlainMode();
                }
            }
            // When plain mode is supported and the user is missing, or any of passcode, security
            // mode or auto-close is set, nothing is opened. Otherwise, when do_login is false,
            // openSecUnSyncData is called.
            if (((user == null) || user.getPasscodeSwitch() == true || isSecMode || windowStateChoose)
                    && (isClientSupportPlain)) {
                Log.w(logTag, "user is null?,is-complete:"
                        + complete + ",isn auto close:"+windowStateChoose+",is-sec:"+isSecMode);
            } else {
                if (!do_login) {
                    AKeyManager.getInstance().openSecUnSyncData();
                }
                Log.i(logTag, "user is not null,is complete:" + complete);
            }
            // The login-state event is posted on both branches.
            EventBusUtils.sendEvent(new AppLoginStateEvent(AKApplication.isAppHadLogin()));
            Log.i(logTag, "private info  local-ver:" + verCode + ",remote-ver:" + serverVerCode);
        }
        {
            // The assistant part is compared against slot 3.
            long verCode = map.get(3);
            long serverVerCode = csInfo.getVersioncode();
            if (verCode < serverVerCode) {
                ret |= SyncManager.getSingleton().syncAkeyXiaoMiInfo(csInfo);
            }
            Log.i(logTag, "custom-service info  local-ver:" + verCode + ",remote-ver:" + serverVerCode);
        }
        {
            // The server list is optional in the reply. When it is newer, it is applied through
            // syncServerSyncResult, which stores its version through AppConfigManager rather than
            // in sync_info.
            if (resp.getmAllSyncResponse().hasServersSyncResponseV2()) {
                Akeychat.ServersSyncResponseV2 serversSyncResponse2 = resp.getmAllSyncResponse().getServersSyncResponseV2();
                Log.i(logTag, "同步的数据：" + serversSyncResponse2.toString());
                long verCode = map.get(9);
                long serverVerCode = serversSyncResponse2.getVersioncode();
                if (verCode < serverVerCode) {
                    ret |= SyncManager.getSingleton().syncServerSyncResult(serversSyncResponse2);
                }
                Log.i(logTag, "server_list info  local-ver:" + verCode + ",remote-ver:" + serverVerCode);
            }
        }

        {
            // The dataRepair() flag enables a count cross-check after the friend delta. When the
            // reply carries a friend count that differs from the local contact count, the whole
            // list is requested again from version 0, and the numbers are kept for an exception
            // report.
            boolean fixFriendsList = AKCAppConfiguration.Companion.dataRepair();
            Akeychat.FriendsSyncResponse friendsInfo = resp.getmAllSyncResponse().getFriendsSyncResponse();
            long verCode = map.get(4);
            long serverVerCode = friendsInfo.getVersioncode();
            if (verCode < serverVerCode) {
                ret |= SyncManager.getSingleton().syncFriendsListInfo(friendsInfo);
            }
            int localFriendCount = UserManager.getInstance().getContactCount();
            boolean hasFriendSize = friendsInfo.hasFriendSize();
            int serverFriendCount = friendsInfo.getFriendSize();
            String friendSilentInfo = "";
            if(hasFriendSize && serverFriendCount != localFriendCount && fixFriendsList){
                SyncManager.getSingleton().startSyncFriendsListInfo(0L);
                friendSilentInfo = "serverFriendSize "+serverFriendCount+",localFriendSize "+localFriendCount+",friends info  local-ver:" + verCode + ",remote-ver:" + serverVerCode;
            }

            Log.i(logTag, "friends info  local-ver:" + verCode + ",remote-ver:" + serverVerCode);
            {
                Akeychat.MucRoomSyncResponse mucRoomInfo = resp.getmAllSyncResponse().getMucRoomSyncResponse();
                verCode = map.get(5);
                serverVerCode = mucRoomInfo.getVersioncode();
                if (verCode < serverVerCode) {
                    // When groups are not newer, only the groups' sort letters are recomputed.
                    ret |= GroupManager.getInstance().syncGroupsListInfo(mucRoomInfo);
                }else{
                    GroupManager.getInstance().refreshSortLettersAmongGroups();
                }
                int localMucSize = GroupManager.getInstance().getAllGroup().size();
                boolean hasMucSize = mucRoomInfo.hasMucSize();
                int serverMucSize = mucRoomInfo.getMucSize();
                Log.i(logTag, "serverFriendSize "+serverFriendCount+",localFriendSize "+localFriendCount+",serverMucSize "+serverMucSize+","+localMucSize+",dataRepair "+fixFriendsList+","+hasMucSize+","+hasFriendSize);

                // Runs the same count cross-check for groups, appending to the same report text.
                // One report is sent if either check fired.
                if(hasMucSize && serverMucSize != localMucSize && fixFriendsList){
                    GroupManager.getInstance().startSyncGroupList(0l);
                    friendSilentInfo += "serverMucSize "+serverMucSize+","+localMucSize+",groups info  local-ver:" + verCode + ",remote-ver:" + serverVerCode;
                }

                if (!TextUtils.isEmpty(friendSilentInfo)) {
                    AKCCheckPoint.reportException(AKCCheckPoint.AKCReportException.AKCReportException_SYNCERROR.getValue(), friendSilentInfo);
                }

                // The per-id private properties are applied here, after friends and groups, so the
                // contacts and groups they refer to already exist.
                SyncManager.getSingleton().applyPrivateProperties(userPriInfo);
                Log.i(logTag, "groups info  local-ver:" + verCode + ",remote-ver:" + serverVerCode);

            }
            {
                // Channels are compared against slot 7, reusing the verCode and serverVerCode
                // variables.
                Akeychat.ChannelsSyncResponse channelInfo = resp.getmAllSyncResponse().getChannelsSyncResponse();
                verCode = map.get(7);
                serverVerCode = channelInfo.getVersioncode();
                if (verCode < serverVerCode) {
                    ret |= ChannelManager.getSingleton().handleSyncChannelInfoResponse(channelInfo);
                }
                Log.i(logTag, "channel info  local-ver:" + verCode + ",remote-ver:" + serverVerCode);
            }
            {
                // Global params are applied whenever present, with no version comparison.
                if (resp.getmAllSyncResponse().hasGlobalParamsSyncResponse()) {
                    Akeychat.GlobalParamsSyncResponse globalResponse = resp.getmAllSyncResponse().getGlobalParamsSyncResponse();
                    ret |= AppConfigManager.getInstance().handleSyncGlobalConfigureResponse(globalResponse, false);
                    Log.i(logTag, "global configure local-ver:" + verCode + ",remote-ver:" + serverVerCode);
                } else {
                    Log.w(logTag, "response has no global configure");
                }
            }
            {
                // Bots are fetched by a separate request. If it fails, the method returns -1 at
                // once, skipping favourite images and the closing checkpoint call.
                Akeychat.AllBotsInfoSyncResponse botsInfo = BotManager.getSingleton().syncBot();
                if (botsInfo == null) {
                    Log.w(logTag, "sync  bots failed");
                    return -1;
                }
                ret |= BotManager.getSingleton().handleSyncBotInfoResponse(botsInfo);
            }

            {
                Akeychat.FavouriteImagesSyncResponse info = resp.getmAllSyncResponse().getFavouriteImagesSyncResponse();
                if (info != null) {
                    // Favourite images use slot 12.
                    long verCode123 = map.get(12);
                    long serverVerCode123 = info.getVersioncode();
                    if (verCode123 < serverVerCode123) {
                        ret |= SyncManager.getSingleton().syncEmoticonInfo(info);
                    }
                    Log.i(logTag, "emoticon info  local-ver:" + verCode123 + ",remote-ver:" + serverVerCode123);
                }else {
                    Log.d(logTag, "sync emoticon failed,response is null");
                }
            }
            Log.i(logTag, "end sync all info:" + ret);
            if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
                AKCCheckPoint.actionPointEnd("CHECKPOINT_LOGIN", "is2");
            }
            return ret;
        }
    }

    /**
     * Applies a favourite-image delta: added images are built and saved in one batch, deleted ones
     * are removed by id, and then the version is stored under global_emoticon. Returns -1 for a
     * null response or a failed save. In that case no version is stored, so the same delta is
     * requested next time.
     */
    public int syncEmoticonInfo(Akeychat.FavouriteImagesSyncResponse info) {
        if (info == null) {
            return -1;
        }
        if (info.getAddImagesCount() > 0) {
            List<Akeychat.FavouriteImageInfo> addEmoticonList = info.getAddImagesList();
            if (addEmoticonList == null) {
                Log.w(logTag, "addEmoticonList is null sync failed");
                return -1;
            }
            List<Emoticon> emoticonList = new ArrayList<>();
            for (int i = 0; i < addEmoticonList.size(); i++) {
                Akeychat.FavouriteImageInfo addEmoticonInfo = addEmoticonList.get(i);
                emoticonList.add(EmoticonManager.Companion.getInstance().generalEmoticon(addEmoticonInfo));
            }
            long[] ret = EmoticonManager.Companion.getInstance().saveEmoticonInfoInDB(emoticonList);
            if (ret == null) {
                return -1;
            } else if (ret.length <= 0 || ret[0] <= 0) {
                return -1;
            }
        }

        if (info.getDeleteImagesCount() > 0) {
            List<Akeychat.FavouriteImageInfo> deleteEmoticonList = info.getDeleteImagesList();
            if (deleteEmoticonList == null) {
                Log.w(logTag, "deleteEmoticonList is null sync failed");
                return -1;
            }
            List<String> deleteIdList = new ArrayList<>();
            for (Akeychat.FavouriteImageInfo deleteEmoticon : deleteEmoticonList) {
                deleteIdList.add(deleteEmoticon.getId());
            }
            EmoticonManager.Companion.getInstance().deleteEmoticonInfofromDB(deleteIdList);
        }

        updateEmoticonListSyncInfo(info.getVersioncode());
        return 0;

    }

    /**
     * Sends the given slot map and applies the favourite-image part of the reply. The apply result
     * is ignored, and -1 is returned only when the request fails.
     */
    public int syncEmoticonListInfo(SparseArray<Long> map) {
        AllInfoSyncIq syncAllReq = SyncManager.getSingleton().getSyncInfoResponse(map);
        if (syncAllReq == null) {
            return -1;
        }
        Akeychat.FavouriteImagesSyncResponse info = syncAllReq.getmAllSyncResponse().getFavouriteImagesSyncResponse();
        SyncManager.getSingleton().syncEmoticonInfo(info);
        return 0;
    }

    /**
     * Applies a friend-list delta in four stages: additions, deletions in the newer form that can
     * carry a server id, deletions as plain usernames, and updates. It then stores the version and
     * posts FriendsListSyncedEvent. A deleted friend who still shares a group with the user is
     * kept as a stranger. Returns -1 for a null response or list, otherwise 0.
     */
    public int syncFriendsListInfo(Akeychat.FriendsSyncResponse data) {
        if (data == null) {
            return -1;
        }
        List<Akeychat.UserPublicSyncResponse> newFriends = data.getAddFriendsList();
        if (newFriends == null) {
            Log.w(logTag, "newFriends is null sync failed");
            return -1;
        }
        for (int index = 0; index < newFriends.size(); index++) {
            Akeychat.UserPublicSyncResponse friend = newFriends.get(index);
            // 小助手账号不作为好友保存
            if(friend.getUsername().equals("u10000000000")){
                Log.w(logTag, "akey assistant in user list,ignore it");
                continue;
            }
            User user = UserManager.getInstance().generateAFriend(friend);
            if (user != null) {
                Log.i(logTag, "add one friend:" + user.getName() + ",his ver:" + user.getVersionCode());
                // For each added friend, pending add requests for its JID are refreshed before the
                // user is put into memory and saved directly.
                NotifyManager.getInstance().refreshAddRequestAfterSubscribed(user.getJID());
                UserManager.getInstance().addOneUserIntoContacters(user);
                UserManager.getInstance().saveOrUpdateUserInDBWithoutWorker(user);
            }
        }
        if (data.getDeleteFriendsNewCount() > 0) {
            List<Akeychat.DeleteFriendInfo> deleteFriends = data.getDeleteFriendsNewList();
            if (deleteFriends == null) {
                Log.w(logTag, "deleteFriends is null sync failed");
                return -1;
            }
            Log.i(logTag, "will delete friends count:" + deleteFriends.size());
            Map<String, User> deleteUsers = new HashMap<>();
            List<String> deleteNames = new ArrayList<>();
            for (Akeychat.DeleteFriendInfo item : deleteFriends
            ) {
                String username;
                // A friend on another server is keyed as name + "#" + serverId. For example, user
                // "u1" on server "s2", when the current server's id is not "s2", becomes "u1#s2".
                // Without serverId, or when it equals the current server's id, the bare username is used.
                if (item.hasServerId() && !AppConfigManager.getInstance().getServerId().equals(item.getServerId())) {
                    username = item.getUsername() + "#" + item.getServerId();
                } else {
                    username = item.getUsername();
                }
                // Only friends who share no group are looked up before deletion. Every name is
                // removed from memory and queued for the batch delete.
                if (!GroupManager.getInstance().isSomeBodyInGroups(username)) {
                    User user = UserManager.getInstance().getUserInfoByName(username);
                    deleteUsers.put(user.getName(), user);
                }
                deleteNames.add(username);
                UserManager.getInstance().removeUserFromRAM(username);
            }
            List<User> strangers = new ArrayList<>();
            // After the batch delete, names that still appear in some group become strangers. Each
            // uses the contact if it is still found, otherwise a fresh lookup from the server,
            // otherwise a bare User holding only name and JID. They are added to memory and saved
            // together.
            UserManager.getInstance().batchDeleteLocalUsers(deleteNames);
            List<String> jids = new ArrayList<>(deleteNames.size());
            for (String item : deleteNames
            ) {
                User user = UserManager.getInstance().getContacterByUserName(item);
                if (GroupManager.getInstance().isSomeBodyInGroups(item)) {
                    if (user == null) {
                        user = UserManager.getInstance().getOneStrangerFormServer(item);
                        if (user == null) {
                            user = new User();
                            user.setName(item);
                            user.setJID(StringUtils.getJidByName(item));
                        }
                    }
                    UserManager.getInstance().addOneStrangerIntoRam(user);
                    strangers.add(user);
                }
                jids.add(StringUtils.getJidByName(item));
            }
            UserManager.getInstance().batchSaveStrangerWithoutWorker(strangers);
            deleteUsers.clear();
        }
        // The older delete form lists plain usernames and is handled the same way, without
        // server-id keys.
        if (data.getDeleteFriendsCount() > 0) {
            List<String> deleteFriends = data.getDeleteFriendsList();
            if (deleteFriends == null) {
                Log.w(logTag, "deleteFriends is null sync failed");
                return -1;
            }
            Log.i(logTag, "will delete friends count:" + deleteFriends.size());
            Map<String, User> deleteUsers = new HashMap<>();
            for (String item : deleteFriends
            ) {
                if (!GroupManager.getInstance().isSomeBodyInGroups(item)) {
                    User user = UserManager.getInstance().getUserInfoByName(item);
                    deleteUsers.put(user.getName(), user);
                }
                UserManager.getInstance().removeUserFromRAM(item);
            }
            List<User> strangers = new ArrayList<>();
            UserManager.getInstance().batchDeleteLocalUsers(deleteFriends);
            List<String> jids = new ArrayList<>(deleteFriends.size());
            for (String item : deleteFriends
            ) {
                User user = UserManager.getInstance().getContacterByUserName(item);
                if (GroupManager.getInstance().isSomeBodyInGroups(item)) {
                    if (user == null) {
                        user = UserManager.getInstance().getOneStrangerFormServer(item);
                        if (user == null) {
                            user = new User();
                            user.setName(item);
                            user.setJID(StringUtils.getJidByName(item));
                        }
                    }
                    UserManager.getInstance().addOneStrangerIntoRam(user);
                    strangers.add(user);
                }
                jids.add(StringUtils.getJidByName(item));
            }
            UserManager.getInstance().batchSaveStrangerWithoutWorker(strangers);
            deleteUsers.clear();
        }
        // Updates are rebuilt from the server entry and written to the database. Unlike additions,
        // they are not passed to addOneUserIntoContacters here.
        if (data.getUpdateFriendsCount() > 0) {
            List<Akeychat.UserPublicSyncResponse> updateFriends = data.getUpdateFriendsList();
            if (updateFriends == null) {
                Log.w(logTag, "deleteFriends is null sync failed");
                return -1;
            }
            for (int index = 0; index < updateFriends.size(); index++) {
                Akeychat.UserPublicSyncResponse friend = updateFriends.get(index);
                User user = UserManager.getInstance().generateAFriend(friend);
                if (user != null) {
                    Log.i(logTag, "update a friend," + friend.getUsername());
                    UserManager.getInstance().saveOrUpdateUserInDBWithoutWorker(user);
                }
            }
        }
        Log.i(logTag, "current friends list version code:" + data.getVersioncode());
        // The version is stored whichever stages ran, and the event is posted after it.
        SyncManager.getSingleton().updateFriendsListSyncInfo(data.getVersioncode());
        EventBus.getDefault().post(new FriendsListSyncedEvent());
        return 0;
    }

    /**
     * Applies all present private fields, then stores the response's version under
     * my_private_info. Returns -1 only for null.
     */
    public int syncMyPrivateInfo(Akeychat.UserPrivateSyncResponse data) {
        if (data == null) {
            Log.w(logTag, "sync-pri-info response is null");
            return -1;
        }
        generateUserMePrivateInfoSyncResponse(data);
        updateSyncInfo("my_private_info", data.getVersioncode());
        return 0;
    }

    /**
     * Builds the user from the response, makes it the current user, posts UserQueryStanza and
     * stores the user's version. Returns -1 for a null response or when no user could be built.
     */
    public int syncMyPublicInfo(Akeychat.UserPublicSyncResponse data) {
        if (data == null) {
            return -1;
        }
        User user = UserManager.getInstance().generateUserMePublicInfoBySyncResponse(data);
        if (user == null) {
            return -1;
        }
        UserManager.getInstance().setUserMe(user);
        EventBus.getDefault().post(new UserQueryStanza());
        updateSyncInfo("my_public_info", user.getVersionCode());
        return 0;
    }

    /**
     * Applies a role delta: added and updated roles are built, saved and put into memory, and
     * deleted ids are removed from memory and the database. applyResult becomes false when a role
     * cannot be built or its save returns a row id of 0 or less. The version is stored only if
     * every role succeeded, so a partial failure requests the same delta again. Returns 0 either
     * way, and -1 only for a null response or list.
     */
    public int syncRoleInfo(Akeychat.RolesSyncResponse data) {
        if (data == null) {
            return -1;
        }
        boolean applyResult = true;
        Log.debug(logTag, "syncRoleInfo response is "+data);
        if (data.getAddRolesCount() > 0) {
            List<Akeychat.RoleSyncResponse> newRoles = data.getAddRolesList();
            if (newRoles == null) {
                Log.w(logTag, "addRolesList is null sync failed");
                return -1;
            }
             for (int index = 0; index < newRoles.size(); index++) {
                 Akeychat.RoleSyncResponse role = newRoles.get(index);
                 Role newrole = RoleManager.getInstance().generateARole(role);
                 if (newrole == null) {
                     applyResult = false;
                 } else {
                     long t = RoleManager.getInstance().saveOrUpdateRoleInDBWithoutWorker(newrole);
                     // &= makes a single failure stick: true & (0 > 0) gives false, and no later
                     // success sets it back to true.
                     applyResult &= t > 0;
                     RoleManager.getInstance().addRoleToRam(newrole);
                 }
             }
        }

        if (data.getDeleteRolesCount() > 0) {
            ProtocolStringList deleteRoles = data.getDeleteRolesList();
            if (deleteRoles == null) {
                Log.w(logTag, "deleteRolesList is null sync failed");
                return -1;
            }
            // Roles are removed from memory first, then deleted from the database in one batch.
            RoleManager.getInstance().removeLocalRoles(deleteRoles);
            RoleManager.getInstance().batchDeleteLocalRoles(deleteRoles);
        }
        if (data.getUpdateRolesCount() > 0) {
            List<Akeychat.RoleSyncResponse> updateRoles = data.getUpdateRolesList();
            if (updateRoles == null) {
                Log.w(logTag, "updateRolesList is null sync failed");
                return -1;
            }
            for (Akeychat.RoleSyncResponse item : updateRoles
            ) {
                Role newrole = RoleManager.getInstance().upDateARole(item);
                if (newrole == null) {
                    applyResult = false;
                } else {
                    long t = RoleManager.getInstance().saveOrUpdateRoleInDBWithoutWorker(newrole);
                    applyResult &= t > 0;
                    RoleManager.getInstance().addRoleToRam(newrole);
                }
            }

        }
        if (applyResult) {
            updateRoleListSyncInfo(data.getVersioncode());
        }else {
            Log.i(logTag, "syncRoleInfo failed");
        }
        return 0;
    }

    /**
     * Sends the given slot map and applies the role part of the reply. The apply result is
     * ignored, and -1 is returned only when the request fails.
     */
    public int syncRoleListInfo(SparseArray<Long> map) {
        AllInfoSyncIq syncAllReq = SyncManager.getSingleton().getSyncInfoResponse(map);
        if (syncAllReq == null) {
            return -1;
        }
        Akeychat.RolesSyncResponse info = syncAllReq.getmAllSyncResponse().getRolesSyncResponse();
        SyncManager.getSingleton().syncRoleInfo(info);
        return 0;
    }

    /**
     * Applies a server-list delta: additions are saved and put into memory, updates are merged
     * onto the in-memory entry, and deletions are removed by id. The version is then stored
     * through AppConfigManager. Always returns 0.
     */
    public int syncServerSyncResult(Akeychat.ServersSyncResponseV2 data2){
        if (data2.getAddServersCount() > 0) {
            ArrayList<ContentValues> contentValue = new ArrayList<>();
            List<Akeychat.ServerSyncResponseV2> serversList = data2.getAddServersList();
            for (Akeychat.ServerSyncResponseV2 item : serversList) {
                contentValue.add(AppConfigManager.getInstance().generateServerInfoContentValues(item));
                AppConfigManager.getInstance().addServerIntoRAM(item);
            }
            AppConfigManager.getInstance().saveServerContentValues(contentValue);
        }
        if (data2.getUpdateServersCount() > 0) {
            List<String[]> ids = new ArrayList<>();
            ArrayList<ContentValues> contentValue = new ArrayList<>();
            // Updates need the local entry, so ids not found in memory are logged and skipped.
            ConcurrentHashMap<String, Akeychat.ServerSyncResponseV2> servers    = AppConfigManager.getInstance().getBundServers();
            for (Akeychat.ServerSyncResponseV2 item : data2.getUpdateServersList()) {
                Akeychat.ServerSyncResponseV2 localData = servers.get(item.getId());
                if (localData == null) {
                    Log.i(logTag, "getUpdateServersList local not exit,id is " + item.getId());
                } else {
                    // 未下发的字段沿用本地数据
                    Akeychat.ServerSyncResponseV2.Builder server = Akeychat.ServerSyncResponseV2.newBuilder();
                    if (item.hasIsDelete()) server.setIsDelete(item.getIsDelete());
                    else server.setIsDelete(localData.getIsDelete());

                    if (item.hasAllowOtherAddFriend())
                        server.setAllowOtherAddFriend(item.getAllowOtherAddFriend());
                    else server.setAllowOtherAddFriend(localData.getAllowOtherAddFriend());

                    if (item.hasAllowSelfAddFriend())
                        server.setAllowSelfAddFriend(item.getAllowSelfAddFriend());
                    else server.setAllowSelfAddFriend(localData.getAllowSelfAddFriend());

                    if (item.hasDomain()) server.setDomain(item.getDomain());
                    else
                        server.setDomain(localData.getDomain());

                    if (item.hasId()) server.setId(item.getId());
                    else server.setId(localData.getId());
                    // The rebuilt entry carries only these five fields, each taken from the update
                    // when present and from the local entry otherwise. For example, an update
                    // holding only a domain keeps the local flags and id.
                    Akeychat.ServerSyncResponseV2 newServer = server.build();
                    AppConfigManager.getInstance().addServerIntoRAM(newServer);
                    ids.add(new String[]{newServer.getId()});
                    contentValue.add(AppConfigManager.getInstance().generateServerInfoContentValues(newServer));
                }

            }
            // ids holds one single-element array per row, paired by index with contentValue.
            AppConfigManager.getInstance().updateServerContentValues(contentValue,ids);
        }
        if(data2.getDeleteServersCount()>0){
            List<String> deleteServerIds = new ArrayList<>();
            List<Akeychat.ServerSyncResponseV2> serversList = data2.getDeleteServersList();
            for(Akeychat.ServerSyncResponseV2  item : serversList){
                deleteServerIds.add(item.getId());
                AppConfigManager.getInstance().removeServerFromRAM(item.getId());
            }
            AppConfigManager.getInstance().deleteServerByIds(deleteServerIds);
        }
        // Runs even when all three lists were empty, so the version still advances.
        AppConfigManager.getInstance().updateServerVersionCode(data2.getVersioncode());
        return 0;
    }
    /**
     * Applies the same add, merge-update and delete steps as syncServerSyncResult, but to a server
     * presence message instead of a sync response. Always returns 0.
     */
    public int upDateServerSyncResult(Akeychat.ServerPresenceMessageV2 data){
        Log.i(logTag,"upDateServerSyncResult is "+data.toString());

        if (data.getAddServersCount() > 0) {
            ArrayList<ContentValues> contentValue = new ArrayList<>();
            List<Akeychat.ServerSyncResponseV2> serversList = data.getAddServersList();
            for (Akeychat.ServerSyncResponseV2 item : serversList) {
                contentValue.add(AppConfigManager.getInstance().generateServerInfoContentValues(item));
                AppConfigManager.getInstance().addServerIntoRAM(item);
            }
            AppConfigManager.getInstance().saveServerContentValues(contentValue);
        }
        if (data.getUpdateServersCount() > 0) {
            List<String[]> ids = new ArrayList<>();
            ArrayList<ContentValues> contentValue = new ArrayList<>();
            ConcurrentHashMap<String, Akeychat.ServerSyncResponseV2> servers    = AppConfigManager.getInstance().getBundServers();
            for (Akeychat.ServerSyncResponseV2 item : data.getUpdateServersList()) {
                Akeychat.ServerSyncResponseV2 localData = servers.get(item.getId());
                if (localData == null) {
                    Log.i(logTag, "getUpdateServersList local not exit,id is " + item.getId());
                } else {
                    // 未下发的字段沿用本地数据
                    Akeychat.ServerSyncResponseV2.Builder server = Akeychat.ServerSyncResponseV2.newBuilder();
                    if (item.hasIsDelete()) server.setIsDelete(item.getIsDelete());
                    else server.setIsDelete(localData.getIsDelete());

                    if (item.hasAllowOtherAddFriend())
                        server.setAllowOtherAddFriend(item.getAllowOtherAddFriend());
                    else server.setAllowOtherAddFriend(localData.getAllowOtherAddFriend());

                    if (item.hasAllowSelfAddFriend())
                        server.setAllowSelfAddFriend(item.getAllowSelfAddFriend());
                    else server.setAllowSelfAddFriend(localData.getAllowSelfAddFriend());

                    if (item.hasDomain()) server.setDomain(item.getDomain());
                    else
                        server.setDomain(localData.getDomain());

                    if (item.hasId()) server.setId(item.getId());
                    else server.setId(localData.getId());
                    Akeychat.ServerSyncResponseV2 newServer = server.build();
                    AppConfigManager.getInstance().addServerIntoRAM(newServer);
                    ids.add(new String[]{newServer.getId()});
                    contentValue.add(AppConfigManager.getInstance().generateServerInfoContentValues(newServer));
                }

            }
            AppConfigManager.getInstance().updateServerContentValues(contentValue,ids);
        }
        if(data.getDeleteServersCount()>0){
            List<String> deleteServerIds = new ArrayList<>();
            List<Akeychat.ServerSyncResponseV2> serversList = data.getDeleteServersList();
            for(Akeychat.ServerSyncResponseV2  item : serversList){
                deleteServerIds.add(item.getId());
                AppConfigManager.getInstance().removeServerFromRAM(item.getId());
            }
            AppConfigManager.getInstance().deleteServerByIds(deleteServerIds);
        }
        AppConfigManager.getInstance().updateServerVersionCode(data.getVersioncode());
        return 0;
    }

    /**
     * Writes the last check time under key check_sync in simple_data, updating the row if it
     * exists and inserting it otherwise. Returns the updated row count or the row id from the
     * insert.
     */
    public long updateCheckTimeIntoDatabase(long time) {
        ContentValues values = new ContentValues();
        values.put("key", "check_sync");
        values.put("value", time);
        if (getDbHelper().isExistsByField("simple_data", "key", "check_sync")) {
            return getDbHelper().update("simple_data", values, "key=?", new String[]{"check_sync"});
        } else {
            return getDbHelper().insert("simple_data", values);
        }
    }

    public void updateEmoticonListSyncInfo(long verCode) {
        updateSyncInfo("global_emoticon", verCode);
    }

    public void updateFriendsListSyncInfo(long verCode) {
        updateSyncInfo("friends_list", verCode);
    }

    public void updateRoleListSyncInfo(long verCode) {
        updateSyncInfo("global_roles", verCode);
    }

    /**
     * Writes the feedback time under key sync_feedback in simple_data, updating the row if it
     * exists and inserting it otherwise. Returns the updated row count or the new row id.
     */
    public long updateSyncFeedbackIntoDatabase(long time) {
        ContentValues values = new ContentValues();
        values.put("key", "sync_feedback");
        values.put("value", time);
        if (getDbHelper().isExistsByField("simple_data", "key", "sync_feedback")) {
            return getDbHelper().update("simple_data", values, "key=?", new String[]{"sync_feedback"});
        } else {
            return getDbHelper().insert("simple_data", values);
        }
    }

    /**
     * Stores a type's version without ever lowering it. An existing row is updated only when its
     * stored value is below verCode: stored 5 with new 7 updates, while stored 9 with new 7 leaves
     * 9. A missing row is inserted with verCode.
     */
    public void updateSyncInfo(String type, long verCode) {
        ContentValues values = new ContentValues();
        values.put("sync_ver_code", verCode);
        {
            if (getDbHelper().isExistsByField("sync_info", "sync_type", type)) {
                // 只在新版本号更大时更新
                getDbHelper().update("sync_info", values, "sync_type=? and sync_ver_code<" + verCode, new String[]{type});
            } else {
                values.put("sync_type", type);
                getDbHelper().insert("sync_info", values);
            }
        }
    }

    /**
     * Compares an announced remote version with the stored one using the same one-ahead rule as
     * syncChannelListInfo; remote 4 with local 3 returns 0 without a request. Otherwise it fetches
     * and applies private info, logs the result and returns 0. Returns -1 when the lookup or the
     * request fails.
     */
    public int syncMyPrivateInfo(long verCode) {
        ArrayList<String> types = new ArrayList<String>();
        types.add("my_private_info");
        SparseArray<Long> map = getSyncInfoVersionCode(types);
        if (map == null) {
            return -1;
        }
        long val = map.get(map.keyAt(0));
        Log.w(logTag, "remote ver code:" + verCode + ",local ver code:" + val);
        if (((verCode - 1) <= val)) {
            return 0;
        }
        AllInfoSyncIq syncAllReq = SyncManager.getSingleton().getSyncInfoResponse(map);
        if (syncAllReq == null) {
            return -1;
        }
        Akeychat.UserPrivateSyncResponse privateSyncResponse = syncAllReq.getmAllSyncResponse().getUserPrivateSyncResponse();
        int ret = SyncManager.getSingleton().syncMyPrivateInfo(privateSyncResponse);
        Log.i(logTag, "check sync my pri info ret:" + ret);
        return 0;
    }

    /**
     * Uses the same version gate for the friend list. When a fetch happens, the delta goes to
     * syncFriendsListInfo, whose result is ignored. Returns -1 only when the lookup or the request
     * fails.
     */
    public int syncFriendsListInfo(long verCode) {
        ArrayList<String> types = new ArrayList<String>();
        types.add("friends_list");
        SparseArray<Long> map = getSyncInfoVersionCode(types);
        if (map == null) {
            return -1;
        }
        long val = map.get(map.keyAt(0));
        Log.w(logTag, "remote ver code:" + verCode + ",local ver code:" + val);
        if (((verCode - 1) <= val)) {
            return 0;
        }
        AllInfoSyncIq syncAllReq = SyncManager.getSingleton().getSyncInfoResponse(map);
        if (syncAllReq == null) {
            return -1;
        }
        Akeychat.FriendsSyncResponse info = syncAllReq.getmAllSyncResponse().getFriendsSyncResponse();
        SyncManager.getSingleton().syncFriendsListInfo(info);
        return 0;
    }
}
