// Stand-in for the VoIP engine's call member (org.pjsip.pjsua2, a native SIP engine not on this host).
package org.pjsip.pjsua2.app;

public class CallParty {
    public String name;
    private boolean caller;
    private boolean inRoom;

    public void setCaller(boolean caller) {
        this.caller = caller;
    }

    public boolean isInRoom() {
        return inRoom;
    }

    public void setInRoom(boolean inRoom) {
        this.inRoom = inRoom;
    }
}
