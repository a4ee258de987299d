// Stand-in for Meizu's push SDK register result (com.meizu.cloud.pushsdk, a push service not on this host).
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
    public String code;
    public String message;
    private String pushId;

    public String getPushId() {
        return pushId;
    }
}
