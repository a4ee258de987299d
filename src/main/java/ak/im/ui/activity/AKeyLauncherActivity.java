/*
 * Decides where the user goes after the app starts and runs the login form. Each resume sends a
 * user already marked as logged in on to MainActivity; anyone else gets the presenter's login
 * status check, plus a one-key login attempt started once in onCreate. Manual and one-key logins
 * both go through the presenter, which is built with this screen as its ILoginView and drives the
 * progress bar, button, toasts and dialogs through the methods below. Login outcomes come back as
 * LoginResult events on the main thread, so the EventBus registration from onCreate to onDestroy
 * bounds when results are acted on.
 */
package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.ref.WeakReference;

import ak.application.AKApplication;
import ak.im.DiscoverActivity;
import ak.im.R;
import ak.im.module.AccountInfo;
import ak.im.module.Server;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.view.AccountListAdapter;
import ak.presenter.impl.IManualLoginPresenterImpl;
import ak.smack.AKLoginException;
import ak.view.AKeyDialog;
import app.view.ILoginView;
import app.xmpp.iq.LoginResult;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.OneKeyLoginHelper;

/**
 * The screen after the start: a signed-in user goes on to the main screen; anyone else logs in
 * here, by one-key login where the operator offers it, else with the account and password form.
 * The "purpose" extra tells why it was opened again (e.g. after a box-talk master sign-up).
 */
public class AKeyLauncherActivity extends OldActivity implements ILoginView {
    private static final String TAG = "AKeyLauncherActivity";

    /**
     * Created in onCreate and destroyed in onDestroy; every login, including one-key login, starts
     * through it.
     */
    private IManualLoginPresenterImpl presenter;
    private EditText loginKeyView;
    private EditText passwordView;
    private Button loginButton;
    private ProgressBar loginProgress;
    private AKeyDialog resultDialog;
    /**
     * Only logged here; nothing else on this screen reads it.
     */
    private String purpose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_akey_launcher);
        purpose = getIntent().getStringExtra("purpose");
        loginKeyView = findViewById(R.id.et_login_key);
        passwordView = findViewById(R.id.et_login_pwd);
        loginButton = findViewById(R.id.btn_login);
        loginProgress = findViewById(R.id.pb_login);
        presenter = new IManualLoginPresenterImpl(this, getIBaseActivity());
        // The key field starts with the presenter's saved login key, so a returning user only
        // types the password.
        loginKeyView.setText(presenter.getLoginKey());
        loginButton.setOnClickListener(this::onLoginClick);
        findViewById(R.id.tv_choose_server).setOnClickListener(v -> AkeyChatUtils.startChooseEnterpriseActivity(this, ""));
        findViewById(R.id.tv_discover_setting).setOnClickListener(v -> startActivity(new Intent(this, DiscoverActivity.class)));
        findViewById(R.id.sign_up_btn).setOnClickListener(v -> AkeyChatUtils.startChooseEnterpriseActivity(this, "for_sign_up"));
        findViewById(R.id.tv_forget_pwd).setOnClickListener(v -> AkeyChatUtils.startInputPhoneActivity(getIBaseActivity(), "for_reset_pwd"));
        // Registered before the one-key login starts, so a result from that attempt can already
        // reach onEventMainThread.
        EventBus.getDefault().register(this);
        Log.i(TAG, "launcher created, purpose:" + purpose + ",had login:" + AKApplication.isAppHadLogin());
        // The token listener gets only a weak reference to this screen, so a pending one-key
        // request does not keep a finished screen from being collected.
        if (!AKApplication.isAppHadLogin()) {
            PhoneNumberAuthHelper authHelper = PhoneNumberAuthHelper.getInstance(this,
                    OneKeyLoginHelper.getTokenResultListener(new WeakReference<>(this)));
            OneKeyLoginHelper.startOneLogin(this, authHelper);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only at creation, so a login flag set while the screen was
        // hidden still sends the user on.
        if (AKApplication.isAppHadLogin()) {
            gotoMain();
        } else {
            presenter.checkLoginStatusAndHintIfNecessary();
        }
        Server server = AppConfigManager.getInstance().getServer();
        // The label changes only when both a server and a non-empty server id are stored; with an
        // empty user input it shows the enterprise id instead.
        if (server != null && !TextUtils.isEmpty(AppConfigManager.getInstance().getServerId())) {
            // the chosen server, as the user typed it or by its id
            ((TextView) findViewById(R.id.tv_choose_server)).setText(
                    TextUtils.isEmpty(server.getUserInput()) ? server.getEnterpriseId() : server.getUserInput());
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first means no late LoginResult reaches the presenter after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        presenter.destroy();
        super.onDestroy();
    }

    private void onLoginClick(View v) {
        // The key is trimmed, so a key of only spaces counts as empty; the password is not
        // trimmed, so spaces are kept as part of it. The key is checked first, so with both fields
        // empty only the key toast shows.
        if (TextUtils.isEmpty(getLoginKey())) {
            showToast(getString(R.string.login_key_empty));
            return;
        }
        if (TextUtils.isEmpty(getPassword())) {
            showToast(getString(R.string.login_pwd_empty_hint));
            return;
        }
        presenter.startLogin("manual_login");
    }

    private void gotoMain() {
        // Finishing keeps Back on the main screen from returning to the login form.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /** Code 0 is a login that went through; any other code is the presenter's to show. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginResult result) {
        if (result.code == 0) {
            // The flag is set before leaving, so later onResume calls skip straight to the main
            // screen.
            AKApplication.setAppHadLogin(true);
            gotoMain();
        } else {
            presenter.handleLoginResult(result);
        }
    }

    /** One-key login gave a token: log in with it. */
    public void onTokenSuccess(String token) {
        Log.i(TAG, "one key login token arrived");
        // The token itself is not passed on; the presenter receives only the one-key login type.
        presenter.startLogin("one_key_login");
    }

    /** One-key login is not to be had: the form stays for a manual login. */
    public void onTokenFailed(String reason) {
        Log.i(TAG, "one key login failed:" + reason);
        // Shows the form and re-enables the button, which refreshViewWhenStartLogin may have
        // disabled.
        displayLoginView();
        enableLoginView();
    }

    @Override
    public String getLoginKey() {
        return loginKeyView.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        return passwordView.getText().toString();
    }

    @Override
    public void setCurrentAkey(String key) {
        loginKeyView.setText(key);
    }

    @Override
    public boolean isCodeLoginType() {
        // Always false: this screen logs in by password only.
        return false;
    }

    @Override
    public void selectLoginCategory(int category) {
        // The category is ignored; only the key field is refilled from the presenter.
        loginKeyView.setText(presenter.getLoginKey());
    }

    @Override
    public void refreshViewWhenStartLogin(boolean isAutoLogin) {
        // The button stays disabled until an error path or a result dialog calls enableLoginView,
        // so repeated taps cannot start overlapping logins.
        loginButton.setEnabled(false);
        loginProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshViewWhenNetError() {
        hideLoginAnimation();
        enableLoginView();
        showToast(getString(R.string.login_net_error));
    }

    @Override
    public void hideLoginAnimation() {
        loginProgress.setVisibility(View.GONE);
    }

    @Override
    public void enableLoginView() {
        loginButton.setEnabled(true);
    }

    @Override
    public void displayLoginView() {
        loginKeyView.setVisibility(View.VISIBLE);
        passwordView.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void clearPwd() {
        passwordView.setText("");
    }

    @Override
    public void showToast(String message) {
        getIBaseActivity().showToast(message);
    }

    /** A feedback session was signed in as another user: the app starts over at the launcher. */
    @Override
    public void quiteFeedbackRestart() {
        // Cleared before restarting, otherwise the new launcher's onResume would go straight back
        // to the main screen.
        AKApplication.setAppHadLogin(false);
        Intent intent = new Intent(this, AKeyLauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void showBindDialog(String message) {
        showLoginResultDialog(message, 0);
    }

    @Override
    public void showVerifyDialog(String message, boolean trustDevice, String description) {
        // A non-empty description goes on its own line under the message; trustDevice is not used.
        showLoginResultDialog(TextUtils.isEmpty(description) ? message : message + "\n" + description, 0);
    }

    @Override
    public void showUpdateDialog(boolean fromLogin, boolean force) {
        // Only logged; no upgrade dialog is shown from this screen.
        Log.i(TAG, "upgrade asked, force:" + force);
    }

    @Override
    public void dealGetCodeForLogin(int code, String description) {
        if (!TextUtils.isEmpty(description)) {
            showToast(description);
        }
    }

    @Override
    public void showLoginResultDialog(String message, int code) {
        // Every result dialog first stops the progress bar and re-enables the button, then
        // replaces any dialog already open, so at most one is shown; the code is not used.
        hideLoginAnimation();
        enableLoginView();
        dismissLoginResultDialog();
        resultDialog = new AKeyDialog(this);
        resultDialog.setTitle(AKApplication.getAppName());
        resultDialog.setMessage(message);
        resultDialog.setPositiveButton(getString(android.R.string.ok), v -> resultDialog.dismiss());
        resultDialog.show();
    }

    @Override
    public void showLoginResultDialogHasDetailErrorInfo(AKLoginException exception, int code) {
        // Without an exception the message is just the code, for example "913".
        showLoginResultDialog(exception == null ? String.valueOf(code) : exception.getMessage(), code);
    }

    @Override
    public void showUpgradeHintDialog(String message) {
        // The 12 passed as the code has no effect, since showLoginResultDialog ignores it.
        showLoginResultDialog(message, 12);
    }

    @Override
    public void dismissLoginResultDialog() {
        if (resultDialog != null) {
            resultDialog.dismiss();
            resultDialog = null;
        }
    }

    /** Asks before the saved account in the given row of the account list is forgotten. */
    public void showDialog(AccountListAdapter adapter, int position) {
        // The row is read before the dialog opens, so the confirm action deletes that account even
        // if the list changes meanwhile.
        AccountInfo info = (AccountInfo) adapter.getItem(position);
        getIBaseActivity().showAlertDialog(getString(R.string.account_delete_dialog), v -> {
            AccountManager.getInstance().deleteAccount(info);
            adapter.notifyDataSetChanged();
            getIBaseActivity().dismissAlertDialog();
        }, v -> getIBaseActivity().dismissAlertDialog());
    }
}
