// Stand-in for Vivo's push SDK (com.vivo.push, a push service not on this host): turning push on answers 101, "not supported".
package com.vivo.push;

import android.content.Context;

public class PushClient {
    private static final int NOT_SUPPORTED = 101;
    private static PushClient instance;

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) instance = new PushClient();
        return instance;
    }

    public void initialize() {
    }

    public void turnOnPush(IPushActionListener listener) {
        listener.onStateChanged(NOT_SUPPORTED);
    }

    public String getRegId() {
        return null;
    }
}
