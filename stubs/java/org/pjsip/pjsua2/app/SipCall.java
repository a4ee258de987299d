// Stand-in for the VoIP engine's call (org.pjsip.pjsua2, a native SIP engine not on this host): the state the app reads.
package org.pjsip.pjsua2.app;

import java.util.ArrayList;
import java.util.List;

public class SipCall {
    public List<CallParty> callees = new ArrayList<>();
    public boolean isConference;
    public boolean isVideo;
    public String akeyCallId;
    public String simpleGroupName;
}
