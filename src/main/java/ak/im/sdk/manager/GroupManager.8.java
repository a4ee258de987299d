package ak.im.sdk.manager;

import ak.db.DbHelper;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import im.utils.Log;
import im.utils.StringUtils;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import fc.z;

import event.TransferGroupOwnerEvent;
import event.TransferGroupOwnerResultEvent;
import res.StringRes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import app.xmpp.iq.AllInfoSyncIq;
import app.xmpp.iq.ErrorTextParser;
import app.xmpp.iq.UpdateGroupInfoIQ;

/**
 * Keeps the local groups in memory and in the database in step with the server.
 */
public class GroupManager {
    /**
     * sqLiteOpenHelper instance
     */
    private static DbHelper dbHelper;

    /**
     * 存放投票结构的map
     */
    private ConcurrentHashMap<Long, Akeychat.MucVoteInfo> voteInfoMap;

    /**
     * 根据GroupUpdateInfo更新群组信息
     *
     * @param group      群组信息对象
     * @param updateInfo 群组更新信息
     * @return 是否更新DB
     */
    public boolean updateGroupByMucRoomUpdateInfo(Group group, Akeychat.MucRoomUpdateInfo updateInfo) {
        // The return value only tells the caller whether to persist. Some fields below, such as
        // the version code, the ban-speak list and forbiddenBurn, change memory without setting
        // it.
        boolean needToUpdateStorage = false;
        if (updateInfo == null || group == null) {
            Log.w("GroupManager", "some var is null:" + group);
            return false;
        }

        // The version code is applied whenever it is present, but it does not by itself mark
        // storage for update.
        if (updateInfo.hasVersioncode()) {
            group.setmVersionCode(updateInfo.getVersioncode());
        }
        if (updateInfo.hasSubject()) {
            needToUpdateStorage = true;
            group.setNickName(updateInfo.getSubject());
        }
        if (updateInfo.hasOwner()) {
            String oldOwner = group.getOwner();
            String newOwner = updateInfo.getOwner();
            // A non-empty owner field that matches the current owner changes nothing.
            if (!newOwner.equals(oldOwner)) {
                //owner changed
                needToUpdateStorage = true;
                group.setOwner(newOwner);
            }
        }
        if (updateInfo.hasNews()) {
            group.setNews(updateInfo.getNews());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasSecurity()) {
            group.setSecurity(updateInfo.getSecurity());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasAvatarUrl()) {
            group.setAvatarUrl(updateInfo.getAvatarUrl());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasOnlyOwnerVoice()) {
            group.setOnlyOwnerVoice(updateInfo.getOnlyOwnerVoice());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasOnlyAudio()) {
            group.setOnlyAudio(updateInfo.getOnlyAudio());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasAkeyid()) {
            group.setAkeyId(updateInfo.getAkeyid());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasAkeyidsearch()) {
            group.setAllowSearchByAkeyId(updateInfo.getAkeyidsearch());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasScreenshotPunish()) {
            group.setScreenShotPunish(updateInfo.getScreenshotPunish());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasReadonlyScreenshotPunish()) {
            group.setReadScreenShotPunish(updateInfo.getReadonlyScreenshotPunish());
            needToUpdateStorage = true;
        }

        List<Akeychat.MucMemberUpdateInfo> memberUpdateInfos = updateInfo.getMemberinfolistList();
        if (memberUpdateInfos != null) {
            // Each update entry is applied in order: additions, then deletions, then nickname
            // changes. A name that is both added and deleted in one entry ends up removed. Any
            // entry at all, even an empty one, marks storage for update.
            for (Akeychat.MucMemberUpdateInfo updatez : memberUpdateInfos) {
                ConcurrentHashMap<String, GroupUser> gMemberMap = group.getMemberMap();
                //handle add nes
                List<Akeychat.MucMemberInfo> addMucMemberInfos = updatez.getAddMucMembersList();
                if (addMucMemberInfos != null && addMucMemberInfos.size() > 0) {
                    String temp;
                    for (Akeychat.MucMemberInfo nes : addMucMemberInfos) {
                        temp = nes.getUsername();
                        // An unknown user is created as a stranger from the name alone and cached,
                        // so every member in the map always has a User behind it.
                        User strangerInfo = UserManager.getInstance().getUserInfoByName(temp);
                        if (strangerInfo == null) {
                            Log.w("GroupManager", "user is null,update group member excp:" + temp);
                            strangerInfo = new User();
                            strangerInfo.setName(temp);
                            strangerInfo.setJID(StringUtils.getJidByName(temp));
                            UserManager.getInstance().addOneStrangerIntoRam(strangerInfo);
                        }
                        GroupUser guser = new GroupUser(strangerInfo);
                        String nickname = nes.getNickname();
                        // An existing entry for the same name is replaced by a fresh GroupUser, so
                        // any nickname held on the old one is lost.
                        gMemberMap.put(temp, guser);
                    }
                }
                //handle deletes
                List<String> deleteMucMembersList = updatez.getDeleteMucMembersList();
                if (deleteMucMembersList != null && deleteMucMembersList.size() > 0) {
                    for (String dels : deleteMucMembersList) {
                        gMemberMap.remove(dels);
                    }
                }
                //handle update nickname
                List<Akeychat.MucMemberInfo> updateMucMemberInfos = updatez.getUpdateMucMembersList();
                if (updateMucMemberInfos != null && updateMucMemberInfos.size() > 0) {
                    String proposer;
                    for (Akeychat.MucMemberInfo up : updateMucMemberInfos) {
                        proposer = up.getUsername();
                        // A nickname change for someone who is not in the member map is logged and
                        // skipped.
                        GroupUser guser = gMemberMap.get(proposer);
                        if (up.hasNickname()) {
                            if (guser != null) {
                                guser.setmNickname(up.getNickname());
                            } else {
                                Log.w("GroupManager", "some err happen,g user is null,update nickname failed:" + guser);
                            }
                        }
                    }
                }
                needToUpdateStorage = true;
            }
        }
        if (updateInfo.hasIsPublic()) {
            group.setPubilcGroup(updateInfo.getIsPublic());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasMemberSendTopMessage()) {
            // The server flag means "members may post top messages", while the local field means
            // "forbidden", so it is inverted. The "black_board" key below does the same.
            group.setForbiddenBlackBoard(!updateInfo.getMemberSendTopMessage());//注意取反
            needToUpdateStorage = true;
        }
        // The presence of this flag means "replace the manager set". The map is cleared first and
        // refilled from the list only when the flag is false. This runs after the member changes
        // above, so managers added in this same update are already in the member map. Names that
        // are not members are logged and dropped.
        if (updateInfo.hasEmptyMucroomManagers()) {
            group.getmGroupManagerMap().clear();
            if (updateInfo.getEmptyMucroomManagers()) {
                //empty manager
            } else {
                List<String> mucroomManagersList = updateInfo.getMucroomManagersList();
                GroupUser guser;
                for (String proposer : mucroomManagersList) {
                    guser = group.getMemberByName(proposer);
                    if (guser != null) {
                        group.getmGroupManagerMap().put(proposer, guser);
                    } else {
                        Log.e("GroupManager", "the manager " + proposer + " is not the member of the group");
                    }
                }
            }
            needToUpdateStorage = true;
        }
        if (updateInfo.hasAutoRequestAgree()) {
            group.setAllowJoinDirect(updateInfo.getAutoRequestAgree());
            needToUpdateStorage = true;
        }

        if (updateInfo.hasRemoteDestroyAllowed()) {
            group.setAllowRemoteDestroy(updateInfo.getRemoteDestroyAllowed());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasMemberHide()) {
            group.setMemberHide(updateInfo.getMemberHide());
            needToUpdateStorage = true;
        }
        // A non-empty list replaces the banned set, but an empty repeated field cannot express
        // "clear". That case is handled by the separate flag below, which runs afterwards, so it
        // wins if both are present. Neither branch sets needToUpdateStorage.
        if (updateInfo.getBanSpeakMembersCount() > 0) {
            group.setBanSpeakMembers(updateInfo.getBanSpeakMembersList());
        }
        if (updateInfo.hasBanViewMemberInfo()) {
            group.setForbiddenCheckMemInfo(updateInfo.getBanViewMemberInfo());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasEmptyBanSpeakMembers() && updateInfo.getEmptyBanSpeakMembers()) {
            group.setBanSpeakMembers(new ArrayList<>());
        }
        if (updateInfo.hasForbiddenBurn()) {
            group.setForbiddenBurn(updateInfo.getForbiddenBurn());
        }
        if (updateInfo.hasGroupInfoProhibited()) {
            group.setProhibitedGroupInfo(updateInfo.getGroupInfoProhibited());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasAllowMembersVote()) {
            group.setAllowMembersVote(updateInfo.getAllowMembersVote());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasForbidModGroupNickname()) {
            group.setProhibitedNickname(updateInfo.getForbidModGroupNickname());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasSignInAuto()) {
            group.setAutoOfSign(updateInfo.getSignInAuto());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasSignInPublic()) {
            group.setPublicOfSign(updateInfo.getSignInPublic());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasSignInSwitch()) {
            group.setOpenOfSign(updateInfo.getSignInSwitch());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasSignInMessage()) {
            group.setPasswordOfSign(updateInfo.getSignInMessage());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasLeaveGroupRemind()) {
            group.setLeaveGroupRemind(updateInfo.getLeaveGroupRemind());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasAllowMembersSendCards()) {
            group.setAllowSendCard(updateInfo.getAllowMembersSendCards());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasSendMessageLimit()) {
            // The enum's wire number is stored, not the enum itself.
            group.setSpeakFrenquency(updateInfo.getSendMessageLimit().getNumber());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasGroupMessageStoreDay()) {
            group.setGroupMessageStoreDay(updateInfo.getGroupMessageStoreDay());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasAllowMembersVoip()) {
            group.setGroupMuc(updateInfo.getAllowMembersVoip());
            needToUpdateStorage = true;
        }
        return needToUpdateStorage;
    }

    /**
     * Sends the changed group properties to the server and applies them locally on success.
     */
    public String updateGroupInfoToServer(Group group, String[] keys, String[] values) {
        // keys and values are parallel arrays. values must be at least as long as keys, and one
        // longer for each pair-style key.
        int k_len = keys.length;
        UpdateGroupInfoIQ request = new UpdateGroupInfoIQ(group.getSimpleName(), keys, values);
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        StanzaFilter responseFilter = new StanzaIdFilter(request.getStanzaId());
        StanzaCollector packetCollector = connection.createStanzaCollector(responseFilter);
        IQ response = null;
        UpdateGroupInfoIQ getGroupInfoResp = null;

        try {
            connection.sendStanza(request);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when update group info .");
            // The possible results are "success", "failed", null, the server's error text, or a
            // localized network-failure message when no reply arrives.
            return "failed";
        }
        try {
            // nextResult gives null on timeout, which ends up in the "no resp" branch below. A
            // reply that is not an UpdateGroupInfoIQ raises ClassCastException in the cast that
            // follows.
            response = packetCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            getGroupInfoResp = (UpdateGroupInfoIQ) response;
            // The collector is cancelled here only after a reply has been read and cast.
            packetCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when parse update group info result");
            XMPPError error = null;
            if (response != null) {
                error = response.getError();
            }
            // Only a reply of the wrong type is mined for error text. When that text is JSON, its
            // "description" is returned. When it is not JSON, the raw text is returned. Every
            // other exception returns null.
            if (e instanceof ClassCastException) {
                if (error != null) {
                    String result = null;
                    try {
                        result = ErrorTextParser.parseErrorText(response.getChildElementXML().toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject resultObj = JSON.parseObject(result);
                            if (resultObj != null) {
                                return resultObj.getString("description");
                            } else {
                                return null;
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            return result;
                        }
                    } else {
                        return null;
                    }
                } else {
                    Log.w("GroupManager", "unknown error happened-update-group");
                }
            }
            return null;
        }

        // No reply within the default timeout is reported as a network failure, not as null.
        if (getGroupInfoResp == null) {
            Log.w("GroupManager", "encounter excp (no resp) when send update group info  message");
            return StringUtils.getStrByResId(StringRes.net_err_op_failed);
        } else {
            if (getGroupInfoResp.getError() == null) {
                // The same key list is passed to the database update, so that only these columns
                // are written.
                org.json.JSONArray keyArr = new org.json.JSONArray();
                for (int i = 0; i < keys.length; i++) {
                    keyArr.put(keys[i]);
                }
                Akeychat.MucRoomSetPropertiesResponse result = getGroupInfoResp.getmUpdateResult();
                // A return code of 0 is the only success. Any other code falls through to
                // "failed".
                if (result.getResult().getReturnCode() == 0) {
                    long sertVersionCode = result.getVersioncode();
                    long mucGroupVersionCode = result.getListversioncode();
                    Log.i("GroupManager", "update group info,local ver-code:" + group.getmVersionCode() + ",remote-ver-code:" + sertVersionCode);
                    // The server bumps the version once for this change, so a gap of more than one
                    // means another client changed the group as well. For example, local 10 and
                    // server 12 trigger a full list sync instead of applying only these keys,
                    // while local 10 and server 11 apply the keys locally.
                    if (group.getmVersionCode() < sertVersionCode - 1) {
                        //have modify in other platform,sync groups list
                        sertVersionCode = syncGroupsListInfo(mucGroupVersionCode);
                        Log.i("GroupManager", "sync all ret:" + sertVersionCode);
                    } else {
                        // If the server version is not newer (equal or lower), nothing is applied
                        // or stored, but the call still reports "success".
                        if (sertVersionCode > group.getmVersionCode()) {
                            //first update local memory
                            group.setmVersionCode(sertVersionCode);
                            // Memory is updated before the database, which is written from the
                            // group object.
                            for (int i = 0; i < k_len; i++) {
                                String key = keys[i];
                                if ("subject".equals(key)) {
                                    group.setNickName(values[i]);
                                } else if ("news".equals(key)) {
                                    group.setNews(values[i]);
                                } else if ("security".equals(key)) {
                                    group.setSecurity(Boolean.parseBoolean(values[i]));
                                } else if ("avatarUrl".equals(key)) {
                                    group.setAvatarUrl(values[i]);
                                } else if ("only_owner_voice".equals(key)) {
                                    group.setOnlyOwnerVoice(Boolean.parseBoolean(values[i]));
                                } else if ("only_audio".equals(key)) {
                                    group.setOnlyAudio(Boolean.parseBoolean(values[i]));
                                } else if ("akeyid".equals(key)) {
                                    group.setAkeyId(values[i]);
                                } else if ("akeyidsearchswitch".equals(key)) {
                                    group.setAllowSearchByAkeyId(Boolean.parseBoolean(values[i]));
                                } else if ("screenshot_punish".equals(key)) {
                                    group.setScreenShotPunish(Boolean.parseBoolean(values[i]));
                                } else if ("read_screenshot_punish".equals(key)) {
                                    group.setReadScreenShotPunish(Boolean.parseBoolean(values[i]));
                                } else if ("public_group".equals(key)) {
                                    group.setPubilcGroup(Boolean.parseBoolean(values[i]));
                                } else if ("black_board".equals(key)) {
                                    // Inverted for the same reason as the "member send top
                                    // message" update: the value says "allowed" and the field says
                                    // "forbidden".
                                    group.setForbiddenBlackBoard(!Boolean.parseBoolean(values[i]));
                                } else if ("group_manager".equals(key)) {
                                    // For this key, values[i] is the member name and values[i + 1]
                                    // is the true/false flag. The caller must pass one extra value
                                    // after it, or this index runs past the end of the array.
                                    boolean isManager = Boolean.parseBoolean(values[i + 1]);
                                    if (isManager) {
                                        group.getmGroupManagerMap().put(values[i], group.getMemberByName(values[i]));
                                    } else {
                                        group.getmGroupManagerMap().remove(values[i]);
                                    }
                                } else if ("join_direct".equals(key)) {
                                    group.setAllowJoinDirect(Boolean.parseBoolean(values[i]));
                                } else if ("remoteDestroyAllowed".equals(key)) {
                                    group.setAllowRemoteDestroy(Boolean.parseBoolean(values[i]));
                                } else if ("memberHide".equals(key)) {
                                    group.setMemberHide(Boolean.parseBoolean(values[i]));
                                } else if ("allow_group_muc".equals(key)) {
                                    group.setGroupMuc(Boolean.parseBoolean(values[i]));
                                } else if ("forbidden_check_mem_info".equals(key)) {
                                    group.setForbiddenCheckMemInfo(Boolean.parseBoolean(values[i]));
                                } else if ("forbidden_burn".equals(key)) {
                                    group.setForbiddenBurn(Boolean.parseBoolean(values[i]));
                                } else if ("ban_speak_mems".equals(key)) {
                                    // This uses the same pairing as "group_manager": values[i] is
                                    // the name and values[i + 1] says whether to add it to or
                                    // remove it from the ban list.
                                    boolean isBanSpeak = Boolean.parseBoolean(values[i + 1]);
                                    if (isBanSpeak) {
                                        group.getBanSpeakMembers().add(values[i]);
                                    } else {
                                        group.getBanSpeakMembers().remove(values[i]);
                                    }
                                } else if ("group_info_prohibited".equals(key)) {
                                    group.setProhibitedGroupInfo(Boolean.parseBoolean(values[i]));
                                } else if ("group_info_allow_members_vote".equals(key)) {
                                    group.setAllowMembersVote(Boolean.parseBoolean(values[i]));
                                } else if ("group_nickname_prohibited".equals(key)) {
                                    group.setProhibitedNickname(Boolean.parseBoolean(values[i]));
                                } else if ("sign_in_message".equals(key)) {
                                    group.setPasswordOfSign(values[i]);
                                } else if ("sign_in_switch".equals(key)) {
                                    group.setOpenOfSign(Boolean.parseBoolean(values[i]));
                                } else if ("sign_in_auto".equals(key)) {
                                    group.setAutoOfSign(Boolean.parseBoolean(values[i]));
                                } else if ("sign_in_public".equals(key)) {
                                    group.setPublicOfSign(Boolean.parseBoolean(values[i]));
                                } else if ("leave_group_remind".equals(key)) {
                                    group.setLeaveGroupRemind(Boolean.parseBoolean(values[i]));
                                } else if ("group_speak_frequency".equals(key)) {
                                    group.setSpeakFrenquency(Integer.valueOf(values[i]));
                                } else if ("group_message_store_day".equals(key)) {
                                    group.setGroupMessageStoreDay(Integer.valueOf(values[i]));
                                }
                            }
                            //update to db
                            updateGroupBasicInfoToDB(group, keyArr);
                            //update group list sync info
                            updateGroupsListSyncInfo(mucGroupVersionCode);
                        }
                        return "success";
                    }
                    // This is reached after a full list sync, and it reports "success" no matter
                    // what the sync returned.
                    return "success";
                } else {
                    Log.i("GroupManager", "update group-failed-check " + keys[0] + " failed");
                }
                return "failed";
            } else {
                // An error IQ that still cast to UpdateGroupInfoIQ leads to a null result.
                Log.w("GroupManager", "encounter excp (err code) when send update group info ." + getGroupInfoResp.getError().toString());
            }
            return null;
        }
    }

    /**
     * 更新群组信息
     */
    public z<String> updateGroupInfoToServerWithRx(final Group group, final String[] keys, final String[] values) {
        // The work happens in updateGroupInfoAsync, which is handed the emitter that z.create
        // supplies.
        return z.create(emitter -> GroupManager.this.updateGroupInfoAsync(group, keys, values, emitter));
    }
    /**
     * 更新群组成员、管理员信息和版本号到数据库
     */
    public void updateGroupMembersInfoInDB(Group group) {
        ContentValues values = new ContentValues();
        // Members, managers and the version code are written together, so the stored lists match
        // the stored version.
        JSONArray ids = new JSONArray(group.getMemberInfoList());
        String idStr = ids.toString();
        values.put("members_info", idStr);
        JSONArray managerList = new JSONArray(group.getManagerInfoList());
        String managers = managerList.toString();
        values.put("manager_info", managers);
        long mVersionCode = group.getmVersionCode();
        values.put("ver_code", mVersionCode);
        update("groups", values, "group_simplename=?", new String[]{group.getSimpleName()});
    }

    public void updateGroupPushStatus(boolean status, Group group) {
        ContentValues values = new ContentValues();
        // The status is stored as the text "true" or "false".
        values.put("push_status", "" + status);
        if (dbHelper == null) {
            Log.w("GroupManager", "updateGroup mDBHelper id null");
            return;
        }
        // This matches on group_name, not group_simplename. A group with no row gets a new row
        // holding only push_status.
        if (dbHelper.isExistsByField("groups", "group_name", group.getName()))
            dbHelper.update("groups", values, "group_name=?", new String[]{group.getName()});
        else
            dbHelper.insert("groups", values);
    }
    public void updateGroupSignInfoInDB(Group group) {
        ContentValues values = new ContentValues();
        if(group.isHasAutoChanged()){
            values.put("sign_in_auto",group.isAutoOfSign());
        }
        if(group.isHasOpenChanged()){
            values.put("sign_in_switch",group.isOpenOfSign());
        }
        if(group.isHasPublicChanged()){
            values.put("sign_in_public",group.isPublicOfSign());
        }
        if(group.isHasPassWordChanged()){
            values.put("sign_in_message",group.getPasswordOfSign());
        }
    }
    /**
     * 更新群组列表的同步信息
     *
     * @param version 版本号
     */
    public void updateGroupsListSyncInfo(long version) {
        SyncManager.getSingleton().updateSyncInfo("groups_list", version);
    }
    /**
     * 更新群组的全部有效信息
     */
    public void updateWholeGroupInfoInDB(Group group) {
        // Without a db helper this is a no-op, apart from the log entry.
        if (dbHelper == null) {
            Log.w("GroupManager", "updateGroup mDBHelper is null-update-whole-g-info");
            return;
        }
        ContentValues values = groupToContentValues(group);
        update("groups", values, "group_simplename=?", new String[]{group.getSimpleName()});
    }
    /**
     * check user is in group or not
     *
     * @param groupName     群组name
     * @param senderUserJID 用户jid
     * @return 用户是否在群组
     */
    public boolean userIsInGroup(String groupName, String senderUserJID) {
        User user = new User();
        user.setJID(senderUserJID);
        Group group = getGroupBySimpleName(getSimpleNameByGroupname(groupName));
        // An unknown group counts as "not a member".
        if (group == null) {
            Log.i("GroupManager", "groupname ：" + groupName + ",group is not exits");
            //group is not exist
            return false;
        }
        // The user name is the part before '@'. A JID without '@' is used whole.
        String senderUserName = senderUserJID.split("@")[0];
        return group.isMemberInGroup(senderUserName);
    }

    public int startSyncGroupList(long localVersionCode) {
        SparseArray<Long> sparseArray = new SparseArray<>();
        sparseArray.put(5,localVersionCode);
        AllInfoSyncIq toBeSend = SyncManager.getSingleton().getSyncInfoResponse(sparseArray);
        Akeychat.AllSyncResponse allSyncResponse;
        // A missing IQ or a missing response both return -1. Only a full response is applied, and
        // that path returns 0.
        if (toBeSend != null) {
            allSyncResponse = toBeSend.getmAllSyncResponse();
            if (allSyncResponse != null) {
                syncGroupsListInfo(allSyncResponse.getMucRoomSyncResponse());
                return 0;
            } else {
                Log.w("GroupManager", "response is null sync failed");
                return -1;
            }
        } else {
            Log.w("GroupManager", "group sync is null sync failed");
            return -1;
        }
    }


    /**
     * delete data by field in specified table
     *
     * @param tableName   table name in db
     * @param whereClause where clause ,等于 "field=?"
     * @param whereArgs   where arguments, value of field
     */
    public void deleteByField(String tableName, String whereClause, List<String> whereArgs) {
        // Without a db helper the delete is skipped with a warning.
        if (dbHelper == null) {
            Log.w("GroupManager", "delete by filed is failed for null db helper");
            return;
        }
        dbHelper.deleteByField(tableName, whereClause, whereArgs);
    }
    /**
     * 初始化投票的数据结构
     */
    public void generateVoteData(Akeychat.MucVoteInfo voteInfo) {
        // The map is created on first use. A later vote with the same id replaces the stored one.
        if (voteInfoMap == null) {
            voteInfoMap = new ConcurrentHashMap<>();
        }
        voteInfoMap.put(voteInfo.getMucVoteId(), voteInfo);
    }
    public long insert(String tableName, ContentValues values) {
        if (dbHelper != null)
            return dbHelper.insert(tableName, values);
        // Without a db helper nothing is written and -1 is returned.
        Log.w("GroupManager", "db helper is null,insert failed");
        return -1;
    }
    public void update(String tableName, ArrayList<ContentValues> contentValues, String whereClause, ArrayList<String[]> whereArgs) {
        if (dbHelper != null)
            dbHelper.update(tableName, contentValues, whereClause, whereArgs);
        else
            Log.w("GroupManager", "db helper is null,update failed");
    }

    public int syncGroupsListInfo(SparseArray<Long> localSyncMap) {
        // The map must hold at least one entry. keyAt(0) on an empty SparseArray fails before any
        // request is made.
        Log.w("GroupManager", "local ver code:" + localSyncMap.get(localSyncMap.keyAt(0)).longValue());
        AllInfoSyncIq allGroupsListInfoIQ = SyncManager.getSingleton().getSyncInfoResponse(localSyncMap);

        if (allGroupsListInfoIQ == null)
            return -1;
        Akeychat.AllSyncResponse response = allGroupsListInfoIQ.getmAllSyncResponse();
        return syncGroupsListInfo(response.getMucRoomSyncResponse());
    }
    /**
     * sync groups list info by mucRoomSync compare local info(version)
     *
     * @param listVersionCode remote version code of the groups list
     * @return 0 sync succeed or already up to date，-1 sync failed
     */
    public int syncGroupsListInfo(long listVersionCode) {
        ArrayList<String> toCompare = new ArrayList<String>();
        toCompare.add("groups_list");
        SparseArray<Long> array = SyncManager.getSingleton().getSyncInfoVersionCode(toCompare);
        // The lookup was for the single "groups_list" key, so its version is the first entry.
        long localGroupListCode = array.get(array.keyAt(0));
        Log.w("GroupManager", "remote ver code:" + listVersionCode + ",local ver code:" + localGroupListCode);
        // If the remote list is not newer, no request is sent. For example, remote 7 and local 7
        // return 0 right away.
        if (listVersionCode <= localGroupListCode) {
            return 0;
        }
        AllInfoSyncIq syncResult = SyncManager.getSingleton().getSyncInfoResponse(array);
        if (syncResult == null)
            return -1;
        Akeychat.AllSyncResponse response = syncResult.getmAllSyncResponse();
        return syncGroupsListInfo(response.getMucRoomSyncResponse());
    }

    /**
     * Applies a groups list sync response to the local groups.
     *
     * @return 0 on success, otherwise the error from handling strangers
     */
    public int syncGroupsListInfo(Akeychat.MucRoomSyncResponse response) {
        // If stranger handling fails, this returns before the list version is saved, so the next
        // sync asks for the same changes again.
        int stRet = handleStranger(response);
        if (stRet != 0)
            return stRet;
        // handle strangerinfolist before handleMucRoomAdditions
        handleMucRoomAdditions(response);
        handleDeletedMucRooms(response);
        //update local info
        handleMucRoomUpdates(response);
        // The list version is stored only after additions, deletions and updates are all applied.
        updateGroupsListSyncInfo(response.getVersioncode());
        //refresh sort letter
        refreshSortLettersAmongGroups();
        return 0;
    }


    /**
     * ASYNC makes EventBus run this on a separate thread, so the transfer call never blocks the
     * thread that posted the event.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(TransferGroupOwnerEvent e) {
        //transfer group owner
        String result = transferGroupOwner(e.groupSimpleName, e.newOwner);
        if ("success".equals(result)) {
            Group g = getGroupBySimpleName(e.groupSimpleName);
            if (g != null) {
                // After a successful transfer, the new owner is taken out of the manager map, so
                // the owner is never also listed as a manager.
                g.getmGroupManagerMap().remove(e.newOwner);
            }
            //过程都成功
            String groupName = StringUtils.getGroupNameBySimpleName(e.groupSimpleName);
            NotifyManager.getInstance().deleteHandlingGroupRequest(groupName);
        } else {
            //失败
            Log.w("GroupManager", "other failed br");
        }
        // The result is posted on both success and failure, so listeners always get an answer.
        EventBus.getDefault().post(new TransferGroupOwnerResultEvent(result, e.newOwner));
    }
    static class SingletonHolder {
        static final GroupManager instance = new GroupManager();
    }
}
