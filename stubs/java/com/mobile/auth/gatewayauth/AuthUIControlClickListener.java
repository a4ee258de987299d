// Stand-in for the operator one-key login SDK's page click listener (com.mobile.auth, a sign-in service not rebuilt).
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonObj);
}
