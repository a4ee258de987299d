// Stand-in for the operator one-key login SDK (com.mobile.auth, a sign-in service not rebuilt): one-key login is
// unavailable here, so a token request always fails and the app keeps its own login screens.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PhoneNumberAuthHelper {
    static final String UNAVAILABLE = "{\"code\":\"600008\",\"msg\":\"one-key login is not available on this device\"}";
    private final TokenResultListener listener;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    /** Answers on the main thread, as the SDK does, that no token can be had. */
    public void getLoginToken(Context context, int timeout) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onTokenFailed(UNAVAILABLE));
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
    }

    public void userControlAuthPageCancel() {
    }

    public void setAuthPageUseDayLight(boolean useDayLight) {
    }

    public void keepAuthPageLandscapeFullSreen(boolean keep) {
    }

    public void expandAuthPageCheckedScope(boolean expand) {
    }

    /** No login page is ever shown, so there is none to close. */
    public void quitLoginPage() {
    }
}
