// Stand-in for the VoIP engine's call event (org.pjsip.pjsua2, a native SIP engine not on this host): posted on the event bus.
package org.pjsip.pjsua2.app;

public class AKSipCallEvent {
    public final int code;
    public final Object data;
    public final String description;

    public AKSipCallEvent(int code, Object data, String description) {
        this.code = code;
        this.data = data;
        this.description = description;
    }
}
