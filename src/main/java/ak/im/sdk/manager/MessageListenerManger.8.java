package ak.im.sdk.manager;

import im.utils.Log;
import im.utils.TimeUtils;
import ak.im.callback.UnstableChatCtrlHandler;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * 该类用于获取会话异步监听事件
 */
public class MessageListenerManger {
    private StanzaFilter stanzaFilter;//接收消息过滤器
    private StanzaListener callListener;

    public boolean isLaunchUnstableIn=false;
    /**
     * Read by the delayed thread after its sleep to decide whether to answer.
     */
    public boolean isUnstableLaunchCancelled=false;
    private static class InstanceHolder {
        public static MessageListenerManger INSTANCE = new MessageListenerManger();
    }

    private static boolean acceptAll(Stanza stanza){
        return true ;
    }


    /*

     *允许一段时间延迟对方才应答
     *@param jid 对方jid
     *@param message Message
     */
    private class UnstableLaunchThread extends Thread{
        private String jid;
        private Message message;
        UnstableLaunchThread(String jid,Message message){
            this.jid = jid;
            this.message = message;
        }
        @Override
        public void run() {
            try {
                // The two-second delay gives the other side time to cancel; an interrupt only logs
                // and then carries on as if the delay had run out.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A cancel that arrives during the delay drops this invite with no reply; both flags
            // are cleared only on the path that goes on.
            if(!isUnstableLaunchCancelled){
                Log.i("MessageListenerManger", "isLaunch_unstable_in " + isLaunchUnstableIn);
                isUnstableLaunchCancelled=false;
                isLaunchUnstableIn = false;
                if (!VoIpManager.getIsWantLogout()) {
                    Log.i("MessageListenerManger", "LAUNCH_UNSTABLECHAT_IN le............");
                    // Only one unstable chat can be active: a free slot takes this invite and
                    // answers ring, otherwise the caller gets busy.
                    if (UnstableChatManager.getIntance().getmActiveUnstableChatID() == null) {
                        // The message body serves as the chat ID in both the stored state and the
                        // control replies.
                        UnstableChatManager.getIntance().setmActiveUnstableChatID(message.getBody());
                        UnstableChatManager.getIntance().setmActiveUnstableChatJID(jid);
                        akUnstableChatBroadcast("callstate_recvinvite", jid, message.getBody());
                        MessageManager.addHandlerIntoSender(new UnstableChatCtrlHandler(
                                UnstableChatManager.getIntance().getUnStableChatCtrlMessage(message.getBody(),
                                        jid,UserManager.getInstance().getUserMe().getJID(),
                                        "launch_unstablechat_ring")));
                    } else {
                        MessageManager.addHandlerIntoSender(new UnstableChatCtrlHandler(
                                UnstableChatManager.getIntance().getUnStableChatCtrlMessage(message.getBody(),
                                        jid,
                                        UserManager.getInstance().getUserMe().getJID(), "launch_unstablechat_busy")));
                    }
                } else {
                    Log.i("MessageListenerManger", "Hang UP an unstable call when user is going to logout");
                    String curjid = UnstableChatManager.getIntance().getmActiveUnstableChatJID();
                    // During logout the currently active chat is cancelled, not the incoming
                    // invite, and only when both its ID and JID are set.
                    if (UnstableChatManager.getIntance().getmActiveUnstableChatID() != null && curjid != null) {
                        Message umessage = new Message(UserManager.getJid(curjid));
                        umessage.setBody(UnstableChatManager.getIntance().getmActiveUnstableChatID());
                        umessage.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
                        MessageManager.addProperty(umessage, "message.prop.type",
                                "message.prop.type.sys");
                        MessageManager.addProperty(umessage, "message.prop.sys.msgtype", "launch_unstablechat_cancle");
                        MessageManager.addProperty(umessage, "message.prop.time", TimeUtils.getFullDate(TimeUtils.getCurDateLong()));
                        new UnstableChatCtrlHandler(umessage).execute();
                    }
                }
            }
        }
    }
}
