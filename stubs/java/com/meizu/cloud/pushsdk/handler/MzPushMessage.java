// Stand-in for Meizu's push SDK message (com.meizu.cloud.pushsdk, a push service not on this host).
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
    private String selfDefineContentString;

    public String getSelfDefineContentString() {
        return selfDefineContentString;
    }
}
