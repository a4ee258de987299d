// Stand-in for the operator one-key login SDK's token listener (com.mobile.auth, a sign-in service not rebuilt).
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
