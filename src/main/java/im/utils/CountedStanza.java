/*
 * Wraps one stanza with a target number of sends and a counter of the sends made, so a caller can
 * resend it until isCountEnough reports the target reached. sendStanza routes group-chat messages
 * through the MultiUserChat found by the message's "message.prop.with" property. It sends every
 * other stanza straight on the connection, and does the same for a group message whose chat is not
 * found.
 */
package im.utils;

import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class CountedStanza {

    /**
     * Target number of sends; isCountEnough compares sentCount against it, so a count of 0 or less
     * counts as reached before any send.
     */
    int count;
    Stanza packet;
    String logTag="PacketWithCount";
    int sentCount=0;

    public CountedStanza(int count,Stanza packet){
        this.count=count;
        this.packet=packet;
    }

    public int getCount() {
        return count;
    }

    public Stanza getPacket() {
        return packet;
    }

    public boolean isCountEnough(){
        return sentCount >= count;
    }

    public void sendStanza(XMPPConnection connection){
        Log.i("packet with count","id is ::"+packet.getStanzaId()+"::count before send is::"+sentCount);
        try {
            Stanza st = getPacket();
            if(st instanceof Message){
                Message msg = (Message)st;
                if(Message.Type.groupchat==msg.getType()){
                    MultiUserChat muc = GroupManager.getInstance().getMUC(MessageManager.getStringProperty(msg, "message.prop.with"));
                    if(muc == null){
                        Log.w(logTag,"illegal status muc is null");
                        connection.sendStanza(st);
                    }else{
                        muc.sendMessage((Message)st);
                    }
                }else{
                    connection.sendStanza(st);
                }
            }else{
                connection.sendStanza(st);
            }
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Runs after the try block, so a send that threw NotConnectedException or
        // InterruptedException still counts; with count 2, two failed sends make isCountEnough
        // true.
        sentCount++;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPacket(Stanza packet) {
        this.packet = packet;
    }
}
