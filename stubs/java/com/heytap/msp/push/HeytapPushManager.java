// Stand-in for OPPO's Heytap push SDK (com.heytap.msp.push, a push service not on this host): push is reported unsupported.
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

public class HeytapPushManager {
    public static void init(Context context, boolean debug) {
    }

    public static boolean isSupportPush(Context context) {
        return false;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        callback.onRegister(-1, "Heytap push is not available on this host");
    }

    public static void getRegister() {
    }
}
