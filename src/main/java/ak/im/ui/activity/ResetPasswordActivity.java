/*
 * Resets an account password through an SMS verification code. Tapping the get-code label runs
 * requestSmsCode, which validates the phone number and starts RequestSmsCodeTask. That task
 * fetches a request id over https from the reset endpoint, then posts the id and phone number to
 * trigger the SMS, and on success starts a 60-second countdown on the label. The ensure button
 * checks the phone, SMS code and password fields, then SubmitPasswordTask posts reqid, smscode and
 * the URL-encoded password to reset_pwd_submit. reqId and returnCode are written by the background
 * task and read later by the validators, and one lazily built dialog is shared by both tasks,
 * which swap its content between a progress view and a result view.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.Server;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.ui.view.ClearEditText;
import ak.im.ui.view.CountryRelativeLayout;
import im.utils.AkeyChatUtils;
import im.utils.HttpURLTools;
import im.utils.Log;
import im.utils.StringUtils;
import im.utils.EventBusUtils;
import ak.view.AKeyDialog;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.ids.DrawableRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;

import event.ToastEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import listener.NoDoubleClickListener;
import watcher.ClearTextWatcher;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.rx.RxObserver;

/**
 * 通过短信验证码重置密码页面
 */
public class ResetPasswordActivity extends SwipeBackActivity {
    /**
     * Replaced with the full class name in onCreate, so log lines use that rather than this
     * literal.
     */
    private String tag = "ResetPasswordActivity";
    private ClearEditText usernameEdit;
    private ClearEditText passwordEdit;
    private ClearEditText passwordAgainEdit;
    private ClearEditText verifyCodeEdit;
    private TextView getSmsCodeText;
    private Button ensureButton = null;//确定
    /**
     * Written on the background thread by RequestSmsCodeTask and read by isSmsCodeValid and the
     * submit body; it stays null until a response containing reqid has been parsed.
     */
    private String reqId = null;
    /**
     * Set by isPhoneNumberValid with all whitespace removed; requestSmsCode reads it only after
     * that call has refreshed it.
     */
    private String phoneNumber;
    private CountryRelativeLayout countryView;

    /**
     * Single dialog shared by both tasks; each task calls setView to choose the progress layout or
     * the result layout before showing it.
     */
    private AKeyDialog alertDialog;
    private View progressView;
    private TextView progressTitle;
    private TextView dialogTotal;
    private View dialogClearView;
    private ImageView dialogImage;


    /**
     * Starting value of the resend countdown in seconds; runCountdown emits every value from 60
     * down to 0, which is 61 emissions about one second apart.
     */
    private int smsCountdown = 60;
    /**
     * Last return_code parsed by RequestSmsCodeTask, reset to -1 before each parse so a failed
     * parse leaves -1; isSmsCodeValid checks it before allowing a submit.
     */
    private int returnCode = -1;
    private Context context;

    /**
     * Result codes: 0 means the SMS was sent, 2 means the post returned the connection-exception
     * marker, 3 means an empty body, -1 means the server was unreachable or parsing failed, and
     * any other value is the server's return_code.
     */
    private class RequestSmsCodeTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Holds either the server's description or a local message, and onPostExecute chooses the
         * toast from it.
         */
        String errorMessage = null;

        /**
         * The constructor runs on the calling UI thread, so the progress view is already set on
         * the dialog before onPreExecute shows it.
         */
        private RequestSmsCodeTask() {
            super();
            progressTitle.setText(getString(StringRes.load_group_ing));
            getAlertDialog().setView(progressView);
        }

        @Override
        protected Integer doInBackground(String... params) {

            // With no usable server, discovery is started from the current enterprise's discover
            // address; the returned Observable is subscribed with no observer, so the server it
            // finds is not read here.
            Server server = AccountManager.getInstance().getServer();
            if (server == null || !server.isEffective()) {
                Observable<Server> observer =
                        AccountManager.getInstance().startDiscover(
                                EnterpriseManager.getInstance().getCurrentEnterpriseInfo().discoverServerIP, true, true);
                if (observer == null) {
                    errorMessage = context.getString(StringRes.server_cant_access);
                    return -1;
                }
                observer.subscribe();//开始发现
            }
            String content = null;
            // getReqIdUrl always begins with https, so this branch is taken; a null byte result
            // means the server could not be reached and the task ends with -1.
            String url = getReqIdUrl();
            Log.i(tag, "send http resqust socket:" + url + ",params[0]:" + params[0]);
            if (url.startsWith("https")) {
                byte[] datas = HttpURLTools.getBytesFromHttpsUrl(url, 5000, AccountManager.getInstance().getAccessToken(), null);
                if (datas != null) {
                    content = new String(datas);
                } else {
                    errorMessage = context.getString(StringRes.server_cant_access);
                    return -1;
                }
            }
            Log.i(tag, "get request id result:" + content);
            // Any parse failure leaves status at -1, which skips the SMS request and falls through
            // to reparse the same content below.
            JSONTokener jsonParser = new JSONTokener(content);
            JSONObject person = null;
            int status = -1;
            try {
                person = (JSONObject) jsonParser.nextValue();
                status = person.getInt("return_code");
                reqId = person.getString("reqid");
                errorMessage = person.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only status 0 sends the SMS request; for example, reqid abc with phone 13800000000
            // gives the body reqid=abc&phonenumber=13800000000.
            if (status == 0) {//成功
                StringBuilder sb = new StringBuilder();
                //拼装请求的数据
                sb.append("reqid=").append(reqId)
                        .append("&").append("phonenumber=").append(params[0]);
                String srvhost = AccountManager.getInstance().getServer().getAppSrvHost();
                int srvport = AccountManager.getInstance().getServer().getAppSrvPort();
                // Unlike getReqIdUrl, this URL takes its scheme from the server's getSvrUrltype,
                // though the path is the same.
                String surl = AccountManager.getInstance().getServer().getSvrUrltype() + srvhost + ":" + srvport + "/app/reset_pwd_req";
                try {
                    Log.i(tag, "send request id and user name:" + sb.toString() + " url :" + surl);
                    content = HttpURLTools.sendHttpsPost(surl, sb.toString());
                    // The empty body and the conn_excp marker are checked first because neither
                    // can be parsed as JSON.
                    if (TextUtils.isEmpty(content)) {
                        //空内容
                        return 3;
                    }
                    if (content.equals("conn_excp")) {
                        return 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The word exception is not a JSON object, so the cast below fails and the
                    // task returns -1.
                    content = "exception";
                }
                Log.i(tag, "send request id and user name, result:" + content);
            } else if (status == 1) {//服务器器内部出错
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(StringRes.server_error_try_later)));
            }

            JSONTokener tokener = new JSONTokener(content);
            JSONObject result = null;
            // Reset before parsing so a response that fails to parse reports -1 to onPostExecute
            // and to isSmsCodeValid.
            returnCode = -1;
            try {
                result = (JSONObject) tokener.nextValue();
                returnCode = result.getInt("return_code");
                errorMessage = result.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return returnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On success the dialog switches to the result view rather than closing; the countdown
            // observer dismisses it about one second later.
            if (result == 0) {
                dialogTotal.setText(getString(StringRes.sms_verification_code_send_success));
                getAlertDialog().setView(dialogClearView);
                startCountdown();


            } else {
                getAlertDialog().dismiss();
                if (result == 1) {
                    if (errorMessage == null) {
                        Log.i(tag, "send fail,description is null");
                        getIBaseActivity().showToast(getString(StringRes.server_error_try_later));
                    } else {
                        Log.i(tag, "send fail,description is:" + errorMessage);
                        // The server's English text for an unregistered user is replaced by the
                        // localized message; any other description is shown as is.
                        if (errorMessage.contains("user is not registered")) {
                            getIBaseActivity().showToast(getString(StringRes.user_do_not_register));
                        } else {
                            getIBaseActivity().showToast(errorMessage);
                        }
                    }
                } else if (result == 2) {
                    getIBaseActivity().showToast(getString(StringRes.check_connection));
                } else if (result == 3) {
                    getIBaseActivity().showToast(getString(StringRes.varified_verf_code_fail));
                } else {
                    // An empty description gets the generic server error, a null one shows no
                    // toast at all.
                    if (errorMessage != null && errorMessage.equals("")) {
                        getIBaseActivity().showToast(getString(StringRes.server_error_try_later));
                    } else if (errorMessage != null && errorMessage.contains("user is not registered")) {
                        getIBaseActivity().showToast(getString(StringRes.user_do_not_register));
                    } else if (!TextUtils.isEmpty(errorMessage)) {
                        getIBaseActivity().showToast(errorMessage);
                    }
                }
            }
            Log.i(tag, "send request id result:" + result);
            // Runs whatever the result, undoing the locking that requestSmsCode applied before
            // starting the task.
            ensureButton.setBackgroundResource(DrawableRes.btn_positive_unpress);
            ensureButton.setClickable(true);

            usernameEdit.setEnabled(true);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            getAlertDialog().show();
        }
    }

    /**
     * params[0] is the URL and params[1] the form body; the result is ok when return_code is 0,
     * otherwise the server description or a connection message.
     */
    private class SubmitPasswordTask extends AsyncTask<String, String, String> {

        SubmitPasswordTask() {
            super();

            getAlertDialog().setView(progressView);
        }

        @Override
        protected String doInBackground(String... params) {
            // Starts empty so a failed request or parse returns an empty string, which
            // onPostExecute turns into the generic server error.
            String result = "";
            int status = -1;
            try {
                Log.i(tag, "before send modify step 3");
                String key = HttpURLTools.sendHttpsPost(params[0], params[1]);
                Log.i(tag, "after send modify step 3,result:" + key);
                // The connection-exception marker is matched before parsing because it is not
                // JSON.
                if (key != null && key.equals("conn_excp")) {
                    return getString(StringRes.check_connection);
                }
                JSONTokener jsonParser = new JSONTokener(key);
                JSONObject o = (JSONObject) jsonParser.nextValue();
                status = o.getInt("return_code");
                result = o.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (status == 0) {
                return "ok";
            } else {
                return result;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Null or empty results are normalized first so the comparison with ok below cannot
            // throw.
            if (result == null || result.equals("")) {
                result = getString(StringRes.server_error_try_later);
            }
            Log.i(tag, "reset password result:");
            if (result.equals("ok")) {
                getAlertDialog().setView(dialogClearView);
                getIBaseActivity().showToast(getString(StringRes.password_reset_success));
                // Marking the server not effective makes the check at the top of
                // RequestSmsCodeTask start discovery again on its next run.
                AccountManager.getInstance().getServer().setEffective(false);
                finish();
            } else {
                getAlertDialog().dismiss();
                getIBaseActivity().showToast(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getAlertDialog().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before any content view is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        // Kept so RequestSmsCodeTask can read strings from its background thread.
        context = this;
        setContentView(LayoutRes.reset_password_layout);
        tag = getClass().getName();
        init();
    }

    /**
     * 初始化对话框
     */
    private void initDialogs() {
        // Builds the dialog and both content views; getAlertDialog calls this again only if
        // alertDialog is null.
        alertDialog = new AKeyDialog(this);
        alertDialog.setCanceledOnTouchOutside(true);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        progressView = layoutInflater.inflate(LayoutRes.dialog_progressbar_hor, null);
        progressTitle = (TextView) progressView.findViewById(ViewIds.progressbar_title);

        dialogClearView = LayoutInflater.from(context).inflate(LayoutRes.dialog_clearcache, null);
        dialogImage = (ImageView) dialogClearView.findViewById(ViewIds.dialog_img);
        dialogTotal = (TextView) dialogClearView.findViewById(ViewIds.dialog_total);

    }

    private void onCountryClick(View view) {
        AkeyChatUtils.startSelectCountry(this);
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String mCountryName;
        String mCountryNumber;
        // Only requestCode 25 with RESULT_OK updates the label, shown as name(number).
        if (resultCode == RESULT_OK && requestCode == 25) {
            if (data != null) {
                mCountryName = data.getStringExtra("countryName");
                mCountryNumber = data.getStringExtra("countryNumber");
                countryView.setmCountryCurrentText(mCountryName + "(" + mCountryNumber + ")");
            }
        }
    }

    private boolean isPhoneNumberValid() {
        // The whitespace-stripped number is stored as a side effect, and requestSmsCode relies on
        // it.
        phoneNumber = usernameEdit.getText().toString().replaceAll("\\s*", "");
        String countryCode = countryView.getCountryCode();
        // Country code 86 uses isMobileNumber and every other code uses isCountryMobileNumber;
        // both read the edit view directly.
        if ("86".equals(countryCode)) {
            return AkeyChatUtils.isMobileNumber(usernameEdit);
        } else {
            return AkeyChatUtils.isCountryMobileNumber(usernameEdit);
        }
    }

    private void showVerifyCodeError(String error) {
        // The field is made focusable and focused first so the error is shown on it.
        verifyCodeEdit.setFocusable(true);
        verifyCodeEdit.requestFocus();
        verifyCodeEdit.setError(error);
    }


    private boolean isPasswordValid() {
        String password = passwordEdit.getText().toString();
        String passwordAgain = passwordAgainEdit.getText().toString();
        // A mismatch is flagged on the second field; matching passwords are then judged only by
        // checkAKPwd.
        if (!password.equals(passwordAgain)) {
            passwordAgainEdit.setFocusable(true);
            passwordAgainEdit.requestFocus();
            passwordAgainEdit.setError(getResources().getString(StringRes.twice_password_is_different));
            return false;
        } else {
            return AkeyChatUtils.checkAKPwd(password);
        }

    }

    /**
     * Checks run in order: no request id yet, the return code that flags the username, an empty
     * code, then a code under four characters. When the SMS service is not supported it returns
     * false without showing any error.
     */
    private boolean isSmsCodeValid() {
        if (AccountManager.isSupportSmsService()) {
            if (TextUtils.isEmpty(reqId)) {
                showVerifyCodeError(StringUtils.getStrByResId(StringRes.pls_get_sms_ver_code));
                return false;
            }
            if (returnCode == 0x10008) {
                usernameEdit.setFocusable(true);
                usernameEdit.requestFocus();
                usernameEdit.setError(StringUtils.getStrByResId(StringRes.pls_check_your_username));
                return false;
            }
            if (TextUtils.isEmpty(verifyCodeEdit.getText().toString())) {
                showVerifyCodeError(StringUtils.getStrByResId(StringRes.sms_ver_code_not_null));
                return false;
            }
            if (verifyCodeEdit.getText().toString().length() < 4) {
                showVerifyCodeError(StringUtils.getStrByResId(StringRes.sms_ver_code_is_illegal));
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 发送获取验证码请求
     */
    private void requestSmsCode() {
        if (isPhoneNumberValid()) {
            if (AccountManager.getInstance().getmEnterpriseCfg().getCurrentEnterpriseInfo() == null) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(StringRes.pls_choose_a_server)));
            } else {
                String countryCode = countryView.getCountryCode();
                String phoneToReq;
                // Numbers outside code 86 get a 00 prefix; for example, country 44 with number
                // 12345 is sent as 004412345.
                if ("86".equals(countryCode)) {
                    phoneToReq = phoneNumber;
                } else {
                    phoneToReq = ("00" + countryCode + phoneNumber);
                }
                new RequestSmsCodeTask().execute(phoneToReq);
                // The ensure button and username field are locked while the code request runs and
                // are unlocked in onPostExecute.
                ensureButton.setBackgroundResource(DrawableRes.btn_positive_pressed);
                ensureButton.setClickable(false);

                usernameEdit.setEnabled(false);
                usernameEdit.setClearDrawableVisible(false);
            }
        }

    }

    /**
     * 倒计时
     */
    private void runCountdown(ObservableEmitter<Integer> emitter) throws Exception {
        // Runs on an io thread, emitting the current count before each one-second sleep; an
        // interrupt is only logged and the loop keeps counting.
        int countdown = smsCountdown;
        while (countdown >= 0) {
            emitter.onNext(countdown);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            countdown--;
        }
        emitter.onComplete();
    }

    private void startCountdown() {
        RxObserver<Integer> observer = new RxObserver<Integer>() {
            @Override
            public void onNext(Integer integer) {
                // The first emission is the full count, so this matches the second one, closing
                // the success dialog about one second after it appeared.
                if (integer == (smsCountdown - 1)) {
                    getAlertDialog().dismiss();
                }
                updateGetSmsCodeText(integer);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
            }
        };
        // subscribeOn moves the blocking sleep loop off the UI thread, and observeOn delivers each
        // count to the main thread where views can be changed.
        Observable.<Integer>create(emitter -> runCountdown(emitter)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer);
    }


    /**
     * 更新获取短信验证码按钮
     *
     * @param countdown 倒数
     */
    private void updateGetSmsCodeText(int countdown) {
        // Any positive count shows the remaining seconds and disables the label; zero restores the
        // get-code text and re-enables it.
        if (countdown > 0) {
            getSmsCodeText.setText(String.format(getString(StringRes.x_s_resend), countdown));
            getSmsCodeText.setEnabled(false);
            getSmsCodeText.setAlpha(0.6f);
        } else {
            getSmsCodeText.setText(getString(StringRes.get_verify_code));
            getSmsCodeText.setEnabled(true);
            getSmsCodeText.setAlpha(1.0f);
        }
    }

    /**
     * Rebuilds the dialog and its views if it is missing, so callers never receive null.
     */
    private AKeyDialog getAlertDialog() {
        if (alertDialog == null) {
            initDialogs();
        }
        return alertDialog;
    }


    /**
     * 获取reg try id 的url
     *
     * @return String
     */
    public String getReqIdUrl() {
        // Host and port come from the current server; the scheme is fixed to https, which the
        // https branch in RequestSmsCodeTask depends on.
        return "https://" + AccountManager.getInstance().getServer().getAppSrvHost() +
                ":" + AccountManager.getInstance().getServer().getAppSrvPort() +
                "/app/reset_pwd_req";
    }

    protected void init() {
        initDialogs();
        usernameEdit = (ClearEditText) findViewById(ViewIds.reset_user_name);
        verifyCodeEdit = (ClearEditText) findViewById(ViewIds.verify_code_edit_text);
        passwordEdit = (ClearEditText) findViewById(ViewIds.pwd_txt);
        passwordAgainEdit = (ClearEditText) findViewById(ViewIds.pwd_txt_again);
        ensureButton = (Button) findViewById(ViewIds.ensure_reset_psd_btn);
        getSmsCodeText = (TextView) findViewById(ViewIds.get_sms_code_txt);
        countryView = (CountryRelativeLayout) findViewById(ViewIds.country_relative_layout);

        usernameEdit.addTextChangedListener(new ClearTextWatcher(usernameEdit));

        //初始化国家
        String username = AccountManager.getInstance().getUsername();
        String phoneNumber = null;
        String country = null;
        if (username != null && AccountManager.getInstance().getCountryCode() != null) {
            if ("86".equals(AccountManager.getInstance().getCountryCode())) {
                phoneNumber = AccountManager.getInstance().getPhone();
            }
            String countryCode = AccountManager.getInstance().getCountryCode();
            if (countryCode != null) {
                country = AKApplication.getCountryName(countryCode);
                countryView.setmCountryCurrentText(country + "(" + "+" + countryCode + ")");
            }
        }
        usernameEdit.setText(phoneNumber);

        // NoDoubleClickListener keeps a quick double tap from sending two code requests.
        getSmsCodeText.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                verifyCodeEdit.requestFocus();
                requestSmsCode();
            }
        });

        ensureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Short-circuit order matters: the phone check also refreshes phoneNumber, and
                // later checks run only if earlier ones pass.
                if (isPhoneNumberValid() && isSmsCodeValid() && isPasswordValid()) {
                    StringBuilder sb = new StringBuilder();
                    //拼装请求的数据
                    sb.append("reqid=").append(reqId)
                            .append("&").append("smscode=").append(verifyCodeEdit.getText().toString().trim())
                            .append("&");
                    try {
                        // Only the password is URL-encoded; reqid and smscode are appended as they
                        // are.
                        sb.append("password=" + URLEncoder.encode(passwordEdit.getText().toString(), "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    Log.i(tag, "modify password data");
                    //发送HTTP请求,提交密码
                    String srvhost = AccountManager.getInstance().getServer().getAppSrvHost();
                    int srvport = AccountManager.getInstance().getServer().getAppSrvPort();

                    String urltype = AccountManager.getInstance().getServer().getSvrUrltype();
                    // Uses the server's URL type, host and port, the same way the SMS request is
                    // built.
                    String url = urltype + srvhost + ":" + srvport + "/app/reset_pwd_submit";
                    new SubmitPasswordTask().execute(url, sb.toString());
                }
            }
        });
        countryView.setOnClickListener(v -> onCountryClick(v));
        findViewById(ViewIds.tv_title_back).setOnClickListener(v -> onBackClick(v));
    }

    @Override
    protected void onDestroy() {
        // getAlertDialog is used rather than the field so the dialog is never null here.
        getAlertDialog().dismiss();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
