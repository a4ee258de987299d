// Stand-in for the VoIP engine's one-to-one call screen (org.pjsip.pjsua2, a native SIP engine not on this host): shows
// whom the current call goes to, waiting for an answer that never comes; Cancel, or leaving it by Back, hangs up through VoIpManager.
package org.pjsip.pjsua2.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ak.im.R;

public class CallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call == null || call.callees.isEmpty()) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setId(R.id.call_screen_layout);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView status = new TextView(this);
        status.setId(R.id.call_status_txt);
        status.setText(call.callees.get(0).name + "\n" + getString(R.string.unstablechatcall_state_incoming1));
        status.setGravity(Gravity.CENTER);
        Button cancel = new Button(this);
        cancel.setId(R.id.calling_cancel_btn);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(v -> {
            VoIpManager.getInstance().hangUp();
            finish();
        });
        layout.addView(status);
        layout.addView(cancel);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            VoIpManager.getInstance().hangUp();
        }
        super.onDestroy();
    }
}
