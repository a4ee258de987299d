// Stand-in for the VoIP engine's conference member (org.pjsip.pjsua2, a native SIP engine not on this host): the app's user in a conference.
package org.pjsip.pjsua2.app;

public class SipConferenceMemberState {
    private Object user;

    public Object getUser() {
        return user;
    }
}
