package ak.im.sdk.manager;

import ak.im.callback.SaveGroupHandler;

import ak.db.DbHelper;
import ak.im.module.Group;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.StringUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;
import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;

import rx.RxObserver;
import app.xmpp.iq.CreateGroupIQ;
import app.xmpp.iq.StanzaIdFilter2;
import app.xmpp.iq.ErrorTextParser;

public class GroupManager {
    private static DbHelper dbHelper;

    //由组名到group的映射
    private ConcurrentMap<String, Group> groupsBySimpleName = null;

    private SparseArray<Group> groupsByIndex = null;
    private ArrayList<Object> tempList1, tempList2;
    private ConcurrentHashMap<Long, Akeychat.MucVoteInfo> voteInfoMap;
    private ConcurrentHashMap<Long, Akeychat.MucReviewInfo> mucReviewInfoMap;
    Observable<String> stringObservable;

    public GroupManager(){
        EventBus.getDefault().register(this);
        if (groupsBySimpleName == null) {
            groupsBySimpleName = new ConcurrentHashMap<>(128);
        }
    }

    private void sendGroupManagerWork(Group group) {
        addGroupManagerWork(new SaveGroupHandler(group));
    }

    /**
     * Builds a Group from the current row. Flags written with `+ ""` are stored as "true"/"false",
     * while flags put as booleans come back as "1"/"0". This is why several columns accept both
     * forms.
     */
    private Group buildGroupFromCursor(Cursor cursor) {
        Group group = new Group(cursor.getString(cursor.getColumnIndex("group_name")));
        String[] tempStr = group.getName().split("@");
        group.setSimpleName(tempStr[0]);
        group.setNickName(cursor.getString(cursor.getColumnIndex("group_nickname")));
        group.setOwner(cursor.getString(cursor.getColumnIndex("group_owner")));
        // Boolean.parseBoolean gives false for null or any text other than "true" (any case), so a
        // missing value reads as off.
        group.setSecurity(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("group_security"))));
        group.setNews(cursor.getString(cursor.getColumnIndex("group_news")));
        group.setAvatarUrl(cursor.getString(cursor.getColumnIndex("group_avatarurl")));
        group.setOnlyAudio(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("group_only_audio"))));
        group.setOnlyOwnerVoice(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("group_only_owner_voice"))));
        group.setAkeyId(cursor.getString(cursor.getColumnIndex("akey_id")));
        group.setAllowSearchByAkeyId(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("allow_search_by_akey_id"))));
        group.setMemberList(loadGroupMembers(cursor.getString(cursor.getColumnIndex("members_info")), group.getSimpleName()));
        group.setmGroupManagerMap(loadGroupMembers(cursor.getString(cursor.getColumnIndex("manager_info")), group.getSimpleName()));
        group.setmAttentionList(loadSpecialAttentionList(cursor.getString(cursor.getColumnIndex("attention_list"))));
        group.setPushStatus(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("push_status"))));
        group.setmVersionCode(cursor.getLong(cursor.getColumnIndex("ver_code")));
        group.setStick(cursor.getLong(cursor.getColumnIndex("stick")));
        group.setScreenShotPunish(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("screen_punish"))));
        group.setReadScreenShotPunish(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("read_screen_punish"))));
        group.setPubilcGroup(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("public_group"))));
        group.setForbiddenBlackBoard(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("black_board"))));
        //是否允许直接加入群
        group.setAllowJoinDirect("1".equals(cursor.getString(cursor.getColumnIndex("join_direct"))) || "true".equals(cursor.getString(cursor.getColumnIndex("join_direct"))));
        //是否隐藏群成员
        group.setMemberHide("1".equals(cursor.getString(cursor.getColumnIndex("mem_hide"))) || "true".equals(cursor.getString(cursor.getColumnIndex("mem_hide"))));
        // Accepts "1" or "true". Anything else, including null, reads as false.
        group.setAllowRemoteDestroy("1".equals(cursor.getString(cursor.getColumnIndex("allow_r_destroy"))) || "true".equals(cursor.getString(cursor.getColumnIndex("allow_r_destroy"))));

        // A missing or unparseable key bundle is only logged. The group is still returned without
        // a bundle.
        byte[] keysBytes = cursor.getBlob(cursor.getColumnIndex("keys"));
        try {
            if (keysBytes != null)
                group.setmKeyBundle(Akeychat.E2EKeysPrivateBundle.parseFrom(keysBytes));
            else
                Log.w("GroupManager", "group key bundle is null:" + group.getNickName());
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

        group.setForbiddenCheckMemInfo("1".equals(cursor.getString(cursor.getColumnIndex("forbidden_check_mem_info"))) || "true".equals(cursor.getString(cursor.getColumnIndex("forbidden_check_mem_info"))));
        group.setBanSpeakMembers(loadBanSpeakList(cursor.getString(cursor.getColumnIndex("ban_speak_mems"))));
        group.setForbiddenBurn("1".equals(cursor.getString(cursor.getColumnIndex("forbidden_burn"))) || "true".equals(cursor.getString(cursor.getColumnIndex("forbidden_burn"))));
        group.setProhibitedGroupInfo("1".equals(cursor.getString(cursor.getColumnIndex("group_info_prohibited"))) || "true".equals(cursor.getString(cursor.getColumnIndex("group_info_prohibited"))));
        group.setAllowMembersVote("1".equals(cursor.getString(cursor.getColumnIndex("group_info_allow_members_vote"))) || "true".equals(cursor.getString(cursor.getColumnIndex("group_info_allow_members_vote"))));
        group.setProhibitedNickname("1".equals(cursor.getString(cursor.getColumnIndex("group_nickname_prohibited"))) || "true".equals(cursor.getString(cursor.getColumnIndex("group_nickname_prohibited"))));
        group.setPublicOfSign("1".equals(cursor.getString(cursor.getColumnIndex("sign_in_public"))) || "true".equals(cursor.getString(cursor.getColumnIndex("sign_in_public"))));
        group.setOpenOfSign("1".equals(cursor.getString(cursor.getColumnIndex("sign_in_switch"))) || "true".equals(cursor.getString(cursor.getColumnIndex("sign_in_switch"))));
        group.setAutoOfSign("1".equals(cursor.getString(cursor.getColumnIndex("sign_in_auto"))) || "true".equals(cursor.getString(cursor.getColumnIndex("sign_in_auto"))));
        group.setPasswordOfSign(cursor.getString(cursor.getColumnIndex("sign_in_message")));
        group.setLeaveGroupRemind("1".equals(cursor.getString(cursor.getColumnIndex("leave_group_remind"))) || "true".equals(cursor.getString(cursor.getColumnIndex("leave_group_remind"))));
        group.setAllowSendCard("1".equals(cursor.getString(cursor.getColumnIndex("group_allow_send_card"))) || "true".equals(cursor.getString(cursor.getColumnIndex("group_allow_send_card"))));
        // getInt reads a null column as 0.
        group.setSpeakFrenquency(cursor.getInt(cursor.getColumnIndex("group_speak_frequency")));
        group.setGroupMessageStoreDay(cursor.getInt(cursor.getColumnIndex("group_message_store_day")));
        group.setGroupMuc("1".equals(cursor.getString(cursor.getColumnIndex("allow_group_muc"))) || "true".equals(cursor.getString(cursor.getColumnIndex("allow_group_muc"))));
        return group;
    }

    /**
     * Returns the full group name on success, the server's error description on an error reply,
     * null when that reply carries no parseable error text, and "group_create_fail" otherwise.
     * Every failure path drops the group from memory first, so no half-created group stays in the
     * in-memory map.
     */
    private String createGroup(Group group, String askMsg) {
        String errorCode = null;
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        String groupName = group.getName();
        if (groupName == null) {
            Log.w("GroupManager", "groupName is null");
            removeGroupFromRam(group.getSimpleName());
            return "group_create_fail";
        }
        //先发送创建群消息
        CreateGroupIQ iq = new CreateGroupIQ(group, askMsg);
        // The collector is created before the IQ is sent so a fast reply cannot arrive before
        // anything is listening for it. It matches on both the stanza id and the group name.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter2(iq.getStanzaId(), groupName));
        try {
            connection.sendStanza(iq);
        } catch (Exception e2) {
            e2.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when creating group.");
            removeGroupFromRam(group.getSimpleName());
            return "group_create_fail";
        }
        Stanza result;
        try {
            // Waits at most the Smack default reply timeout. A timeout gives null, which is
            // handled below as "no response".
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when parse create group result");
            removeGroupFromRam(group.getSimpleName());
            return "group_create_fail";
        }
        if (result == null) {
            Log.w("GroupManager", "encounter excp (no resp) when send create group message");
            removeGroupFromRam(group.getSimpleName());
            return "group_create_fail";
        }
        // An error reply carries JSON text whose "description" field is returned to the caller in
        // place of the group name.
        if (result instanceof IQ && ((IQ) result).getType() == IQ.Type.error) {
            removeGroupFromRam(group.getSimpleName());
            try {
                errorCode = ErrorTextParser.parseErrorText(((IQ) result).getChildElementXML().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (errorCode != null) {
                return JSON.parseObject(errorCode).getString("description");
            } else {
                return errorCode;
            }
        }
        //创建群成功后加入该群
        MultiUserChat muc = getMUC(groupName);
        try {
            joinWithoutHistory(muc);
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.w("GroupManager", "create group failed for joinwith history failed.");
            //如果异常,肯定没有创建成功
            removeGroupFromRam(group.getSimpleName());
            return "group_create_fail";
        }
        //从服务器同步群列表
        try {
            // A nonzero result from the list sync is treated as failure. An exception thrown by
            // the sync is only logged, and creation still goes on to succeed.
            int ret = GroupManager.getInstance().startSyncGroupList();
            if (ret != 0) {
                Log.w("GroupManager", "some guy invite me into a group but some error happened");
                //仍然从内存中删除
                removeGroupFromRam(group.getSimpleName());
                return "group_create_fail";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp in join");
        }

        // After the sync the group is looked up again, so the follow-up update works on the synced
        // instance rather than the one passed in.
        Group simpleGroup = GroupManager.getInstance().getGroupBySimpleName(group.getSimpleName());
        if (simpleGroup != null) { //设置默认群发起成员投票的权限
            // Members are not allowed to start votes by default. The update is sent without
            // waiting for it, and its outcome never changes the value this method returns.
            GroupManager.getInstance().updateGroupInfoToServerWithRx(simpleGroup, new String[]{"group_info_allow_members_vote"}, new String[]{"false"})
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxObserver<String>() {
                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            Log.e("GroupManager", "updateGroupInfoToServerWithRx failed ,e is " + e.getMessage());
                        }

                        @Override
                        public void onNext(String s) {
                        }
                    });
        }

        return groupName;
    }

    private List<Group> loadAllGroups() {
        // Loads every row of the groups table, with no filtering or ordering.
        return queryForList(this::buildGroupFromRow, "select * from groups ", null);
    }

    /**
     * Builds the full row for a group. Some flags are stored as "true"/"false" text and others as
     * booleans; buildGroupFromCursor reads both forms.
     */
    private ContentValues groupToContentValues(Group group) {
        ContentValues values = new ContentValues();
        values.put("group_name", group.getName());
        values.put("group_simplename", group.getSimpleName());
        values.put("ver_code", group.getmVersionCode());
        values.put("group_nickname", group.getNickName());
        values.put("group_owner", group.getOwner());
        values.put("group_news", group.getNews());
        values.put("group_security", group.isSecurity() + "");
        values.put("group_avatarurl", group.getAvatarUrl());
        values.put("group_only_owner_voice", group.isOnlyOwnerVoice() + "");
        values.put("group_only_audio", group.isOnlyAudio() + "");
        values.put("akey_id", group.getAkeyId());
        values.put("allow_search_by_akey_id", group.getAllowSearchByAkeyId() + "");
        values.put("screen_punish", group.isScreenShotPunish() + "");
        // Members and managers are stored as JSON array text and parsed back by loadGroupMembers
        // when read.
        values.put("members_info", new JSONArray(group.getMemberInfoList()).toString());
        values.put("public_group", group.isPubilcGroup() + "");
        values.put("black_board", group.isForbiddenBlackBoard() + "");
        values.put("manager_info", new JSONArray(group.getManagerInfoList()).toString());
        // A null attention list or key bundle leaves its column out of the values rather than
        // writing null into it.
        if (group.getmAttentionList() != null) {
            values.put("attention_list", group.getmAttentionList().toString());
        }
        values.put("push_status", group.getPushStatus() + "");
        values.put("join_direct", group.isAllowJoinDirect());
        values.put("allow_r_destroy", group.isAllowRemoteDestroy());
        com.google.protobuf.b_2 keyBundle = group.getmKeyBundle();
        if (keyBundle != null)
            values.put("keys", keyBundle.toByteArray());
        values.put("mem_hide", group.isMemberHide());
        values.put("forbidden_check_mem_info", group.isForbiddenCheckMemInfo());
        values.put("ban_speak_mems", group.banSpeakMembersToJsonArray().toString());
        values.put("forbidden_burn", group.isForbiddenBurn());
        values.put("group_info_prohibited", group.isProhibitedGroupInfo());
        values.put("group_nickname_prohibited", group.isProhibitedNickname());
        values.put("sign_in_auto", group.isAutoOfSign());
        values.put("sign_in_public", group.isPublicOfSign());
        values.put("sign_in_switch", group.isOpenOfSign());
        values.put("sign_in_message", group.getPasswordOfSign());
        values.put("leave_group_remind", group.isLeaveGroupRemind());
        // Here the flag is stored as text, while groupToChangedContentValues puts it as a boolean.
        // Both forms are accepted on read.
        values.put("group_allow_send_card", group.isAllowSendCard() + "");
        values.put("group_speak_frequency", group.getSpeakFrenquency());
        values.put("group_message_store_day", group.getGroupMessageStoreDay());
        values.put("group_info_allow_members_vote", group.getAllowMembersVote());
        values.put("allow_group_muc",group.isGroupMuc());
        values.put("read_screen_punish", group.isReadScreenShotPunish() + "");
        return values;
    }

    // 只取出变更字段对应的列值，并总是带上版本号
    private ContentValues groupToChangedContentValues(Group group, org.json.JSONArray changedKeys) {
        // Maps server-side change keys to column names. Keys not listed are ignored, and a
        // repeated key simply overwrites the same column. Every match is exact except
        // "allow_group_muc", which ignores case.
        ContentValues values = new ContentValues();
        // An entry that cannot be read as a string is logged and skipped. The remaining keys are
        // still applied.
        for (int i = 0; i < changedKeys.length(); i++) {
            try {
                String key = changedKeys.getString(i);
                if ("news".equals(key)) {
                    values.put("group_news", group.getNews());
                } else if ("avatarUrl".equals(key)) {
                    values.put("group_avatarurl", group.getAvatarUrl());
                } else if ("subject".equals(key)) {
                    values.put("group_nickname", group.getNickName());
                } else if ("security".equals(key)) {
                    values.put("group_security", group.isSecurity() + "");
                } else if ("only_owner_voice".equals(key)) {
                    values.put("group_only_owner_voice", group.isOnlyOwnerVoice() + "");
                } else if ("only_audio".equals(key)) {
                    values.put("group_only_audio", group.isOnlyAudio() + "");
                } else if ("akeyid".equals(key)) {
                    values.put("akey_id", group.getAkeyId());
                } else if ("akeyidsearchswitch".equals(key)) {
                    values.put("allow_search_by_akey_id", group.getAllowSearchByAkeyId() + "");
                } else if ("owner".equals(key)) {
                    values.put("group_owner", group.getOwner());
                } else if ("screenshot_punish".equals(key)) {
                    values.put("screen_punish", group.isScreenShotPunish() + "");
                } else if ("read_screenshot_punish".equals(key)) {
                    values.put("read_screen_punish", group.isReadScreenShotPunish() + "");
                } else if ("push_status".equals(key)) {
                    values.put("push_status", group.getPushStatus() + "");
                } else if ("public_group".equals(key)) {
                    values.put("public_group", group.isPubilcGroup() + "");
                } else if ("black_board".equals(key)) {
                    values.put("black_board", group.isForbiddenBlackBoard() + "");
                } else if ("group_manager".equals(key)) {
                    values.put("manager_info", new JSONArray(group.getManagerInfoList()).toString());
                } else if ("join_direct".equals(key)) {
                    values.put("join_direct", group.isAllowJoinDirect());
                } else if ("remoteDestroyAllowed".equals(key)) {
                    values.put("allow_r_destroy", group.isAllowRemoteDestroy());
                } else if ("memberHide".equals(key)) {
                    values.put("mem_hide", group.isMemberHide());
                } else if ("forbidden_check_mem_info".equals(key)) {
                    values.put("forbidden_check_mem_info", group.isForbiddenCheckMemInfo());
                } else if ("forbidden_burn".equals(key)) {
                    values.put("forbidden_burn", group.isForbiddenBurn());
                } else if ("ban_speak_mems".equals(key)) {
                    values.put("ban_speak_mems", group.banSpeakMembersToJsonArray().toString());
                } else if ("group_info_prohibited".equals(key)) {
                    values.put("group_info_prohibited", group.isProhibitedGroupInfo());
                } else if ("group_info_allow_members_vote".equals(key)) {
                    values.put("group_info_allow_members_vote", group.getAllowMembersVote());
                } else if ("group_nickname_prohibited".equals(key)) {
                    values.put("group_nickname_prohibited", group.isProhibitedNickname());
                } else if ("sign_in_auto".equals(key)) {
                    values.put("sign_in_auto", group.isAutoOfSign());
                } else if ("sign_in_switch".equals(key)) {
                    values.put("sign_in_switch", group.isOpenOfSign());
                } else if ("sign_in_public".equals(key)) {
                    values.put("sign_in_public", group.isPublicOfSign());
                } else if ("sign_in_message".equals(key)) {
                    values.put("sign_in_message", group.getPasswordOfSign());
                } else if ("leave_group_remind".equals(key)) {
                    values.put("leave_group_remind", group.isLeaveGroupRemind());
                } else if ("group_allow_send_card".equals(key)) {
                    values.put("group_allow_send_card", group.isAllowSendCard());
                } else if ("group_speak_frequency".equals(key)) {
                    values.put("group_speak_frequency", group.getSpeakFrenquency());
                } else if ("group_message_store_day".equals(key)) {
                    values.put("group_message_store_day", group.getGroupMessageStoreDay());
                } else if ("allow_group_muc".equalsIgnoreCase(key)) {
                    values.put("allow_group_muc", group.isGroupMuc());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Added after the loop, so even an empty or wholly unknown key list yields one column.
        values.put("ver_code", group.getmVersionCode());
        return values;
    }

    private void handleDeletedMucRooms(Akeychat.MucRoomSyncResponse mucRoomSyncResponse) {
        if (mucRoomSyncResponse.getDeleteMucRoomsCount() > 0) {
            List<String> mucroomlist = mucRoomSyncResponse.getDeleteMucRoomsList();
            if (mucroomlist != null) {
                ArrayList<String> gl = new ArrayList<>(mucroomlist.size());
                for (String n : mucroomlist) {
                    if (n != null && !n.contains("@conference.")) {
                        gl.add(StringUtils.getGroupNameBySimpleName(n));
                    }
                }
                // The list can be empty here if every entry was skipped.
                deleteGroups(gl);
            }
        }
    }

    /**
     * Returns null, not an empty list, when the response adds no rooms. Each new group is put into
     * memory before the whole batch is saved to the database.
     */
    private ArrayList<Group> importAddedMucRooms(Akeychat.AddMucRoomSyncResponse response) {
        if (response.getAddMucRoomsCount() > 0) {
            List<Akeychat.MucRoomInfo> mucroomlist = response.getAddMucRoomsList();
            ArrayList<Group> gl = new ArrayList<>();
            for (Akeychat.MucRoomInfo m : mucroomlist) {
                Group g = generateAGroup(m);
                gl.add(g);
                addGroupToRam(g);
            }
            saveGroups(gl);
            return gl;
        } else
            return null;
    }

    /**
     * Same as importAddedMucRooms but returns nothing. Groups go into memory one by one, then are
     * saved in a single batch.
     */
    private void handleMucRoomAdditions(Akeychat.MucRoomSyncResponse mucRoomSyncResponse) {
        if (mucRoomSyncResponse.getAddMucRoomsCount() > 0) {
            List<Akeychat.MucRoomInfo> mucroomlist = mucRoomSyncResponse.getAddMucRoomsList();
            ArrayList<Group> gl = new ArrayList<>();
            for (Akeychat.MucRoomInfo m : mucroomlist) {
                Group g = generateAGroup(m);
                gl.add(g);
                addGroupToRam(g);
            }
            saveGroups(gl);
        }
    }

    /**
     * Applies server updates to groups already held in memory. Only groups whose update reports a
     * change are written back.
     */
    private void handleMucRoomUpdates(Akeychat.MucRoomSyncResponse mucRoomSyncResponse) {
        int missGroup = 0;
        if (mucRoomSyncResponse.getUpdateMucRoomsCount() > 0) {
            List<Akeychat.MucRoomUpdateInfo> mucroomupdatelist = mucRoomSyncResponse.getUpdateMucRoomsList();
            ArrayList<Group> gl = new ArrayList<>();
            ArrayList<String> missGroupName = new ArrayList<>();
            for (Akeychat.MucRoomUpdateInfo ui : mucroomupdatelist) {
                // Update entries are keyed by simple name. Names not found in memory are collected
                // for a later forced sync.
                Group g = getGroupBySimpleName(ui.getMucroommname());
                if (g == null) {
                    missGroupName.add(ui.getMucroommname());
                    missGroup = 1;
                }
                if (updateGroupByMucRoomUpdateInfo(g, ui)) {
                    gl.add(g);
                }
            }

            // The missing groups are synced on an io thread after a delay. Math.random() is in [0,
            // 1), so the delay is 1, 2 or 3 whole seconds. The changed groups found now are
            // updated right away, without waiting for that sync.
            if (missGroup != 0) {
                SparseArray<Long> missGroupSeq = new SparseArray<>();
                missGroupSeq.put(5, 0L);
                //随机1-4秒后开始获取
                Observable.timer((int) (1 + Math.random() * 3), TimeUnit.SECONDS)
                        .map(aLong -> forceSyncGroups(missGroupName, aLong))
                        .subscribeOn(Schedulers.io())
                        .subscribe(new RxObserver<Object>() {
                            @Override
                            public void onError(Throwable e) {
                                // A failure of the forced sync is only logged and reported. It
                                // does not undo the updates applied below.
                                Log.e("GroupManager", "needForceSync failed," + e.getMessage());
                                AkeyChatUtils.logException(e);
                            }

                            @Override
                            public void onNext(Object o) {
                                Log.e("GroupManager", "needForceSync complete");
                            }
                        });
            }
            updateGroups(gl);
        }
    }

    private void updateGroupsInDb(ArrayList groups, ArrayList groupContentValues) {
        saveGroupsWithValues(groups, groupContentValues);
    }

}
