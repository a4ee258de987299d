// Stand-in for Meizu's push SDK tags result (com.meizu.cloud.pushsdk, a push service not on this host).
package com.meizu.cloud.pushsdk.platform.message;

public class SubTagsStatus {
}
