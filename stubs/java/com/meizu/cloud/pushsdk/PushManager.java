// Stand-in for Meizu's push SDK (com.meizu.cloud.pushsdk, a push service not on this host): registering reaches no service.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
    public static void register(Context context, String appId, String appKey) {
        Log.i("MzPushManager", "Meizu push is not available on this host");
    }
}
