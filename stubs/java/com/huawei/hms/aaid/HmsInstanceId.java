// Stand-in for Huawei HMS push tokens (com.huawei.hms, a service not on this host): getting a token fails, as HMS Core is absent.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {
    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws Exception {
        throw new Exception("HMS Core is not available on this host");
    }
}
