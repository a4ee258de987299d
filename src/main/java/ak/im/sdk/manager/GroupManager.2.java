package ak.im.sdk.manager;

import ak.event.SpeakException;
import ak.im.module.AKStrException;
import ak.im.module.Group;
import ak.im.module.GroupSpeakBean;
import ak.im.module.IQException;
import ak.im.module.ReviewIndex;
import im.utils.Log;
import im.utils.DateUtils;
import im.utils.StringUtils;
import im.utils.EventBusUtils;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;
import com.asim.protobuf.Akeychat;

import fc.b0_2;
import fc.e0_2;
import fc.z;

import app.event.ReportBeanEvent;
import app.event.SyncCheckEvent;

import res.StringRes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;

import app.xmpp.iq.MucReviewInfoQueryIQ;
import app.xmpp.iq.MucReviewInfoListIQ;
import app.xmpp.iq.AttentionMessageManagementIq;
import app.xmpp.iq.MucReviewCloseIq;
import app.xmpp.iq.MucReviewCreateIQ;
import app.xmpp.iq.MucReviewDeleteIQ;
import app.xmpp.iq.MucVoteCloseIq;
import app.xmpp.iq.MucVoteCreateIq;
import app.xmpp.iq.MucVoteDeleteIQ;
import app.xmpp.iq.ClearScreenIQ;
import app.xmpp.iq.MucReviewIQ;
import app.xmpp.iq.MucVoteIq;

/**
 * Group manger
 */
public class GroupManager {

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes that creation happen once, even across threads.
     */
    static class Holder {
        static final GroupManager INSTANCE = new GroupManager();
    }

    public static GroupManager getInstance() {
        return Holder.INSTANCE;
    }

    //完成各种各样的群动作
    /*数据库操作*/

    private Group buildGroup(Cursor cursor, int startIndex) {
        return buildGroupFromCursor(cursor);
    }

    /**
     * Returns the exact marker "C-S-M-P" when sending is allowed, and a localized refusal text
     * otherwise, so callers must compare against that value rather than test for null or empty.
     * The do/while(false) lets each failed check break out with its message, and the first failed
     * check wins.
     */
    public static String checkSendGroupMessage(String groupId, String messageType) {
        String rst;
        do {
            if (!AKeyManager.isSecurity()) {
                rst = StringUtils.getStrByResId(StringRes.no_sec_mode_forbidden_send_msg);
                break;
            } else if (!getInstance().isGroupExist(groupId)) {
                rst = StringUtils.getStrByResId(StringRes.you_not_in_group);
                break;
            }
            Group group = getInstance().getGroupBySimpleName(groupId);
            if (group == null) {
                rst = StringUtils.getStrByResId(StringRes.not_in_this_chat);
                break;
            }
            // When only the owner may speak, owners and managers are still bound by the audio-only
            // rule, and everyone else is refused before message type is considered.
            if (group.isOnlyOwnerVoice()) {
                //群主禁言
                if (!group.isOwnerOrManager(AccountManager.getInstance().getUsername())) {
                    //只有群主或者群的管理员才可以发言
                    rst = StringUtils.getStrByResId(StringRes.group_banned_select_mode);
                    break;
                } else {
                    //是群主或管理员
                    //检查语音
                    if (group.isOnlyAudio() && (!"audio".equals(messageType))) {
                        rst = StringUtils.getStrByResId(StringRes.group_audio_select_mode);
                        break;
                    }
                }
            } else {
                //检查语音
                if (group.isOnlyAudio()) {
                    if (!"audio".equals(messageType)) {
                        rst = StringUtils.getStrByResId(StringRes.group_audio_select_mode);
                        break;
                    }
                } else {
                    //群员禁言
                    if (!group.isOwner(AccountManager.getInstance().getUsername()) && group.isMemberBanSpeak(AccountManager.getInstance().getUsername())) {
                        rst = StringUtils.getStrByResId(StringRes.you_had_ban);
                        break;
                    }
                }
            }
            rst = "C-S-M-P";
        } while (false);
        return rst;
    }

    private e0_2 getAutoJoinRequest(String gid) throws Exception {
        return autoJoinRequest;
    }

    /**
     * 自动进群等待指定群存在
     */
    private String waitForGroupExist(String gname, String iq) throws Exception {
        boolean isgexist;
        do {
            isgexist = isGroupExist(gname);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i("GroupManager", "check auto join group,is group exist?" + isgexist);
        } while (!isgexist);
        return iq;
    }


    private ConcurrentMap<String, Group> groupsBySimpleName = null;

    /**
     * Lexicographic comparison by UTF-16 code units, with no case folding; s1 must not be null.
     */
    private static int compareNames(String s1, String s2) {
        return s1.compareTo(s2);
    }


    /**
     * Reports exactly one outcome through fse: OFFLINE without a connection, SERVER_INTERNAL_ERR
     * for a reply of the wrong type, TIMEOUT for no reply, or the response followed by onComplete.
     * The other IQ methods below follow the same pattern.
     */
    private static void deleteMucVote(String mucRoomName, long voteId, b0_2 fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send delete muc vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }
        MucVoteDeleteIQ delIq = null;
        MucVoteDeleteIQ req = new MucVoteDeleteIQ(mucRoomName, voteId);
        // The collector is created before the stanza is sent, because a Smack collector only
        // gathers stanzas processed after it exists, and a fast reply would otherwise be missed.
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        // A send failure is only logged, and the method still waits for a reply, so it ends as
        // TIMEOUT after the default reply timeout rather than as a send error.
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when delete muc vote  ");
        }
        try {
            // nextResult returns null when no stanza with this id arrives within the timeout. If a
            // stanza with the same id but a different IQ class arrives, the assignment throws
            // ClassCastException, which is reported as a server error. Any other exception is
            // logged and then reported as TIMEOUT below.
            delIq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send delete muc vote result");
        }

        if (delIq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(delIq.getmResponse());
            fse.onComplete();
        }
    }

    private static void deleteMucReview(String mucRoomName, long mucReviewId, b0_2 fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send delete muc vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }

        MucReviewDeleteIQ delIq = null;
        MucReviewDeleteIQ req = new MucReviewDeleteIQ(mucRoomName, mucReviewId);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when delete muc vote  ");
        }
        try {
            delIq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send delete muc vote result");
        }

        if (delIq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(delIq.getmResponse());
            fse.onComplete();
        }
    }

    private static void queryMucReviewInfo(String mucRoomName, long mucReviewId, b0_2 fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send muc vote info failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }

        MucReviewInfoQueryIQ miiq = null;
        MucReviewInfoQueryIQ req = new MucReviewInfoQueryIQ(mucRoomName, mucReviewId);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send muc vote info");
        }
        try {
            miiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send muc vote info result");
        }

        if (miiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(miiq.getmResponse());
            fse.onComplete();
        }
    }

    private static void queryMucReviewInfoList(String mucRoomName, b0_2 fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send muc vote list failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }

        MucReviewInfoListIQ milistiq = null;
        MucReviewInfoListIQ req = new MucReviewInfoListIQ(mucRoomName);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send muc vote list ");
        }
        try {
            milistiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send muc vote list result");
        }

        if (milistiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(milistiq.getResponse());
            fse.onComplete();
        }
    }

    private static void doMucVote(String mucRoomName, long mucVoteId, List<Akeychat.VoteItem> voteItems, String myCoinsAmount, b0_2 fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send do vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }

        MucVoteIq dvrmiq = null;

        String user = AccountManager.getInstance().getUsername();
        MucVoteIq req = new MucVoteIq(mucRoomName, user, mucVoteId, voteItems, myCoinsAmount);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send do vote  detail ");
        }
        try {
            dvrmiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send do vote result");
        }
        if (dvrmiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
            return;
        }
        // Unlike the other IQ methods, a reply whose response is null is turned into an
        // unknown-error failure instead of being passed on as a null value.
        if (dvrmiq.getmResponse() == null) {
            fse.onError(new AKStrException(StringUtils.getStrByResId(StringRes.unknow_error)));

        } else {
            fse.onNext(dvrmiq.getmResponse());
            fse.onComplete();
        }
    }

    private static void doMucReview(String mucRoomName, long mucReviewId, String remark, List<Akeychat.ReviewItem> reviewList, b0_2 fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send do vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }

        MucReviewIQ dvrmiq = null;

        String user = AccountManager.getInstance().getUsername();
        MucReviewIQ req = new MucReviewIQ(mucRoomName, user, mucReviewId, remark, reviewList);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send do vote  detail ");
        }
        try {
            dvrmiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send do vote result");
        }
        if (dvrmiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(dvrmiq.getmResponse());
            fse.onComplete();
        }
    }

    private static void closeMucVote(String mucRoomName, long mucVoteId, b0_2 fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send close muc vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }
        MucVoteCloseIq rmiq = null;
        MucVoteCloseIq req = new MucVoteCloseIq(mucRoomName, mucVoteId);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send close muc vote  ");
        }
        try {
            rmiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send close muc vote result");
        }

        if (rmiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(rmiq.getmResponse());
            fse.onComplete();
        }
    }

    private static void closeMucReview(String mucRoomName, long mucVoteId, b0_2 fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send close muc vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }
        MucReviewCloseIq rmiq = null;
        MucReviewCloseIq req = new MucReviewCloseIq(mucRoomName, mucVoteId);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send close muc vote  ");
        }
        try {
            rmiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send close muc vote result");
        }

        if (rmiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(rmiq.getmResponse());
            fse.onComplete();
        }
    }

    /**
     * 创建群投票
     *
     * @param mucRoomName 群名
     * @param v_name      投票名
     * @param items       选项列表
     * @param accounts        投票人
     */
    private static void createMucVote(String mucRoomName, String v_name, List<Akeychat.VoteItem> items, int only_once, List<String> accounts, Akeychat.VisiblePersonnel visiblePersonnel, b0_2 fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send create muc vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }

        // The speak quota is checked before anything is sent, keyed by the group's name, an empty
        // second field and the current year-month. A positive result means the quota is used up,
        // and that number goes into the SpeakException. The group lookup must succeed, or a
        // NullPointerException leaves this method.
        int speak = AccountManager.getInstance().CheckGroupSpeakBeans(new GroupSpeakBean(GroupManager.getInstance().getGroupBySimpleName(mucRoomName).getName(), "", DateUtils.long2ymFormat(DateUtils.getCurDateLong())));
        if (speak > 0) {
            Log.d("GroupManager", "speak times is out,groupName is " + mucRoomName);
            SpeakException ex = new SpeakException();
            ex.setTime(speak);
            fse.onError(ex);
            return;
        }

        MucVoteCreateIq createmiiq = null;
        MucVoteCreateIq req = new MucVoteCreateIq(mucRoomName, v_name, items, only_once, accounts,visiblePersonnel);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send create muc vote ready ");
        }
        try {
            createmiiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send create muc vote result");
        }
        if (createmiiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(createmiiq.getmResponse());
            fse.onComplete();
        }
    }
    /**
     * 创建群评分
     *
     * @param mucRoomName 群名
     * @param reviewList     选项列表
     * @param v_name      评分名
     * @param accounts        投票人
     */
    private static void createMucReview(String mucRoomName, List<ReviewIndex> reviewList, String v_name, List<String> accounts,Akeychat.VisiblePersonnel visiblePersonnel,b0_2 fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send create muc vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }

        int speak = AccountManager.getInstance().CheckGroupSpeakBeans(new GroupSpeakBean(GroupManager.getInstance().getGroupBySimpleName(mucRoomName).getName(), "", DateUtils.long2ymFormat(DateUtils.getCurDateLong())));
        if (speak > 0) {
            Log.d("GroupManager", "speak times is out,groupName is " + mucRoomName);
            SpeakException ex = new SpeakException();
            ex.setTime(speak);
            fse.onError(ex);
            return;
        }

        MucReviewCreateIQ createmiiq = null;

        // Stays null when reviewList is null, empty, or has no complete entry, so the IQ is built
        // with a null list rather than an empty one.
        ArrayList<Akeychat.MucReviewItem> itemList = null;
        if (reviewList != null) {
            // item ids count only the complete entries
            int itemId = 0;
            for (int i = 0; i < reviewList.size(); i++) {
                String index = reviewList.get(i).getIndex();
                String min = reviewList.get(i).getMin();
                String max = reviewList.get(i).getMax();
                if (!TextUtils.isEmpty(index) && !TextUtils.isEmpty(min) && !TextUtils.isEmpty(max)) {
                    Akeychat.MucReviewItem.Builder item = Akeychat.MucReviewItem.newBuilder();
                    item.setName(reviewList.get(i).getIndex());
                    item.setItemId(itemId++);
                    // Min and max are joined as a range string; for example, min "1" and max "10"
                    // give "1-10".
                    item.setMaxScore(min + "-" + max);
                    if (itemList == null) {
                        itemList = new ArrayList<>();
                    }
                    itemList.add(item.build());
                }
            }
        }
        MucReviewCreateIQ req = new MucReviewCreateIQ(mucRoomName, v_name, accounts, visiblePersonnel, itemList);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send create muc vote ready ");
        }
        try {
            createmiiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send create muc vote result");
        }
        if (createmiiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(createmiiq.getmResponse());
            fse.onComplete();
        }
    }


    /**
     * On return code 0 this returns the number of added rooms; otherwise it returns the nonzero
     * code itself. Both are integers, so callers cannot tell the two apart by type.
     */
    private Object syncAddedMucRooms(ArrayList<String> mucs, Long MaxGroupSyncID) throws Exception {
        Akeychat.AddMucRoomSyncResponse response = getGroupInfoResponse(mucs).getResponse();
        Akeychat.OpBaseResult result = response.getResult();
        if (result.getReturnCode() == 0) {
            ArrayList<Group> al = importAddedMucRooms(response);
            // Sessions are removed before the events go out, and the events are sent only when at
            // least one group was imported.
            if (al != null && al.size() > 0) {
                SessionManager.getInstance().removeSessionByGroupAndSync(al);
                EventBusUtils.sendEvent(new ReportBeanEvent());
                EventBusUtils.sendEvent(new SyncCheckEvent());
            }
            return response.getAddMucRoomsCount();
        } else {
            return result.getReturnCode();
        }
    }


    /**
     * A nonzero return code is thrown with the server's description, so this only ever returns 0
     * on success. A stanza of any other class is treated as an unknown error.
     */
    private static Integer getAttentionManagementResult(Stanza pk) throws Exception {
        if (!(pk instanceof AttentionMessageManagementIq)) {
            throw new AKStrException(StringUtils.getStrByResId(StringRes.unknow_error));
        }
        AttentionMessageManagementIq sci = (AttentionMessageManagementIq) pk;
        Akeychat.OpBaseResult result = sci.getmResponse().getResult();
        int returncode = result.getReturnCode();
        if (returncode != 0) {
            throw new AKStrException(result.getDescription());
        }
        return returncode;
    }

    /**
     * The result is passed back without checking its return code; callers must check it.
     */
    private static Akeychat.OpBaseResult extractClearScreenResult(Stanza pk) throws Exception {
        if (!(pk instanceof ClearScreenIQ)) {
            throw new AKStrException(StringUtils.getStrByResId(StringRes.unknow_error));
        }
        ClearScreenIQ sci = (ClearScreenIQ) pk;
        return sci.getMResponse().getResult();
    }

    /**
     * The SparseArray is walked by position using keyAt, and the first null entry fails the whole
     * check even if a later entry would match. On a match, the queried name is emitted rather than
     * the Group.
     */
    private void checkStrangeGroup(String gname, b0_2 _fse) throws Exception {
        Object group = queryStrangeGroupFromServer(gname);
        if (group instanceof SparseArray) {
            SparseArray<Group> groups = (SparseArray<Group>) group;
            for (int i = 0; i < groups.size(); i++) {
                Group g = groups.get(groups.keyAt(i));
                if (g == null) {
                    _fse.onError(new RuntimeException("g is null"));
                    return;
                } else if (gname.equals(g.getSimpleName())) {
                    _fse.onNext(gname);
                    _fse.onComplete();
                    return;
                }
            }
        } else
            _fse.onError(new RuntimeException("query group failed"));
    }

    /**
     * If copyOneGroup throws, the exception leaves this method before onNext, so nothing is
     * emitted.
     */
    private void copyGroupAndEmit(String gid, String is_top, b0_2 _fse) throws Exception {
        _fse.onNext(copyOneGroup(gid, is_top));
        _fse.onComplete();
    }

    /**
     * Blocks the calling thread, polling every 100 ms until the account is online, then emits "ok"
     * once. An interrupt is logged and does not end the loop.
     */
    private static void waitForOnline(b0_2 fse) throws Exception {
        Log.i("GroupManager", "check auto join mcu,-1," + Thread.currentThread().getName());
        boolean alreadyOnline;
        do {
            alreadyOnline = AccountManager.getInstance().isOnline();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i("GroupManager", "check auto join group,is group exist?" + alreadyOnline);
        } while (!alreadyOnline);
        Log.i("GroupManager", "check auto join group,-2");
        fse.onNext("ok");
        fse.onComplete();
    }

    z<String> autoJoinRequest=null;

}
