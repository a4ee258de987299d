// Stand-in for Meizu's push SDK push switch state (com.meizu.cloud.pushsdk, a push service not on this host).
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {
}
