/*
 * Shows, builds and cancels the app's system notifications, and reads and writes notice rows in
 * the im_notice table. Message, call and system-notice events enter through the dispatch methods.
 * These check chat state, push status and unread counts, load an avatar bitmap with RxJava, then
 * hand off to showNotification or buildNotification. Those two wrap the target Intent in a
 * JumpActivity launch, pick one of two channels by whether sound is allowed, and post under a
 * fixed tag and id that the matching clear method cancels. The database half works through a
 * DbHelper that init supplies and destroy closes, and each database method logs and returns a
 * fallback value while that helper is null.
 */
package ak.im.sdk.manager;

import ak.application.AKApplication;
import ak.db.DbHelper;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IMMessage;
import ak.im.module.Notice;
import ak.im.module.NotificationBean;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.JumpActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.NotificationListActivity;
import ak.im.ui.activity.UnStableInCallScreen;
import im.utils.AkeyChatUtils;
import im.utils.ContinuousImChecker;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;
import ak.push.AKPushManager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import event.ChannelSoundMissingEvent;
import event.FeedbackNotifiedEvent;

import app.ids.ActionRes;
import app.ids.AppContextHolder;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.DrawableResources;
import app.StringRes;

import app.rx.RxObserver;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.ThreeTeeCallActivity;

/**
 * this manager take charge of notice between user,group.
 */
public class NotifyManager {
    /**
     * Helper for the im_notice table. It is null until init runs and null again after destroy, and
     * every database method checks it and returns a fallback (0, -1, null or false) instead of
     * throwing.
     */
    private DbHelper dbHelper = null;
    private User currentCallUser = null;
    /**
     * Application context from AppContextHolder, used to build intents, read strings and
     * resources, and create notification channels.
     */
    private Context context = null;
    /**
     * System NotificationManager fetched once in the constructor; every post, cancel and channel
     * call in this class goes through it.
     */
    private NotificationManager notificationManager = null;

    /**
     * Lazy holder: the JVM initializes this nested class, and so creates the shared instance, the
     * first time getInstance reads the field, so creation happens once with no explicit locking.
     */
    private static class InstanceHolder {
        static NotifyManager instance = new NoticeManager();
    }

    /**
     * AppContextHolder must already hold a context when the singleton is first created, because
     * the notification service is resolved here and removeOldChannels runs at once, before any
     * dispatch method has created a channel.
     */
    NotifyManager() {
        context = AppContextHolder.get();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        removeOldChannels();
    }

    public static NotifyManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Maps the cursor's current row to a Notice by column name, so the caller must already have
     * moved the cursor onto a row; a null cursor yields null. The columns match those written by
     * saveNotice, plus _id.
     */
    private Notice cursorToNotice(Cursor cursor) {
        if (cursor == null) return null;
        Notice notice = new Notice();
        notice.setId(cursor.getString(cursor.getColumnIndex("_id")));
        notice.setType(cursor.getString(cursor.getColumnIndex("type")));
        notice.setContent(cursor.getString(cursor.getColumnIndex("content")));
        notice.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        notice.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        notice.setWith(cursor.getString(cursor.getColumnIndex("with")));
        notice.setSrc(cursor.getString(cursor.getColumnIndex("src")));
        notice.setAddtional(cursor.getString(cursor.getColumnIndex("addtional")));
        notice.setTime(cursor.getString(cursor.getColumnIndex("time")));
        notice.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        notice.setDispStatus(cursor.getString(cursor.getColumnIndex("dispStatus")));
        notice.setReadStatus(cursor.getString(cursor.getColumnIndex("readStatus")));
        notice.setAvatarUrl(cursor.getString(cursor.getColumnIndex("avatar_url")));
        return notice;
    }

    //android 8.0+: deletes every registered channel except the two message channels and the
    //channels still in use (the core service's and the push channel MainActivity makes).
    private void removeOldChannels() {
        // Channels exist only from API 26 (O), so on earlier versions the cleanup is skipped
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The loop walks its own ArrayList copy of the channel list, so the deletes below
            // never run against the list being iterated.
            for (Iterator<NotificationChannel> iterator = new java.util.ArrayList<>(notificationManager.getNotificationChannels()).iterator(); iterator.hasNext(); ) {
                String channelID = iterator.next().getId();
                // The two message ids are the strings that buildNotification and showNotification
                // derive from their final sound flag. The non-short-circuit & evaluates all
                // equals calls.
                if (!("imporatnt_channel_id" + true).equals(channelID)
                        & !("imporatnt_channel_id" + false).equals(channelID)
                        & !"core_service".equals(channelID)
                        & !context.getString(StringRes.fire_base_channel_id).equals(channelID)) {
                    notificationManager.deleteNotificationChannel(channelID);
                }
            }
        }
    }

    /**
     * Cancels the at-message notification of every member of one group. Each id is the member
     * name's hash plus the group JID's hash, with normal int overflow wrap-around; for example,
     * member "b" (hash 98) in group "a" (hash 97) gives id 195. The group is looked up by the text
     * before "@", so "g@x" uses "g" and a string with no "@" is used whole.
     */
    public void clearAllGroupAtMessagesNotify(String groupJid) {
        if (null == groupJid) {
            Log.w("NoticeManager", "group name is null,do not clear at message notice:" + groupJid);
            return;
        }
        int hashCode = groupJid.hashCode();

        Group group = GroupManager.getInstance().getGroupBySimpleName(groupJid.split("@")[0]);
        // An unknown group only logs; this branch is also taken when clearIMMessageNotify passes a
        // plain user name that matches no group.
        if (null == group) {
            Log.w("NoticeManager", "group is null,do not clear at message notice:" + groupJid);
            return;
        }
        // cancel(int) targets the notification posted with a null tag and this id; the tagged
        // posts from showNotification have different keys.
        for (String str : group.getMemberListName()) {
            int memberHash = str.hashCode();
            notificationManager.cancel(memberHash + hashCode);
        }
    }

    /**
     * 清除所有消息提醒
     */
    public void clearAllMessageNotify() {
        // Removes every notification this app has posted, including call notifications marked
        // non-clearable.
        notificationManager.cancelAll();
    }

    /**
     * 清除好友请求通知
     */
    @Deprecated
    public void clearFriendMessageNotify() {
        // cancel(tag, id) removes only the exact tag-and-id pair, so both values must match the
        // ones used when posting.
        notificationManager.cancel("addfriend_notice_tag", 4);
    }

    /**
     * 清除群提醒请求
     */
    public void clearGroupAtMessageNotify(String groupName, String username) {
        // Same sum that clearAllGroupAtMessagesNotify computes for one member; int addition is
        // commutative, so "a" with "b" gives 195 in either argument order. A null argument throws,
        // because hashCode is called directly.
        int hashCode = groupName.hashCode();
        int hashUser = username.hashCode();
        notificationManager.cancel(hashCode + hashUser);
    }

    /**
     * Null-safe entry that delegates by user name to clearIMMessageNotify(String).
     */
    public void clearIMMessageNotify(User user) {
        if (user == null) {
            Log.w("NoticeManager", "clearIMMessageNotify null user.");
            return;
        }
        clearIMMessageNotify(user.getName());
    }

    /**
     * 清除消息通知
     */
    public void clearMessageNotify() {
        // Cancels the shared message slot, tag message_notice_tag with id 2, that the bot,
        // channel, feedback, group and single-chat dispatchers all post into.
        notificationManager.cancel("message_notice_tag", 2);
    }

    public void clearNotificationMessageNotify() {
        // Pairs with dispatchNotificationNotify, which posts under this tag with id 9.
        notificationManager.cancel("notification_notice_tag", 9);
    }

    /**
     * 清除群请求提醒
     */
    public void clearRosterMessageNotify() {
        notificationManager.cancel("group_notice_tag", 1);
    }

    public void clearSecuritySessionNotify() {
        // Pairs with dispatchSecuritySessionCallNotify. That notification is non-clearable, so
        // this cancel or cancelAll is what removes it.
        notificationManager.cancel("security_session_call_tag", 6);
    }

    public void clearUnstableAndUCallMessageNotify() {
        // Id 5 under this tag is the unstable call notice from dispatchUnStableInCallNotify; id 6
        // is cancelled under the same tag as well.
        notificationManager.cancel("unstable_ucall_notice_tag", 5);
        notificationManager.cancel("unstable_ucall_notice_tag", 6);
    }

    public void clearUnstableMessageNotify() {
        // Id 3 under the message tag is the unstable-chat notice that dispatchIMMessageNotify
        // posts.
        notificationManager.cancel("message_notice_tag", 3);
    }

    public void clearVVCallNotify() {
        // Pairs with dispatchVVCallNotify, which calls this first so a new call notice replaces
        // the old one.
        notificationManager.cancel("vv_call_tag", 7);
    }

    public void clearVoipCallNotify(int id) {
        // dispatchVoipCallNotify calls this with the same id it passes on to buildNotification.
        notificationManager.cancel("vv_call_tag", id);
    }

    /**
     * Synchronized on the singleton. The type is wrapped in % for LIKE, so it matches anywhere in
     * the column; "group", for instance, also deletes rows typed "group_request_notify_2". The
     * call goes straight to dbHelper, not through deleteByCondition.
     */
    public synchronized void delNoticeByType(String type) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "null db helper for del notice by type");
            return;
        }
        String WHERE_SEGMENT = "type LIKE ?";
        String[] BIND_VALUES = {"%" + type + "%"};
        dbHelper.deleteByCondition("im_notice", WHERE_SEGMENT, BIND_VALUES);
    }

    public int delNoticeByWith(String with) {
        // Returns 0 without touching the database when StringUtils.empty reports the value empty;
        // otherwise it returns the count of deleted rows.
        if (StringUtils.empty(with)) return 0;
        String whereSQL = "with=?";
        String[] bindArgs = {with};
        return deleteByCondition("im_notice", whereSQL, bindArgs);
    }

    /**
     * Number of deleted rows from DbHelper, or 0 when no helper is set.
     */
    public int deleteByCondition(String tableName, String whereClause, String[] bindArgs) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "delete by condition is failed for null db helper");
            return 0;
        }
        return dbHelper.deleteByCondition(tableName, whereClause, bindArgs);
    }

    /**
     * Variant that takes a list of bind arguments. It returns nothing, so callers get neither a
     * count nor any sign that the helper was missing.
     */
    public void deleteByConditions(String tableName, String whereClause, List<String> bindArgs) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "delete  by conditions failed for null db helper,table:" + tableName);
            return;
        }
        dbHelper.deleteByConditions(tableName, whereClause, bindArgs);
    }

    /**
     * Removes only pending rows of type group_request_notify_2 for that group; other notice types
     * with the same with value stay.
     */
    public void deleteHandlingGroupRequest(String group) {
        String whereSQL = "with=? and type=?";
        String[] bindArgs = {group, "group_request_notify_2"};
        deleteByCondition("im_notice", whereSQL, bindArgs);
    }

    /**
     * Closes the database and drops the reference. After this, every database method takes its
     * null-helper branch until init is called again.
     */
    public void destroy() {
        if (dbHelper != null) {
            dbHelper.closeDatabase(null);
            dbHelper = null;
        }
    }

    /**
     * 处理机器人消息通知
     */
    public void dispatchBotMessageNotify(final AKBot bot, final boolean enableVoice) {
        if (null == bot) {
            Log.w("NoticeManager", "illegal bot null user");
            return;
        }

        // While the app is in the background, the push manager is put into away status before the
        // notification is built; most dispatch methods open with the same step.
        if (AKApplication.isAppBackground) {
            AKPushManager.Companion.getInstance().onlineStatusAway();
        }
        int defaultImg = DrawableRes.ic_default_channel;
        // The avatar loads on the io scheduler and the notification is posted on the main thread.
        // A load error only prints a stack trace, so no notification appears in that case.
        GlideImageManager.getInstance().getAvatarBitmap(context, bot.avatarKey, defaultImg)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Bitmap>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // The unread count is read when the bitmap arrives, not when dispatch was
                        // called. A count of 0 is raised to 1 so the text never reports zero new
                        // messages.
                        int unRead = SessionManager.getInstance().getUnread(AkeyChatUtils.getBotJid(bot.name));
                        if (unRead == 0) unRead = 1;
                        Log.i("NoticeManager", "unread message,in notice" + bot.botID + "unread msg count+" + unRead);
                        Context context = AppContextHolder.get();
                        // The intent uses the manager's context field; the local context only
                        // shadows it for the string lookups below.
                        Intent it = new Intent(NotifyManager.this.context, ChatActivity.class);
                        it.putExtra("aim_user", bot.name);
                        it.putExtra("message.prop.chattype", "bot");
                        it.putExtra("start_mode_key", AKeyManager.isSecurity());
                        String title = bot.nick + context.getResources().getString(StringRes.get_a_new_message);
                        String content = context.getString(StringRes.x_new_message, unRead);
                        it.putExtra("notice_content_intent_flag", true);
                        // The variable named title fills the ticker slot, and the bot's nick is
                        // the visible title. Because the tag and id 2 are shared, this replaces
                        // any message notification already showing; sound follows enableVoice,
                        // subject to the filter in showNotification.
                        showNotification("message_notice_tag", 2, bitmap
                                , bot.nick, content, title, it, false, true, true, enableVoice, false, false);
                    }
                });
    }

    /**
     * 处理活跃群聊@message
     */
    public void dispatchChannelMessageNotify(final AKChannel channel, final boolean enableVoice) {
        if (null == channel) {
            Log.w("NoticeManager", "illegal channel null user");
            return;
        }

        if (AKApplication.isAppBackground) {
            AKPushManager.Companion.getInstance().onlineStatusAway();
        }
        int defaultImg = DrawableRes.ic_default_channel;
        GlideImageManager.getInstance().getAvatarBitmap(context, channel.avatarKey, defaultImg)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Bitmap>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Same flow as the bot path, keyed by the channel JID and sent with
                        // chattype "channel"; the 0-to-1 floor applies here too.
                        int unRead = SessionManager.getInstance().getUnread(AkeyChatUtils.getChannelJid(channel.name));
                        if (unRead == 0) unRead = 1;
                        Log.i("NoticeManager", "unread message,in notice" + channel.channelID + "unread msg count+" + unRead);
                        Context context = AppContextHolder.get();
                        Intent it = new Intent(NotifyManager.this.context, ChatActivity.class);
                        it.putExtra("aim_user", channel.name);
                        it.putExtra("message.prop.chattype", "channel");
                        it.putExtra("start_mode_key", AKeyManager.isSecurity());
                        String title = channel.nick + context.getResources().getString(StringRes.get_a_new_message);
                        String content = context.getString(StringRes.x_new_message, unRead);
                        it.putExtra("notice_content_intent_flag", true);
                        showNotification("message_notice_tag", 2, bitmap
                                , channel.nick, content, title, it, false, true, true, enableVoice, false, false);
                    }
                });
    }

    public void dispatchFdMessageNotify(String sessionId, boolean isVideo, final boolean enableVoice) {
        // Nothing is posted when no feedback session exists for this id or when the account does
        // not support feedback.
        final AKSessionBean session = SessionManager.getInstance().getFeedbackSessionMap().get(sessionId);
        if (null == session || !AccountManager.getInstance().supportFeedback()) {
            Log.w("NoticeManager", "dispatchFdMessageNotify null akSessionBean or support " + AccountManager.getInstance().supportFeedback());
            return;
        }
        if (AKApplication.isAppBackground) {
            AKPushManager.Companion.getInstance().onlineStatusAway();
        }
        int defaultImg = DrawableRes.feedback_icon_draw;
        // The avatar key is a fixed literal, so the bitmap depends entirely on how getAvatarBitmap
        // treats it; the feedback drawable is the fallback.
        GlideImageManager.getInstance().getAvatarBitmap(this.context, "www", defaultImg)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Unlike the bot and channel paths, a count of 0 cancels through
                        // clearIMMessageNotify(sessionId) instead of posting.
                        int count = session.getUnread();
                        Log.i("NoticeManager", "dispatchIMMessageNotify count :" + count);
                        if (count == 0) {
                            clearIMMessageNotify(session.getSessionId());
                        } else {
                            Log.i("NoticeManager", "unread message,in notice" + sessionId + "unread msg count+" + count);
                            Intent it = new Intent(NotifyManager.this.context, ChatActivity.class);
                            it.putExtra("aim_user", sessionId);
                            it.putExtra("message.prop.chattype", "feedback");
                            it.putExtra("start_mode_key", AKeyManager.isSecurity());
                            String content;
                            // Accounts logged in through feedback get a hint built from the
                            // server's enterprise id and the count; other accounts get a hint with
                            // the count only.
                            if (AccountManager.getInstance().isLoginByFeedBack()) {
                                content = NotifyManager.this.context.getString(StringRes.feedback_notify_hint,
                                        AccountManager.getInstance().getServer().getEnterpriseId(), count);
                            } else {
                                content = NotifyManager.this.context.getString(StringRes.feedback_notify_hint1, count);
                            }
                            it.putExtra("notice_content_intent_flag", true);
                            // The content fills both the text and the ticker slot, and isVideo
                            // goes into the giveIsRawEncryption position.
                            showNotification("message_notice_tag", 2, bitmap
                                    , session.getFeedbackSession().getNickName(), content, content, it, false, true, isVideo,
                                    enableVoice, false, false);
                            // The event is sent only after a notification was posted, never on the
                            // zero-count branch.
                            EventBusUtils.sendEvent(new FeedbackNotifiedEvent());
                        }
                    }
                });
    }

    /**
     * 群@消息提醒
     */
    public void dispatchGroupAtMsg(final String fromJid, final String group, ChatMessage message) {
        // No at-notice is shown while the user has this group's chat open.
        final String currentChatUser = AKApplication.getsCurrentChatUser();
        if (currentChatUser != null && currentChatUser.equals(group)) {
            Log.w("NoticeManager", "new at-message notice from " + fromJid + " won't dispatch");
            return;
        }
        // A non-empty mention list blocks the notice unless its toString() contains the account
        // username. This is a substring test, so a username that appears inside another mention's
        // text also passes; a null or empty list never blocks.
        if (message.getmBeAtJidsList() != null && message.getmBeAtJidsList().size() > 0 && !message.getmBeAtJidsList().toString().contains(AccountManager.getInstance().getUsername())) {
            Log.w("NoticeManager", "not me need not dispatch at message notice");
            return;
        }
        // The sender is resolved through the group's member list. If the group or the member is
        // missing, a null reaches dispatchIMGroupAtMessageNotify, which logs and returns.
        Group gg = GroupManager.getInstance().getGroupBySimpleName(group.split("@")[0]);
        User groupUser = null;
        if (gg != null && gg.getMemberByJID(fromJid) != null) {
            groupUser = gg.getMemberByJID(fromJid).getUser();
        }
        // false goes into the isVoice parameter, which ends up in the giveIsRawEncryption slot of
        // showNotification.
        dispatchIMGroupAtMessageNotify(gg, groupUser, false, message);
    }

    /**
     * 群消息提醒
     */
    public void dispatchGroupMsg(final String fromJid, final String group, boolean notice) {
        // Away status is set even when the notice is suppressed below.
        if (AKApplication.isAppBackground) {
            AKPushManager.Companion.getInstance().onlineStatusAway();
        }
        final String currentChatUser = AKApplication.getsCurrentChatUser();
        // The user is viewing this group right now, so nothing is posted.
        boolean isChatting = (currentChatUser != null && currentChatUser.equals(group));
        if (isChatting) {
            Log.i("NoticeManager", "new message notice from " + fromJid + " won't dispatch");
        } else {
            Log.d("NoticeManager", "new message notice from " + fromJid + " dispatch");
            Group gg = GroupManager.getInstance().getGroupBySimpleName(group.split("@")[0]);
            GroupUser senderMember = (gg == null ? null : gg.getMemberByJID(fromJid));
            User user = (senderMember == null ? null : senderMember.getUser());
            // Messages sent by the account itself never produce a notice.
            if (user != null && AccountManager.getInstance().getUsername().equals(user.getName())) {
                return;
            }
            // The notice parameter becomes the silent flag of dispatchIMGroupMessageNotify.
            dispatchIMGroupMessageNotify(gg, user, false, notice);
        }
    }

    /**
     * 处理群at消息通知
     */
    public void dispatchIMGroupAtMessageNotify(final Group group, final User user, final boolean isVoice, final ChatMessage chatMessage) {
        if (null == group || null == user) {
            Log.w("NoticeManager", "dispatchIMGroupMessageNotify null user");
            return;
        }
        // A group whose getPushStatus() is true gets no at-notice, and away status is not set
        // either.
        if (group.getPushStatus()) return;
        if (AKApplication.isAppBackground) {
            AKPushManager.Companion.getInstance().onlineStatusAway();
        }
        Log.i("NoticeManager", "unread message,in notice," + group.getName());
        Intent it = new Intent(context, GroupChatActivity.class);
        it.putExtra("message.prop.chattype", "group");
        it.putExtra("aim_group", group.getName());
        it.putExtra("at_msg", chatMessage);
        it.putExtra("start_mode_key", AKeyManager.isSecurity());
        it.putExtra("notice_content_intent_flag", true);
        Context mContext = AppContextHolder.get();
        // The ticker starts with the sender's remark nickname when one is set, otherwise the
        // display name. One suffix follows: the reference text when the message carries reply
        // info, the blackboard text when getmAttention is "attention", or else "@" plus the at-you
        // text.
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.empty(user.getRemarkNickName())) {
            sb.append(user.getRemarkNickName());
        } else {
            sb.append(user.getDisplayName());
        }
        if (!TextUtils.isEmpty(chatMessage.getReplyInfo())) {
            sb.append(mContext.getString(StringRes.x_at_ref_you));
        } else if ("attention".equals(chatMessage.getmAttention())) {
            sb.append(context.getString(StringRes.update_blackboard));
        } else {
            sb.append("@").append(mContext.getString(StringRes.x_at_you));
        }
        String nickNameWithAt_Str = sb.toString();

        // The placeholder avatar depends on the sender's gender: null or "default_sex" gives the
        // generic user icon, "Male" the male icon, and any other value the female icon.
        int defaultImg;
        if (user.getGender() == null || "default_sex".equals(user.getGender())) {
            defaultImg = DrawableRes.ic_user_avatar;
        } else {
            defaultImg = "Male".equals(user.getGender()) ? DrawableRes.ic_default_male : DrawableRes.ic_default_female;
        }

        //notification body text
        String textContent;
        // Burn-after-read and raw-encrypted messages show a fixed hint instead of their content.
        // Plain-security messages show the content after the name, and any other security value
        // shows the name part alone, so non-plain content never reaches the notification.
        if ("burn_after_read".equals(chatMessage.getDestroy())) {
            String burnStr = context.getString(StringRes.this_is_should_burn_msg);
            textContent = sb + " : " + burnStr;
        } else if (IMMessage.isRawEncryption(chatMessage)) {
            String encryptStr = context.getString(StringRes.this_is_should_encrypt_msg);
            textContent = sb + " : " + encryptStr;
        } else {
            String strContent = chatMessage.getContent();
            if ("plain".equals(chatMessage.getSecurity())) {
                textContent = sb + " : " + strContent;
            } else {
                textContent = "" + sb;
            }
        }
        // The group's avatar URI is loaded, with the sender-based placeholder as the fallback.
        GlideImageManager.getInstance().getAvatarBitmap(context, GlideImageManager.getInstance().getGroupAvatarUri(group), defaultImg)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Bitmap>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Title is the group nickname, body is textContent and ticker is
                        // nickNameWithAt_Str. Sound is requested only when isContinuousIm returns
                        // false for this group, and isVoice fills the giveIsRawEncryption slot.
                        showNotification("message_notice_tag", 2, bitmap
                                , group.getNickName(), textContent, nickNameWithAt_Str, it, false, true, isVoice, !ContinuousImChecker.isContinuousIm(group.getName()), false, false);
                    }
                });
    }

    /**
     * Unlike the at-message path, this method does not set away status itself; dispatchGroupMsg
     * does that before calling it.
     */
    public void dispatchIMGroupMessageNotify(final Group group, final User user, boolean giveIsRawEncryption, final boolean silent) {
        if (null == group || null == user) {
            Log.w("NoticeManager", "dispatchIMGroupMessageNotify null user");
            return;
        }
        if (group.getPushStatus()) {
            Log.w("NoticeManager", "group set push status is true");
            return;
        }
        int unRead = SessionManager.getInstance().getUnread(group.getName());
        // A zero unread count posts nothing and cancels nothing.
        if (unRead == 0) return;
        Log.i("NoticeManager", "unread message,in notice," + group.getName() + ",unread msg count:" + unRead);
        Intent it = new Intent(context, GroupChatActivity.class);
        it.putExtra("message.prop.chattype", "group");
        it.putExtra("aim_group", group.getName());
        it.putExtra("start_mode_key", AKeyManager.isSecurity());
        it.putExtra("notice_content_intent_flag", true);
        Context context = AppContextHolder.get();

        // The ticker prefers the member's group display name and falls back to the user's display
        // name.
        GroupUser groupUser = group.getMemberByName(user.getName());
        String mTicker = (null == groupUser ? user.getDisplayName() : groupUser.getDisplayName()) +
                context.getResources().getString(StringRes.get_a_new_message);
        String content = context.getString(StringRes.x_new_message, unRead);

        int defaultImg = DrawableRes.ic_default_group;

        GlideImageManager.getInstance().getAvatarBitmap(this.context, GlideImageManager.getInstance().getGroupAvatarUri(group), defaultImg)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Bitmap>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // silent stops both the sound and the ticker in showNotification; sound is
                        // also dropped when isContinuousIm is true for the group.
                        showNotification("message_notice_tag", 2, bitmap
                                , group.getNickName(), content, mTicker, it, false, true, giveIsRawEncryption
                                , !ContinuousImChecker.isContinuousIm(group.getName())
                                , silent, false);
                    }
                });
    }

    /**
     * Serves both ordinary single chats and unstable chats; unstableMassage selects the count
     * source, the target activity and the notification id.
     */
    public void dispatchIMMessageNotify(final User user, final boolean giveIsRawEncryption, final boolean unstableMassage, final boolean enableVoice) {
        if (null == user) {
            Log.w("NoticeManager", "dispatchIMMessageNotify null user");
            return;
        }
        if (AKApplication.isAppBackground) {
            AKPushManager.Companion.getInstance().onlineStatusAway();
        }
        int defaultImg;
        if (user.getGender() == null || "default_sex".equals(user.getGender())) {
            defaultImg = DrawableRes.ic_user_avatar;
        } else {
            defaultImg = "Male".equals(user.getGender()) ? DrawableRes.ic_default_male : DrawableRes.ic_default_female;
        }
        GlideImageManager.getInstance().getAvatarBitmap(this.context, user.getHeadImgThumb(), defaultImg)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Bitmap>() {

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Push status is checked only after the avatar arrives, and only for
                        // ordinary chats; unstable messages ignore it.
                        if (!unstableMassage && user.getPushStatus()) return;
                        int count = 0;
                        // Ordinary chats count unread messages for this user's JID. Unstable chats
                        // count every unstable message whose read status is "unread", not only
                        // this user's.
                        if (!unstableMassage) {
                            count = SessionManager.getInstance().getUnread(user.getJID());
                        } else {
                            count = UnstableChatManager.getIntance().getUnStableMsgCountByWithAndReadStatus("unread");
                        }
                        Log.i("NoticeManager", "dispatchIMMessageNotify count :" + count);
                        // Zero cancels the notice that belongs to the path: the user-name hash for
                        // ordinary chats, or id 3 in the message tag for unstable ones.
                        if (count == 0) {
                            if (!unstableMassage) clearIMMessageNotify(user.getName());
                            else NotifyManager.getInstance().clearUnstableMessageNotify();
                        } else {
                            Log.i("NoticeManager", "unread message,in notice" + user.getJID() + "unread msg count+" + count);
                            Context context = AppContextHolder.get();
                            Intent it = null;
                            String mTicker = null;
                            String content = null;
                            int notifyID = -1;
                            // Ordinary chats go to ChatActivity under id 2. Unstable chats go to
                            // NewUnStableChatActivity under id 3, and only while
                            // getmActiveUnstableChatID() is non-null.
                            if (!unstableMassage) {
                                it = new Intent(NotifyManager.this.context, ChatActivity.class);
                                it.putExtra("aim_user", user.getJID());
                                it.putExtra("message.prop.chattype", "single");
                                it.putExtra("start_mode_key", AKeyManager.isSecurity());
                                mTicker = user.getDisplayName()
                                        + context.getResources().getString(StringRes.get_a_new_message);
                                content = context.getString(StringRes.x_new_message, count);
                                notifyID = 2;
                            } else {
                                if (null != UnstableChatManager.getIntance().getmActiveUnstableChatID()) {
                                    it = new Intent(NotifyManager.this.context, NewUnStableChatActivity.class);
                                    it.putExtra("message.prop.chattype", "unstable");
                                    it.putExtra("unstable.key", UnstableChatManager.getIntance()
                                            .getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), user.getJID()));
                                    it.putExtra("aim_user", user.getJID());
                                    mTicker = user.getDisplayName()
                                            + context.getResources().getString(StringRes.get_a_new_unstablemessage);
                                    content = context.getString(StringRes.x_new_unstablemessage, count);
                                    notifyID = 3;
                                    Log.i("NoticeManager", "dispatchIMMessageNotify owner :"
                                            + UnstableChatManager.getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), user.getJID())
                                            + " with:" + user.getJID() + " notice id :" + notifyID);
                                }
                            }
                            // no active unstable chat to open
                            if (it == null) return;
                            it.putExtra("notice_content_intent_flag", true);

                            // it is non-null only in the two branches that also set notifyID, so
                            // the -1 default never reaches the post.
                            showNotification("message_notice_tag", notifyID, bitmap
                                    , user.getDisplayName(), content, mTicker, it, false, true, giveIsRawEncryption, enableVoice, false, false);
                        }
                    }
                });
    }

    /**
     * chatMessage and its NotificationBean are used without null checks. The title and hint text
     * both come from NotificationManger for the bean's type.
     */
    public void dispatchNotificationNotify(ChatMessage chatMessage, boolean enableVoice) {
        if (AKApplication.isAppBackground) {
            AKPushManager.Companion.getInstance().onlineStatusAway();
        }
        Intent it = new Intent(context, NotificationListActivity.class);
        NotificationBean notificationBean = chatMessage.getNotificationBean();
        String type = notificationBean.getNotificationType();
        String title = NotificationManger.Companion.getInstance().getSystemNoticeTile(type);
        String content = NotificationManger.Companion.getInstance().parseNotificationBean2Hint(notificationBean, type, false);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), DrawableRes.ic_session_notice);
        // CLEAR_TOP brings forward an existing NotificationListActivity in the task and clears the
        // activities above it, instead of stacking another copy.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("notice_content_intent_flag", true);
        // This is the only dispatcher with autoCancel true, so tapping removes the notice; content
        // serves as both text and ticker.
        showNotification("notification_notice_tag", 9, bitmap
                , title, content, content, it, true, true, false, enableVoice, false, false);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Cancels any VV call notice first, then posts this non-clearable prompt that opens the
     * unstable chat with the given user.
     */
    public void dispatchSecuritySessionCallNotify(String user) {
        clearVVCallNotify();
        Context mContext = AppContextHolder.get();
        String textContent = mContext.getString(StringRes.notice_security_session);

        Intent it;
        String mTicker = null;
        it = new Intent(context, NewUnStableChatActivity.class);
        it.putExtra("message.prop.chattype", "unstable");
        it.putExtra("unstable.key", UnstableChatManager.getIntance()
                .getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), user));
        it.putExtra("aim_user", user);
        // NEW_TASK and SINGLE_TOP let the chat open from outside an activity and reuse an instance
        // already on top.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        it.putExtra("notice_content_intent_flag", true);

        // The logo is decoded and scaled to 80x80 for the large icon; the two call methods below
        // do the same.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), DrawableResources.app_logo);
        String title = mContext.getString(StringRes.app_name);
        Bitmap statusImp = Bitmap.createScaledBitmap(bitmap, 80, 80, true);
        // No ticker, not clearable, and never audible: the tag alone forces isVoiceMessage to
        // false in showNotification.
        showNotification("security_session_call_tag", 6, statusImp,
                title, textContent, mTicker, it, false, false, false, false, false, false);
    }

    /**
     * 处理联系人通知
     */
    public void dispatchUnStableInCallNotify(final UnStableCallInfo unStableCallInfo) {
        if (null == unStableCallInfo) {
            Log.w("NoticeManager", "dispatchUnStableInCallNotify null mUnStableCallInfo");
            return;
        }
        if (AKApplication.isAppBackground) {
            AKPushManager.Companion.getInstance().onlineStatusAway();
        }
        final Context mContext = context;
        // Only contacts get this notice; a JID with no contact only logs.
        final User user = UserManager.getInstance().getUserIncontacters(unStableCallInfo.getJID());
        if (null == user) {
            Log.w("NoticeManager", "dispatchUnStableInCallNotify null user");
            return;
        }
        Intent it = new Intent();
        it.setClass(mContext, UnStableInCallScreen.class);
        it.putExtra("unstablecallinfo_key", unStableCallInfo);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        it.putExtra("notice_content_intent_flag", true);

        final String notice = mContext.getResources().getString(StringRes.he);
        int defaultImg;
        if (user.getGender() == null || "default_sex".equals(user.getGender())) {
            defaultImg = DrawableRes.ic_user_avatar;
        } else {
            defaultImg = "Male".equals(user.getGender()) ? DrawableRes.ic_default_male
                    : DrawableRes.ic_default_female;
        }
        // mTicker and textContent are each assigned exactly once in both branches below, or the
        // method returns. That keeps them effectively final, which the anonymous observer needs to
        // capture them.
        String mTicker;
        final String textContent;
        if (user.getGender() != null && user.getGender().equals("Female")) {
            mContext.getString(StringRes.her);
        }

        // Only the recvinvite and calling states produce a notice; any other state returns before
        // the avatar is loaded.
        if ("callstate_recvinvite".equals(unStableCallInfo.getState())) {
            mTicker = mContext.getResources().getString(StringRes.there_is) +
                    user.getDisplayName() +
                    mContext.getResources().getString(StringRes.the) +
                    mContext.getResources().getString(StringRes.unstablechatcall_state_unstablechatcalling1);
            textContent = mContext.getString(StringRes.unstablechatcall_state_incoming);
        } else if ("callstate_calling".equals(unStableCallInfo.getState())) {
            mTicker = mContext.getString(StringRes.unstablechatcall_state_unstablechatcalling) +
                    user.getDisplayName() +
                    mContext.getString(StringRes.the) +
                    mContext.getString(StringRes.unstablechatcall_state_unstablechatcalling1);
            textContent = mContext.getString(StringRes.unstablechatcall_state_incoming1);
        } else {
            return;
        }

        // Falls back to the user name when there is no display name.
        final String title = (user.getDisplayName() != null ? user.getDisplayName() : user.getName());
        GlideImageManager.getInstance().getAvatarBitmap(this.context, user.getHeadImgThumb(), defaultImg)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Posted under unstable_ucall_notice_tag with id 5; that tag also makes
                        // the wrapper intent carry the current time.
                        showNotification("unstable_ucall_notice_tag", 5,
                                bitmap, title, textContent, mTicker, it, false, false, false, false, false, false);
                    }
                });
    }

    public void dispatchVVCallNotify(String whom, boolean is3Tee) {
        clearVVCallNotify();
        Context mContext = AppContextHolder.get();

        Intent it;
        String mTicker = null;
        // is3Tee chooses ThreeTeeCallActivity with its purpose extra; otherwise CallActivity is
        // started with the peer-to-peer start purpose.
        if (is3Tee) {
            it = new Intent(context, ThreeTeeCallActivity.class);
            it.putExtra("purpose", ActionRes.THREE_TEE_CALL_PURPOSE);
        } else {
            it = new Intent(context, CallActivity.class);
            it.putExtra("start_purpose", "voip_p2p_call");
        }
        it.putExtra("notice_content_intent_flag", true);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), DrawableResources.app_logo);
        String title = mContext.getString(StringRes.app_name);
        Bitmap statusImp = Bitmap.createScaledBitmap(bitmap, 80, 80, true);
        // whom becomes the body text. Id 7 is fixed, so clearVVCallNotify above always removes the
        // previous call notice before this one appears.
        showNotification("vv_call_tag", 7, statusImp, title, whom, mTicker, it,
                false, false, false, false, false, false);
    }

    /**
     * Returns the built Notification without posting it, because buildButNotShow is true; the
     * caller supplies the id and uses the result. Unlike showNotification, buildNotification does
     * not check isNormalMessageSwitch. Strings come from the passed context, while the intent and
     * bitmap use the manager's own.
     */
    public Notification dispatchVoipCallNotify(Context mContext, String textContent, int notificationId) {
        clearVoipCallNotify(notificationId);
        Intent it;
        String mTicker = null;
        it = new Intent(context, CallActivity.class);
        it.putExtra("notice_content_intent_flag", true);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), DrawableResources.app_logo);
        String title = mContext.getString(StringRes.app_name);
        Bitmap statusImp = Bitmap.createScaledBitmap(bitmap, 80, 80, true);
        return buildNotification("vv_call_tag", notificationId, statusImp, title, textContent, mTicker, it,
                false, false, false, false, false, true);
    }

    /**
     * Generates the group request notification's content.
     */
    public String generateGroupRequestNotifyContent(Notice noticeObj) {
        // wait_reply gives the requested text. Other statuses read the owner's nickname from the
        // JSON in the addtional field and prefix it to the agree or reject text; any other status
        // returns null.
        if (noticeObj == null) return null;
        String noticeStatus = noticeObj.getStatus();
        String noticeContent = null;
        if ("wait_reply".equals(noticeStatus)) {
            noticeContent = StringUtils.getStrByResId(StringRes.notice_content_group_requested);
        } else {
            JSONObject object = JSON.parseObject(noticeObj.getAddtional());
            String ownerName = StringUtils.getStrByResId(StringRes.owner_or_manager);
            // A null parse result keeps the default owner text. Otherwise the value stored under
            // "ownernickname" replaces it, and that value is null when the key is absent.
            if (object != null) {
                ownerName = object.getString("ownernickname");
            }
            if ("allow_join_group_1".equals(noticeStatus)) {
                noticeContent = ownerName + StringUtils.getStrByResId(StringRes.xx_agree_your_join_request);
            } else if ("reject_join_group_1".equals(noticeStatus)) {
                noticeContent = ownerName + StringUtils.getStrByResId(StringRes.xx_reject_your_join_request);
            }
        }
        return noticeContent;
    }

    public int getCount(String sql, String[] bindArgs) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "get count failed for null db helper,sql:" + sql + ",args:" + bindArgs);
            return 0;
        }
        return dbHelper.getCount(sql, bindArgs);
    }

    /**
     * Newest row that is displayed and has a type containing "friend" or "group", ordered by the
     * time column descending. Returns null when no row matches or no helper is set.
     */
    public Notice getLastNotice() {
        String sql = "select * from im_notice where dispStatus=? and (type like \"%friend%\" "
                + "or type like \"%group%\") order by time desc limit 1 ";
        return queryForObject((cursor, i) -> this.lastNoticeRow(cursor, i), sql, new String[]{"display"});
    }

    public Notice getNoticeById(String id) {
        String sql = "select * from im_notice where _id=?";
        return queryForObject((cursor, i) -> this.noticeByIdRow(cursor, i), sql, new String[]{id});
    }

    /**
     * Hidden rows are excluded. Without a helper the result is null, not an empty list.
     */
    public List<Notice> getNoticeByWith(String with) {
        String selectSQL = "SELECT *" +
                " FROM im_notice WHERE with" +
                " =? AND dispStatus !=? ";
        String[] selectionArgs = {with, "hide"};
        return queryForList((cursor, i) -> this.noticeWithRow(cursor, i),
                selectSQL, selectionArgs);
    }

    public User getmCurrentCallUser() {
        return currentCallUser;
    }

    /**
     * Must run before any database method is used. A second call replaces the helper without
     * closing the previous one.
     */
    public void init(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Row id from DbHelper, or -1 when no helper is set.
     */
    public long insert(String tableName, ContentValues contentValues) {
        if (dbHelper != null) {
            return dbHelper.insert(tableName, contentValues);
        } else {
            Log.w("NoticeManager", "db helper is null,insert failed");
            return -1;
        }
    }

    /**
     * Reads the app-level enabled state from NotificationManagerCompat; individual channel
     * settings are not consulted here.
     */
    public boolean isAllowSendNotification() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        return manager.areNotificationsEnabled();
    }

    /**
     * Synchronized on the singleton, and hidden rows never count. A non-null src adds src and
     * status filters; when src is null, statue is ignored.
     */
    public synchronized boolean isNoticeExists(String with, String type, String src, String statue) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "db helper is null");
            return false;
        }
        if (null != src) {
            String selectorSQL = "select _id from im_notice where with =? and type = ? and dispStatus<>? and src=? and status=?";
            String[] selectArgs = {with, type, "hide", src, statue};
            return dbHelper.isExistsBySQL(selectorSQL, selectArgs);
        } else {
            String selectorSQL = "select _id from im_notice where with =? and type = ? and dispStatus<>?";
            String[] selectArgs = {with, type, "hide"};
            return dbHelper.isExistsBySQL(selectorSQL, selectArgs);
        }
    }

    /**
     * True when queryForObject maps a row whose src, with and status match, with the status fixed
     * at wait_handle; false when nothing maps or no helper is set.
     */
    public boolean isSomebodyRequestJoinTheGroup(String with, String src) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT *")
                .append(" FROM ").append("im_notice")
                .append(" WHERE ").append("src").append("=? AND ")
                .append("with").append("=? AND ")
                .append("status").append("=? ");
        Notice notice = queryForObject((cursor, i) -> this.requestNoticeRow(cursor, i), sql.toString(),
                new String[]{src, with, "wait_handle"});
        return notice != null;
    }

    /**
     * Builds a notification for the given tag and id and, unless buildButNotShow is true, posts
     * it; the Notification is returned either way. The steps match showNotification except for the
     * switch check and the return value.
     */
    protected Notification buildNotification(String tag, int id, Bitmap largeIcon
            , String title, String content, String mTicker, Intent it, boolean autoCancel
            , boolean isClearable, boolean giveIsRawEncryption, boolean isVoiceMessage, boolean silent, boolean buildButNotShow) {
        // The real target travels inside a JumpActivity intent under the literal extra key,
        // together with the tag, so every tap launches JumpActivity.
        Intent wrap = new Intent(context, JumpActivity.class);
        wrap.putExtra("TAG", tag);
        wrap.putExtra("anVtcF9pbnRlbnQ=", it);
        // Only unstable call notices get the current-time stamp.
        if ("unstable_ucall_notice_tag".equals(tag)) {
            wrap.putExtra("timestamp", DateUtils.getCurDateLong());
        }
        // A random request code almost always differs between calls. That keeps PendingIntents
        // separate, even though they all target JumpActivity and differ only in extras that
        // PendingIntent matching ignores. FLAG_IMMUTABLE is added from API 23.
        PendingIntent defaultIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), wrap,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT)
        );

        // Sound survives only if every term holds, each evaluated without short-circuit:
        // requested, not silent, privacy voice switch on, desktop client not online, and tag
        // neither vv_call_tag nor security_session_call_tag. For example, requested with the
        // desktop online gives false, so the channel id ends in "false" and importance is low.
        isVoiceMessage = isVoiceMessage & !silent
                & AccountManager.getInstance().getPrivacyMessageNoticeVoiceSwitch()
                & !UserManager.getInstance().isMyDesktopOnLine()
                & !"vv_call_tag".equals(tag)
                & !"security_session_call_tag".equals(tag);

        // Timings in milliseconds: wait 0, vibrate 200, pause 300, vibrate 200.
        long[] VIBRATION_PATTERN = {0, 200, 300, 200};
        // Only two ids can result, ending in "true" or "false"; these are the two message channels
        // removeOldChannels keeps.
        String CHANNEL_ID = "imporatnt_channel_id" + isVoiceMessage;
        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //if this is a silent message, it won't check android 8.0 channel's setting ,import: low
            int is_import = (!isVoiceMessage ? NotificationManager.IMPORTANCE_LOW
                    : NotificationManager.IMPORTANCE_HIGH);
            boolean exits_importance = false;
            boolean exits_voice = false;
            // When sound is wanted, the code looks for an existing channel whose id contains
            // CHANNEL_ID. If one is found with no sound path and the tag is the message or
            // notification tag, ChannelSoundMissingEvent is posted; any exception is only printed.
            if (isVoiceMessage) {
                try {
                    List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
                    if (channelList != null && channelList.size() > 0) {
                        String idstr = null;
                        for (int i = 0; i < channelList.size(); i++) {
                            idstr = channelList.get(i).getId();
                            if (idstr.contains(CHANNEL_ID)) {
                                if (channelList.get(i).getSound() != null && !TextUtils.isEmpty(channelList.get(i).getSound().getPath())) {
                                    exits_voice = true;
                                }
                                exits_importance = true;
                                break;
                            }
                        }
                    }
                    Log.i("NoticeManager", "ringtone is " + exits_importance + "*" + exits_voice + "*" + "message_notice_tag".equals(tag) + "*" + tag);
                    if (exits_importance && !exits_voice)
                        if ("message_notice_tag".equals(tag) || "notification_notice_tag".equals(tag)) {
                            EventBusUtils.sendEvent(new ChannelSoundMissingEvent());
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            CharSequence name = context.getString(StringRes.message_notice_voice);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, is_import);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(VIBRATION_PATTERN);
            mChannel.setShowBadge(true);
            // Re-creating a channel id that already exists does not override settings the user has
            // changed, so these values mostly take effect when the channel is first created.
            notificationManager.createNotificationChannel(mChannel);
            mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        } else {
            // Below O the platform ignores the builder's channel id.
            mBuilder = new NotificationCompat.Builder(context, "imporatnt_channel_id");
        }

        // 2 equals NotificationCompat.PRIORITY_MAX. It is applied only below O, where priority
        // rather than channel importance controls prominence.
        int priority = 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setSmallIcon(DrawableRes.ic_notification_small);
            mBuilder.setColorized(true);
            mBuilder.setColor(context.getResources().getColor(ColorRes.notification_bg));
        } else {
            mBuilder.setSmallIcon(DrawableRes.ic_logo_48x48);
            mBuilder.setPriority(priority);
        }

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);

        mBuilder.setLargeIcon(largeIcon);
        // Silent notices get no ticker; the call dispatchers pass a null ticker anyway.
        if (!silent) mBuilder.setTicker(mTicker);
        if (isVoiceMessage) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);//default voice and vibrate
            mBuilder.setVibrate(VIBRATION_PATTERN);
        }
        mBuilder.setAutoCancel(autoCancel);

        mBuilder.setContentIntent(defaultIntent);
        Notification notification = mBuilder.build();
        // FLAG_NO_CLEAR keeps the notice from being removed by a clear-all in the shade.
        if (!isClearable) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        // The message tag always goes to BadgeManager.updateBadge. On the manufacturer matched by
        // name, notify is called here only for other tags. On any other manufacturer, notify runs
        // for every tag and the screen is woken, even when buildButNotShow skips the post.
        if ("message_notice_tag".equals(tag)) {
            BadgeManager.getSingleton().updateBadge(AppContextHolder.get(), notification);
        } else if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            if (!buildButNotShow) notificationManager.notify(tag, id, notification);
        }
        if (!"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            if (!buildButNotShow) notificationManager.notify(tag, id, notification);
            AkeyChatUtils.wakeScreen(context);
        }
        return notification;
    }

    /**
     * Does the same build-and-post as buildNotification but returns nothing. It exits first when
     * isNormalMessageSwitch is off, so every dispatcher except the VoIP one is gated by that
     * switch; the last flag only stops notify.
     */
    protected void showNotification(String tag, int id, Bitmap largeIcon
            , String title, String content, String mTicker, Intent it, boolean autoCancel
            , boolean isClearable, boolean giveIsRawEncryption, boolean isVoiceMessage, boolean silent
            , boolean giveItPostNotificationAfterCreateAChannelBut2_partyNotGive) {
        if (!AccountManager.getInstance().isNormalMessageSwitch()) return;
        Intent wrap = new Intent(context, JumpActivity.class);
        wrap.putExtra("TAG", tag);
        wrap.putExtra("anVtcF9pbnRlbnQ=", it);
        if ("unstable_ucall_notice_tag".equals(tag)) {
            wrap.putExtra("timestamp", DateUtils.getCurDateLong());
        }
        PendingIntent defaultIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), wrap,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT)
        );

        // Same sound filter as buildNotification; its result picks the channel id and importance
        // below.
        isVoiceMessage = isVoiceMessage & !silent
                & AccountManager.getInstance().getPrivacyMessageNoticeVoiceSwitch()
                & !UserManager.getInstance().isMyDesktopOnLine()
                & !"vv_call_tag".equals(tag)
                & !"security_session_call_tag".equals(tag);

        long[] VIBRATION_PATTERN = {0, 200, 300, 200};
        String CHANNEL_ID = "imporatnt_channel_id" + isVoiceMessage;
        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //if this is a silent message, it won't check android 8.0 channel's setting ,import: low
            int is_import = (!isVoiceMessage ? NotificationManager.IMPORTANCE_LOW
                    : NotificationManager.IMPORTANCE_HIGH);
            boolean exits_importance = false;
            boolean exits_voice = false;
            if (isVoiceMessage) {
                try {
                    List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
                    if (channelList != null && channelList.size() > 0) {
                        String idstr = null;
                        for (int i = 0; i < channelList.size(); i++) {
                            idstr = channelList.get(i).getId();
                            // This is a contains match, so a channel id with extra text around
                            // CHANNEL_ID also counts as existing.
                            if (idstr.contains(CHANNEL_ID)) {
                                if (channelList.get(i).getSound() != null && !TextUtils.isEmpty(channelList.get(i).getSound().getPath())) {
                                    exits_voice = true;
                                }
                                exits_importance = true;
                                break;
                            }
                        }
                    }
                    Log.i("NoticeManager", "ringtone is " + exits_importance + "*" + exits_voice + "*" + "message_notice_tag".equals(tag) + "*" + tag);
                    if (exits_importance && !exits_voice)
                        if ("message_notice_tag".equals(tag) || "notification_notice_tag".equals(tag)) {
                            EventBusUtils.sendEvent(new ChannelSoundMissingEvent());
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            CharSequence name = context.getString(StringRes.message_notice_voice);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, is_import);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(VIBRATION_PATTERN);
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
            mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        } else {
            mBuilder = new NotificationCompat.Builder(context, "imporatnt_channel_id");
        }

        int priority = 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setSmallIcon(DrawableRes.ic_notification_small);
            mBuilder.setColorized(true);
            mBuilder.setColor(context.getResources().getColor(ColorRes.notification_bg));
        } else {
            mBuilder.setSmallIcon(DrawableRes.ic_logo_48x48);
            mBuilder.setPriority(priority);
        }

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);

        mBuilder.setLargeIcon(largeIcon);
        if (!silent) mBuilder.setTicker(mTicker);
        if (isVoiceMessage) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);//default voice and vibrate
            mBuilder.setVibrate(VIBRATION_PATTERN);
        }
        mBuilder.setAutoCancel(autoCancel);

        mBuilder.setContentIntent(defaultIntent);
        Notification notification = mBuilder.build();
        if (!isClearable) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }

        // Same posting rules as buildNotification, with the last parameter instead of
        // buildButNotShow suppressing notify; the screen is still woken on the non-matching
        // manufacturers.
        if ("message_notice_tag".equals(tag)) {
            BadgeManager.getSingleton().updateBadge(AppContextHolder.get(), notification);
        } else if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            if (!giveItPostNotificationAfterCreateAChannelBut2_partyNotGive)
                notificationManager.notify(tag, id, notification);
        }
        if (!"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            if (!giveItPostNotificationAfterCreateAChannelBut2_partyNotGive)
                notificationManager.notify(tag, id, notification);
            AkeyChatUtils.wakeScreen(context);
        }
    }

    /**
     * Stores a friend-request row that is already marked read, waiting for acceptance and
     * displayed. Title and content both use the display name, or the user name when the display
     * name is empty. Returns the insert row id, or -1 with no helper.
     */
    public long newAddFriendRequestNotice(User from) {
        Notice notice = new Notice();
        notice.setReadStatus("read");
        notice.setWith(from.getJID());
        String displayName = from.getDisplayName();
        notice.setTitle(TextUtils.isEmpty(displayName) ? from.getName() : displayName);
        notice.setType("add_friend_notify");//申请加好友通知装在这里
        notice.setStatus("wait_accept");
        notice.setDispStatus("display");
        // timestamp comes from DateUtils.getRightTime, while time holds the formatted current date
        // string.
        notice.setTimestamp(DateUtils.getRightTime());
        notice.setTime(DateUtils.getCurDateStr());
        notice.setContent(TextUtils.isEmpty(displayName) ? from.getName() : displayName);
        notice.setAvatarUrl(from.getHeadImgThumb());
        return saveNotice(notice);
    }

    /**
     * Returns null, not an empty list, when no helper is set.
     */
    public <T> List<T> queryForList(DbHelper.RowMapper<T> rowMapper, String sql, String[] bindArgs) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "queryForList is failed for null db helper");
            return null;
        }
        return dbHelper.queryForList(rowMapper, sql, bindArgs);
    }

    /**
     * Returns null both when no helper is set and when DbHelper finds nothing, so callers cannot
     * tell the two apart.
     */
    public <T> T queryForObject(DbHelper.RowMapper<T> rowMapper, String sql, String[] bindArgs) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "query for obj failed for null db helper,sql:" + sql + ",args:" + bindArgs);
            return null;
        }
        return dbHelper.queryForObject(rowMapper, sql, bindArgs);
    }

    /**
     * A zero-delay timer on the io scheduler runs completeAddRequest off the calling thread; the
     * subscription is not kept, so the work cannot be cancelled.
     */
    @SuppressLint("CheckResult")
    public void refreshAddRequestAfterSubscribed(String with) {
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe((aLong) -> completeAddRequest(with, aLong));
    }

    /**
     * Maps a Notice to column values and inserts it, returning the row id or -1. Content is put
     * only when StringUtils.notEmpty accepts it, otherwise the column keeps its table default; _id
     * is never set here.
     */
    public long saveNotice(Notice notice) {
        Log.d("NoticeManager", "save notice:" + notice);
        ContentValues contentValues = new ContentValues();
        if (StringUtils.notEmpty(notice.getContent()))
            contentValues.put("content", StringUtils.doEmpty(notice.getContent()));
        contentValues.put("title", notice.getTitle());
        contentValues.put("type", notice.getType());
        contentValues.put("readStatus", notice.getReadStatus());
        contentValues.put("dispStatus", notice.getDispStatus());
        contentValues.put("with", notice.getWith());
        contentValues.put("status", notice.getStatus());
        contentValues.put("time", notice.getTime());
        contentValues.put("timestamp", notice.getTimestamp());
        contentValues.put("src", notice.getSrc());
        contentValues.put("addtional", notice.getAddtional());
        contentValues.put("avatar_url", notice.getAvatarUrl());
        return insert("im_notice", contentValues);
    }

    /**
     * Marks every unread row read in one update; in SQLite == is the same as =.
     */
    public void setAllRead() {
        ContentValues values = new ContentValues();
        values.put("readStatus", "read");
        String WHERE_SEGMENT = "readStatus==?";
        String[] BIND_VALUES = {"unread"};
        update("im_notice", values, WHERE_SEGMENT, BIND_VALUES);
    }

    public Observable<Boolean> setAllReadWithRX() {
        // Nothing runs until subscription. The update then happens on whichever scheduler the
        // subscriber chooses, and true is emitted even when update fails for a missing helper.
        return Observable.create(this::emitSetAllRead);
    }

    /**
     * Number of updated rows, or -1 when no helper is set; updateById returns 0 in that case
     * instead.
     */
    public int update(String tableName, ContentValues contentValues, String whereSegment,
                      String[] bindValues) {
        if (dbHelper != null) {
            return dbHelper.update(tableName, contentValues, whereSegment, bindValues);
        } else {
            Log.w("NoticeManager", "db helper is null,update failed");
            return -1;
        }
    }

    /**
     * Rows for this user whose status is either literal are set back to wait_accept, then the tip
     * replaces the content of this user's add_request rows.
     */
    public void updateAddFriendNoticeTips(String with, String tip) {
        if (dbHelper == null || with == null) {
            Log.w("NoticeManager", "some var is null ,update failed,with:" + with);
            return;
        }
        updateStatusByWithAndStatus(with, "add_friend_notify", "wait_accept", "UkVKRUNU");
        updateStatusByWithAndStatus(with, "add_friend_notify", "wait_accept", "UkVKRUNUED");
        //update contact content,in-(add_request message)
        ContentValues contentValues = new ContentValues();
        contentValues.put("content", tip);
        String whereSegment = "with = ? and status=?";
        String[] bindValues = {with, "add_request"};
        update("im_notice", contentValues, whereSegment, bindValues);
    }

    /**
     * Updates the row with the given _id, returning the count, or 0 when no helper is set.
     */
    public int updateById(String table, String id, ContentValues cv) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "update by id failed for null db helper,table:" + table + ",id:" + id + ",values:" + cv);
            return 0;
        }
        return dbHelper.updateById(table, id, cv);
    }

    public void updateContentById(String id, String content) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("content", content);
        updateById("im_notice", id, contentValues);
    }

    public void updateDispStatusById(String id, String dispStatus) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("dispStatus", dispStatus);
        updateById("im_notice", id, contentValues);
    }

    /**
     * Turns an existing row back into a pending friend request with a new time string.
     */
    public void updateNoticeById(String id, String timeStr) {
        ContentValues values = new ContentValues();
        values.put("time", timeStr);
        values.put("type", "add_friend_notify");
        values.put("status", "wait_accept");
        updateById("im_notice", id, values);
    }

    public void updateReadStatusById(String id, String readStatus) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("readStatus", readStatus);
        updateById("im_notice", id, contentValues);
    }

    public void updateStatusById(String id, String status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status);
        updateById("im_notice", id, contentValues);
    }

    /**
     * Only displayed rows that match with, src and type are changed; the status and addtional
     * columns are both overwritten, and the count is returned.
     */
    public int updateStatusByWithAndSrc(String with, String src, String type, String status,
                                        String addtional) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put("addtional", addtional);
        String whereStr = "with=? AND src=? AND type =? AND dispStatus=?";
        String[] bindStr = {with, src, type, "display"};
        int result = update("im_notice", cv, whereStr,
                bindStr);
        Log.i("NoticeManager", "update notice result:" + result);
        return result;
    }

    /**
     * Same filter as the overload above, but only status is written.
     */
    public int updateStatusByWithAndSrc(String with, String group, String type
            , String status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        String whereStr = "with=? AND src=? AND type =? AND dispStatus=?";
        String[] bindStr = {with, group, type, "display"};
        int result = update("im_notice", cv, whereStr,
                bindStr);
        Log.i("NoticeManager", "update notice result:" + result);
        return result;
    }

    /**
     * db_status is the new value and where_status is the value to match, so the argument order is
     * new value first.
     */
    public void updateStatusByWithAndStatus(String with, String type, String db_status, String where_status) {
        ContentValues cv = new ContentValues();
        cv.put("status", db_status);
        String whereStr = "with=? AND type=?  AND status =?";
        String[] bindStr = {with, type, where_status};
        int result = update("im_notice", cv, whereStr,
                bindStr);
        Log.i("NoticeManager", "update notice result:" + result);
    }

    public void updateTimeById(String id, String time) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        updateById("im_notice", id, values);
    }

    /**
     * Row-mapper adapters for the lambdas above; the row index is ignored.
     */
    private Notice lastNoticeRow(Cursor cursor, int i) {
        return cursorToNotice(cursor);
    }

    private Notice noticeByIdRow(Cursor cursor, int i) {
        return cursorToNotice(cursor);
    }

    private Notice noticeWithRow(Cursor cursor, int i) {
        return cursorToNotice(cursor);
    }

    private Notice requestNoticeRow(Cursor cursor, int i) {
        return cursorToNotice(cursor);
    }

    /**
     * Marks this user's add_request rows complete and read, then sends the refresh broadcast; it
     * runs on the io thread started by refreshAddRequestAfterSubscribed.
     */
    private void completeAddRequest(String with, Long timer) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("status", "complete");
        cv.put("readStatus", "read");
        String whereStr = "with = ? AND status=?";
        String[] bindStr = {with, "add_request"};
        update("im_notice", cv, whereStr, bindStr);
        AppContextHolder.sendRefreshNoticeBroadcast();
    }

    /**
     * Emits true exactly once and then completes; an exception from setAllRead reaches the
     * subscriber as an error.
     */
    private void emitSetAllRead(ObservableEmitter<Boolean> e) throws Exception {
        setAllRead();
        e.onNext(true);
        e.onComplete();
    }

    /**
     * Cancels the untagged notice whose id is the name's hash, then treats the same string as a
     * group JID and clears that group's member at-notices; a null name throws.
     */
    public void clearIMMessageNotify(String name) {
        int hashCode = name.hashCode();
        notificationManager.cancel(hashCode);
        clearAllGroupAtMessagesNotify(name);
    }
}
