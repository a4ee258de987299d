// Stand-in for the VoIP engine's call record (org.pjsip.pjsua2, a native SIP engine not on this host).
package org.pjsip.pjsua2.app;

public class CallLog {
    private int statusCode;
    private long duration;
    private boolean goThrough;

    public CallLog() {
    }

    public CallLog(int statusCode, long duration, boolean goThrough) {
        this.statusCode = statusCode;
        this.duration = duration;
        this.goThrough = goThrough;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isGoThrough() {
        return goThrough;
    }
}
