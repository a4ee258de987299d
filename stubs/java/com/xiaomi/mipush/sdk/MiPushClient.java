// Stand-in for Xiaomi's push SDK (com.xiaomi.mipush, a push service not on this host): registering reaches no service, so no result ever comes.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
        Log.i("MiPushClient", "Xiaomi push is not available on this host");
    }
}
