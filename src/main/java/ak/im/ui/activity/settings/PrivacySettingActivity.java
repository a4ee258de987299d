/*
 * Android screen that shows and edits the account's privacy options: search by phone or by ID,
 * read receipts, read-burn receipts, showing receipts, showing the phone number and screenshot
 * punishment. onCreate inflates the layout, subscribes to EventBus and runs init, which sets each
 * switch's starting state and only then attaches its change listener. Toggles go out by one of
 * three paths: SetSearchPhoneOrAsimIdTask for the two search options, PrivacyInfoManager plus
 * PropertySyncThread for the receipt-style options, and UpdateUserTask for phone display and
 * screenshots. The last two paths flip the switch back on the main thread when the server call
 * fails. EventBus events and a security-mode broadcast keep the switches and title colours in step
 * with changes made elsewhere.
 */
package ak.im.ui.activity.settings;

import ak.im.module.AppAction;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.PrivacyInfoManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import app.task.SetSearchPhoneOrAsimIdTask;
import ak.im.ui.activity.SwipeBackActivity;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.EventBusUtils;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import app.event.RefreshPhoneEvent;
import app.event.AkeyIdChangedEvent;
import event.ToastEventFactory;
import app.event.RoleChangedEvent;
import app.event.SearchPhoneChangedEvent;
import app.event.FeedbackEvent;
import app.event.PrivacyOptionEvent;

import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.ViewIds;
import app.ids.ActionRes;
import app.ids.LayoutRes;
import ids.StringRes;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrivacySettingActivity extends SwipeBackActivity {

    /**
     * Switch widgets bound in init. Every programmatic state change in this class goes through
     * setCheckedImmediatelyNoEvent rather than setChecked, including reverts after failed server
     * calls.
     */
    private AKSwitchBtn searchPhoneSwitch;
    private AKSwitchBtn searchAsimSwitch;
    private AKSwitchBtn receiptsSwitch;
    private AKSwitchBtn readBurnSwitch;
    private AKSwitchBtn showPhoneSwitch;
    private AKSwitchBtn showReceiptsSwitch;
    private LinearLayout showPhoneLayout;
    private AKSwitchBtn screenShotSwitch;

    private TextView searchPhoneText;
    private TextView showPhoneText;
    private TextView receiptsText;
    private TextView backButton;
    private SharedPreferences prefs;

    /**
     * Holds the current user-me. updateReceiptsSwitch and onShowPhoneChanged both reassign it from
     * UserManager.
     */
    private User user;
    private AKeyDialog dialog = null;
    private TextView searchAsimStatusText;
    private TextView akeyIdStatusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //set custom title should before setContentView
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.privacy_settings);
        // Registration here pairs with the unregister in onDestroy, so the EventBus handlers stay
        // live for the activity's whole life, including while it is paused.
        EventBusUtils.register(this);
        init();
    }

    @Override
    public void onDestroy() {
        if (dialog != null)
            dialog.dismiss();
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshPhoneEvent event){
        updateShowPhoneSwitch();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The security-mode receiver is registered only between onResume and onPause, so
        // broadcasts sent while the screen is hidden are not received.
        unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionRes.ACTION_SECURITY_MODE_CHANGED);
        registerReceiver(receiver, intentFilter);
        // Repaints the title on every resume to catch up on any security-mode change missed while
        // paused. backButton is already bound here because init ran in onCreate.
        updateTitleColor();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AkeyIdChangedEvent event) {
        updateAkeyIdStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleChangedEvent event) {
        Log.d("SettingsActivity", "role is changed,update the UI");
        updateReceiptsSwitch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SearchPhoneChangedEvent event) {
        updateSearchPhoneSwitch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PrivacyOptionEvent event) {
        // Option codes map to switches: 1 receipts, 2 read-burn, 3 show phone, 4 show receipts, 5
        // ID search, 6 phone search, 7 screenshot. Any other code changes nothing, and no listener
        // or server call is triggered.
        switch (event.getmOption()) {
            case 1:
                receiptsSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 2:
                readBurnSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 3:
                showPhoneSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 4:
                showReceiptsSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 5:
                searchAsimSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 6:
                searchPhoneSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 7:
                screenShotSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
        }
    }

    /**
     * 设置用户可被查找的方式
     */
    private void onSearchAsimChanged(CompoundButton button, boolean isChecked) {
        // Reads the switch itself rather than the isChecked parameter; the two match when the
        // listener fires from a toggle. The third constructor argument is false here and true in
        // onSearchPhoneChanged, which is the only difference between the two task setups apart
        // from the switch passed to setCurrBtn.
        String state = "off";
        if (searchAsimSwitch.isChecked()) {
            state = "on";
        } else {
            state = "off";
        }

        SetSearchPhoneOrAsimIdTask setSearchPhoneOrAsimIdTask = new SetSearchPhoneOrAsimIdTask(UserManager.getInstance().getUserMe().getJID()
                , state, false, context);
        setSearchPhoneOrAsimIdTask.setCurrBtn(searchAsimSwitch);
        setSearchPhoneOrAsimIdTask.execute();
    }

    private void onSearchPhoneChanged(CompoundButton button, boolean isChecked) {
        String state = "off";
        if (searchPhoneSwitch.isChecked()) {
            state = "on";
        } else {
            state = "off";
        }
        SetSearchPhoneOrAsimIdTask phoneOrAsimIdTask = new SetSearchPhoneOrAsimIdTask(UserManager.getInstance().getUserMe().getJID(), state, true, context);
        phoneOrAsimIdTask.setCurrBtn(searchPhoneSwitch);
        phoneOrAsimIdTask.execute();
        // Only the phone-search toggle is logged as an app action; the ID-search toggle is not.
        AkeyChatUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_41, isChecked + "", 0);
    }

    /**
     * Picks the title bar colour and back-button selector from AKeyManager.isSecurity(). It
     * dereferences backButton, so it must not run before init has bound it.
     */
    private void updateTitleColor() {
        View titleView = findViewById(ViewIds.main_head);
        if (AKeyManager.isSecurity()) {
            titleView.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
            backButton.setBackgroundResource(DrawableRes.sec_title_selector);
        } else {
            titleView.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            backButton.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }

    /**
     * The summary text starts as "open by box owner" and is downgraded to "close by box owner"
     * when the ID search is off.
     */
    private void updateAkeyIdStatus() {
        AccountManager manager = AccountManager.getInstance();
        String statusAkeyId = getString(StringRes.server_open_by_box_owner);
        //如果AKEYID_SWITCH为null,则使用原来的SEARCH_ASIM_ID_SERVER
        if (manager.isAkeyIdSwitch() == null) {
            akeyIdStatusText.setText(getString(manager.getSearchAsimId()?StringRes.server_open:StringRes.server_close));
            if (!manager.getSearchAsimId()) {
                statusAkeyId = getString(StringRes.server_close_by_box_owner);
            }
        } else if (!manager.isAkeyIdSwitch().equals("true")) {
            statusAkeyId = getString(StringRes.server_close_by_box_owner);
        }
        if (manager.isAkeyIdSwitch() != null) {
            akeyIdStatusText.setText(getString(manager.isAkeyIdSwitch().equals("true")?StringRes.server_open:StringRes.server_close));
        }
        searchAsimStatusText.setText(statusAkeyId);
    }

    /**
     * Each switch gets its starting state before its listener is attached, so filling the screen
     * never sends anything to the server.
     */
    private void init() {
        TextView title = (TextView) findViewById(ViewIds.title_by_oem);
        title.setText(AccountManager.isAsim() ? StringRes.add_asim_me : StringRes.add_count_me);
        prefs = getSharedPreferences("asim_im_settings_pref", Context.MODE_PRIVATE);
        backButton = (TextView)findViewById(ViewIds.tv_title_back);
        backButton.setOnClickListener(this::onBackClicked);

        searchAsimStatusText = findViewById(ViewIds.search_asim_btn_me_box);
        akeyIdStatusText = findViewById(ViewIds.content);
        // Fills both ID-search status texts from AccountManager before any switch is bound.
        updateAkeyIdStatus();

        receiptsSwitch = findViewById(ViewIds.common_msg_recepits_toggle_btn);
        receiptsText = findViewById(ViewIds.txtMsg);
        updateReceiptsSwitch();
        receiptsSwitch.setOnCheckedChangeListener(this::onReceiptsChanged);
//        init readBurnSwitch
        readBurnSwitch = findViewById(ViewIds.read_burn_msg_recepits_toggle_btn);
        readBurnSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().getPrivacyDestroySwitch());
        readBurnSwitch.setOnCheckedChangeListener(this::onReadBurnChanged);
//        init show receipts
        showReceiptsSwitch = findViewById(ViewIds.show_recepits_toggle_btn);
        showReceiptsSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().getPrivacyShowSwitch());
        showReceiptsSwitch.setOnCheckedChangeListener(this::onShowReceiptsChanged);
//        init phone show
        showPhoneLayout = findViewById(ViewIds.show_phone_switch_layout);
        showPhoneSwitch = findViewById(ViewIds.show_phone_switch_btn);
        showPhoneText = findViewById(ViewIds.show_phone_switch_txt);
        searchPhoneText = findViewById(ViewIds.search_user_phone_txt);
        updateShowPhoneSwitch();
        showPhoneSwitch.setOnCheckedChangeListener(this::onShowPhoneChanged);
//        init search asim
        searchAsimSwitch = findViewById(ViewIds.search_asim_btn_me);
        searchAsimSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().getSearchAsimId());
        searchAsimSwitch.setOnCheckedChangeListener(this::onSearchAsimChanged);
//        init search phone
        searchPhoneSwitch = findViewById(ViewIds.search_phone_btn_me);
        updateSearchPhoneSwitch();
        searchPhoneSwitch.setOnCheckedChangeListener(this::onSearchPhoneChanged);
//        init screen shot
        screenShotSwitch = findViewById(ViewIds.signalchat_screenshot_toggle_btn);
        screenShotSwitch.setCheckedImmediatelyNoEvent(UserManager.getInstance().getUserMe().isScreenShotPunish());
        screenShotSwitch.setOnCheckedChangeListener(this::onScreenShotChanged);

        // The message-receipts row is always made visible here, whatever the layout default is.
        findViewById(ViewIds.msgReceipts).setVisibility(View.VISIBLE);
//        只有老服务器可用
        View screenPunishRow = findViewById(ViewIds.llScreenPunish);
        // The screenshot-punishment row is shown only when AccountManager.isOldServer reports true
        // for ActionRes.OLD_SERVER_VERSION; otherwise it is removed from layout with GONE.
        if (AccountManager.getInstance().isOldServer(ActionRes.OLD_SERVER_VERSION))
            screenPunishRow.setVisibility(View.VISIBLE);
        else
            screenPunishRow.setVisibility(View.GONE);

    }

    /*
		 * system and user
		 */
    private void updateShowPhoneSwitch() {
        // The switch is editable only when both the system flag and the user-permission flag are
        // true, and then it shows the user's own isShowPhoneNumber. Otherwise it shows the system
        // flag and is disabled. For example, system true with user false gives a checked, disabled
        // switch with grey text, and system false gives an unchecked, disabled switch.
        boolean showNumberToFriendBySystem = AccountManager.getInstance().isShowNumberToFriendBySystem();
        boolean allowShowNumberToFriendByUser = AccountManager.getInstance().isAllowShowNumberToFriendByUser();
        Log.d("SettingsActivity", "showNumber:" + showNumberToFriendBySystem + "   allowShow:" + allowShowNumberToFriendByUser);
        if (showNumberToFriendBySystem && allowShowNumberToFriendByUser) {
            boolean isShowPhoneNumber = UserManager.getInstance().getUserMe().isShowPhoneNumber();
            showPhoneSwitch.setCheckedImmediatelyNoEvent(isShowPhoneNumber);
            showPhoneSwitch.setEnabled(true);
        } else {
            showPhoneSwitch.setCheckedImmediatelyNoEvent(showNumberToFriendBySystem);
            showPhoneSwitch.setEnabled(false);
        }

        // The label colour follows the enabled state just set: dark grey when editable, grey when
        // locked.
        if (showPhoneSwitch.isEnabled()) {
            showPhoneText.setTextColor(getResources().getColor(ColorRes.darkgray));
        } else {
            showPhoneText.setTextColor(getResources().getColor(ColorRes.grey));
        }
    }

    /*
     * system and user
     */
    private void updateSearchPhoneSwitch() {
        // Same rule as updateShowPhoneSwitch. Both flags true makes the switch editable and shows
        // getSearchPhoneNum(); otherwise it shows the system flag and is locked.
        boolean searchUserByPhoneSystem = AccountManager.getInstance().isSearchUserByPhoneSystem();
        boolean allowSearchUserByPhoneDefined = AccountManager.getInstance().isAllowSearchUserByPhoneDefined();
        Log.d("SettingsActivity", "searchUser:" + searchUserByPhoneSystem + "   allowSearch:" + allowSearchUserByPhoneDefined);
        if (searchUserByPhoneSystem && allowSearchUserByPhoneDefined) {
            boolean searchPhoneNum = AccountManager.getInstance().getSearchPhoneNum();
            searchPhoneSwitch.setCheckedImmediatelyNoEvent(searchPhoneNum);
            searchPhoneSwitch.setEnabled(true);
        } else {
            searchPhoneSwitch.setCheckedImmediatelyNoEvent(searchUserByPhoneSystem);
            searchPhoneSwitch.setEnabled(false);
        }
        if (searchPhoneSwitch.isEnabled()) {
            searchPhoneText.setTextColor(getResources().getColor(ColorRes.darkgray));
        } else {
            searchPhoneText.setTextColor(getResources().getColor(ColorRes.grey));
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Inner non-static task, so onPostExecute can reach the activity's switches and toast helper.
     * It sends one changed field of the given User to the server and undoes the local change if
     * the send fails.
     */
    public class UpdateUserTask extends AsyncTask<String, Void, Boolean> {

        private User user;
        private int option;

        public UpdateUserTask(User user, int option) {
            this.user = user;
            this.option = option;
        }


        @Override
        protected Boolean doInBackground(String... params) {
            Thread.currentThread().setName("update-user-me");
            Akeychat.UserPublicSetResponse empRet = null;
            // Option 1 pushes field 16 for phone display and option 2 pushes field 19 for
            // screenshots. Any other option leaves empRet null and is reported as a failure.
            if (1 == option) {
                //showPhone
                empRet = UserManager.getInstance().updateUserPublicInfo(user, 16, null);
            } else if (2 == option) {
                //screenShot
                empRet = UserManager.getInstance().updateUserPublicInfo(user, 19, null);
            }
            if (empRet == null) {
                Log.w("SettingsActivity", "set failed return");
                return false;
            } else {

                // On success the edited User becomes the stored user-me.
                UserManager.getInstance().setUserMe(user);
                Log.i("SettingsActivity", "user me :" + user.toString());
                try {
                    // params[0] becomes the FeedbackEvent payload; both callers pass
                    // "update.info". A failure to post is swallowed, and the task still reports
                    // success.
                    EventBus.getDefault().post(new FeedbackEvent(params[0]));
                } catch (Exception e) {
                    return true;
                }
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            super.onPostExecute(ret);

            // The listeners change the User before starting this task, so a failure flips that
            // flag back on the same object and on its switch. For example, screenshot toggled on
            // sets punish to true; if the server call fails, isScreenShot is true, so both the
            // flag and the switch become false.
            if (!ret) {
                getIBaseActivity().showToast(StringRes.add_new_user_failure);
                if (1 == option) {
                    //showPhone
                    boolean isShowPhone = user.isShowPhoneNumber();
                    user.setShowPhoneNumber("" + !isShowPhone);

                    showPhoneSwitch.setCheckedImmediatelyNoEvent(!isShowPhone);
                } else if (2 == option) {
                    //screenShot
                    boolean isScreenShot = user.isScreenShotPunish();
                    user.setScreenShotPunish(!isScreenShot);

                    screenShotSwitch.setCheckedImmediatelyNoEvent(!isScreenShot);
                }
            } else {
                Log.w("SettingsActivity", "other br,type:" + option);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Refreshes the user field and looks up the user's role to decide whether read receipts may be
     * turned off.
     */
    private void updateReceiptsSwitch() {
        user = UserManager.getInstance().getUserMe();
        RoleManager roleManager = RoleManager.getInstance();
        Role role = roleManager.getRoleById(user.getUser_role_id());
        if (role != null) {
            Log.d("SettingsActivity", "switch is " + role.isAllow_close_receipt());
            // If the role allows closing receipts, the switch shows the stored receipt setting and
            // is editable. Otherwise it is forced on and disabled.
            if (role.isAllow_close_receipt()) {
                boolean receiptsState = AccountManager.getInstance().getPrivacyRecvAndReadSwitch();
                receiptsSwitch.setCheckedImmediatelyNoEvent(receiptsState);
                receiptsSwitch.setEnabled(true);
            } else {
                receiptsSwitch.setCheckedImmediatelyNoEvent(true);
                receiptsSwitch.setEnabled(false);
            }
        } else {
            // With no role found, the switch keeps its current state and enabled flag; only the
            // label colour below is refreshed.
            Log.d("SettingsActivity", "role is null ,id is " + user.getUser_role_id());
        }

        if (receiptsSwitch.isEnabled()) {
            receiptsText.setTextColor(getResources().getColor(ColorRes.darkgray));
        } else {
            receiptsText.setTextColor(getResources().getColor(ColorRes.grey));
        }
    }

    /**
     * Reacts only to ACTION_SECURITY_MODE_CHANGED by repainting the title bar. It is registered in
     * onResume and unregistered in onPause.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionRes.ACTION_SECURITY_MODE_CHANGED.equals(action)) {
                updateTitleColor();
            }
        }
    };


//    打开关闭阅读回执
    private void revertReceiptsSwitch() {
        // Runs on the main thread after a failed sync. It sets the switch to the negation of
        // AccountManager's receipt value and then writes the switch's new state back through
        // PrivacyInfoManager, so both end on the same value.
        receiptsSwitch.setCheckedImmediatelyNoEvent(!AccountManager.getInstance().getPrivacyRecvAndReadSwitch());
        PrivacyInfoManager.Companion.getInstance().setPrivacySwitch(receiptsSwitch.isChecked(), "sendRecvReadReceipts");
    }

    private void onScreenShotChanged(CompoundButton compoundButton, boolean b) {
        // Edits the shared user-me object before the server call; UpdateUserTask option 2 reverts
        // it if the call fails.
        User meUser = UserManager.getInstance().getUserMe();
        if (screenShotSwitch.isChecked()) {
            meUser.setScreenShotPunish(true);
        } else {
            meUser.setScreenShotPunish(false);
        }

        UpdateUserTask updateTask = new UpdateUserTask(meUser, 2);
        updateTask.execute("update.info");
        AkeyChatUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_42, meUser.isScreenShotPunish() + "", 0);

    }

    private void onReceiptsChanged(CompoundButton compoundButton, boolean b) {
        // The new value is stored locally first, and then a background thread pushes the same key
        // to the server. The key string must match the one used in revertReceiptsSwitch and
        // PropertySyncThread.
        PrivacyInfoManager.Companion.getInstance().setPrivacySwitch(b, "sendRecvReadReceipts");
        ActionCallback callback = this::revertReceiptsSwitch;
        PropertySyncThread syncThread = new PropertySyncThread(callback,"sendRecvReadReceipts");
        syncThread.start();
    }

//    打开关闭阅后即焚

    private void revertReadBurnSwitch() {
        // Same revert pattern as revertReceiptsSwitch, but for the read-burn flag under key
        // "sendDestroyReceipts".
        readBurnSwitch.setCheckedImmediatelyNoEvent(!AccountManager.getInstance().getPrivacyDestroySwitch());
        PrivacyInfoManager.Companion.getInstance().setPrivacySwitch(readBurnSwitch.isChecked(), "sendDestroyReceipts");
    }

    private void onReadBurnChanged(CompoundButton compoundButton, boolean b) {
        PrivacyInfoManager.Companion.getInstance().setPrivacySwitch(b, "sendDestroyReceipts");
        ActionCallback callback = this::revertReadBurnSwitch;
        new PropertySyncThread(callback,"sendDestroyReceipts").start();

    }

    //    打开关闭对方阅读回执
    private void revertShowReceiptsSwitch() {
        // Same revert pattern, applied to the show-receipts flag under key "showReceiptsLabel".
        showReceiptsSwitch.setCheckedImmediatelyNoEvent(!AccountManager.getInstance().getPrivacyShowSwitch());
        PrivacyInfoManager.Companion.getInstance().setPrivacySwitch(showReceiptsSwitch.isChecked(), "showReceiptsLabel");

    }

    private void onShowReceiptsChanged(CompoundButton compoundButton, boolean b) {
        // Uses showReceiptsSwitch.isChecked() instead of b; the two are equal when the listener
        // fires from a toggle.
        PrivacyInfoManager.Companion.getInstance().setPrivacySwitch(showReceiptsSwitch.isChecked(), "showReceiptsLabel");
        ActionCallback callback = this::revertShowReceiptsSwitch;
        new PropertySyncThread(callback,"showReceiptsLabel").start();
    }

    //    打开关闭显示手机号
    private void onShowPhoneChanged(CompoundButton compoundButton, boolean b) {
        // The show-phone flag is stored on the user as the string "true" or "false", not as a
        // boolean.
        user = UserManager.getInstance().getUserMe();
        if (showPhoneSwitch.isChecked()) {
            user.setShowPhoneNumber("true");
        } else {
            user.setShowPhoneNumber("false");
        }
        // The server update and the action log run only while the user is allowed to choose phone
        // display.
        if (AccountManager.getInstance().isAllowShowNumberToFriendByUser()) {
            UpdateUserTask updateTask = new UpdateUserTask(user, 1);
            updateTask.execute("update.info");
            AkeyChatUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_40, showPhoneSwitch.isChecked() + "", 0);
        }
    }

    /**
     * Single-method hook that PropertySyncThread calls on the main thread when a sync fails. The
     * revert methods are passed in as method references.
     */
    public interface ActionCallback{
        void doSomething();
    }

    /**
     * Pushes one stored privacy property to the server off the main thread. It reports the
     * server's message as a toast and runs the callback unless the reply is exactly "success".
     */
    public class PropertySyncThread extends Thread {

        private ActionCallback callback;
        private String propertyKey;

        public PropertySyncThread(ActionCallback callback,String propertyKey) {
            this.callback = callback;
            this.propertyKey = propertyKey;
        }

        @Override
        public void run() {
            super.run();
//                    链接服务器，进行设置
                String reStr = null;
                // Only the exact reply "success" ends the thread quietly. Any other reply,
                // including null, goes on to the revert.
                if (propertyKey != null) {
                    reStr = UserManager.getInstance().setMyPropertiesToServer(propertyKey);
                    if ("success".equals(reStr))
                        return;
                }
                // An empty or null reply shows no toast but still reverts the switch.
                if (!TextUtils.isEmpty(reStr)) {
                    JSONObject jo = null;
                    try {
                        // A reply that is not JSON leaves jo null, and the raw reply is toasted
                        // instead. For example, {"description":"x"} toasts "x", while a JSON reply
                        // with no description toasts nothing.
                        jo = JSON.parseObject(reStr);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if (jo != null) {
                        String description = jo.getString("description");
                        if (!TextUtils.isEmpty(description)) {
                            EventBusUtils.sendEvent(new ToastEventFactory(description));
                        }
                    }else{
//                        非标准键值对，直接方式返回值
                        EventBusUtils.sendEvent(new ToastEventFactory(reStr));
                    }
                }
                // 设置失败，在主线程回退开关
                PrivacySettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.doSomething();
                    }
                });
        }
    }
}
