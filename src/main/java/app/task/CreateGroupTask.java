/*
 * Creates a group chat off the UI thread, then either opens the new group's chat screen or hands
 * the group to a listener. doInBackground builds the group either from User objects or from member
 * ids. It passes the tag "forwardmsg" when there is content to carry over. A returned name
 * containing "@conference." counts as success: it triggers a name event and a local "you created
 * the group" tip. onPostExecute adds shared, purpose-built or forwarded messages to the chat
 * Intent and shows toasts on failure. The progress dialog from onPreExecute is dismissed at the
 * end, after the optional finish of the calling activity.
 */
package app.task;

import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.IBaseActivity;
import app.event.NameHolder;
import event.ToastEventFactory;
import app.ids.AppContextHolder;
import ids.StringRes;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.StringUtils;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import listener.GroupCreateListener;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupTask extends AsyncTask<String,Integer,String> {

    private IBaseActivity activity;
    ArrayList<String> memberIds;
    private ChatMessage shareMessage = null;
    private Uri shareUri = null;
    private String purpose = null;
    private ArrayList<ChatMessage> forwardMessages = null;
    private List<User> users;
    private boolean needFinish;
    private GroupCreateListener listener = null;
    /**
     * Set to true only by the listener constructor or setDontGo. Together with a non-null listener
     * it replaces starting GroupChatActivity with listener callbacks. It is read in onPostExecute,
     * so setting it before the task completes is enough.
     */
    private boolean dontGo = false;
    private Intent shareIntent;
    private String shareText;


    /**
     * This is the only constructor that sets dontGo. A group created through it is delivered to
     * the listener rather than opened.
     */
    public CreateGroupTask(IBaseActivity activity, ArrayList<String> memberIds, ChatMessage shareMessage,boolean needFinish,GroupCreateListener listener){
        this.activity = activity;
        this.memberIds = memberIds;
        this.shareMessage = shareMessage;
        this.needFinish = needFinish;
        this.listener = listener;
        dontGo = true;
    }

    public CreateGroupTask(IBaseActivity activity, ArrayList<String> memberIds, ChatMessage shareMessage,boolean needFinish){
        this.activity = activity;
        this.memberIds = memberIds;
        this.shareMessage = shareMessage;
        this.needFinish = needFinish;
    }

    /**
     * The Uri is turned into a file path only in onPostExecute. That path, sharedText and
     * shareIntent then build the message sent to the new group.
     */
    public CreateGroupTask(IBaseActivity activity, ArrayList<String> memberIds, Uri shareUri,String sharedText,boolean needFinish,Intent shareIntent){
        this.activity = activity;
        this.memberIds = memberIds;
        this.shareUri = shareUri;
        this.shareText = sharedText;
        this.needFinish = needFinish;
        this.shareIntent = shareIntent;
    }

    /**
     * When purpose equals "me.carrot.ak_share_action", onPostExecute builds the message from
     * shareIntent. The purpose is also passed to the chat screen as an extra.
     */
    public CreateGroupTask(IBaseActivity activity, ArrayList<String> memberIds, String purpose,
                           boolean needFinish, Intent shareIntent){
        this.activity = activity;
        this.memberIds = memberIds;
        this.purpose = purpose;
        this.needFinish = needFinish;
        this.shareIntent = shareIntent;
    }

    public CreateGroupTask(IBaseActivity activity, ArrayList<String> memberIds,boolean needFinish,ArrayList<ChatMessage> forwardMessage){
        this.activity = activity;
        this.memberIds = memberIds;
        this.forwardMessages = forwardMessage;
        this.needFinish = needFinish;
    }

    /**
     * This constructor leaves memberIds null and fills users, which makes doInBackground take the
     * createOneGroupByUserObj branch.
     */
    public CreateGroupTask(IBaseActivity activity, List<User> memberIds, ArrayList<ChatMessage> forwardMessage, boolean needFinish){
        this.activity = activity;
        this.users = memberIds;
        this.forwardMessages = forwardMessage;
        this.needFinish = needFinish;
    }

    @Override
    protected String doInBackground(String... strings) {
        Thread.currentThread().setName("create-group-task");
        String ret;
        // The users branch ignores shareMessage when choosing the tag, while the id branch checks
        // it. In either branch, any pending content selects "forwardmsg"; with none, the tag is
        // the empty string.
        if(users != null){
            if(forwardMessages==null&&shareUri==null) {
                ret = GroupManager.getInstance().createOneGroupByUserObj(users,"");
            }else{
                ret = GroupManager.getInstance().createOneGroupByUserObj(users,"forwardmsg");
            }
        }else{
            if(shareMessage==null&&forwardMessages==null&&shareUri==null) {
                ret = GroupManager.getInstance().createOneGroup(memberIds, "");
            }else{
                ret = GroupManager.getInstance().createOneGroup(memberIds, "forwardmsg");
            }
        }
        // Success is recognised only by the conference marker in the returned string. Any other
        // string reaches onPostExecute as an error text or as "group_create_fail".
        if(ret.contains("@conference.")){
            //生成一个名字节点
            NameHolder nameHolder = new NameHolder(ret);
            EventBusUtils.sendEvent(nameHolder);
            // The group is looked up by the simple name derived from the full returned name. Its
            // name and owner feed the tip message below.
            Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(ret));
            String msgBody = StringUtils.generateGroupTipsContent(StringRes.you_create_group,group.getName(),null,null);
            // The tip is backdated 30 seconds from the corrected clock. For example, a right time
            // of 1,000,000 ms gives a timestamp of 970,000 ms.
            long timestamp = DateUtils.getRightTime()-30*1000;
            // The tip is stored as a received group message from the owner's JID.
            MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()),
                    group.getName(),"group","recv_message",timestamp,msgBody,false);
        }
        return ret;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.i("CreateGroupTask","needFinish onPostExecute: "+ needFinish);
        if(result.contains("@conference.")){
            Intent intent = new Intent();
            intent.setClass(activity.getContext(), GroupChatActivity.class);
            intent.putExtra("message.prop.chattype","group");
            intent.putExtra("aim_group",result);
            intent.putExtra("purpose",purpose);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("start_mode_key", AKeyManager.isSecurity());
            ChatMessage aimChatMsg = null;
            // Only one source fills "message.im.key", checked in this order: the share-action
            // purpose, then shareMessage, then shareUri. Forwarded messages are added separately
            // and can coexist with any of them.
            if("me.carrot.ak_share_action".equals(purpose)) {
                aimChatMsg = AkeyChatUtils.generateAKShareMsgByIntent(result,"group",shareIntent);
                intent.putExtra("message.im.key", aimChatMsg);
            }
            else if(shareMessage != null) {
                intent.putExtra("message.im.key", shareMessage);
                // Besides travelling in the Intent, the shared message is also placed in
                // MessageManager's temporary store.
                MessageManager.addOneMsgIntoTmp(shareMessage);
            }else if(shareUri!=null){
                String path = FileUtil.getPath(AppContextHolder.get(),shareUri);
                aimChatMsg = AkeyChatUtils.generateChatMessageByShareContent(shareText, path, result, "group", shareIntent);
                intent.putExtra("message.im.key", aimChatMsg);
            }
            if(forwardMessages != null)
                intent.putExtra("message.im.key.array",forwardMessages);
            // If the group cannot be found locally, the method toasts a failure and returns early.
            // That return skips both the needFinish handling and the dialog dismissal below.
            if(dontGo&&listener!=null){
                Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(result));
                if(group ==null){
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(StringRes.create_group_fail)));
                    return;
                }
                // aimChatMsg is non-null only for the share-action and Uri cases. A plain
                // shareMessage therefore gets the single-argument onSuccess.
                if(aimChatMsg != null){
                    listener.onSuccess(group,aimChatMsg);
                }else
                    listener.onSuccess(group);
            }else {
                activity.getActivity().startActivity(intent);
            }
        }else{
            // "group_create_fail" and an empty result both show the generic failure text. Any
            // other non-group string is shown verbatim as the toast.
            if("group_create_fail".equals(result))    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(StringRes.create_group_fail)));
            else if(TextUtils.isEmpty(result))  EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(StringRes.create_group_fail)));
            else EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(result));
            if(dontGo&&listener!=null){
                listener.onFailed();
            }
        }
        // This runs on both the success and the failure path. It closes the caller with result
        // code -2.
        if(needFinish){
            activity.getActivity().setResult(-2);
            activity.getActivity().finish();
        }
        // Any exception from dismissing the dialog is printed and swallowed.
        try{
            activity.dismissPGDialog();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isDontGo() {
        return dontGo;
    }

    @Override
    protected void onPreExecute() {
        activity.showPGDialog(activity.getString(StringRes.please_wait),activity.getString(StringRes.creating_group));
        super.onPreExecute();
    }

    public void setDontGo(boolean dontGo) {
        this.dontGo = dontGo;
    }

    public void setListener(GroupCreateListener listener) {
        this.listener = listener;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }
}
