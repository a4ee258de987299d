/*
 * Screen that removes the signed-in user's security phone after the user enters an SMS
 * verification code, talking to the server over the shared XMPP connection. Each button click
 * posts a request event; an EventBus ASYNC subscriber runs the blocking IQ exchange
 * (requestSmsCode or cancelSecurityPhone) and posts a result event, which a MAIN subscriber turns
 * into a toast and dismisses the progress dialog. A 30-second CountdownTimer on smsWorker reports
 * ticks through the handler, which updates the resend button on the main thread. The field reqId
 * is seeded from the launching intent, replaced by each successful resend, and read by the unbind
 * click. EventBus registration spans onCreate to onDestroy, and the security-mode receiver spans
 * onResume to onPause.
 */
package ak.im.ui.activity.settings;

import ak.im.callback.CountdownCallback;
import ak.im.callback.CountdownTimer;

import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.SecurityPhoneManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.SwipeBackActivity;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.ScreenUtils;
import chat.worker.TaskWorker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import app.ids.ActionRes;
import app.ids.AppContextHolder;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.StringRes;
import app.ids.ViewIds;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaError;

import app.xmpp.iq.CancelSecurityPhoneIq;
import app.xmpp.iq.ErrorTextParser;

public class UnBindIngPhoneActivity extends SwipeBackActivity {
    private Button resendButton = null;
    private Button unbindButton = null;
    private TextView tipText = null;
    private EditText codeInput = null;
    private TextView titleBackBtn;
    private TaskWorker smsWorker;
    private ProgressDialog progressDialog = null;
    private String reqId;
    /**
     * Receives countdown events from the worker thread. The Handler binds to the looper of the
     * thread that creates the activity, so button changes run on the UI thread. what 1 carries the
     * remaining seconds in arg1 (for example 17 shows "17" plus the suffix), and what 2 means the
     * countdown ended.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                resendButton.setText(msg.arg1 + getResources().getString(StringRes.x_seconds_send_again));
            }
            if (msg.what == 2) {

                enableResendButton();
            }
        }
    };
    /**
     * Repaints the title bar when the security mode changes; it is only registered while the
     * activity is resumed.
     */
    private BroadcastReceiver securityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionRes.A.equals(action)) {
                refreshTitleBar();
            }
        }
    };

    /**
     * The "30" shown here matches the 30 passed to both CountdownTimer instances in init, so
     * changing the countdown length means changing both places.
     */
    private void disableResendButton() {
        resendButton.setFocusable(false);
        resendButton.setTextColor(Color.parseColor("#808080"));
        resendButton.setBackgroundResource(DrawableRes.btn_positive_pressed);
        resendButton.setText("30" + getResources().getString(StringRes.x_seconds_send_again));
        resendButton.setClickable(false);
    }

    /**
     * Blocks for up to the default Smack reply timeout, so it must only run off the main thread
     * (it is called from the ASYNC subscriber). Result contract: null means a generic failure,
     * "success" means a new reqId was stored, and any other string is a server or network message
     * meant to be shown to the user as is.
     */
    private String requestSmsCode() {
        String securityJid = UserManager.getInstance().getUserMe().getJID();
        // A flag of true with no code and no reqId requests a new SMS. cancelSecurityPhone sends
        // false with the code and reqId.
        CancelSecurityPhoneIq iq = new CancelSecurityPhoneIq(securityJid, null, null, true);
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("UnBindIngPhoneActivity", "connection is null get sms code failed");
            return null;
        }
        CancelSecurityPhoneIq response;
        // The collector is created before sending and filters on the request's stanza id, so the
        // reply cannot arrive unseen.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        try {
            connection.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UnBindIngPhoneActivity", "encounter excp(fail) when  get sms code");
            // Every exit path cancels the collector so it is removed from the connection.
            collector.cancel();
            return AppContextHolder.get().getString(StringRes.net_err_op_failed);
        }
        Stanza ir = null;
        try {
            // nextResult returns null on timeout. Casting null succeeds, so a timeout reaches the
            // null check below rather than the catch block.
            ir = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            // An error reply arrives as a different IQ type, so this cast throws
            // ClassCastException. By then ir is already assigned, which the catch branch relies on
            // to read the error.
            response = (CancelSecurityPhoneIq) ir;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            collector.cancel();
            if (e instanceof ClassCastException) {
                try {
                    // For internal_server_error, the condition text holds JSON whose "description"
                    // field is returned. For jid_malformed, the descriptive text is returned, and
                    // if that is null the caller shows the generic failure.
                    if (((IQ) ir).getError().getCondition() == StanzaError.Condition.internal_server_error) {
                        String errorInfo = ((IQ) ir).getError().getConditionText();
                        Log.w("UnBindIngPhoneActivity", "get sms code error text:" + errorInfo);
                        JSONObject json = JSON.parseObject(errorInfo);
                        return json.getString("description");
                    } else if (((IQ) ir).getError().getCondition() == StanzaError.Condition.jid_malformed) {
                        return ((IQ) ir).getError().getDescriptiveText();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // Any other error condition, or an error that cannot be read, is reported as a
                // generic failure.
                return null;
            } else {
                Log.w("UnBindIngPhoneActivity", "encounter excp(fail) when get sms code result");
                return null;
            }
        }
        if (response == null) {
            Log.w("UnBindIngPhoneActivity", "response is null when  get sms code");
            return null;
        } else if (!response.isSuccess())
            return null;
        // Written on the EventBus background thread and read later by the unbind click on the main
        // thread. A successful resend therefore replaces the reqId that came with the intent.
        reqId = response.getResult_reqId();

        return "success";

    }

    /**
     * Called from the timer's onEnd and forwarded as message 2 so the button is re-enabled on the
     * UI thread.
     */
    private void onSmsTimeout() {
        handler.sendMessage(handler.obtainMessage(2));
    }

    /**
     * Forwards the remaining seconds as arg1 of message 1.
     */
    private void onSmsTick(int time) {
        handler.sendMessage(handler.obtainMessage(1, time, 0));
    }

    /**
     * The secure palette is used only when getSecMode returns exactly "running_switch_on"; any
     * other value, including null, gets the non-secure colors.
     */
    private void refreshTitleBar() {
        View titleLayout = findViewById(ViewIds.main_head_unbinding_phone);
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            titleLayout.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
            titleBackBtn.setBackgroundResource(DrawableRes.sec_title_selector);
        } else {
            titleLayout.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }

    /**
     * getCurrentFocus can be null, and a view may have no window token yet, so a null binder skips
     * the keyboard call.
     */
    private void hideKeyboard(IBinder binder) {
        if (binder != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Same blocking send-and-collect pattern as requestSmsCode, with the same return contract.
     * Here the false flag sends the user's code together with the reqId that identifies the SMS
     * request.
     */
    private String cancelSecurityPhone(String smsCode, String reqId) {
        String securityJid = UserManager.getInstance().getUserMe().getJID();
        CancelSecurityPhoneIq iq = new CancelSecurityPhoneIq(securityJid, smsCode, reqId, false);
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("UnBindIngPhoneActivity", "connection is null set security phone failed");
            return null;
        }
        CancelSecurityPhoneIq response;
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        try {
            connection.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UnBindIngPhoneActivity", "encounter excp(fail) when  set security phone");
            collector.cancel();
            return AppContextHolder.get().getString(StringRes.net_err_op_failed);
        }
        Stanza ir = null;
        try {
            ir = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            response = (CancelSecurityPhoneIq) ir;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            collector.cancel();
            if (e instanceof ClassCastException) {
                JSONObject json;
                try {
                    // On an error reply, the child element XML goes through ErrorTextParser and
                    // its JSON "description" is returned whatever the error condition is. Any
                    // failure to extract or parse it yields null, which is shown as a generic
                    // failure.
                    String resultText = ErrorTextParser.parseErrorText(((IQ) ir).getChildElementXML().toString());
                    json = JSON.parseObject(resultText);
                    return json.getString("description");
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return null;
                }

            } else {
                Log.w("UnBindIngPhoneActivity", "encounter excp(fail) when set security phone result");
                return null;
            }
        }
        if (response == null) {
            Log.w("UnBindIngPhoneActivity", "response is null when  set security phone");
            return null;
        } else if (!response.isSuccess())
            return null;
        return "success";

    }

    private void init() {

        // If the previous screen did not pass a reqId, the unbind click does nothing until a
        // resend succeeds and stores one.
        reqId = getIntent().getStringExtra("unbind_getsms_reqId");
        smsWorker = new TaskWorker();
        // The worker runs the CountdownTimer handlers and is destroyed in onDestroy.
        smsWorker.initilize("sms send worker for bind phone");

        titleBackBtn = (TextView) findViewById(ViewIds.title_back_btn_for_unbinding_phone);
        titleBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnBindIngPhoneActivity.this.finish();
            }
        });
        codeInput = (EditText) findViewById(ViewIds.unbinding_phone_input_txt);
        tipText = (TextView) findViewById(ViewIds.unbind_text);
        tipText.setText(getString(StringRes.sms_verification_code_had_send_to_security_phone) + ":" + UserManager.getInstance().getUserMe().getSecurityPhone());

        resendButton = (Button) findViewById(ViewIds.resent_smsCode_btn);
        resendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View focused = getCurrentFocus();
                if (focused != null) {
                    hideKeyboard(focused.getWindowToken());
                }
                progressDialog = new ProgressDialog(context);
                progressDialog = new ProgressDialog(context);
                // The dialog is not cancelable, so it stays until SendSmsResultEvent arrives and
                // dismisses it.
                progressDialog.setTitle("" + getString(StringRes.get_smscode_for_securityPhone));
                progressDialog.setCancelable(false);
                if (context instanceof Activity)
                    ScreenUtils.cancelAutoSize((Activity) context);
                progressDialog.show();


                // Posting hands the network call to the ASYNC subscriber, which keeps the blocking
                // IQ exchange off the UI thread.
                EventBus.getDefault().post(new SendSmsRequestEvent());


                // Every resend greys the button and starts a fresh 30-second countdown on the same
                // worker.
                disableResendButton();
                CountdownTimer timerWorker = new CountdownTimer(30, new CountdownCallback() {
                    @Override
                    public void onEnd() {
                        onSmsTimeout();
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onTick(int time) {
                        onSmsTick(time);
                    }
                });
                smsWorker.addHandler(timerWorker);
            }
        });
        // A code was already sent before this screen opened, so the resend button starts disabled
        // with its own countdown.
        disableResendButton();
        CountdownTimer timerWorker = new CountdownTimer(30, new CountdownCallback() {
            @Override
            public void onEnd() {
                onSmsTimeout();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onTick(int time) {
                onSmsTick(time);
            }
        });
        smsWorker.addHandler(timerWorker);


        unbindButton = (Button) findViewById(ViewIds.unbind_btn);
        unbindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focused = getCurrentFocus();
                if (focused != null) {
                    hideKeyboard(focused.getWindowToken());
                }
                final String smsCode = codeInput.getText().toString().trim();
                Log.d("UnBindIngPhoneActivity", "start verification Code task");
                // The request is sent only when the input is non-empty and a reqId exists. The
                // code and reqId are captured into the event so later changes to the fields do not
                // affect this request.
                if (hasVerificationCode()) {
                    if (reqId == null) {
                        return;
                    }
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setTitle("" + getString(StringRes.unbind_security_phone));
                    progressDialog.setCancelable(false);
                    if (context instanceof Activity)
                        ScreenUtils.cancelAutoSize((Activity) context);
                    progressDialog.show();
                    EventBus.getDefault().post(new SetPhoneRequestEvent(smsCode, reqId));
                }
            }
        });
    }

    /**
     * Reverses disableResendButton. Focusability is not restored here; only clickability is.
     */
    private void enableResendButton() {
        resendButton.setTextColor(Color.WHITE);
        resendButton.setText(getResources().getString(StringRes.resend_btn));
        resendButton.setBackgroundResource(DrawableRes.btn_positive_selector);
        resendButton.setClickable(true);
    }

    private boolean hasVerificationCode() {
        return !AkeyChatUtils.isEmpty(codeInput, getResources().getString(StringRes.input_binding_code));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.unbinding_phonenumber_layout);
        // Registration happens before init wires the buttons, so subscribers are ready before any
        // request event can be posted.
        EventBus.getDefault().register(this);
        init();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown worker and unregisters from EventBus, so late results are not
        // delivered to a destroyed activity.
        smsWorker.destroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * ASYNC mode runs this on an EventBus background thread, where the blocking requestSmsCode is
     * allowed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SendSmsRequestEvent e) {
        String result = requestSmsCode();
        if (result == null) {
            Log.d("UnBindIngPhoneActivity", "get failed ...");
        } else if (result.equals("success")) {
            Log.d("UnBindIngPhoneActivity", "success , reqId :" + reqId);
        } else {
            Log.d("UnBindIngPhoneActivity", "error happen :" + result);

        }
        // The raw result (null, "success" or a message) is passed unchanged to the main-thread
        // subscriber, which decides what to show.
        EventBus.getDefault().post(new SendSmsResultEvent(result));


    }

    /**
     * Only "success" clears the phone and closes the screen. null shows the generic unbind
     * failure, and any other string is shown verbatim.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SetPhoneResultEvent e) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (e.getResult() == null) {
            Toast.makeText(context, getString(StringRes.set_unbind_security_phone_failed), Toast.LENGTH_SHORT).show();

        } else if ("success".equals(e.getResult())) {
            Toast.makeText(context, getString(StringRes.set_unbind_security_phone_success), Toast.LENGTH_SHORT).show();
            User userMe = UserManager.getInstance().getUserMe();
            // The empty phone is written to both the cached user and SecurityPhoneManager so later
            // screens see the phone as removed.
            userMe.setSecurityPhone("");
            UserManager.getInstance().setUserMe(userMe);
            SecurityPhoneManager.InstanceHolder.getInstance().setSecurityPhone("");
            finish();
        } else {
            Toast.makeText(context, e.getResult(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws, so the two must stay balanced.
        unregisterReceiver(securityChangeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter securityChangeFilter = new IntentFilter();
        securityChangeFilter.addAction(ActionRes.A);
        // Registering here and refreshing right away means a mode change made while the screen was
        // paused is still shown.
        registerReceiver(securityChangeReceiver, securityChangeFilter);
        refreshTitleBar();
    }

    /**
     * Uses the code and reqId carried in the event rather than the fields, so it sends what was
     * captured at click time.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SetPhoneRequestEvent e) {
        String smsCode = e.getSmsCode();
        String reqId = e.getReqId();
        String result = cancelSecurityPhone(smsCode, reqId);
        if (result == null) {
            Log.d("UnBindIngPhoneActivity", "set failed ...");
        } else if (result.equals("success")) {
            Log.d("UnBindIngPhoneActivity", "set security phone success");
        } else {
            Log.d("UnBindIngPhoneActivity", "error happen :" + result);

        }

        // Posted even on failure, so the main thread always dismisses the progress dialog.
        EventBus.getDefault().post(new SetPhoneResultEvent(result));

    }

    /**
     * Dismisses the resend dialog. null gives the generic server-failure toast, "success" confirms
     * the send, and any other string is the server or network message shown as is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SendSmsResultEvent e) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (e.getResult() == null) {
            Toast.makeText(context, getString(StringRes.server_excp_sms_send_fail_retry_later), Toast.LENGTH_SHORT).show();

        } else if ("success".equals(e.getResult())) {
            Toast.makeText(context, getString(StringRes.sms_verification_code_send_success), Toast.LENGTH_SHORT).show();
        } else {

            Toast.makeText(context, e.getResult(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Carries no data; receiving it triggers one SMS request.
     */
    public class SendSmsRequestEvent {


    }

    /**
     * Wraps requestSmsCode's result under the same null, "success" or message contract.
     */
    public class SendSmsResultEvent {
        private String result;

        public SendSmsResultEvent(String result) {
            this.result = result;
        }

        public String getResult() {
            return result;
        }
    }

    /**
     * Captures the user's code and the reqId current at click time.
     */
    public class SetPhoneRequestEvent {
        String smsCode;
        private String reqId;

        public SetPhoneRequestEvent(String smsCode, String reqId) {
            this.smsCode = smsCode;
            this.reqId = reqId;
        }

        public String getReqId() {
            return reqId;
        }

        public String getSmsCode() {
            return smsCode;
        }
    }

    /**
     * Wraps cancelSecurityPhone's result under the same null, "success" or message contract.
     */
    public class SetPhoneResultEvent {
        private String result;

        public SetPhoneResultEvent(String result) {
            this.result = result;
        }

        public String getResult() {
            return result;
        }
    }
}
