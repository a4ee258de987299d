/*
 * Edits either the current user's id or a group's id, chosen by the 'set_akey_id_type_key' extra
 * (0 for the user, 1 for a group). init sets limits and hints for that type; the confirm button
 * checks for empty input, an unchanged user id and the pattern in validateId, then asks for
 * confirmation. A user id goes through SetAkeyIdTask, whose callback returns the new id as the
 * result; a group id travels as a GroupAkeyModifyEvent handled by this activity on a background
 * thread, and the result event comes back on the main thread. A broadcast receiver recolours the
 * title bar when the security mode changes.
 */
package ak.im.ui.activity;

import ak.im.module.AKTextLengthInputFilter;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import app.task.SetAkeyIdTask;
import ak.im.callback.SetIdCallback;
import ak.im.uitls.AKCAppConfiguration;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.event.AkeyUpdateResultEvent;
import app.event.GroupAkeyModifyEvent;

import app.ids.ActionRes;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 修改Akeyid页面,包括用戶AkeyId和群组AkeyId的修改
 *
 */
public class ModifyAsimIdActivity extends SwipeBackActivity {
    private TextView titleBackButton = null; // 标题部分的返回按钮
    private EditText idEdit = null; // 输入Id编辑框
    private Button confirmButton = null; // 确认按钮
    private String inputId = null; // 输入的id
    private String targetId = null; // 用户JID或群组名
    private TextView hintText;
    /**
     * 0 edits the user's own id and 1 a group's; any other value leaves targetId null and skips
     * the type-specific setup.
     */
    private int idType = 0;


        /**
         * Registered in onResume and unregistered in onStop, so mode changes are only followed
         * between those two calls.
         */
        private BroadcastReceiver securityModeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (ActionRes.SEC_MODE_CHANGED.equals(action)) {
                    updateTitleBarColor();
                }
            }
        };



    private void init() {
        // Registered here and unregistered in onDestroy; the two @Subscribe methods below rely on
        // it.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        if (intent != null) {
            idType = intent.getIntExtra("set_akey_id_type_key", 0);
        }

        hintText = (TextView) findViewById(ViewIds.asimid_hint);
        AKCAppConfiguration configuration=AKCAppConfiguration.INSTANCE;
        int idMin=configuration.akeyidMin();
        int idMax=configuration.akeyidMax();
        // For the user, the target is the own JID and the hint shows the configured min-max length
        // range.
        if (idType == 0) {
            targetId = UserManager.getInstance().getUserMe().getJID(); // 设置TargetId
            hintText.setText(getString(StringRes.modify_asim_id_hint,"" + (idMin)+"-"+(idMax)));
        } else if (idType == 1) {
            // For a group, the target comes from the 'set_akey_id_group_key' extra and is later
            // used as the group's simple name.
            targetId = intent.getStringExtra("set_akey_id_group_key");
        }

        titleBackButton = (TextView) findViewById(ViewIds.title_back_me_btn);
        idEdit = (EditText) findViewById(ViewIds.modify_asim_id_txt);
        final TextView tvHint = (TextView) findViewById(ViewIds.tv_et_hint);
        if (idType == 0) {
            titleBackButton.setText(getString(StringRes.asimid));
            User u = UserManager.getInstance().getUserMe();
            if (u != null && !TextUtils.isEmpty(u.getAkeyId())) {

                idEdit.setText(u.getAkeyId());
                idEdit.setSelection(u.getAkeyId().length());
            }
            // Caps typing at the configured maximum length; the regex in validateId checks the
            // first character, allowed characters and minimum.
            idEdit.setFilters(new InputFilter[]{new AKTextLengthInputFilter(idMax,
                    getString(StringRes.code_login_11, idMax))});
            tvHint.setText(getString(StringRes.asimid_modify_hint));
            hintText.setVisibility(View.VISIBLE);
        } else if (idType == 1) {
            titleBackButton.setText(getString(StringRes.group_akey_id));
            idEdit.setHint(StringRes.modify_group_akey_id_hint);
            idEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // Group ids are capped at 20 characters, the same upper bound as the group pattern.
            idEdit.setFilters(new InputFilter[]{new AKTextLengthInputFilter(20,
                    getString(StringRes.code_login_11, 20))});
            tvHint.setText(getString(StringRes.group_id_modify_hint));

        }
        confirmButton = (Button) findViewById(ViewIds.modify_asim_cfm_btn);
        titleBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                ModifyAsimIdActivity.this.finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View currentFocusView = getCurrentFocus();
                getIBaseActivity().closeInput(currentFocusView);
                String inputIdHint;
                String idHint;
                if (idType == 1) {
                    idHint = getString(StringRes.group_akey_id);
                    inputIdHint = getString(StringRes.set_group_akey_id);
                } else {
                    idHint = getString(StringRes.asimid);
                    inputIdHint = getString(StringRes.set_asimId_tips);
                }
                if (AkeyChatUtils.isEmpty(idEdit, getString(StringRes.xx_should_not_be_empty, idHint))) {
                    return;
                }
                inputId = idEdit.getText().toString();
                // A user id equal to the user's current one closes the screen without a request and
                // without setting a result.
                if (idType != 1 && inputId.equals(UserManager.getInstance().getUserMe().getAkeyId())) {
                    finish();
                    return;
                }
                // Invalid ids stop here; validateId has already shown the toast and turned the
                // hint red.
                if (!validateId(inputId))
                    return;
                getIBaseActivity().showAlertDialog(inputIdHint,new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        getIBaseActivity().dismissAlertDialog();
                        // Group updates go through EventBus: the event reaches onEventAsync below,
                        // and the progress dialog stays open until onEventMainThread gets the
                        // result.
                        if (idType == 1) {
                            getIBaseActivity().showPGDialog(getString(StringRes.setting_group_akey_id));
                            EventBusUtils.sendEvent(new GroupAkeyModifyEvent(targetId, inputId));
                        } else {
                            // User ids are sent by SetAkeyIdTask, which reports through the
                            // callback built in requestModifyId.
                            requestModifyId(inputId);
                        }
                    }
                });

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back and the title button both set RESULT_CANCELED, so the caller can tell a cancel from
        // a saved id.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.modify_asimid_layout);
        init(); // 初始化
    }

    @Override
    protected void onDestroy() {
        // Closes a progress dialog left open by an unfinished group update, then stops event
        // delivery.
        getIBaseActivity().dismissPGDialog();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionRes.SEC_MODE_CHANGED);
        // Recolouring right after registering covers mode changes that happened while the receiver
        // was unregistered.
        registerReceiver(securityModeReceiver, intentFilter);
        updateTitleBarColor();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(securityModeReceiver);
    }

    // 更新主题颜色
    private void updateTitleBarColor() {
        View head = findViewById(ViewIds.main_head_modify);
        String secMode = AKeyManager.getInstance().getSecMode();
        // Only the 'running_switch_on' mode gets the secure colours; any other value, null
        // included, gets the normal ones.
        if ("running_switch_on".equals(secMode)) {
            head.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
            titleBackButton.setBackgroundResource(DrawableRes.sec_title_selector);
        } else {
            head.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            titleBackButton.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }

    private boolean validateId(String id) {

        //用户账号的特殊字符限制@ . _
        AKCAppConfiguration configuration=AKCAppConfiguration.INSTANCE;
        int idMin=configuration.akeyidMin();
        int idMax=configuration.akeyidMax();

        // The hint text is rewritten with the configured user range on every validation.
        hintText.setText(getString(StringRes.modify_asim_id_hint, (idMin) + "-" + (idMax)));
        String pattern;
        String msg;
        if (idType == 1) {
            // Group ids accept any four to twenty characters other than line breaks.
            pattern = "^.{" + 4 + "," +
                    20 + "}$";
            msg = getString(StringRes.modify_group_akey_id_invaild);
        } else {
            //限制修改的账号名称长度
            pattern = "^[a-zA-Z][A-Za-z0-9._@]{" + (idMin - 1) + "," +
                    (idMax - 1) + "}$";
            msg = getString(StringRes.modify_asim_id_hint, (idMin) + "-" + (idMax));
        }
        if (id.matches(pattern)) {
            hintText.setTextColor(getResources().getColor(ColorRes.gray_99));
            return true;
        } else {
            getIBaseActivity().showToast(msg);
            hintText.setTextColor(getResources().getColor(ColorRes.red));
            return false;
        }
    }

    // 设置id
    private void requestModifyId(final String id) {
        SetIdCallback callback = new SetIdCallback() {
            @Override
            public void fail(int code, String message) {
                // A failure with code 0 shows no toast; any other code shows the returned message.
                if (code != 0)
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void success() {
                Intent intent = new Intent();
                // Hands the new id back to the caller under 'modify_asim_id' with RESULT_OK.
                intent.putExtra("modify_asim_id", id);
                setResult(RESULT_OK, intent);
                finish();
            }
        };
        SetAkeyIdTask task = new SetAkeyIdTask(targetId, id, context, callback);
        task.execute();
    }


    /**
     * ASYNC runs this on an EventBus background thread, so the server update, which returns its
     * result code directly, stays off the main thread; the outcome is posted back as
     * AkeyUpdateResultEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(GroupAkeyModifyEvent event) {
        // 获取群组对象
        Group mbgroup = GroupManager.getInstance().getGroupBySimpleName(event.groupSimpleName);
        String resultCode = GroupManager.getInstance().updateGroupInfoToServer(mbgroup, new String[]{"akeyid"}, new String[]{event.akeyId});
        EventBus.getDefault().post(new AkeyUpdateResultEvent(resultCode, event.akeyId, event.groupSimpleName));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AkeyUpdateResultEvent event) {
        String resultCode = event.result;
        // 'success' closes the screen without setting a result; any other code closes the progress
        // dialog, and only codes longer than 4 characters appear as a toast, so null or short
        // codes show nothing.
        if ("success".equals(resultCode)) {
            finish();
        } else {
            getIBaseActivity().dismissPGDialog();
            if (resultCode != null && resultCode.length() > 4) {
                getIBaseActivity().showToast(event.result);
            }
        }
    }



}
