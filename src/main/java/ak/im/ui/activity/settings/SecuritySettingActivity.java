/*
 * Drives the security settings screen, which shows key devices, the security phone, passcode,
 * auto-close, scan and hide switches, the app lock mode and an optional safety card row. onCreate
 * calls init, which binds views and listeners, and each onResume re-reads the state from the
 * AKeyManager, AccountManager and UserManager singletons. Each switch change writes the value
 * locally and uploads it; on success the config is saved, and on failure it is reloaded and the
 * switch is reset. Steps that need a passcode open PasscodeActivity with a request code, and
 * onActivityResult sends each code to its flow. EventBus is registered in onCreate and released in
 * onDestroy, and the status receiver is registered in onResume and released in onPause.
 */
package ak.im.ui.activity.settings;

import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.BaseABKey;
import ak.im.module.User;
import ak.im.modules.akey.ASCKey;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import app.task.PasscodeVerifyTask;
import ak.im.ui.activity.ModifyPasswordActivity;
import ak.im.ui.activity.ModifyPwdCalculator;
import ak.im.ui.activity.PwdValidDateActivity;
import ak.im.ui.activity.SwipeBackActivity;
import ak.im.ui.view.AKeyDeviceAdapter;
import ak.im.ui.view.AKeyListAdapter;
import ak.im.ui.view.LockModeAdapter;
import ak.im.ui.view.MenuDialog;
import ak.im.ui.view.UniqueFocusLine;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.ScreenUtils;
import im.utils.StringUtils;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.asim.protobuf.Akeychat;

import event.AbkeyScanEvent;
import event.SecModeSwitchHideEvent;
import app.event.SecurityConfigEvent;
import event.SecurityOptionEvent;
import event.SecurityRefreshEvent;
import event.SecurityStateEvent;
import app.event.UserUpdateEvent;
import event.VisibilityRefreshEvent;

import flavor.FlavorUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import app.ids.ActionRes;
import ak.im.R;

import app.net.NetworkUtils;
import app.rx.RxSchedulers;

import java.util.ArrayList;
import java.util.List;

import status.SecurityStatusListener;
import status.SecurityStatusPresenter;
import status.StatusRefreshEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.presenter.SecurityPasscodeManager;
import app.xmpp.iq.UnbindSecurityPhoneUtils;
import app.rx.RxObserver;

/**
 * 安全设置页面，其中包含 密码管理 开关
 */
@SuppressLint("ResourceAsColor")
public class SecuritySettingActivity extends SwipeBackActivity implements SecurityStatusListener {
    /**
     * Dismissed in onDestroy when it is non-null and the activity started normally.
     */
    private AKeyDialog akeyDialog = null;
    /**
     * Clicks on this row go to onBindPhoneClicked, which opens the bind screen or the unbind
     * prompt; updateVisibilityByPlatform may hide the row.
     */
    protected RelativeLayout bindingPhoneLayout;
    /**
     * Created in onUnbindPhoneConfirmed and not cancelable, so it stays up until the
     * SmsSendResultEvent handler or onDestroy dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Read from the launching intent; when it is true, a successful binding dialog result also
     * posts SecurityRefreshEvent.
     */
    private boolean recreateFlag;
    /**
     * Set to this in init, then passed to the AKeyManager and ABKey dialogs and to
     * PasscodeVerifyTask as their context.
     */
    private Context hostContext;

    private TextView phoneNumberText;
    private ImageView bindingPhoneImg;
    private TextView akeyListTips;
    /**
     * Set to the current time when request codes 41, 42 or 43 come back OK. onAkeyItemClicked
     * drops clicks within 1500 ms of it; for example, with a stamp of 10000 a click at 11200 is
     * ignored and one at 11600 goes on.
     */
    private long lastPasscodeTime = 0;
    private ListView deviceListView = null;
    private ListView abkeyListView = null;
    private AKeyListAdapter akeyAdapter = null;
    private AKeyDeviceAdapter abkeyAdapter = null;
    /**
     * init fills this with all devices, and refreshAkeyDeviceLists later replaces it with only the
     * available ones; the presenter callbacks push the current contents back into akeyAdapter.
     */
    private List<AKey> akeyList = new ArrayList<>();
    /**
     * Refreshed only while ABKey scanning is enabled, so when scanning is off it keeps the last
     * list but its view is hidden.
     */
    private List<ABKey> abkeyList = new ArrayList<>();
    private View autoCloseLine;
    private AKSwitchBtn passcodeSwitch;
    private AKSwitchBtn autoCloseSwitch;
    private AKSwitchBtn abkeyScanSwitch;
    private TextView appLockModeText;
    private TextView resetAkeyButton;
    private UniqueFocusLine calculatorLine;
    private TextView titleBackText;
    private LinearLayout calculatorLayout;
    private AKSwitchBtn switchHideButton;
    private ImageView ascImage;
    private TextView ascSnText;
    private LinearLayout ascKeyLayout;
    /**
     * Its background must be an AnimationDrawable, because both scan animation methods cast it to
     * one.
     */
    private ImageView scanProgressView;
    /**
     * Receives this activity as its SecurityStatusListener, so its status results arrive in the
     * binding callbacks at the end of the class and update the safety card row.
     */
    private SecurityStatusPresenter presenter;


    /**
     * Used by the result handlers and by StatusRefreshEvent; nothing happens until
     * initCalculatorEntry has created the presenter.
     */
    private void refreshStatus() {
        if (presenter != null)
            presenter.refreshCurrentStatus();
    }

    /**
     * Chooses the reset button's click target, colour and clickability. If a key and a security
     * phone are not both bound, the button opens the phone dialog. Otherwise an "akey.bt" binding
     * gives grey and the reset screen, a passcode that is on gives dark text and the reset screen,
     * and any other case makes the button not clickable.
     */
    private void refreshResetAkeyButton(){
        // True whenever isBindAKeyAndSecurityPhone reports false, despite what the name suggests.
        boolean hasSetting = !AKeyManager.getInstance().isBindAKeyAndSecurityPhone();
        boolean isClickable;
        int textColor;
        if (!hasSetting) {
            boolean isPasscodeSwitchOn;
            // With no current user, the passcode is treated as off, which leads to the
            // not-clickable branch for keys that are not "akey.bt".
            User user = UserManager.getInstance().getUserMe();
            if (user != null)
                isPasscodeSwitchOn = user.getPasscodeSwitch();
            else
                isPasscodeSwitchOn = false;

            // The key type is checked before the passcode flag, so for an "akey.bt" binding the
            // passcode state does not change the result.
            if("akey.bt".equals(AKeyManager.getInstance().getBindedAkeyType())){
                isClickable = true;
                textColor = getResources().getColor(R.color.gray);
                bindResetAkeyClick();
            } else {
                if (isPasscodeSwitchOn) {
                    isClickable = true;
                    textColor = getResources().getColor(R.color.black_33);
                    bindResetAkeyClick();
                } else {
                    isClickable = false;

                    Log.w("SecuritySettingActivity", "bind akey is not blue tooth shield and has not set passcode");
                    textColor = getResources().getColor(R.color.lightgray);
                }
            }
        } else {
            textColor = getResources().getColor(R.color.lightgray);
            isClickable = true;
            /**
             * 绑定安全手机号
             */
            resetAkeyButton.setOnClickListener(this::onUnbindPhoneClicked);
        }
        // This has to come after the setOnClickListener calls, because setting a click listener
        // makes an Android view clickable again.
        resetAkeyButton.setClickable(isClickable);
        resetAkeyButton.setTextColor(textColor);
    }

    /**
     * Shows the stored security phone, or the not-bound text when there is no user or the number
     * is empty; the else branch does not change the text's visibility.
     */
    private void refreshSecurityPhoneView() {
        User me = UserManager.getInstance().getUserMe();
        String securityPhone;
        // The assignment sits inside the condition, and short-circuiting means getSecurityPhone is
        // only called when a user exists.
        if (me != null && !TextUtils.isEmpty(securityPhone = me.getSecurityPhone())) {
            phoneNumberText.setVisibility(View.VISIBLE);
            phoneNumberText.setText(securityPhone);
            bindingPhoneImg.setImageResource(R.drawable.ic_user_selected);
        } else {
            phoneNumberText.setText(R.string.not_bind);
            bindingPhoneImg.setImageResource(R.drawable.ic_user_unselect);
        }
    }

    /**
     * Resyncs every switch from stored state without firing listeners, so no upload starts.
     * Example: with both a key and an ABKey bound and plain mode supported, the flag is set at
     * 189, the line is hidden at 197, and it is shown again at 203. With no key bound, the line is
     * hidden and never shown again.
     */
    private void refreshSecuritySwitches() {
        passcodeSwitch.setCheckedImmediatelyNoEvent(isPasscodeOn());
        boolean isBindAkeyOrHadPasscode = false;
        if (AKeyManager.getInstance().isBindAKey()) {
            isBindAkeyOrHadPasscode = true;
        } else {
            autoCloseLine.setVisibility(View.GONE);
        }

        if (AKeyManager.getInstance().isBindAKey() && !AKeyManager.getInstance().isBindABKey()) {
            isBindAkeyOrHadPasscode = true;
        } else {
            autoCloseLine.setVisibility(View.GONE);
        }

        if (isBindAkeyOrHadPasscode) {
            //判断是否有平台开关
            if (AccountManager.getInstance().isSupportPlainMode())
                autoCloseLine.setVisibility(View.VISIBLE);
        }

        // The NoEvent setters keep this resync from calling onSecurityAutoCloseChanged and
        // uploading again.
        autoCloseSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().isSecurityAutoClose());
        abkeyScanSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().isScanABKey());
        // Refreshing the reset button here keeps its colour and target in step with the passcode
        // switch that was just set.
        refreshResetAkeyButton();
        appLockModeText.setText(getLockModeText());
        // The scanning flag kept in AccountManager restarts the animation when the screen comes
        // back while a scan is still running.
        if (AccountManager.getInstance().isScanning())
            startScanAnimation();
        else
            stopScanAnimation();
    }

    /**
     * Runs at the end of init and on VisibilityRefreshEvent; because it runs after
     * updateVisibilityByPlatform, plain-mode support alone sets the button's final visibility in
     * init.
     */
    private void refreshResetVisibility() {
        if (AccountManager.getInstance().isSupportPlainMode()) {
            resetAkeyButton.setVisibility(View.VISIBLE);
        } else {
            resetAkeyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Colours the title bar for the "running_switch_on" mode or any other mode, then rebuilds both
     * device lists. An empty key list hides the list and shows the offline tip. The ABKey list is
     * shown only when scanning is enabled and it has entries; otherwise its adapter is cleared and
     * the list hidden.
     */
    private void refreshAkeyDeviceLists() {
        View main_head = findViewById(R.id.main_head);
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            main_head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            main_head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.unsec_title_selector);
        }
        // Replaces the field, so the later presenter callbacks refresh the adapter with this newer
        // list.
        akeyList = AKeyManager.getInstance().getAllAvailableAKeyDevices();
        if (akeyList.size() == 0) {
            deviceListView.setVisibility(View.GONE);
            akeyListTips.setText(R.string.akey_offline_status);
        } else {
            akeyAdapter.refreshList(akeyList);
            deviceListView.setVisibility(View.VISIBLE);
            akeyListTips.setText(R.string.akey_online_status);
        }

        if (AccountManager.getInstance().isScanABKey())
            abkeyList = AKeyManager.getInstance().getAllABKey();

        if (!AccountManager.getInstance().isScanABKey() || abkeyList.size() == 0) {
            abkeyAdapter.clear(false);
            abkeyListView.setVisibility(View.GONE);
        } else {
            abkeyAdapter.refreshList(abkeyList);
            abkeyListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog title depends on whether a safety card is bound, and confirming goes to
     * onSafetyCardDialogConfirmed, which performs whichever of binding or unbinding applies.
     */
    private void onSafetyCardClicked() {
        String title;
        if (ASCKey.Companion.isBindingASCKey()) {
            title = getString(R.string.asck_unbind_safetycard);
        } else {
            title = getString(R.string.asck_bind_safetycard);
        }

        getIBaseActivity().showAlertDialog(title, this::onSafetyCardDialogConfirmed);
    }

    /**
     * Each switch is set quietly before its listener is attached, so the first sync cannot start
     * an upload; other code that changes these switches also uses the NoEvent setters for the same
     * reason.
     */
    private void bindSwitchListeners() {
        autoCloseSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().isSecurityAutoClose());
        autoCloseSwitch.setOnCheckedChangeListener(this::onSecurityAutoCloseChanged);
        passcodeSwitch.setCheckedImmediatelyNoEvent(isPasscodeOn());
        passcodeSwitch.setOnCheckedChangeListener(this::onPasscodeSwitchChanged);
        abkeyScanSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().isScanABKey());
        abkeyScanSwitch.setOnCheckedChangeListener(this::onAbkeyScanSwitchChanged);
        switchHideButton.setCheckedImmediatelyNoEvent(AccountManager.getInstance().isSecModeSwitchHide());
        switchHideButton.setOnCheckedChangeListener(this::onSecModeSwitchHideChanged);
    }

    /**
     * 绑定ASCKey
     */
    private void bindSafetyCard() {
        // If no card is bound, the card id is read and passed to bindSafetyCardId. If a card is
        // bound, checkSafetyCard compares the inserted card, and a true result unbinds it in
        // onSafetyCardCheckResult. Both chains use RxSchedulers.applyObservableAsync and go
        // through bindAutoDispose.
        ASCKey.Companion companion = ASCKey.Companion;
        boolean isBindingASCKey = companion.isBindingASCKey();
        ASCKey ascKey = companion.newInstance();
        if (!isBindingASCKey){
            ascKey.getSafetyCardDelay()
                    .compose(RxSchedulers.applyObservableAsync())
                    .as(bindAutoDispose())
                    .subscribe(this::bindSafetyCardId, this::onSafetyCardError);
        } else {
            ascKey.checkSafetyCard()
                    .compose(RxSchedulers.applyObservableAsync())
                    .as(bindAutoDispose())
                    .subscribe(this::onSafetyCardCheckResult, this::onSafetyCardCheckError);
        }
    }

    /**
     * The binding ID is the id with the prefix "akey.sc_", so id "123" becomes "akey.sc_123";
     * later, onPasscodeSwitchChanged compares this ID with the working key's name.
     */
    private void bindSafetyCardId(String id) {
        String bindingId = "akey.sc_" + id;
        UserManager.getInstance().getUserMe().setBindingID(bindingId);
        // Posts the updated user so that other subscribers see the new binding ID.
        EventBus.getDefault().post(new UserUpdateEvent(UserManager.getInstance().getUserMe(), 6));

        presenter.refreshCurrentStatus();
    }

    /**
     * Sends clicks on the reset button to onResetAkeyClicked, which opens the reset screen only
     * when a key is bound.
     */
    private void bindResetAkeyClick(){
        resetAkeyButton.setOnClickListener(this::onResetAkeyClicked);
    }


    /**
     * Builds the lock-mode menu as pattern, close and cancel. The same strList instance goes to
     * both the adapter and the click handler, so a tapped position indexes the matching item and
     * the order added here fixes what each row does.
     */
    private void showLockModeDialog() {
        MenuDialog dialog = new MenuDialog(this);

        List<LockModeAdapter.Item> strList = new ArrayList<>();
        String abk = getString(R.string.app_lock_abk);
        String pattern = getString(R.string.app_lock_pattern);
        String close = getString(R.string.app_lock_close);
        String cancel = getString(R.string.cancel);

        strList.add(new LockModeAdapter.Item(LockModeAdapter.Item.MODE_PATTERN, pattern));
        strList.add(new LockModeAdapter.Item(LockModeAdapter.Item.MODE_CLOSE, close));
        strList.add(new LockModeAdapter.Item(LockModeAdapter.Item.MODE_CANCEL, cancel));

        LockModeAdapter adapter = new LockModeAdapter(strList, SecuritySettingActivity.this);
        dialog.setAdapter(adapter);

        dialog.setOnItemClickListener(
                (parent, v, pos, id) -> onLockModeItemClicked(strList, dialog, parent, v, pos, id));
        dialog.show();
    }

    /**
     * Confirming runs onBindPhoneConfirmed, which opens BindIngPhoneActivity with request 44 only
     * when no security phone is stored; either button closes the alert.
     */
    private void showUnbindPhoneDialog() {
        getIBaseActivity().showAlertDialog(
                getString(R.string.setting_lock_phone_dialog),
                getString(R.string.setting_lock_phone_dialog_ok),
                getString(R.string.setting_lock_phone_dialog_cancel),
                this::onBindPhoneConfirmed,
                this::onBindPhoneCancelled);
    }

    /**
     * Any mode other than ABKEY or PATTERN shows the close label, LOCK_MODE_NONE included.
     */
    private String getLockModeText() {
        int lockMode = AccountManager.getInstance().getLockMode();
        if (lockMode == AppConfigManager.LOCK_MODE_ABKEY) {
            return getString(R.string.app_lock_abk);
        } else if (lockMode == AppConfigManager.LOCK_MODE_PATTERN) {
            return getString(R.string.app_lock_pattern);
        } else {
            return getString(R.string.app_lock_close);
        }
    }


    /**
     * Passes the mode to startModifiedLock first. When that returns false, ABKEY is applied here
     * through openABKeyLockSwitch with the label refreshed, and PATTERN opens the pattern setup.
     * No other mode has a case, so those modes rely only on the startModifiedLock call.
     */
    private void applyLockMode(int lockMode) {
        boolean isStart = AKeyManager.getInstance().startModifiedLock(lockMode, this);
        Log.i("SecuritySettingActivity", "isStart " + isStart);

        switch (lockMode) {
            case AppConfigManager.LOCK_MODE_ABKEY:
                if (!isStart) {
                    AccountManager.getInstance().openABKeyLockSwitch();
                    appLockModeText.setText(getLockModeText());
                }
                break;
            case AppConfigManager.LOCK_MODE_PATTERN:
                if (!isStart) {
                    AKeyManager.startSetPatternActivity(this);
                }
                break;
        }
    }

    /**
     * Makes the view visible before starting its frame animation; the cast throws if the
     * background is not an AnimationDrawable.
     */
    private void startScanAnimation() {
        scanProgressView.setVisibility(View.VISIBLE);
        AnimationDrawable scanProgressAnimation =
                (AnimationDrawable) scanProgressView.getBackground();
        scanProgressAnimation.start();
        Log.e("SecuritySettingActivity", "startScanProgressAnimation");
    }

    /**
     * Stops the frames before hiding the view; refreshSecuritySwitches and scan events call this
     * whenever scanning is reported off.
     */
    private void stopScanAnimation() {
        AnimationDrawable scanProgressAnimation =
                (AnimationDrawable) scanProgressView.getBackground();
        scanProgressAnimation.stop();
        scanProgressView.setVisibility(View.GONE);
    }

    /**
     * A null token, which comes from having no focused view, skips hiding the keyboard.
     */
    private void hideKeyboard(IBinder windowToken) {
        if (windowToken != null) {
            InputMethodManager manager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Runs once from init. Without plain mode it hides the phone, auto-close, switch-hide,
     * passcode, ABKey list, reset and bluetooth rows; without SMS service it hides the phone row
     * and the reset button. Later refreshes can still show autoCloseLine and the reset button, but
     * only when plain mode is supported.
     */
    private void updateVisibilityByPlatform() {
        if (!AccountManager.getInstance().isSupportPlainMode()) {
            findViewById(R.id.binding_phone_layout).setVisibility(View.GONE);
            autoCloseLine.setVisibility(View.GONE);
            findViewById(R.id.sec_mode_switch_hide_line).setVisibility(View.GONE);
            findViewById(R.id.passcode_layout).setVisibility(View.GONE);
            bindingPhoneLayout.setVisibility(View.GONE);
            findViewById(R.id.abkey_device_list).setVisibility(View.GONE);
            resetAkeyButton.setVisibility(View.GONE);
            findViewById(R.id.bluetooth_layout).setVisibility(View.GONE);
        }

        if (!AccountManager.isSupportSmsService()) {
            findViewById(R.id.binding_phone_layout).setVisibility(View.GONE);
            resetAkeyButton.setVisibility(View.GONE);
        }
    }

    private void initCalculatorEntry() {
        // Only this flavor-specific path gives the safety card row a click handler, which leads to
        // onSafetyCardClicked.
        ascKeyLayout.setOnClickListener(this::onSafetyCardRowClicked);

        // presenter is assigned only here, and init calls this only for the "wxt" flavor;
        // refreshStatus skips the refresh without it, and the other presenter calls come only
        // from the safety card, which is set up here too.
        presenter = SecurityStatusPresenter.newInstance(this);
        // The first refresh lets the presenter callbacks set the row's initial visibility, text
        // and icon.
        refreshStatus();
    }

    /**
     * Reads AKeyManager's flag, whereas refreshResetAkeyButton reads the User's passcode flag.
     */
    private boolean isPasscodeOn() {
        return AKeyManager.getInstance().isPasscodeSwitchOn();
    }

    /**
     * With the passcode on, PasscodeActivity opens with request 56 and verify type 256, and an OK
     * result reaches bindSafetyCard through onActivityResult; with it off, bindSafetyCard runs at
     * once. The confirm alert is dismissed in both cases.
     */
    private void onSafetyCardDialogConfirmed(View v) {
        if (isPasscodeOn()) {
            showPasscodeInputView(56, 256);
        } else {
            bindSafetyCard();
        }
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Shows the error's message as a toast, with no retry.
     */
    private void onSafetyCardError(Throwable err) throws Exception {
        getIBaseActivity().showToast(err.getMessage());
    }

    /**
     * A matching card (true) clears the binding ID to an empty string, sets the security mode to
     * "stop", turns the passcode flag off, posts the user update and refreshes every section. A
     * different card only shows a toast.
     */
    private void onSafetyCardCheckResult(Boolean checked) throws Exception {
        if (checked) {
            UserManager.getInstance().getUserMe().setBindingID("");
            AKeyManager.getInstance().setSecMode(this, "stop");

            UserManager.getInstance().getUserMe().setPasscodeSwitch(false);
            EventBus.getDefault().post(new UserUpdateEvent(UserManager.getInstance().getUserMe(), 6));
            refreshAkeyDeviceLists();
            refreshSecuritySwitches();

            presenter.refreshCurrentStatus();
        } else {
            getIBaseActivity().showToast(getString(R.string.asck_safetycard_different));
        }
    }

    private void onSafetyCardCheckError(Throwable err) throws Exception {
        getIBaseActivity().showToast(err.getMessage());
    }

    /**
     * Opens CancellationSettingActivity with no extras.
     */
    private void openCancellationSetting(View v) {
        Intent intent = new Intent();
        intent.setClass(context, CancellationSettingActivity.class);
        startActivity(intent);
    }

    /**
     * Refreshes the switches, lists and status whatever the outcome, but posts
     * SecurityRefreshEvent only when the binding succeeded and recreateFlag is set.
     */
    private void onBindingAlertResult(boolean suc) {
        refreshSecuritySwitches();
        refreshAkeyDeviceLists();

        refreshStatus();
        if (suc && recreateFlag) {
            EventBus.getDefault().post(new SecurityRefreshEvent());
        }
    }

    /**
     * Refreshes the same views as the binding result, with no event posted.
     */
    private void onUnbindAlertResult(boolean suc) {
        refreshSecuritySwitches();
        refreshAkeyDeviceLists();

        refreshStatus();
    }

    /**
     * Takes the AKey from the tag on the row's device_name_txt view. The order is: ignore clicks
     * too soon after a passcode step, reject keys that are not working, open ABKey settings for
     * working "akey.bt" keys, and otherwise act on judgeAKeyBinding. A result of 3 opens the
     * binding dialog, 2 starts the unbind path, and any other value does nothing.
     */
    private void onAkeyItemClicked(AdapterView<?> p, View v, int pos, long id) {
        AKey key = (AKey) v.findViewById(R.id.device_name_txt).getTag();
        Log.w("SecuritySettingActivity", "list view tag,key:" + key.getName());
        // The time stamp comes from onActivityResult; with the 1500 ms window, a click 1200 ms
        // after a passcode result returns here.
        if (System.currentTimeMillis() - lastPasscodeTime < 1500) {
            // ignore clicks right after a passcode operation
            return;
        }
        if (!key.isWorking()) {
            if ("akey.bt".equals(key.getType())) {

                // A key of type "akey.bt" that is not working gets the open-scan hint when
                // scanning is off; otherwise it falls through to the generic not-online toast.
                if (!AccountManager.getInstance().isScanABKey()) {
                    getIBaseActivity().showToast(getString(R.string.abkey_hint_open_scan_switch));
                    return;
                }
            }

            getIBaseActivity().showToast(getString(R.string.akey_no_office));
            return;
        }

        if (key.getType() != null && key.getType().equals("akey.bt")) {
            if (key.isWorking()) {
                Intent intent = new Intent(SecuritySettingActivity.this,
                        ABKeySettingActivity.class);
                // The key's path is passed under "abkey_key", and ABKeySettingActivity reads it
                // from there.
                intent.putExtra("abkey_key", key.getPath());
                context.startActivity(intent);
            }
            return;
        }

        int bindingResult = AKeyManager.getInstance().judgeAKeyBinding(key);
        if (bindingResult == 3) {
            AKeyManager.getInstance().showBindingAlertDialog(hostContext, key,
                    this::onBindingAlertResult);
        } else if (bindingResult == 2) {
            AKey workingKey = AKeyManager.getInstance().getWorkingAKey();
            // If the working key is "akey.bt" or an ABKey is bound, the ABKey unbinding dialog
            // opens with null arguments. Otherwise a passcode that is on goes to PasscodeActivity
            // with request 43 and verify type 1, and with no passcode the unbind dialog runs with
            // the default passcode.
            if ((workingKey != null && workingKey.getType() != null && workingKey.getType().equals("akey.bt")) || AKeyManager.getInstance().isBindABKey())
                ABKey.showUnbindingAlertDialog(hostContext, null, null);
            else if (isPasscodeOn()) {
                showPasscodeInputView(43, 1);
            } else {
                Log.d("SecuritySettingActivity", "unbind dialog in cast bind switch off else branch.");
                AKeyManager.getInstance().showUnbindingAlertDialog(hostContext, StringUtils.getDefaultPasscode(),
                        this::onUnbindAlertResult, 1);
            }
        }
    }

    /**
     * Expects the ABKey adapter rows to carry an AKey tag on device_name_txt, like the key list,
     * and opens ABKeySettingActivity with that key's path.
     */
    private void onAbkeyItemClicked(AdapterView<?> p, View v, int pos, long id) {
        AKey key = (AKey) v.findViewById(R.id.device_name_txt).getTag();
        Intent intent = new Intent(SecuritySettingActivity.this, ABKeySettingActivity.class);
        intent.putExtra("abkey_key", key.getPath());
        context.startActivity(intent);
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void openCalculatorSetting(View v) {
        Intent intent = new Intent();
        intent.setClass(context, ModifyPwdCalculator.class);
        startActivity(intent);
    }

    /**
     * Sets up the views in order, because later steps depend on earlier ones: each view must be
     * found before bindResetAkeyClick, bindSwitchListeners and updateVisibilityByPlatform use it.
     * The flavor-specific safety card setup and refreshResetVisibility come last.
     */
    private void init() {
        hostContext = this;
        findViewById(R.id.cancellation).setOnClickListener(this::openCancellationSetting);
        LinearLayout blueMark = (LinearLayout) findViewById(R.id.boxtalk_gone);
        // Under the "boxtalk" flavor check, this layout is hidden.
        if (FlavorUtils.isFlavor("boxtalk")){
            blueMark.setVisibility(View.GONE);
        }
        autoCloseLine = findViewById(R.id.sec_mode_auto_close_line);
        scanProgressView = (ImageView) findViewById(R.id.abkey_scan_progress);

        titleBackText = (TextView) findViewById(R.id.tv_title_back);
        titleBackText.setOnClickListener(this::onBackClicked);
        akeyListTips = (TextView) findViewById(R.id.akey_list_tips);

        passcodeSwitch = (AKSwitchBtn) findViewById(R.id.sec_mode_passcode_btn);
        abkeyScanSwitch = (AKSwitchBtn) findViewById(R.id.abkey_scan_switch);
        autoCloseSwitch = (AKSwitchBtn) findViewById(R.id.sec_mode_auto_close_bt);
        findViewById(R.id.tv_security).setSelected(true);
        switchHideButton = (AKSwitchBtn) findViewById(R.id.sec_mode_switch_hide_tbn);
        appLockModeText = (TextView) findViewById(R.id.app_lock_mode_now_text);
        calculatorLayout = (LinearLayout) findViewById(R.id.ll_axt_calculator);
        calculatorLine = (UniqueFocusLine) findViewById(R.id.ui_axt_calculator);
        calculatorLine.setOnClickListener(this::openCalculatorSetting);
        View appLockLine = findViewById(R.id.app_lock_line);
        TextView pwdValidDate = (TextView) findViewById(R.id.tv_pwd_valid_date);
        pwdValidDate.setOnClickListener(this::openPwdValidDate);

        resetAkeyButton = (TextView) findViewById(R.id.reset_akey_and_password);
        // Sets the reset button's first click target; later refreshResetAkeyButton calls may
        // replace it.
        bindResetAkeyClick();

        appLockModeText.setText(getLockModeText());
        appLockLine.setOnClickListener(this::onLockModeClicked);
        bindSwitchListeners();
        TextView modifyPwd = (TextView) findViewById(R.id.tv_modify_pwd);
        modifyPwd.setOnClickListener(this::openModifyPassword);

        bindingPhoneLayout = (RelativeLayout) findViewById(R.id.binding_phone_layout);
        findViewById(R.id.binding_phonenumber).setSelected(true);
        bindingPhoneLayout.setOnClickListener(this::onBindPhoneClicked);

        phoneNumberText = (TextView) findViewById(R.id.phonenumber_text);
        bindingPhoneImg = (ImageView) findViewById(R.id.binding_phone_img);
        // The first fill uses every device, while refreshAkeyDeviceLists in onResume narrows the
        // list to available devices.
        akeyList = AKeyManager.getInstance().getAllAKeyDevices();
        deviceListView = (ListView) findViewById(R.id.device_list);

        ascSnText = (TextView) findViewById(R.id.tv_asc_sn);
        ascImage = (ImageView) findViewById(R.id.img_asc);
        ascKeyLayout = (LinearLayout) findViewById(R.id.layout_ascKey);

        akeyAdapter = new AKeyListAdapter(context, akeyList);
        deviceListView.setAdapter(akeyAdapter);
        deviceListView.setOnItemClickListener(this::onAkeyItemClicked);

        abkeyList = AKeyManager.getInstance().getAllABKey();
        abkeyListView = (ListView) findViewById(R.id.abkey_device_list);
        abkeyAdapter = new AKeyDeviceAdapter(context, abkeyList);
        abkeyListView.setAdapter(abkeyAdapter);
        abkeyListView.setOnItemClickListener(this::onAbkeyItemClicked);
        // Must come after the fields it hides (autoCloseLine, bindingPhoneLayout and
        // resetAkeyButton) are assigned above.
        updateVisibilityByPlatform();


        if (FlavorUtils.isFlavor("wxt")) {
            initCalculatorEntry();
        }
        refreshResetVisibility();
    }

    private void openPwdValidDate(View v) {
        Intent intent = new Intent();
        intent.setClass(context, PwdValidDateActivity.class);
        startActivity(intent);
    }

    private void onLockModeClicked(View v) {
        showLockModeDialog();
    }

    private void openModifyPassword(View v) {
        Intent intent = new Intent();
        intent.setClass(context, ModifyPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then posts SmsCodeRequestEvent.
     * onEventAsync handles that event off the main thread and sends back SmsSendResultEvent, whose
     * main-thread handler closes this dialog.
     */
    private void onUnbindPhoneConfirmed(View v) {
        getIBaseActivity().dismissAlertDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.get_smscode_for_securityPhone));
        progressDialog.setCancelable(false);
        ScreenUtils.cancelAutoSize(this);
        progressDialog.show();
        EventBus.getDefault().post(new SmsCodeRequestEvent());
    }

    private void onUnbindPhoneCancelled(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * With a security phone stored, this hides the keyboard and asks to confirm unbinding;
     * otherwise it opens the bind screen with request 44, whose OK result stores the new number.
     */
    private void onBindPhoneClicked(View v) {
        if (!TextUtils.isEmpty(UserManager.getInstance().getUserMe().getSecurityPhone())) {
            View focus = getCurrentFocus();
            if (focus != null) {
                hideKeyboard(focus.getWindowToken());
            }

            getIBaseActivity().showAlertDialog(getString(R.string.set_unbind_security_phone_tips),
                    this::onUnbindPhoneConfirmed,
                    this::onUnbindPhoneCancelled);
        } else {
            Intent intent = new Intent();
            intent.setClass(context, BindIngPhoneActivity.class);
            startActivityForResult(intent, 44);
        }
    }

    private void onSafetyCardRowClicked(View v) {
        onSafetyCardClicked();
    }

    /**
     * Both outcomes run the same two refreshes, so the switch and the lists show whatever the
     * unbinding dialog left behind.
     */
    private void onPasscodeAlertResult(boolean suc) {
        if (suc) {
            refreshSecuritySwitches();
            refreshAkeyDeviceLists();
        } else {
            refreshSecuritySwitches();
            refreshAkeyDeviceLists();
        }
    }

    /**
     * Called with the verification result for request 40. Code 1 shows the setup-failed toast, 2
     * shows a connection toast and refreshes, and 3 opens the unbinding dialog with the entered
     * passcode and verify type 256; any other code is ignored.
     */
    private void onVerifyPasscodeResult(String pwd, int resultCode) {
        switch (resultCode) {
            case 1:
                getIBaseActivity().showToast(getString(R.string.setup_passcode_failed));
                break;

            case 2:
                getIBaseActivity().showToast(getString(R.string.varified_passcode_fail_failedconnection ));
                refreshSecuritySwitches();
                refreshAkeyDeviceLists();
                break;

            case 3:
                Log.d("SecuritySettingActivity", "unbind dialog in req verify pwd branch.");
                AKeyManager.getInstance().showUnbindingAlertDialog(hostContext, pwd,
                        this::onPasscodeAlertResult, 256);
                break;
        }
    }

    /**
     * Result of PasscodeVerifyTask for request 43; both outcomes refresh the switches, lists and
     * status.
     */
    private void onUnbindPhoneResult(boolean suc) {
        if (suc) {
            refreshSecuritySwitches();
            refreshAkeyDeviceLists();

            refreshStatus();
        } else {
            refreshSecuritySwitches();
            refreshAkeyDeviceLists();
            refreshStatus();
        }

    }


    private void onUnbindPhoneClicked(View v) {
        showUnbindPhoneDialog();
    }

    /**
     * On failure the stored config is reloaded and the switch is set quietly from it, which
     * reverts the change without firing onSecurityAutoCloseChanged again.
     */
    private void onSecurityAutoCloseUploaded(boolean suc) {
        if (suc) {
            AccountManager.getInstance().saveSecurityConfig();
        } else {
            AccountManager.getInstance().loadSecurityConfig();
            getIBaseActivity().showToast(getString(R.string.net_err_op_failed));
            autoCloseSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().isSecurityAutoClose());
        }
    }

    /**
     * Stores the new value before uploading under "securityModeAutoClose", so a failed upload
     * relies on loadSecurityConfig to undo it.
     */
    private void onSecurityAutoCloseChanged(CompoundButton btn, boolean isChecked) {
        AccountManager.getInstance().setSecurityAutoClose(autoCloseSwitch.isChecked());
        AccountManager.getInstance().uploadSecurityConfig(this::onSecurityAutoCloseUploaded, "securityModeAutoClose");
    }

    /**
     * If the passcode is on, the switch is flipped back at once because the real change comes
     * later. With a network connection, queryUserASKeyDataState starts the close flow with request
     * 40; without one, a toast explains. If the passcode is off, PasscodeActivity opens as request
     * 41, which adds the "open_passcode" extra.
     */
    private void closePasscodeFlow() {
        if (isPasscodeOn()) {
            if (NetworkUtils.isNetWorkAvailable()) {
                passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
                SecurityPasscodeManager.Companion.getInstance().queryUserASKeyDataState(getIBaseActivity(), Akeychat.SecurityOperate.CloseSecurity, 40, this);
            } else {
                passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
                getIBaseActivity().showToast(getString(R.string.close_passcode_network_err));
            }
        } else {
            // The switch is left as it is here; onActivityResult and the onResume that follows it
            // resync it from stored state, including after a cancel.
            showPasscodeInputView(41, 256);
        }
    }

    /**
     * A matching card continues into closePasscodeFlow; a mismatch shows a toast and flips the
     * switch back.
     */
    private void onCloseCheckResult(Boolean passed) throws Exception {
        if (passed) {
            closePasscodeFlow();
        } else {
            getIBaseActivity().showToast(getString(R.string.asck_safetycard_different));
            passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
        }
    }

    /**
     * Any check failure shows the message and undoes the switch flip.
     */
    private void onCloseCheckError(Throwable err) throws Exception {
        getIBaseActivity().showToast(err.getMessage());
        passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
    }

    /**
     * The switch has already changed when this runs, so each rejection flips it back with
     * !isChecked. A key status of "detached" is rejected. A binding ID that is empty or contains
     * "@" is rejected. If no safety card is bound, the working key's name must equal the binding
     * ID: key "K1" with binding "K2" gives the not-your-key toast. If a card is bound, the card
     * check runs first.
     */
    private void onPasscodeSwitchChanged(CompoundButton btn, boolean isChecked) {
        String status = AKeyManager.getInstance().getAKeyStatus();
        if ("detached".equals(status)) {
            getIBaseActivity().showToast(getString(R.string.akey_detached));
            passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
            return;
        }

        String phoneNumber;
        if (TextUtils.isEmpty(phoneNumber = UserManager.getInstance().getUserMe().getBindingID()) || phoneNumber.contains("@")) {
            getIBaseActivity().showToast(getString(R.string.no_binding_for_passcode));
            passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
        } else {
            AKey currentKey = AKeyManager.getInstance().getWorkingAKey();
            ASCKey.Companion companion = ASCKey.Companion;
            if (!companion.isBindingASCKey()) {
                if (currentKey == null || !currentKey.getName().equals(UserManager.getInstance().getUserMe().getBindingID())) {
                    String toastText;
                    if (currentKey == null) {
                        toastText = getString(R.string.no_online_for_passcode);
                        Log.w("SecuritySettingActivity", "working key is null");
                    } else {
                        toastText = getString(R.string.none_of_your_akey_for_passcode);
                        Log.w("SecuritySettingActivity", "key:" + currentKey.getName() + ",binding id:"
                                + UserManager.getInstance().getUserMe().getBindingID());
                    }
                    getIBaseActivity().showToast(toastText);
                    passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
                } else {
                    closePasscodeFlow();
                }
            }else {
                companion.newInstance().checkSafetyCard()
                        .compose(RxSchedulers.applyObservableAsync())
                        .as(bindAutoDispose())
                        .subscribe(this::onCloseCheckResult, this::onCloseCheckError);
            }
        }
    }

    /**
     * Turning the switch on is refused when ABKey is not supported. Otherwise the flag is saved
     * locally and uploaded under "autoScanABKey", and the lambda keeps the chosen state for the
     * upload result.
     */
    private void onAbkeyScanSwitchChanged(CompoundButton btn, boolean isChecked) {
        if (isChecked && !AccountManager.getInstance().isSupportABKey()) {
            getIBaseActivity().showToast(getString(R.string.abkey_scan_switch_error));
            abkeyScanSwitch.setCheckedImmediatelyNoEvent(false);
            return;
        }

        AccountManager.getInstance().setScanABKey(isChecked);

        AccountManager.getInstance().uploadSecurityConfig(
                (suc) -> onAbkeyScanUploaded(isChecked, suc),
                "autoScanABKey");
    }

    /**
     * After a successful upload, turning scanning on grants permission support, starts the ABKey
     * thread, shows the list and starts a scan. Turning it off stops the animation, tears down the
     * thread, closes the ABKey and rebuilds the lists. On failure the config is reloaded and the
     * refreshes set the switch from it.
     */
    private void onAbkeyScanUploaded(boolean isChecked, boolean suc) {
        if (suc) {
            if (isChecked) {
                BaseABKey.permissionSupport();
                AKeyManager.getInstance().initABKeyThreadAndHandler();
                abkeyListView.setVisibility(View.VISIBLE);

                Log.i("SecuritySettingActivity", "check-blue-tooth-shield-upload success");
                AKeyManager.getInstance().autoScanABKey();
            } else {
                stopScanAnimation();
                AKeyManager.getInstance().destroyABKeyThreadAndHandler();
                AKeyManager.getInstance().closeABKey();
                abkeyListView.setVisibility(View.GONE);
                refreshAkeyDeviceLists();
            }
            AccountManager.getInstance().saveSecurityConfig();
        } else {
            AccountManager.getInstance().loadSecurityConfig();
            getIBaseActivity().showToast(getString(R.string.net_err_op_failed));

            refreshSecuritySwitches();
            refreshAkeyDeviceLists();
        }
    }

    /**
     * On failure it also sends SecModeSwitchHideEvent after reloading, so other subscribers pick
     * up the restored value as well as this switch.
     */
    private void onSecModeSwitchHideUploaded(boolean suc) {
        if (suc) {
            AccountManager.getInstance().saveSecurityConfig();
        } else {
            AccountManager.getInstance().loadSecurityConfig();
            EventBusUtils.sendEvent(new SecModeSwitchHideEvent());
            getIBaseActivity().showToast(getString(R.string.net_err_op_failed));
            switchHideButton.setCheckedImmediatelyNoEvent(AccountManager.getInstance().isSecModeSwitchHide());
        }
    }

    /**
     * The value is set locally before uploading under "secModeSwitchHidden";
     * onSecModeSwitchHideUploaded saves or reverts it.
     */
    private void onSecModeSwitchHideChanged(CompoundButton btn, boolean isChecked) {
        AccountManager.getInstance().setSecModeSwitchHide(isChecked);
        AccountManager.getInstance().uploadSecurityConfig(this::onSecModeSwitchHideUploaded, "secModeSwitchHidden");
    }

    /**
     * hasSetting is true when no key is bound, and then the click does nothing; this listener is
     * attached only on the two enabled branches of refreshResetAkeyButton and in init.
     */
    private void onResetAkeyClicked(View view){
        boolean hasSetting = !AKeyManager.getInstance().isBindAKey();
        if (hasSetting){
            return;
        }
        Intent intent = new Intent(context, ResetAKeyAndPasswordActivity.class);
        context.startActivity(intent);
    }


    /**
     * Uses pos as an index into the same list the adapter shows. An ABKEY item needs a bound ABKey
     * and scanning turned on. Example: tapping the close row at index 1 leaves mode at
     * LOCK_MODE_NONE, and applyLockMode receives that value. Cancel only dismisses the dialog.
     */
    private void onLockModeItemClicked(List<LockModeAdapter.Item> strList, MenuDialog dialog, AdapterView<?> parent, View v, int pos, long id) {
        LockModeAdapter.Item item = strList.get(pos);
        if (item.type == LockModeAdapter.Item.MODE_ABKEY) {
            if (!AKeyManager.getInstance().isBindABKey()) {
                getIBaseActivity().showToast(getString(R.string.abkey_lock_switch_error));
                dialog.dismiss();
                return;
            } else if (!AccountManager.getInstance().isScanABKey()) {
                getIBaseActivity().showToast(getString(R.string.abkey_hint_open_scan_switch));
                dialog.dismiss();
                return;
            }
        }

        // lock modes: 0 abkey, 1 pattern, 3 closed
        int mode = AppConfigManager.LOCK_MODE_NONE;
        if (item.type == LockModeAdapter.Item.MODE_ABKEY) {
            mode = AppConfigManager.LOCK_MODE_ABKEY;
        } else if (item.type == LockModeAdapter.Item.MODE_PATTERN) {
            mode = AppConfigManager.LOCK_MODE_PATTERN;
        } else if (item.type == LockModeAdapter.Item.MODE_CANCEL) {
            dialog.dismiss();
            return;
        }
        applyLockMode(mode);
        dialog.dismiss();

    }

    /**
     * A stored phone skips the bind screen, and the alert is dismissed either way.
     */
    private void onBindPhoneConfirmed(View v) {
        if (TextUtils.isEmpty(UserManager.getInstance().getUserMe().getSecurityPhone())) {
            Intent intent = new Intent();
            intent.setClass(context, BindIngPhoneActivity.class);
            startActivityForResult(intent, 44);
        }

        getIBaseActivity().dismissAlertDialog();
    }

    private void onBindPhoneCancelled(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Only OK results that carry data are handled; the "passcode" extra is read for every request
     * code. Code 44 stores the security phone, 56 binds the safety card, 41 and 42 open or close
     * the passcode, 40 verifies the security code for closing, and 43 runs PasscodeVerifyTask.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("SecuritySettingActivity", "activity result req code " + requestCode + ", result code " + resultCode);
        // A result with no data is dropped even on OK; the onResume that follows still resyncs the
        // views.
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            String passcode = data.getStringExtra("passcode");
            switch (requestCode) {
                case 44: {
                    String securityPhone = data.getStringExtra("SecurityPhone");
                    // The user is changed only when the bind screen returned a number, and the row
                    // is then updated at once instead of waiting for onResume.
                    if (securityPhone != null) {
                        User user = UserManager.getInstance().getUserMe();
                        user.setSecurityPhone(securityPhone);
                        UserManager.getInstance().setUserMe(user);

                        phoneNumberText.setVisibility(View.VISIBLE);
                        phoneNumberText.setText(securityPhone);
                        bindingPhoneImg.setImageResource(R.drawable.ic_user_selected);
                    }
                    break;
                }

                case 56:
                    bindSafetyCard();
                    break;

                case 41: {
                    // Starts the 1500 ms window in which device row clicks are ignored.
                    lastPasscodeTime = System.currentTimeMillis();
                    // The work runs on the io scheduler and results come back on the main thread,
                    // so the view refreshes are allowed; both paths close the progress dialog that
                    // getIBaseActivity showed.
                    SecurityPasscodeManager.Companion.getInstance().openOrClosePassCode(getIBaseActivity(), true, passcode)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new RxObserver<String>() {
                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    refreshSecuritySwitches();
                                    refreshAkeyDeviceLists();
                                    getIBaseActivity().dismissPGDialog();
                                }

                                @Override
                                public void onNext(String toastMsg) {
                                    refreshSecuritySwitches();
                                    refreshAkeyDeviceLists();
                                    getIBaseActivity().showToast(toastMsg);
                                    getIBaseActivity().dismissPGDialog();
                                }
                            });
                    break;
                }

                case 42: {
                    lastPasscodeTime = System.currentTimeMillis();
                    // Same chain as case 41 with false, which asks openOrClosePassCode to close
                    // the passcode.
                    SecurityPasscodeManager.Companion.getInstance().openOrClosePassCode(getIBaseActivity(), false, passcode)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new RxObserver<String>() {
                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    refreshSecuritySwitches();
                                    refreshAkeyDeviceLists();
                                    getIBaseActivity().dismissPGDialog();
                                }

                                @Override
                                public void onNext(String toastMsg) {
                                    //密码开关按钮已关闭状态更新
                                    refreshSecuritySwitches();
                                    refreshAkeyDeviceLists();
                                    getIBaseActivity().showToast(toastMsg);
                                    getIBaseActivity().dismissPGDialog();
                                }
                            });
                    break;
                }

                case 40: {
                    // The entered passcode is captured in the lambda so that result code 3 can
                    // pass it on to the unbinding dialog.
                    AKeyManager.getInstance().verifySecurityCode(getIBaseActivity(), "akey.passcode.binding", passcode, Akeychat.SecurityOperate.CloseSecurity, ret -> onVerifyPasscodeResult(passcode, ret));
                    break;
                }

                case 43: {
                    lastPasscodeTime = System.currentTimeMillis();
                    // Verifies the passcode entered for the unbind path in onAkeyItemClicked, and
                    // its result arrives in onUnbindPhoneResult.
                    new PasscodeVerifyTask(hostContext, this::onUnbindPhoneResult).exec(passcode);
                    break;
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content view is set, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // A restored instance is finished at once and marked abnormal, so onDestroy skips
        // dismissing the dialogs.
        if (savedInstanceState != null) {
            Log.d("SecuritySettingActivity", "savedInstanceState!=null");
            mAbnormalStart = true;
            finish();
            return;
        } else {
            mAbnormalStart = false;
        }
        setContentView(R.layout.security_settings);
        // finish is requested when there is no current user.
        if (UserManager.getInstance().getUserMe() == null) {
            finish();
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Callers must use this exact extra key spelling, or recreateFlag stays false.
            recreateFlag = intent.getBooleanExtra("recraete_flag", false);
        }

        AKeyManager.getInstance().checkDefaultASKey(true);
        initHook();

        AKeyManager.getInstance().judgeAKeyBinding(AKeyManager.getInstance().getWorkingAKey());
        // Registration pairs with the unregister call in onDestroy, and it comes before init so
        // that events posted during setup are received.
        EventBus.getDefault().register(this);

        init();
    }

    @Override
    public void onDestroy() {
        // SecurityPasscodeManager's onDestroy runs first, on every start, normal or abnormal.
        SecurityPasscodeManager.Companion.getInstance().onDestroy();
        if (!mAbnormalStart) {
            if (akeyDialog != null)
                akeyDialog.dismiss();

            if (progressDialog != null)
                progressDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * ThreadMode.ASYNC runs this on an EventBus background thread, off the main thread. A null
     * result means failure, "success" means the code was sent, and any other string is an error
     * text. The request id is forwarded with the result.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SmsCodeRequestEvent ev) {
        String result = UnbindSecurityPhoneUtils.getSmsCodeForUnBindSecurityPhone();
        if (result == null) {
            Log.d("SecuritySettingActivity", "get unbind security phone  sms code failed ...");
        } else if (result.equals("success")) {
            Log.d("SecuritySettingActivity", "get unbind security phone  sms code success ");
        } else {
            Log.d("SecuritySettingActivity", "error happen :" + result);
        }
        SmsSendResultEvent event = new SmsSendResultEvent(result, UnbindSecurityPhoneUtils.getResult_reqId());
        EventBusUtils.sendEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecurityOptionEvent ev) {
        // Only option 1 is handled, and it sets the hide switch quietly so that no upload starts.
        if (ev.getmOption() == 1) {
            switchHideButton.setCheckedImmediatelyNoEvent(ev.ismOptionState());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("SecuritySettingActivity", "check-blue-tooth-shield-on resume");
        // Starts a scan request each time the screen returns.
        AKeyManager.getInstance().autoScanABKey();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionRes.AKEY_STATUS_ATTACH);
        intentFilter.addAction(ActionRes.AKEY_STATUS_UNATTACH);
        intentFilter.addAction(ActionRes.AKEY_STATUS_WORKING);
        // Three actions are registered, but only the attach and unattach actions lead to a refresh
        // in the receiver.
        registerReceiver(statusReceiver, intentFilter);

        // Resyncs every section from stored state, which also undoes switch flips left by a
        // passcode screen that was cancelled.
        refreshSecuritySwitches();
        refreshAkeyDeviceLists();
        refreshSecurityPhoneView();
    }

    /**
     * 显示密码输入对话框
     *
     * @param act     请求的操作类型
     * @param verifyType 请求的验证类型
     */
    public void showPasscodeInputView(int act, int verifyType) {
        // act is also the request code that onActivityResult switches on; the extra
        // "open_passcode" is added only for 41.
        Intent intent = new Intent(this, PasscodeActivity.class);
        intent.putExtra("verify_type_key", verifyType);
        if (41 == act)
            intent.putExtra("open_passcode", "open");
        startActivityForResult(intent, act);
    }

    /**
     * Registered only between onResume and onPause, so key status broadcasts received in that
     * window rebuild the device lists.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        // 行为响应
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionRes.AKEY_STATUS_ATTACH.equals(action)) {
                refreshAkeyDeviceLists();
            } else if (ActionRes.AKEY_STATUS_UNATTACH.equals(action)) {
                refreshAkeyDeviceLists();
            }
        }
    };

    /**
     * Offline without a binding, the safety card row is hidden; each presenter callback then
     * refreshes the key adapter with the current akeyList.
     */
    @Override
    public void unBindingOffline() {
        ascKeyLayout.setVisibility(View.GONE);
        akeyAdapter.refreshList(akeyList);
    }

    @Override
    public void unBindingOnline() {
        // Unbound but online: the row shows the unbind text with the grey card icon.
        ascKeyLayout.setVisibility(View.VISIBLE);
        ascSnText.setText(getString(R.string.asck_unbind));
        ascImage.setImageResource(R.drawable.ic_sckey_gray);
        akeyAdapter.refreshList(akeyList);
    }

    @Override
    public void bindingOffline() {
        // Bound but offline: the row asks for the card to be inserted and shows the green icon.
        ascKeyLayout.setVisibility(View.VISIBLE);
        ascSnText.setText(getString(R.string.asck_insert_safetycard));
        ascImage.setImageResource(R.drawable.ic_sckey_green);
        akeyAdapter.refreshList(akeyList);
    }

    @Override
    public void bindingOnLineDiff() {
        // Shows the same text and icon as bindingOffline when the card online differs from the
        // binding.
        ascKeyLayout.setVisibility(View.VISIBLE);
        ascSnText.setText(getString(R.string.asck_insert_safetycard));
        ascImage.setImageResource(R.drawable.ic_sckey_green);
        akeyAdapter.refreshList(akeyList);
    }

    @Override
    public void bindingOnline() {
        // Bound and online: the row shows the open text with the green icon.
        ascKeyLayout.setVisibility(View.VISIBLE);
        ascSnText.setText(getString(R.string.asck_open));
        ascImage.setImageResource(R.drawable.ic_sckey_green);
        akeyAdapter.refreshList(akeyList);
    }

    /**
     * An empty marker event; onUnbindPhoneConfirmed posts it and onEventAsync receives it.
     */
    public class SmsCodeRequestEvent {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SmsSendResultEvent smsResultEvent) {
        // Closes the progress dialog from onUnbindPhoneConfirmed before showing the result.
        if (progressDialog != null) progressDialog.dismiss();

        // A null result gives the retry-later toast. "success" opens UnBindIngPhoneActivity with
        // the request id under "unbind_getsms_reqId". Any other string is shown as is.
        if (smsResultEvent.getResult() == null) {
            getIBaseActivity().showToast(R.string.server_excp_sms_send_fail_retry_later);
        } else if ("success".equals(smsResultEvent.getResult())) {
            getIBaseActivity().showToast(R.string.sms_verification_code_send_success);
            Intent mIntent = new Intent();
            mIntent.setClass(context, UnBindIngPhoneActivity.class);
            mIntent.putExtra("unbind_getsms_reqId", smsResultEvent.getReqId());
            startActivity(mIntent);
        } else {
            Toast.makeText(context, smsResultEvent.getResult(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Carries the SMS request outcome and its request id; the private constructor limits creation
     * to code inside this activity, as in onEventAsync.
     */
    public class SmsSendResultEvent {
        private String result;
        private String reqId;

        public String getReqId() {
            return reqId;
        }

        public String getResult() {
            return result;
        }

        private SmsSendResultEvent(String result, String reqId) {
            this.result = result;
            this.reqId = reqId;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AbkeyScanEvent ev) {
        // The scan start and stop actions drive the animation; closing bluetooth also hides and
        // clears the ABKey list.
        String action = ev.action;
        if ("type_abkey_scan_start".equals(action)) {
            startScanAnimation();
        } else if ("type_abkey_scan_stop".equals(action)) {
            stopScanAnimation();
        } else if ("type_abkey_bluetooth_close".equals(action)) {
            stopScanAnimation();
            abkeyListView.setVisibility(View.GONE);
            abkeyAdapter.clear(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecurityStateEvent ev) {
        // Refreshes only the phone row and the reset button, because both depend on the security
        // state.
        refreshSecurityPhoneView();
        refreshResetAkeyButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecurityConfigEvent ev) {
        // Treats any SecurityConfigEvent as a failure: it shows the network toast and restores the
        // lock label from the current mode.
        getIBaseActivity().showToast(getString(R.string.net_err_op_failed));
        appLockModeText.setText(getLockModeText());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusRefreshEvent event) {
        // Lets other components ask for a presenter refresh; nothing happens until the presenter
        // exists.
        refreshStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VisibilityRefreshEvent event) {
        // Rechecks plain-mode support for the reset button only.
        refreshResetVisibility();
    }

    /**
     * Has an empty body; onCreate calls it between checkDefaultASKey and judgeAKeyBinding.
     */
    private void initHook() {
    }

}
