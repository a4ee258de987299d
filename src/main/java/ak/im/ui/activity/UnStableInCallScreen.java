package ak.im.ui.activity;

import ak.im.callback.UnstableChatCtrlHandler;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.AvatarManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import org.jivesoftware.smack.packet.Message;

import app.ids.ActionRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

/**
 * The call screen of an unstable (private) chat that NotifyManager opens from its notice, with the
 * call in "unstablecallinfo_key": the caller's avatar and name and the call's state
 * ("callstate_recvinvite" for an invite that came in, "callstate_calling" while the peer calls).
 * Accepting tells the caller and opens the chat (NewUnStableChatActivity); refusing cancels the
 * invite. The screen closes when the caller cancels or the chat ends (MessageListenerManger's
 * status broadcast).
 */
public class UnStableInCallScreen extends BaseActivity {
    private static final String TAG = "UnStableInCallScreen";

    private UnStableCallInfo callInfo;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UnStableCallInfo info = intent.getParcelableExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO);
            if (info == null || callInfo == null || !callInfo.getJID().equals(info.getJID())) {
                return;
            }
            String state = info.getState();
            if ("callstate_recvcancle".equals(state) || "callstate_destroy".equals(state)) {
                Log.i(TAG, "call ended by the caller:" + state);
                NoticeManager.getInstance().clearUnstableAndUCallMessageNotify();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.unstable_in_call_screen);
        findViewById(ViewIds.btn_accept).setOnClickListener(v -> accept());
        findViewById(ViewIds.btn_reject).setOnClickListener(v -> refuse());
        registerReceiver(statusReceiver, new IntentFilter(ActionRes.UNSTABLE_CHAT_STATUS));
        if (!showCall(getIntent())) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!showCall(intent)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    /** Shows the call of intent; false when it names none or a caller who is not a contact. */
    private boolean showCall(Intent intent) {
        UnStableCallInfo info = intent == null ? null : intent.getParcelableExtra("unstablecallinfo_key");
        User caller = info == null ? null : UserManager.getInstance().getUserIncontacters(info.getJID());
        if (caller == null) {
            Log.w(TAG, "no call or caller to show:" + info);
            return false;
        }
        callInfo = info;
        AvatarManager.getInstance().displayUserAvatar(caller, (ImageView) findViewById(ViewIds.caller_avatar));
        ((TextView) findViewById(ViewIds.tv_caller)).setText(caller.getDisplayName());
        ((TextView) findViewById(ViewIds.call_status_txt)).setText("callstate_calling".equals(info.getState())
                ? StringRes.unstablechatcall_state_incoming1 : StringRes.unstablechatcall_state_incoming);
        return true;
    }

    /** The chat id of the call, which the control messages carry as their body. */
    private String chatId() {
        return callInfo.getExtra();
    }

    private void accept() {
        String me = UserManager.getInstance().getUserMe().getJID();
        String peer = callInfo.getJID();
        UnstableChatManager manager = UnstableChatManager.getIntance();
        manager.stopRing();
        NoticeManager.getInstance().clearUnstableAndUCallMessageNotify();
        // An invite that was cancelled or replaced meanwhile is not the running chat any more.
        if (chatId() == null || !chatId().equals(manager.getmActiveUnstableChatID())) {
            Log.w(TAG, "the call is over:" + chatId());
            finish();
            return;
        }
        Message acceptMessage = manager.getUnStableChatCtrlMessage(chatId(), peer, me, "launch_unstablechat_accept");
        if (acceptMessage != null) {
            MessageManager.addHandlerIntoSender(new UnstableChatCtrlHandler(acceptMessage));
        }
        manager.setAccepted(true);
        manager.setIsOver(false);
        manager.setmLastActiveMsgTime(System.currentTimeMillis());
        Intent chat = new Intent(this, NewUnStableChatActivity.class);
        chat.putExtra("message.prop.chattype", "unstable");
        chat.putExtra("unstable.key", manager.getUnstableChatOwner(me, peer));
        chat.putExtra("aim_user", peer);
        startActivity(chat);
        finish();
    }

    private void refuse() {
        UnstableChatManager.getIntance().stopRing();
        NoticeManager.getInstance().clearUnstableAndUCallMessageNotify();
        UnstableChatManager.getIntance().destroyUnstableChat(UserManager.getInstance().getUserMe().getJID(),
                callInfo.getJID(), chatId());
        finish();
    }
}
