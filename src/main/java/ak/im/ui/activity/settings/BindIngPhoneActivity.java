/*
 * Binds a security phone to the signed-in account in two server round trips over XMPP. The
 * send-code button validates the number and posts GetSmsCodeEvent; an async EventBus handler sends
 * a SetSecurityPhoneIQ asking for an SMS code and posts SendSmsResultEvent back to the main
 * thread, which starts a 60-second resend countdown and enables the set button. The set button
 * posts SetSecurityPhoneEvent with the typed code and the reqId from the first reply; the second
 * IQ's outcome comes back as SetPhoneResultEvent, which closes the screen on success. The fields
 * phoneNumber and securityPhone carry state from the first round trip to the second, so a code
 * must be requested successfully before binding can succeed.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import ak.im.module.SecurityPhone;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.PrivacyInfoManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.SwipeBackActivity;
import ak.im.ui.view.CountryRelativeLayout;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.ScreenUtils;
import chat.worker.TaskWorker;
import events.UserInfoEvent;
import app.xmpp.iq.ErrorTextParser;
import app.xmpp.iq.SetSecurityPhoneIQ;
import app.ids.ActionRes;
import app.ids.AppContextHolder;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;
import ak.im.callback.CountdownCallback;
import ak.im.callback.CountdownTimer;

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

import com.alibaba.fastjson.JSON;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class BindIngPhoneActivity extends SwipeBackActivity {

    private Button sendCodeButton = null;
    private Button setPhoneButton = null;
    private EditText phoneInput = null;
    private EditText codeInput = null;
    private ProgressDialog progressDialog = null;
    private String phoneNumber = null;
    private SecurityPhone securityPhone = new SecurityPhone();
    private TaskWorker smsWorker;
    private TextView titleBackText;
    /**
     * Receives countdown messages posted by onCountdownTick and onCountdownFinished: what 1
     * carries the remaining seconds in arg1, and what 2 restores the button.
     */
    private Handler countdownHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                // Pads single digits to two places, so 7 shows as "07" followed by the suffix and
                // 12 shows as "12", matching the "60" set by startSendCodeCountdown.
                if(msg.arg1 <= 9) {
                    sendCodeButton.setText("0"+msg.arg1 + getResources().getString(StringRes.x_seconds_send_again_resetpassed));
                }else{
                    sendCodeButton.setText(msg.arg1 + getResources().getString(StringRes.x_seconds_send_again_resetpassed));
                }
            }
            if(msg.what == 2){
                resetSendCodeButton();
            }
        }
    };
    /**
     * Registered in onResume and unregistered in onPause; it recolors the title bar when the
     * security mode broadcast arrives while the screen is visible.
     */
    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionRes.ACTION_SECURITY_MODE_CHANGED.equals(action)) {
                updateTitleBar();
            }
        }
    };
    private CountryRelativeLayout countryLayout;
    private String countryCode = null;//之前绑定的国家码

    /**
     * Reverses startSendCodeCountdown: the button is clickable again with the resend label, and
     * the phone field becomes editable so another number can be tried.
     */
    private void resetSendCodeButton(){
        sendCodeButton.setTextColor(Color.parseColor("#808080"));
        sendCodeButton.setText(getResources().getString(StringRes.resend_btn));
        sendCodeButton.setBackgroundResource(DrawableRes.button_solid_background);
        sendCodeButton.setClickable(true);
        phoneInput.setEnabled(true);
        phoneInput.setFocusableInTouchMode(true);
        phoneInput.setFocusable(true);
    }

    /**
     * Carries no data; posting it only triggers the async onEventAsync overload that requests the
     * SMS code.
     */
    public class GetSmsCodeEvent{
    }

    /**
     * Result of requestSmsCode: null means a generic failure, "success" means a code was sent, and
     * any other text is an error message shown as a toast.
     */
    public class SendSmsResultEvent{
        private String result;

        public SendSmsResultEvent(String r){
            result = r;
        }

        public String getResult() {
            return result;
        }
    }

    /**
     * Result of setSecurityPhone, with the same meaning as SendSmsResultEvent: null, "success", or
     * an error message to display.
     */
    public class SetPhoneResultEvent{
        private String result;

        public SetPhoneResultEvent(String r){
            result = r;
        }

        public String getResult() {
            return result;
        }
    }

    /**
     * Carries the code the user typed and the request id from the first server reply to the async
     * binding handler.
     */
    public class SetSecurityPhoneEvent{
        private String reqId;
        String smsCode;

        public  SetSecurityPhoneEvent(String code,String reqId){
            this.reqId = reqId;
            this.smsCode = code;
        }

        public String getReqId() {
            return reqId;
        }

        public String getSmsCode() {
            return smsCode;
        }
    }

    /**
     * 输入的号码是否合法
     */
    private boolean isPhoneInputValid() {
        // For country code "86", the raw trimmed input is compared with the user's own phone; for
        // other codes the input is prefixed with "00" and the code, so code "44" and input "1234"
        // are compared as "00441234".
        boolean checkResult = !AkeyChatUtils.isEmpty(phoneInput, getResources().getString(StringRes.modify_phonenumber_tips));
        if (checkResult) {
            if ("86".equals(countryLayout.getCountryCode())) {
                checkResult = AkeyChatUtils.isMobileNumber(phoneInput);
                if(!checkResult){
                    return false;
                }
                checkResult = !rejectOwnPhone(phoneInput, phoneInput.getText().toString().trim());
            } else {
                String wholePhone = "00" + countryLayout.getCountryCode() + phoneInput.getText().toString().trim();
                checkResult = AkeyChatUtils.isCountryMobileNumber(phoneInput);
                if(!checkResult){
                    return false;
                }
                checkResult = !rejectOwnPhone(phoneInput, wholePhone);
            }
            return checkResult;
        }
        return checkResult;
    }

    private boolean isBindingCodeValid() {
        // Only checks that the code field is not empty; the server decides whether the code is
        // correct.
        return !AkeyChatUtils.isEmpty(codeInput, getResources().getString(StringRes.input_binding_code));
    }

    /**
     * Locks the button and the phone field so the number cannot change while a code is
     * outstanding; the "60" start text matches the 60-second CountdownTimer created when the send
     * succeeds.
     */
    private void startSendCodeCountdown(){
        sendCodeButton.setFocusable(false);
        sendCodeButton.setTextColor(Color.parseColor("#a4a4a4"));
        sendCodeButton.setBackgroundResource(DrawableRes.button_solid_background);
        sendCodeButton.setText("60" + getResources().getString(StringRes.x_seconds_send_again_resetpassed));
        sendCodeButton.setClickable(false);
        phoneInput.setEnabled(false);
        phoneInput.setFocusable(false);
        phoneInput.setFocusableInTouchMode(false);
    }
    /**
     * Runs on an EventBus background thread and blocks until the reply or the default reply
     * timeout. The whole number uses the countryCode field, which is set from the account or from
     * a country picker result, rather than the layout's code. It returns null when there is no
     * connection, no reply, an unsuccessful reply or an unreadable error; a network error string
     * when sending throws; the server's description for an error reply; or "success".
     */
    private String requestSmsCode() {
        phoneNumber = AkeyChatUtils.getWholePhone(countryCode, phoneInput.getText().toString().trim());
        // No code or reqId yet, and the final flag is true, which is what distinguishes this code
        // request from the binding request in setSecurityPhone.
        Stanza packet = new SetSecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(), phoneNumber, null, null, true);
        XMPPConnection conn = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (conn == null) {
            Log.w("BindIngPhoneActivity", "connection is null get sms code failed");
            return null;
        }
        // The collector is created before sending so the reply, matched by stanza id, cannot
        // arrive unseen; every path below cancels it.
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(packet.getStanzaId()));
        Stanza result = null;
        try {
            conn.sendStanza(packet);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("BindIngPhoneActivity", "encounter excp(fail) when  get sms code");
            collector.cancel();
            return AppContextHolder.get().getString(StringRes.net_err_op_failed);
        }
        SetSecurityPhoneIQ pong;
        try {
            // A null result casts without error, leaving pong null for the check below.
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            pong = (SetSecurityPhoneIQ) result;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            collector.cancel();
            // A ClassCastException means a reply arrived but is some other IQ type, so result is
            // non-null here; its child XML is read for a JSON error whose "description" becomes
            // the message.
            if (e instanceof ClassCastException) {
                IQ iq = (IQ) result;
                String error_text;
                try {
                    error_text = ErrorTextParser.parseErrorText(iq.getChildElementXML().toString());
                    Log.w("BindIngPhoneActivity", "get sms code error text:" + error_text);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return null;
                }
                try {
                    return JSON.parseObject(error_text).getString("description");
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return null;
                }
            } else {
                Log.w("BindIngPhoneActivity", "encounter excp(fail) when get sms code result");
                return null;
            }
        }
        if (pong == null) {
            Log.w("BindIngPhoneActivity", "response is null when  get sms code");
            return null;
        } else if (!pong.isSuccess()) {
            return null;
        } else {
            // Keeps the reply's SecurityPhone, whose reqId the set button requires and whose
            // number setSecurityPhone later stores.
            securityPhone = pong.getSecurityPhone();
            return "success";
        }
    }


    /**
     * 自己的手机号不能作为密保手机
     * @return 手机号为自己的，return true，否则return false
     */
    private boolean rejectOwnPhone(TextView show_where,String phone){
        // A null own phone never equals the built number, so the check passes without a toast.
        String myPhone = UserManager.getInstance().getUserMe().getPhone();
        if(!phone.equals(myPhone)){
            return false;
        }else{
            this.getIBaseActivity().showToast(AppContextHolder.get().getResources().getString(StringRes.phone_number_not_me));
        }

        return true;
    }

    private void onBackClicked(View v){
        finish();
    }

    private void onSelectCountry(View v){
        AkeyChatUtils.startSelectCountry(BindIngPhoneActivity.this);
    }

    /**
     * Timer callbacks only post messages, so the button text changes happen in
     * countdownHandler.handleMessage.
     */
    private void onCountdownFinished(){
        countdownHandler.sendMessage(countdownHandler.obtainMessage(2));
    }

    private void onCountdownTick(int second){
        countdownHandler.sendMessage(countdownHandler.obtainMessage(1, second,0));
    }

    private void updateTitleBar(){
        View topLayout = findViewById(ViewIds.main_head_binding_phone);
        // Picks the secure or regular color scheme for the header and back button; called on
        // resume and on each security-mode broadcast.
        if (AKeyManager.isSecurity()) {
            topLayout.setBackgroundColor(getResources().getColor(
                    ColorRes.sec_title_unpress));
            titleBackText.setBackgroundResource(DrawableRes.sec_title_selector);
        } else {
            topLayout.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            titleBackText.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }

    /**
     *  验证验证码
     */
    private String setSecurityPhone(String smsCode, String reqId){
        // Same IQ as requestSmsCode but with the SMS code, the reqId from the first reply and the
        // flag false, so the server verifies the code and binds the number.
        Stanza packet = new SetSecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(), phoneNumber, smsCode, reqId, false);
        XMPPConnection conn = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (conn == null) {
            Log.w("BindIngPhoneActivity", "connection is null set security phone failed");
            return null;
        }
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(packet.getStanzaId()));

        Stanza result = null;
        try {
            conn.sendStanza(packet);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("BindIngPhoneActivity", "encounter excp(fail) when  set security phone");
            collector.cancel();
            return AppContextHolder.get().getString(StringRes.net_err_op_failed);
        }
        SetSecurityPhoneIQ pong;
        try {
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            // An empty result is reported here directly, unlike requestSmsCode, which finds it
            // through the null pong check.
            if (result == null) {
                Log.w("BindIngPhoneActivity", "packet is null");
                collector.cancel();
                return null;
            }
            pong = (SetSecurityPhoneIQ) result;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            collector.cancel();
            if (e instanceof ClassCastException) {
                IQ iq = (IQ) result;
                // For error replies the JSON "description" is preferred; if parsing fails, or the
                // reply is not an error type, control falls through to the XMPP error's condition
                // text.
                if (iq.getType() == IQ.Type.error) {
                    String error_text = null;
                    try {
                        error_text = ErrorTextParser.parseErrorText(iq.getChildElementXML().toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    Log.w("BindIngPhoneActivity", "set security phone error text:" + error_text);
                    try {
                        return JSON.parseObject(error_text).getString("description");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                String xmppErrText = iq.getError().getConditionText();
                Log.w("BindIngPhoneActivity","set security phone error text:"+xmppErrText);
                return xmppErrText;
            } else {
                Log.w("BindIngPhoneActivity", "encounter excp(fail) when set security phone result");
                return null;
            }
        }
        if (!pong.isSuccess()) {
            return null;
        } else {
            // The stored number comes from the first reply's SecurityPhone, not from phoneNumber,
            // and the private-info sync version is advanced to the reply's version code.
            PrivacyInfoManager.Holder.getInstance().setSecurityPhone(securityPhone.getmPhoneNum());
            SyncManager.getSingleton().updateSyncInfo("my_private_info", pong.getVersionCode());
            return "success";
        }
    }

    /**
     * Windows without focus give no token, so the keyboard is only hidden when one is present.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager hideManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            hideManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    private void init() {
        // This worker runs the resend countdown timers and is destroyed in onDestroy.
        smsWorker = new TaskWorker();
        smsWorker.initilize("sms send worker for bind phone");
        titleBackText = (TextView) findViewById(ViewIds.tv_title_back);
        titleBackText.setOnClickListener(v -> BindIngPhoneActivity.this.onBackClicked(v));
        phoneInput = (EditText) findViewById(ViewIds.binding_phone_input_txt);
        codeInput = (EditText) findViewById(ViewIds.binding_get_code_txt);
        countryLayout = findViewById(ViewIds.country_relative_layout);
        // Prefills the country label from the account's country code as "Name(+code)"; with no
        // saved code the layout keeps its default.
        countryCode = AccountManager.getInstance().getCountryCode();
        if(countryCode != null){
            String countryName = AKApplication.getCountryName(countryCode);//根据国家码获取国家名字
            countryLayout.setmCountryCurrentText(countryName+"(+"+countryCode+")");//根据国家码设置国家名字
        }
        countryLayout.setOnClickListener(v -> BindIngPhoneActivity.this.onSelectCountry(v));
        sendCodeButton = (Button) findViewById(ViewIds.get_bind_phone_btn);
        setPhoneButton = (Button) findViewById(ViewIds.set_btn);
        // The set button stays disabled until a code has been sent successfully.
        setPhoneButton.setEnabled(false);
        setPhoneButton.setBackgroundResource(DrawableRes.green_button_frame_can_not_presse);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    hideKeyboard(focusView.getWindowToken());
                }
                if(!isPhoneInputValid()){
                    return;
                }
                // A non-cancelable dialog blocks further taps until the matching result event
                // dismisses it.
                progressDialog = new ProgressDialog(context);
                String progressMsg = getString(StringRes.get_smscode_for_securityPhone);
                progressDialog.setTitle(progressMsg + "");
                progressDialog.setCancelable(false);
                if (context instanceof Activity) {
                    ScreenUtils.cancelAutoSize((Activity) context);
                }
                progressDialog.show();
                EventBus.getDefault().post(new GetSmsCodeEvent());
            }
        });
        setPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    hideKeyboard(focusView.getWindowToken());
                }

                String SmsCode = codeInput.getText().toString().trim();
                Log.d("BindIngPhoneActivity","start verification Code task");
                // Rebuilds the number from the layout's current country code and input, so
                // changing either after the code was sent makes it differ from phoneNumber and
                // binding is refused.
                String checkPhoneNum = AkeyChatUtils.getWholePhone(countryLayout.getCountryCode(),phoneInput.getText().toString().trim());
                // Building this log line calls both validators, so they run once more at the check
                // below.
                Log.d("BindIngPhoneActivity","checkPhone :"+isPhoneInputValid()
                        +"checksmscode:"+isBindingCodeValid()
                        +"reqId :"+securityPhone.getReqId());
                // phoneNumber is only set once a code has been requested, so binding before that
                // does nothing.
                if(phoneNumber == null){
                    Log.d("BindIngPhoneActivity","phone num is null");
                    return;
                }
                if(!phoneNumber.equals(checkPhoneNum)){
                    getIBaseActivity().showToast(StringRes.phone_num_not_same);
                    return;
                }
                Log.d("BindIngPhoneActivity","phone num douable check is OK");
                // The reqId is present only after a successful code request replaced
                // securityPhone.
                if(!isPhoneInputValid() || !isBindingCodeValid() || securityPhone.getReqId() == null){
                    return;
                }
                progressDialog = new ProgressDialog(context);
                String progressMsg = getString(StringRes.set_securityPhone_by_smsCode);
                progressDialog.setTitle(progressMsg + "");
                progressDialog.setCancelable(false);
                if (context instanceof Activity) {
                    ScreenUtils.cancelAutoSize((Activity) context);
                }
                progressDialog.show();
                EventBus.getDefault().post(new SetSecurityPhoneEvent(SmsCode,securityPhone.getReqId()));
            }

        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with request code 25 and country extras replace the countryCode field used by
        // requestSmsCode and update the label.
        if (resultCode == RESULT_OK) {
            if (requestCode == 25 && data != null) {
                String country = data.getStringExtra("countryName");
                countryCode = data.getStringExtra("countryNumber");
                countryLayout.setmCountryCurrentText(getString(StringRes.country_code_format, country, countryCode));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before any content is set, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_binding_phone);
        // Registration happens before init wires the buttons, so their posted events always find
        // these subscribers.
        EventBus.getDefault().register(this);
        init();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the worker that runs countdown timers, then unregisters from EventBus so no result
        // events reach a finished activity.
        smsWorker.destroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * ASYNC mode runs this off the main thread, so the blocking network call does not freeze the
     * UI; the result is posted even when it is null so the progress dialog is always dismissed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(BindIngPhoneActivity.GetSmsCodeEvent e){
        String ret = requestSmsCode();
        if(ret == null){
            Log.d("BindIngPhoneActivity","get failed ...");
        }else{
            if(ret.equals("success")){
                Log.d("BindIngPhoneActivity","success , reqId :"+securityPhone.getReqId());
            }else
                Log.d("BindIngPhoneActivity","error happen :"+ret);

        }
        EventBus.getDefault().post(new SendSmsResultEvent(ret));
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SendSmsResultEvent e){
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        // A null result gets a generic retry-later toast, while other non-success text is the
        // server's own message.
        if(e.getResult() == null){
            getIBaseActivity().showToast(StringRes.server_excp_sms_send_fail_retry_later);
        }else{
            if("success".equals(e.getResult())){
                getIBaseActivity().showToast(StringRes.sms_verification_code_send_success);
                startSendCodeCountdown();
                setPhoneButton.setEnabled(true);
                setPhoneButton.setBackgroundResource(DrawableRes.btn_positive_selector);
                // Each successful send starts a new 60-second timer on smsWorker; its ticks drive
                // the button text and its end re-enables resending.
                CountdownTimer timer = new CountdownTimer(60, new CountdownCallback() {
                    @Override
                    public void onEnd() {
                        BindIngPhoneActivity.this.onCountdownFinished();
                    }

                    @Override
                    public void onTick(int current) {
                        BindIngPhoneActivity.this.onCountdownTick(current);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                smsWorker.addHandler(timer);
            }else{
                getIBaseActivity().showToast(e.getResult());
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserInfoEvent newEvent) {
        // Closes the screen on any user-info update once the user has a non-blank security phone,
        // whichever flow set it.
        User u = UserManager.getInstance().getUserMe();
        if (u != null && u.getSecurityPhone() != null && !u.getSecurityPhone().trim().isEmpty()) {
             finish();
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BindIngPhoneActivity.SetPhoneResultEvent e){
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        if(e.getResult() == null){
            getIBaseActivity().showToast(StringRes.set_security_phone_failed);
        }else{
            // On success the bound number is returned to the caller under the "SecurityPhone"
            // extra with RESULT_OK.
            if("success".equals(e.getResult())){
                getIBaseActivity().showToast(StringRes.set_security_phone_success);
                Intent intent = new Intent();
                intent.putExtra("SecurityPhone",phoneNumber);

                setResult(RESULT_OK,intent);
                finish();
            }else{
                getIBaseActivity().showToast(e.getResult());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume, so the receiver is only active while the screen is
        // in the foreground.
        unregisterReceiver(themeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionRes.ACTION_SECURITY_MODE_CHANGED);
        // The title bar is refreshed here as well, since a mode change while paused would not have
        // reached the receiver.
        registerReceiver(themeReceiver, filter);
        updateTitleBar();
    }

    /**
     * Mirrors the code-request handler: the blocking bind runs on a background thread and its
     * result, null or not, is always posted to the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(BindIngPhoneActivity.SetSecurityPhoneEvent e){
        String ret = setSecurityPhone(e.getSmsCode(),e.getReqId());
        if(ret == null){
            Log.d("BindIngPhoneActivity","set failed ...");
        }else{
            if(ret.equals("success")){
                Log.d("BindIngPhoneActivity","set security phone success");
            }else
                Log.d("BindIngPhoneActivity","error happen :"+ret);

        }
        EventBus.getDefault().post(new SetPhoneResultEvent(ret));
    }
}
