// Stand-in for the VoIP engine's three-party call screen (org.pjsip.pjsua2, a native SIP engine not on this host): with no call to show it closes at once.
package org.pjsip.pjsua2.app;

import android.app.Activity;
import android.os.Bundle;

public class ThreeTeeCallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
