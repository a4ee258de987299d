/*
 * Turns a push payload into a pending navigation target and then either relaunches the app or
 * opens the matching screen. handleHuaWeiPushEvent reduces a JSON array to one message type and
 * one body and passes them to handleIntent. handleIntent stores chat targets in currentChatIntent,
 * and sends call, conference and unstable-chat pushes straight to their managers. If the user is
 * not logged in, it starts the launcher activity; otherwise it calls handleChatIntent.
 * handleChatIntent reads the stored AKeyIntent, picks an activity from its chat type, starts it
 * from the top activity, and clears the stored target unless that top activity is the launcher.
 */
package ak.im.sdk.manager;

import ak.application.AKApplication;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.ApprovalNotificationActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import im.utils.Log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xiaomi.mipush.sdk.NotificationClickedActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.pjsip.pjsua2.app.VoIpManager;

/**
 * A single-constant enum, so Singleton and getSingleton() are the same object and every caller
 * shares one currentChatIntent.
 */
public enum IntentManager {
    Singleton;

    public static IntentManager getSingleton(){
        return Singleton;
    }

    private String logTag = "IntentManager";

    /**
     * Holds the pending chat target between handleIntent, which writes it, and handleChatIntent,
     * which reads it and clears it. Null means nothing is waiting.
     */
    private AKeyIntent currentChatIntent;

    /**
     * handleHuaWeiPushEvent sets this to true whenever it gets a non-empty array. No code in this
     * enum sets it back to false.
     */
    public static boolean intentFromOutside = false;

    /**
     * Describes one push target. purpose holds one of the four purpose strings. data uses the keys
     * aim_user, aim_group and message.prop.chattype, and the last of these decides which activity
     * handleChatIntent opens.
     */
    public static class AKeyIntent{

        public static String purposeChat = "chat";
        public static String purposeVoip = "voip";
        public static String purposeMcu = "mcu";
        public static String purposeUnstable = "unstable";

        public String purpose;

        public HashMap<String,String> data;
        public AKeyIntent(){
            data = new HashMap<>();
        }

        @Override
        public String toString() {
            return "AKeyIntent{" +
                    "purpose='" + purpose + '\'' +
                    ", data=" + data +
                    '}';
        }
    }

    public void checkAVPushIntent(){
        VoIpManager.getInstance().checkMCUPush();
    }

    public AKeyIntent getCurrentChatIntent() {
        return currentChatIntent;
    }

    /**
     * Uses the stored target to open a chat. It returns early, with a warning, when there is no
     * stored target, when there is no top activity, or when the chat type is unknown; in each of
     * those cases the stored target stays as it was.
     */
    public void handleChatIntent(){
        AKeyIntent aKeyIntent;
        aKeyIntent = getCurrentChatIntent();
        if (aKeyIntent == null){
            Log.w(logTag,"current a-key intent is null");
            return;
        }
        Activity curActivity = AKApplication.getTopActivity();
        if(curActivity == null){
            Log.w(logTag,"handle chat intent failed for empty activity");
            return;
        }
        Intent intent;
        // The chattype values matched here are the ones handleIntent writes. Group goes to
        // GroupChatActivity, approval_notice goes to ApprovalNotificationActivity, and single,
        // feedback, channel and bot all go to ChatActivity.
        String type = aKeyIntent.data.get("message.prop.chattype");
        Log.debug(logTag,"type is " + type);
        if ("group".equals(type)){
            intent = new Intent(curActivity,GroupChatActivity.class);
            intent.putExtra("aim_group",aKeyIntent.data.get("aim_group"));
        }else if ("single".equals(type)){
            intent = new Intent(curActivity,ChatActivity.class);
            intent.putExtra("aim_user",aKeyIntent.data.get("aim_user"));
        }else if("feedback".equals(type)){
            intent = new Intent(curActivity,ChatActivity.class);
            intent.putExtra("aim_user",aKeyIntent.data.get("aim_user"));
        }else if("channel".equals(type)){
            intent = new Intent(curActivity,ChatActivity.class);
            // For channel and bot targets, handleIntent stores the sender unchanged, so everything
            // from the first "@" on is dropped here; for example "abc@xyz" is passed as "abc".
            intent.putExtra("aim_user",aKeyIntent.data.get("aim_user").split("@")[0]);
        }else if("bot".equals(type)){
            intent = new Intent(curActivity,ChatActivity.class);
            intent.putExtra("aim_user",aKeyIntent.data.get("aim_user").split("@")[0]);
        }else if("approval_notice".equals(type)){
            intent = new Intent(curActivity, ApprovalNotificationActivity.class);
        }
        else{
            Log.w(logTag,"illegal chat type ignore it");
            return;
        }
        // The chat type is passed along because four different types share ChatActivity, and the
        // extra is the only way that activity can tell them apart.
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        intent.putExtra("message.prop.chattype",type);
        curActivity.startActivity(intent);
        // While the launcher is on top, the target is kept so that a later call can still use it
        // once the launcher moves on. Any other top activity consumes the target, so the same push
        // does not open a second chat.
        boolean isLauncher = curActivity instanceof AKeyLauncherActivity;

        Log.i(logTag,"we start a chat activity " + isLauncher + ",name is " + curActivity.getLocalClassName());

        if(!isLauncher) {
            setCurrentChatIntent(null);
        }


    }

    /**
     * Every element must be a JSON object, or the cast throws ClassCastException out of this
     * method. A null or empty array does nothing at all.
     */
    public void handleHuaWeiPushEvent(Context context, String json){
        Log.i(logTag,"check data:" + json);
        JSONArray jsonArray = JSON.parseArray(json);
        String type = "";JSONObject obj = null;
        if(jsonArray != null && jsonArray.size() > 0 ){
            IntentManager.intentFromOutside = true;
            for(int i = 0 ; i < jsonArray.size();i++) {
                JSONObject tObj = (JSONObject) jsonArray.get(i);
                if(tObj.containsKey("asim_message_type")){
                    type = tObj.getString("asim_message_type");
                }
                // The type comes from the last element that has the key, and the body comes from
                // the first element that has one. For example, [{type:A, body:X}, {type:B}] gives
                // type B and body X.
                if(obj == null)
                    obj = tObj.getJSONObject("asim_message_body");

            }

            IntentManager.getSingleton().handleIntent(context, type,obj);
        }

    }
    /**
     * A push handled through this overload may relaunch the app, because shouldStartApp is true.
     */
    public void handleIntent(Context context,String type, JSONObject obj){
        handleIntent(context,type,obj,true);
    }

    public void setCurrentChatIntent(AKeyIntent currentChatIntent) {
        this.currentChatIntent = currentChatIntent;
    }

    /**
     * that for restart app for push
     * @param type chat message type
     * @param obj message body object
     */
    public void handleIntent(Context context,String type, JSONObject obj,boolean shouldStartApp){
        String user ;
        String group ;
        String feedbackUser;
        // Only the chat types build and store an AKeyIntent. The voip, mcu and unstable types pass
        // the body on at once and never replace currentChatIntent, so a later handleChatIntent
        // acts on whatever was stored before.
        AKeyIntent aIntent = new AKeyIntent();
        try {
            if ("single_chat_message".equals(type)){
                user = obj.getString("sender");
                // A sender that has no domain is given the account's XMPP domain; for example "u1"
                // becomes "u1@" followed by that domain. An empty sender becomes just "@" followed
                // by the domain.
                if (TextUtils.isEmpty(user) || !user.contains("@"))
                    user = user + "@" + AccountManager.getInstance().getServer().getXmppDomain();
                aIntent.purpose = AKeyIntent.purposeChat;
                aIntent.data.put("aim_user",user);
                aIntent.data.put("message.prop.chattype","single");
                setCurrentChatIntent(aIntent);
            }else if("bot_chat_message".equals(type)) {
                user = obj.getString("sender");
                aIntent.purpose = AKeyIntent.purposeChat;
                aIntent.data.put("aim_user", user);
                aIntent.data.put("message.prop.chattype", "bot");
                setCurrentChatIntent(aIntent);
            }else if("channel_chat_message".equals(type)){
                user = obj.getString("sender");
                aIntent.purpose = AKeyIntent.purposeChat;
                aIntent.data.put("aim_user", user);
                aIntent.data.put("message.prop.chattype", "channel");
                setCurrentChatIntent(aIntent);
            }else if ("group_chat_message".equals(type)){
                group = obj.getString("group");
                // Unlike the single-chat branch, the group id is always given the domain, without
                // first checking for an "@".
                group = group + "@" + AccountManager.getInstance().getServer().getXmppDomain();
                aIntent.purpose = AKeyIntent.purposeChat;
                aIntent.data.put("aim_group",group);
                aIntent.data.put("message.prop.chattype","group");
                setCurrentChatIntent(aIntent);
            }else if ("voip_invite".equals(type)){
                aIntent.purpose = AKeyIntent.purposeVoip;
                //handle voip push
                VoIpManager.getInstance().handleVoIPPushMessage(obj);
            }else if ("mcu_invite".equals(type)){
                aIntent.purpose = AKeyIntent.purposeMcu;
                //handle mcu push
                VoIpManager.getInstance().handleMCUPushMessage(obj);
            }
            else if ("unstable_chat_message_invite".equals(type)) {
                aIntent.purpose = AKeyIntent.purposeUnstable;
                // handle unstable push
                UnstableChatManager.getIntance().handleUnstablePushMessage(obj);
            }else if("notification_chat_message".equals(type)){
                aIntent.purpose = AKeyIntent.purposeChat;
                aIntent.data.put("message.prop.chattype", "approval_notice");
                setCurrentChatIntent(aIntent);
            }else if ("feedback_chat_message".equals(type)){
                // Feedback senders are first mapped through UserManager, and the value it returns
                // becomes aim_user.
                feedbackUser = UserManager.getFeedBackWithByJid(obj.getString("sender"));
                aIntent.purpose = AKeyIntent.purposeChat;
                aIntent.data.put("aim_user",feedbackUser);
                aIntent.data.put("message.prop.chattype","feedback");
                setCurrentChatIntent(aIntent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        int activityCount = AKApplication.getAkeyActivityCount();
        Log.i(logTag,"receive push with:" + type + ",obj:" + obj + ",c:" + activityCount);

        // When the user is not logged in, the app is started through its launch intent. When the
        // user is logged in, the push is handled at once by handleChatIntent, in the else branch.
        if(!AKApplication.isAppHadLogin()) {
            boolean haveNotificationClickedActivity = false;
            if(activityCount == 1){
                // With activityCount == 1 the only tracked activity is at index 0. A cleared
                // reference yields null, which fails instanceof.
                WeakReference<Activity> activityWeakReference = AKApplication.getActivityList().get(0);
                Activity activity = activityWeakReference.get();
                haveNotificationClickedActivity = activity instanceof NotificationClickedActivity;
            }


            // The launcher is skipped only when shouldStartApp is true and the app already has
            // activities. For example, a count of 2 returns here. A count of 1 whose only activity
            // is NotificationClickedActivity goes on to start the app, and so does a count of 0.
            if(activityCount > 0 && !haveNotificationClickedActivity && shouldStartApp){
                Log.w(logTag,"do not need start launcher again");
                return;
            }


            Intent i = context.getPackageManager().
                    getLaunchIntentForPackage(context.getPackageName());

            if(i == null){
                Log.w(logTag,"i is null so return");
                return;
            }
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
            // CLEAR_TOP, together with the MAIN action and LAUNCHER category, brings up the app's
            // entry activity.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
        }else{
            //check current activity
            //if top activity is AKeyLauncherActivity
            //start chat activity
            //back new activity do the main launcher
            handleChatIntent();

        }
    }


}
