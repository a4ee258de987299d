/*
 * Drives the login screen: it reads the key and password from the view, stores them, resolves the
 * server through AKCDiscoverManager, and maps the discover and login result codes onto view
 * updates and dialogs. startLogin is the entry point. It sets the XMPPConnectionManager doLogin
 * flag so a second call is dropped. The flag is cleared again when handleDiscoverResponse runs or
 * when the discover call throws. On success that callback posts a LoginType event, and
 * handleLoginResult later turns a LoginResult into dialogs, toasts and a set of view-restoring bit
 * flags. The chosen login category is held in a field here and also pushed into AppConfigManager
 * during startLogin.
 */
package ak.presenter.impl;

import ak.application.AKApplication;
import ak.im.module.AKCDiscoverGlobal;
import ak.im.module.DiscoverExtKt;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import im.utils.AkeyChatUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.StringUtils;
import im.utils.EventBusUtils;
import ak.smack.AKLoginException;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import app.crypto.Md5Util;

import io.reactivex.Observable;

import app.event.LoginType;
import app.event.LocalDataLoadedEvent;
import app.event.LoginStartEvent;

import app.view.ILoginView;

import app.ids.StringRes;
import app.ids.AppContextHolder;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;

import kotlin.Unit;

import app.contract.ILoginPresenter;

import app.presenter.LoginPresenterImpl;

import flavor.FlavorUtils;

import app.xmpp.iq.LoginResult;

public class IManualLoginPresenterImpl extends LoginPresenterImpl implements ILoginPresenter {
    private final String logTag = "IManualLoginPresenterImpl";



    /**
     * Starts from the flavor's default. getLoginKey and the manual branch of startLogin treat
     * categories 1 and 3 as phone-based, where the key is saved as a phone number.
     */
    private int loginCategory = FlavorUtils.getDefaultLoginCategory();
    int state = 0;

    // bit flags telling which login view updates to run after a login result
    private final int HIDE_ANIMATION = 0x100;
    private final int DISPLAY_VIEW = 0x10;
    private final int ENABLE_VIEW = 0x01;
    /**
     * Has all three flag bits set, so by default handleLoginResult hides the animation, shows the
     * view and enables it.
     */
    private final int ALL_STATE = 0x111;


    /**
     * The type that was last started, with "one_key_login" stored as "manual_login"; this is what
     * getLoginType returns.
     */
    private String loginType;

    private IBaseActivity activity;
    private ILoginView loginView;
    /**
     * Created lazily by showFailedDialog and then reused for every later failure message.
     */
    private AKeyDialog failedDialog;
    public IManualLoginPresenterImpl(ILoginView view, IBaseActivity activity) {
        super(view);
        this.activity = activity;
        this.loginView = view;
    }


    @Override
    public int getLoginCategory() {
        return loginCategory;
    }

    @Override
    public String getLoginKey() {
        // For category 1 the key is derived from the stored username rather than read from the
        // stored login key.
        if (getLoginCategory() == 1) {
            return StringUtils.getCellphoneByName(AppConfigManager.getInstance().getUsername());
        }
        return AppConfigManager.getInstance().getLoginKey();
    }

    @Override
    public String getLoginType() {
        return loginType;
    }


    @SuppressLint("CheckResult")
    @Override
    public void startLogin(String loginType) {
        // Environment 0 is later turned into 1 by the three-argument overload.
        startLogin(loginType, 0);
    }

    @Override
    public void startLogin(String loginType, int environment) {
        startLogin(loginType, environment, false);
    }

    @SuppressLint("CheckResult")
    @Override
    public void startLogin(String loginType, int environment, boolean isFeedBackModel) {
        Log.i(logTag, "startLogin isFeedback " + isFeedBackModel);
        // Only applies when feedback login is enabled and the app has already logged in. Feedback
        // mode opens the feedback screen and stops. A manual login with a key that matches neither
        // the current user's phone nor id asks the view to restart. A matching key clears the
        // logged-in flag and drops the current connection so a fresh login can run. Any other
        // login type is ignored.
        if (AppConfigManager.getInstance().isLoginByFeedBack() && AKApplication.isAppHadLogin()) {
            if (isFeedBackModel) {
                AkeyChatUtils.startFeedBackActivity(AKApplication.getTopActivity(), UserManager.getInstance().loadFeedBackUser().getName(), "", null);
                return;
            } else if ("manual_login".equals(loginType)) {
                String newLoginPhone = loginView.getLoginKey();
                if (!UserManager.getInstance().getUserMe().getPhone().equals(newLoginPhone) && !UserManager.getInstance().getUserMe().getAkeyId().equals(newLoginPhone)) {
                    loginView.quiteFeedbackRestart();
                    return;
                } else{
                    AKApplication.setAppHadLogin(false);
                    if (XMPPConnectionManager.Companion.getInstance().getConnection()!= null){
                        XMPPConnectionManager.Companion.getInstance().getConnection().disconnect();
                    }
                }
            } else {
                return;
            }

        }
        // Recorded before the server check, so the feedback flag is stored even when the login
        // stops early for lack of a server.
        AppConfigManager.getInstance().setFeedbackModel(isFeedBackModel);

        // The login checkpoint is only initialised if no checkpoint has been started yet.
        if (!AKApplication.checkPointStarted) AKCCheckPoint.initCheckAction("CHECKPOINT_LOGIN");
        EventBusUtils.sendEvent(new LocalDataLoadedEvent());
        // Without a selected server nothing can be resolved, so the user is told to choose one and
        // no login state is touched.
        if (AppConfigManager.getInstance().getServer() == null) {
            String strHint = StringUtils.getStrByResId(StringRes.pls_choose_a_server);

            activity.showToast(strHint);
            return;
        }
        // one key login is reported as a manual login
        this.loginType = "one_key_login".equals(loginType) ? "manual_login" : loginType;
        String key = null;
        int curLoginCategory = getLoginCategory();
        // Uses the raw parameter, not the normalised field, so "one_key_login" is judged on its
        // own here.
        boolean isAutoLogin = LoginType.isAutoLogin(loginType);

        if ("manual_login".equals(loginType)) {
            key = loginView.getLoginKey();
            String pwd = loginView.getPassword();

            // Categories 1 and 3 keep the key as a phone number; every other category hands it
            // back to the view as the current id.
            if (curLoginCategory == 1 || curLoginCategory == 3) {
                AppConfigManager.getInstance().savePhone(key);
            } else {
                loginView.setCurrentAkey(key);
            }
            // A verification-code login sends no password, so the empty-password branch below
            // clears both stored forms.
            if (loginView.isCodeLoginType()) {
                pwd = "";
            }

            AppConfigManager.getInstance().setLoginCategory(curLoginCategory);
            AppConfigManager.getInstance().setLoginKey(key);
            String currentMd5Pwd = AppConfigManager.getInstance().getCurrentMd5Pwd();
            if (TextUtils.isEmpty(pwd)) {
                AppConfigManager.getInstance().setPassword("");
                AppConfigManager.getInstance().setEncryptedPassword("");
            } else if (!TextUtils.isEmpty(currentMd5Pwd) && currentMd5Pwd.equals(pwd)) {
                AppConfigManager.getInstance().setPassword(pwd);
                AppConfigManager.getInstance().setEncryptedPassword(AKeyManager.getInstance().encryptPasswordByPublicKey(pwd));
            } else {
                Log.i(logTag, "md5 pwd");
                AppConfigManager.getInstance().setPassword(Md5Util.MD5Encode(pwd));
                AppConfigManager.getInstance().setCurrentMd5Pwd(AppConfigManager.getInstance().getPassword());
                AppConfigManager.getInstance().setEncryptedPassword(AKeyManager.getInstance().encryptPasswordByPublicKey(pwd));
            }
            AppConfigManager.getInstance().setOneKeyLogin(false);
        } else if ("one_key_login".equals(loginType)) {
            AppConfigManager.getInstance().setLoginCategory(curLoginCategory);
            AppConfigManager.getInstance().setOneKeyLogin(true);
            AppConfigManager.getInstance().setPassword("");
        } else if ("AnyOffice".equals(loginType)) {
            key = AppConfigManager.getInstance().getmUserNameFromIntent();
        } else {
            // Auto-login variants reuse stored data: category 1 reads the saved phone, other
            // categories read the saved login key.
            if (curLoginCategory == 1) {
                key = AppConfigManager.getInstance().getPhone();
                AppConfigManager.getInstance().savePhone(key);
            } else {
                key = AppConfigManager.getInstance().getLoginKey();
            }
        }
        loginView.refreshViewWhenStartLogin(isAutoLogin);
        LoginType loginTypeEvent = new LoginType(this.loginType);
        try {
            Log.i(logTag, "check current data:" + key);
            // Passing false starts a 15-second timer that uploads the log only if the app still
            // has not logged in by then.
            uploadLogWithTimer(false);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Zero means no environment was chosen and maps to 1. The forced secondary setting then
        // overrides any value with 2.
        if (environment == 0) {
            environment = 1;
        }
        if (AppConfigManager.getInstance().forceSecondaryEnvironment) {
            environment = 2;
        }
        // These guards run after the view was switched into its logging-in state and before
        // doLogin is set. The doLogin check is what keeps two discover requests from running at
        // once.
        if (!AKCoreService.isServiceRunning) {
            Log.i(logTag, "akcore service not running ,drop");
            return;
        }
        if (XMPPConnectionManager.Companion.getInstance().isDoLogin()) {
            Log.i(logTag, "isDoLogin ,drop");
            return;
        }
        // Set before the asynchronous call. handleDiscoverResponse clears it, and so does the
        // catch block if getServer throws.
        XMPPConnectionManager.Companion.getInstance().setDoLogin(true);
        Log.i(logTag, "LOGIN:" + loginType + "serverid:" + AppConfigManager.getInstance().getServerId() + ",hash " + loginView.hashCode());
        EventBusUtils.sendEvent(new LoginStartEvent());

        try {
            AKCDiscoverManager.Companion.
                    getInstance().
                    getServer(AppConfigManager.getInstance().getServerId(), environment, (res) -> handleDiscoverResponse(loginTypeEvent, res), true);
        } catch (Throwable e) {
            XMPPConnectionManager.Companion.getInstance().setDoLogin(false);
            e.printStackTrace();
            Log.e(logTag, "startLogin getServer failed ,error is " + e.getMessage());
        }
    }

    /**
     * Click handler for the settings button of the code 65545 alert: it closes the alert, then
     * opens the phone's date settings.
     */
    private void gotoPhoneDateSettings(View object) {
        //set time setting
        activity.dismissAlertDialog();
        AkeyChatUtils.gotoPhoneDateSetting();
    }

    private void dismissAlert(View object) {
        activity.dismissAlertDialog();
    }

    /**
     * Runs as the discover callback and returns null because the Kotlin callback expects Unit.
     * doLogin is cleared first, so a new login can start whatever the outcome. Code -1 saves the
     * server and posts the login-type event. Every other code restores the login view before
     * choosing a message.
     */
    private Unit handleDiscoverResponse(LoginType loginTypeEvent, AKCDiscoverGlobal.DiscoverServerResponse res) {
        XMPPConnectionManager.Companion.getInstance().setDoLogin(false);
        if (res.getError().getCode() == -1) {
            AppConfigManager.getInstance().setAndSaveServerInfo(res.getServer());
            //success
            EventBusUtils.sendEvent(loginTypeEvent);
        } else {
            loginView.hideLoginAnimation();
            loginView.enableLoginView();
            loginView.displayLoginView();
            // For this code only the server's description is shown. No log upload and no password
            // clearing happen.
            if(res.getError().getCode()== 600000){
                this.activity.showAlertDialog(res.getError().getDescription(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.dismissAlertDialog();
                    }
                });
                return null;
            }
            try {
                // true cancels the timer and uploads the log right away.
                uploadLogWithTimer(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A password is dropped only when the app has not logged in yet.
            if (!AKApplication.isAppHadLogin()) {
                AppConfigManager.getInstance().setPassword(null);
            }

            String errorMsg = res.getError().getDescription();
            // Server errors are matched by code. 65545 offers the date-settings alert. 65400 shows
            // the result dialog without touching the stored password. Every other server error
            // clears the stored password first. For example, 65539 clears it and is shown as
            // result code 28.
            if (DiscoverExtKt.ServerInvalid(res.getError().getCode()) || DiscoverExtKt.ServerErr(res.getError().getCode())) {
                int code = res.getError().getCode();
                if (code == 65545) {
                    this.activity.showAlertDialog(errorMsg, AppContextHolder.get().getString(StringRes.go_setting),
                            AppContextHolder.get().getString(StringRes.cancel), this::gotoPhoneDateSettings, this::dismissAlert);
                    return null;
                } else if (code == 65400) {
                    loginView.showLoginResultDialog(errorMsg, code);
                } else {
                    AppConfigManager.getInstance().clearPwdInSharedPref();
                    if (code == 65538) {
                        loginView.showLoginResultDialog(errorMsg, code);
                    } else if (code == 65539) {
                        loginView.showLoginResultDialog(errorMsg, 28);
                    } else {
                        showFailedDialog(errorMsg);
                    }
                }
            } else {
                // Other errors are recognised by comparing the description with localised strings
                // and mapped to the view's codes 1001, 1002 or 1004. Text that matches none of
                // them goes to the generic failure dialog.
                if (errorMsg.equals(AppContextHolder.get().getString(StringRes.login_failed_hint_17)) || errorMsg.equals(AppContextHolder.get().getString(StringRes.login_failed_hint_8))) {
                    loginView.showLoginResultDialog(errorMsg, 1001);
                } else if (errorMsg.equals(AppContextHolder.get().getString(StringRes.certificate_failed)) || errorMsg.equals(AppContextHolder.get().getString(StringRes.certificate_failed_search))) {
                    loginView.showLoginResultDialog(errorMsg, 1002);
                } else if (errorMsg.equals(AppContextHolder.get().getString(StringRes.xmpp_certificate_verify_failed))) {
                    loginView.showLoginResultDialog(errorMsg, 1004);
                } else {
                    showFailedDialog(errorMsg);
                }
            }
        }

        return null;
    }

    /**
     * The dialog and its dismiss button are built once. Later calls only replace the message and
     * show it again.
     */
    public void showFailedDialog(String errorMsg) {
        if (failedDialog == null) {
            failedDialog = new AKeyDialog(activity.getContext());
            failedDialog.setPositiveButton(activity.getString(StringRes.know), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    failedDialog.dismiss();
                }
            });
            failedDialog.setTitle(AKApplication.getAppName());
        }
        failedDialog.setMessage(errorMsg);
        failedDialog.show();
    }

    /**
     * Always creates the 15-second timer. With shouldWait true it disposes of it at once and
     * uploads immediately, so the delayed upload does not also run.
     */
    private void uploadLogWithTimer(boolean shouldWait) throws Exception {
        Disposable disposable = Observable.timer(15, TimeUnit.SECONDS).subscribe(aLong -> uploadLogIfNotLoggedIn(aLong));
        if (shouldWait) {
            disposable.dispose();
            FileUtil.uploadLogFile("auto");
        }
    }

    /**
     * The timer value is ignored. The upload happens only if no login has succeeded by the time
     * the timer fires.
     */
    private static void uploadLogIfNotLoggedIn(Long aLong) throws Exception {
        if (!AKApplication.isAppHadLogin()) {
            FileUtil.uploadLogFile("auto");
        }
    }

    /**
     * 处理登陆返回的事件
     */
    @Override
    public boolean handleLoginResult(LoginResult result) {
        AppConfigManager.getInstance().allowShowNumberToFriend = false;
        int code = result.code;
        String des = result.message;
        Log.i(logTag, "handle login event:" + code + ",des:" + des);

        // Branches narrow this mask to limit the view updates at the end. Setting it to 0 leaves
        // the view as the shown dialog expects it.
        int state = ALL_STATE;
        boolean isForceUpgrade = false;
        Activity topActivity = AKApplication.getTopActivity();
        // If the launcher is on top but is not the activity behind this presenter's view, the
        // mismatch is logged as event "10001". When configuration asks to record that event, the
        // log is uploaded at once.
        if (topActivity != null) {
            int hashCode = topActivity.hashCode();
            Log.i(logTag, "top hash is " + hashCode + ",view hash " + loginView.hashCode());
            if (topActivity instanceof AKeyLauncherActivity && loginView != null && (hashCode != loginView.hashCode())) {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                    put("t", "10001");
                }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_APPERROR.getValue());
                if (AKCAppConfiguration.Companion.needRecord("10001")) {
                    try {
                        uploadLogWithTimer(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (1003 == code) {
            // nothing to show, the login view is restored below
        } else if (911 == code) {
            Log.i(logTag, "discover server unavailable");
            loginView.showToast(des);
        } else if (401 == code || 24 == code || 5 == code) {
            Log.i(logTag, "check error code for :" + des);
            if (401 == code) {
                result.exception = new AKLoginException(code, des);
                loginView.showLoginResultDialogHasDetailErrorInfo(result.exception, code);
            } else {
                if (TextUtils.isEmpty(des)) {
                    des = activity.getContext().getString(StringRes.login_error_hint_2);
                }
                loginView.showLoginResultDialogHasDetailErrorInfo(new AKLoginException(401, des), code);
            }
        } else if (403 == code) {

            if (!TextUtils.isEmpty(des)) {
                loginView.showLoginResultDialog(des, code);
            } else {
                des = activity.getString(StringRes.account_lock);
                loginView.showLoginResultDialog(des, code);
            }
        } else if (12 == code) {
            isForceUpgrade = true;
            if (!TextUtils.isEmpty(des)) {
                loginView.showUpgradeHintDialog(des);
            } else {
                loginView.showUpgradeHintDialog(activity.getString(StringRes.app_too_old));
            }
        } else if (902 == code) {
            loginView.showLoginResultDialog(des, code);
        } else if (900 == code) {
            loginView.showLoginResultDialog(des, code);

        } else if (903 == code) {
            loginView.showLoginResultDialog(des, code);
        } else if (1002 == code || 1004 == code) {
            loginView.showLoginResultDialog(des, code);
        } else if (905 == code) {
            loginView.showLoginResultDialog(des, code);
        } else if (904 == code) {
            if (TextUtils.isEmpty(des)) {
                des = StringUtils.getStrByResId(StringRes.deleted_user);
            }
            loginView.showLoginResultDialog(des, code);
        } else if (901 == code) {
            Intent intent = new Intent();
            intent.setClass(activity.getContext(), UserConflictActivity.class);
            intent.putExtra("reason", 901);
            intent.putExtra("description", des);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.getActivity().startActivity(intent);
        } else if (441 == code) {
            if (!TextUtils.isEmpty(des))
                loginView.showToast(des);
            loginView.clearPwd();
        } else if (-1 == code) {
            loginView.showToast(des);
        } else if (913 == code) {
            loginView.refreshViewWhenNetError();
            // Equals 0x101. Its 0x10 bit is clear, so the animation is hidden and the view enabled
            // while displayLoginView is skipped. This code also skips the update dialog at the
            // end.
            state = HIDE_ANIMATION | ENABLE_VIEW;
        } else if (13 == code) {
            Log.i(logTag, "empty password");
            AppConfigManager.getInstance().clearPwdInSharedPref();
        } else if (301 == code) {
            loginView.showToast(des);
        } else if (405 == code) {
            loginView.showToast(des);
        } else if (18 == code) {
            loginView.showBindDialog(TextUtils.isEmpty(des) ? activity.getString(StringRes.dialog_bind_tips) : des);
            state = 0;
        } else if (62 == code) {
            loginView.showLoginResultDialog(des, code);
            state = 0;
        } else if (19 == code) {
            // The first argument is "feedback" when the underlying error code is 67, and the
            // trust-device hint otherwise. Code 20 always uses the hint and passes true.
            loginView.showVerifyDialog(result.exception != null && result.exception.getOrigErrorCode() == 67 ? "feedback"
                    : activity.getString(StringRes.dialog_trust_dev_tips), false, des);
            state = 0;
        } else if (20 == code) {
            loginView.showVerifyDialog(activity.getString(StringRes.dialog_trust_dev_tips), true, des);
            state = 0;
        } else if (925 == code) {
            //do auto login
            startLogin("normal_auto_login");
            state = 0;
        } else if (4 == code || 32 == code || 31 == code) {
            // These codes read result.exception, so it must be set. Original codes 64 to 66
            // restore the view before the dialog and return early, which skips the flag handling
            // and update dialog below.
            boolean isSptError = result.exception.getOrigErrorCode() <= 66
                    && result.exception.getOrigErrorCode() >= 64;
            result.exception.codeInput = loginView.getPassword();
            if (isSptError) {
                loginView.hideLoginAnimation();
                loginView.displayLoginView();
                loginView.enableLoginView();
            }
            loginView.showLoginResultDialogHasDetailErrorInfo(result.exception, code);
            if (isSptError) {
                return true;
            }
        } else if (28 == code) {
            Log.i("devForb", "here");
            AppConfigManager.getInstance().clearPwdInSharedPref();
            loginView.showLoginResultDialog(des, code);
        } else if (65538 == code) {
            loginView.showLoginResultDialog(des, code);
        } else if (1001 == code) {
            loginView.showLoginResultDialog(des, code);
        } else if (41 == code || 42 == code || 49 == code) {
            // These paths return early, so they do their own view restoring and, for 41/42/49,
            // their own update-dialog call; the shared steps below never run for them.
            loginView.hideLoginAnimation();
            loginView.displayLoginView();
            loginView.enableLoginView();
            loginView.showUpdateDialog(true, isForceUpgrade);
            loginView.dealGetCodeForLogin(code, des);
            return true;
        } else if (44 == code || 48 == code) {
            loginView.hideLoginAnimation();
            loginView.enableLoginView();
            loginView.showLoginResultDialog(des, code);
            return true;
        } else if (46 == code || 47 == code) {
            Log.i(logTag, "CONFLICT_NEW OR AUTHTOKEN_EXPIRED:" + code);
            AppConfigManager.getInstance().clearPwdInSharedPref();
            loginView.showLoginResultDialog(des, code);
        } else if (814 == code || 815 == code || 816 == code) {
            loginView.showLoginResultDialog(des, code);
            return true;
        } else if (!TextUtils.isEmpty(des) && !LoginResult.isNamingError(code)) {
            loginView.showLoginResultDialog(des, code);
        } else {
            loginView.showToast(des);
        }
        // Each bit is tested on its own, so the default mask runs all three updates in order:
        // hide, display, enable.
        if ((state & HIDE_ANIMATION) == HIDE_ANIMATION) {
            loginView.hideLoginAnimation();
        }

        if ((state & DISPLAY_VIEW) == DISPLAY_VIEW) {
            loginView.displayLoginView();
        }

        if ((state & ENABLE_VIEW) == ENABLE_VIEW) {
            loginView.enableLoginView();
        }

        // Every code except 913 ends with an update dialog. The second argument is true only for
        // code 12.
        if (913 != code)
            if (12 == code) {
                loginView.showUpdateDialog(true, true);
            } else {
                loginView.showUpdateDialog(true, false);
            }

        return true;
    }

    @Override
    public void selectLoginCategory(int category) {
        loginCategory = category;
        loginView.selectLoginCategory(category);
    }

    @Override
    public void onlySetLoginCategory(int category) {
        loginCategory = category;
    }
}
