/*
 * Edits one piece of user, contact or group text, chosen by the integer "mod_type" intent extra,
 * and hands the edited value back to the caller through setResult and finish. onCreate sets the
 * layout, then init finds the views, installs length filters and listeners, and finally calls
 * applyModType, which fills the chosen mode's fields from intent extras and shows only that mode's
 * layout. Each confirm handler checks length and sensitive words locally, then sends the text to
 * checkNameOnServer, whose callback either shows a toast or returns RESULT_OK with the value.
 * Custom modes 26 to 30 skip the server check and return their text directly. A broadcast receiver
 * registered between onResume and onPause re-colors the title bar when the secure mode switches.
 */
package ak.im.ui.activity;

import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.UserManager;
import ak.im.uitls.AKCAppConfiguration;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.StringUtils;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.ViewIds;
import app.UIActions;
import app.ids.LayoutRes;
import app.StringRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import callback.AsyncAction;

public class UserInfoModActivity extends SwipeBackActivity {
    /**
     * Selected mode from the "mod_type" extra; when the extra is absent it stays 0, which falls to
     * the nickname, gender and signature branch of applyModType.
     */
    private int modType = 0;

    private LinearLayout nickLayout = null;
    private LinearLayout groupNickLayout = null;
    private LinearLayout groupDescLayout = null;
    private LinearLayout nicknameRemarkLayout = null;
    private LinearLayout customLayout = null;
    private EditText customInput = null;
    private TextView customHintText = null;
    private Button customConfirmButton = null;
    private LinearLayout infoLayout = null;
    private EditText infoInput = null;
    private TextView titleText = null;
    private EditText nicknameInput = null;
    private EditText signatureInput = null;
    private TextView nickLengthText;
    private TextView signLengthText;
    private EditText groupNicknameInput = null;
    private EditText groupDescInput = null;
    private EditText remarkInput = null;
    private RadioGroup genderGroup = null;
    private RadioButton maleRadio = null;
    private RadioButton femaleRadio = null;
    /**
     * Empty until a gender radio button is checked through onGenderChanged; onNicknameConfirmClick
     * refuses to continue while it is still empty.
     */
    private String gender = "";
    /**
     * Only reacts to the secure-mode switch action and re-applies the title colors; it is
     * registered in onResume and removed in onPause.
     */
    private BroadcastReceiver secModeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UIActions.ACTION_SWITCH_SEC_MODE.equals(action)) {
                applySecModeTheme();
            }
        }
    };
    /**
     * Name from the "from_name" extra, used by checkNameOnServer to find the group, contact or
     * current user that a name check applies to.
     */
    String fromName;

    /**
     * Runs the empty check first, then the 128-character limit, then the sensitive-word check. The
     * first failure shows its own message and returns false, so only one message appears per
     * attempt.
     */
    private boolean isGroupNicknameValid() {
        boolean flag = !AkeyChatUtils.isEmpty(this.groupNicknameInput, getString(StringRes.xx_should_not_be_empty, getString(StringRes.group_nick)));
        if (flag) {
            String input = this.groupNicknameInput.getText().toString();
            if (input.length() <= 128) {
            } else {
                flag = false;
                getIBaseActivity().showToast(getResources().getString(StringRes.group_nick_invalid, Integer.valueOf(128)));
                return flag;
            }

            // A banned name opens an alert, not a toast; its button only dismisses the alert, so
            // the user stays on the screen and can edit the text.
            if (AKCAppConfiguration.INSTANCE.isNickBan(input)) {
                getIBaseActivity().showAlertDialog(getString(StringRes.lng_nickname_contain_sensitive), getString(StringRes.ensure), view ->dismissGroupNickBanDialog(view), true);
                return false;
            }
        }
        return flag;
    }

    /**
     * Unlike the other validators, a length over 100 does not return early. For email mode the
     * email checks still run, so two toasts can appear, and the result stays false.
     */
    private boolean isCustomInputValid() {
        boolean flag = true;
        int nowLength = this.customInput.getText().toString().length();
        if (nowLength <= 100)
            flag = true;
        else {
            flag = false;
            getIBaseActivity().showToast(getResources().getString(StringRes.toast_et_limit, titleText.getText().toString(), Integer.valueOf(100)));
        }
        // Mode 26 is the email mode set up in initTitleForMode.
        if (modType == 26) {
            String email = this.customInput.getText().toString().trim();
            int check = email.indexOf("osscenter:");
            // A value prefixed with "osscenter:" sets the OSS center host instead of an email
            if (check == 0) {
                // Ten is the length of the "osscenter:" prefix, so only the text after it is
                // stored as the host. Returning false then keeps the value out of the activity
                // result.
                String subemail = email.substring(10);
                AccountManager.getInstance().setOssCenterHost(subemail);
                getIBaseActivity().showToast(getResources().getString(StringRes.set_test_oss_center_success));
                flag = false;
            } else {
                Pattern emailer = Patterns.EMAIL_ADDRESS;
                boolean email_check = emailer.matcher(email).matches();

                // An empty field passes, so the email can be cleared. Text that is not empty must
                // fully match the platform email pattern, otherwise a toast is shown and false is
                // returned.
                if ((TextUtils.isEmpty(email)) ? false : !email_check) {
                    getIBaseActivity().showToast(getResources().getString(StringRes.toast_et_email));
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * Validates the nickname and signature together because both are saved by one confirm.
     * Nickname limit is 128 raw characters and signature limit is 200 trimmed characters, in that
     * order. Only the nickname is tested for sensitive words.
     */
    private boolean isNicknameValid() {
        boolean flag = !AkeyChatUtils.isEmpty(this.nicknameInput, getString(StringRes.xx_should_not_be_empty, getString(StringRes.nickname)));
        if (flag) {
            int nickLength = this.nicknameInput.getText().toString().length();
            if (nickLength <= 128) {
            } else {
                flag = false;
                getIBaseActivity().showToast(getResources().getString(StringRes.nickname_invalid, Integer.valueOf(128)));
                return flag;
            }
            int signLength = this.signatureInput.getText().toString().trim().length();
            if (signLength <= 200) {
            } else {
                flag = false;
                getIBaseActivity().showToast(getResources().getString(StringRes.signature_invalid, Integer.valueOf(200)));
                return flag;
            }
            if (AKCAppConfiguration.INSTANCE.isNickBan(nicknameInput.getText().toString())) {
                getIBaseActivity().showAlertDialog(getString(StringRes.lng_nickname_contain_sensitive), getString(StringRes.ensure), view -> dismissNicknameBanDialog(view), true);
                return false;
            }
        }
        return flag;
    }

    /**
     * No empty check here, so an empty remark passes and goes on to the server check; only the
     * 128-character limit is enforced.
     */
    private boolean isRemarkValid() {
        int nickLength = this.remarkInput.getText().toString().length();
        if (nickLength <= 128) {
            return true;
        } else {
            getIBaseActivity().showToast(getResources().getString(StringRes.remarknickname_invalid, Integer.valueOf(128)));
            return false;
        }
    }

    /**
     * Acts only in mode 25. Passing local checks does not return a result immediately: the server
     * check runs asynchronously and onGroupAliasChecked sets the result and finishes. The true
     * return only means no local check failed.
     */
    private boolean checkGroupAliasInput() {
        String newname = infoInput.getText().toString();
        if (modType == 25) {
            int nickLength = newname.length();
            if (nickLength <= 128) {
            } else {
                getIBaseActivity().showToast(getString(StringRes.group_alias_limit_hint, Integer.valueOf(128)));
                return false;
            }
            if (AKCAppConfiguration.INSTANCE.isNickBan(newname)) {
                getIBaseActivity().showAlertDialog(getString(StringRes.lng_nickname_contain_sensitive), getString(StringRes.ensure), view -> dismissGroupAliasBanDialog(view), true);
                return false;
            }
            JSONArray list = new JSONArray();
            list.add(newname);
            // The untrimmed name is checked on the server, while onGroupAliasChecked returns the
            // trimmed name.
            checkNameOnServer(list, "mx_groupMemberNickname", (error) -> onGroupAliasChecked(newname, error));
        }
        return true;
    }

    /**
     * Looks up the target in order: a group whose simple name equals fromName, then a contact with
     * that name, then the current user if the names match. If none match, target stays null and is
     * passed as is. The callback receives true when the check reports an error.
     */
    private void checkNameOnServer(JSONArray list, String type, AsyncAction<Boolean, String> action) {
        // The target is the group, the contact or the current user named by fromName
        Object target = null;
        Object myGroup = GroupManager.getInstance().getGroupBySimpleName(fromName);
        if (myGroup != null) {
            target = myGroup;
        } else {
            target = UserManager.getInstance().getUserIncontacters(fromName);
            if (target == null) {
                User me = UserManager.getInstance().getUserMe();
                if (me.getName().equals(fromName)) {
                    target = me;
                }
            }
        }
        AkeyChatUtils.checkNickName(bindAutoDispose(), bindAutoDispose(), list, type, target, false, action);
    }

    /**
     * Only called from applyModType after isSpecialModType is true, so every mode reaching the
     * switch is one of 26 to 30, and the default branch is not reached from there. Email mode uses
     * the same string for title and hint, while the number modes share one numeric hint.
     */
    private void initTitleForMode() {
        String defaultValue = this.getIntent().getStringExtra("extra_default_content");
        String title = "";
        String hint = "";
        switch (modType) {
            case 27: {
                title = getString(StringRes.title_wechat_nick);
                hint = getString(StringRes.hint_nick);
                break;
            }
            case 28: {
                title = getString(StringRes.title_bds);
                hint = getString(StringRes.hint_number);
                break;
            }
            case 29: {
                title = getString(StringRes.title_thuraya);
                hint = getString(StringRes.hint_number);
                break;
            }
            case 26: {
                String email = getString(StringRes.title_email);
                title = email;
                hint = email;
                break;
            }
            case 30:
                title = getString(StringRes.title_whatsapp);
                hint = getString(StringRes.hint_number);
                break;
            default:
                Log.e("UserInfoModActivity", "the mode type is not exits!");
                break;
        }
        setupCustomMode(defaultValue, title, hint);
    }

    /**
     * The else-if chain picks modes 8, 6, 7 and 25, then the custom modes 26 to 30, and sends any
     * other value, including 0, to the nickname branch. Each branch pre-fills its input from an
     * extra, puts the cursor at the end, points the title's back click at the matching cancel
     * handler, and shows only its layout.
     */
    private void applyModType() {
        fromName = getIntent().getStringExtra("from_name");
        modType = getIntent().getIntExtra("mod_type", 0);
        if (modType == 8) {
            String remark = getIntent().getStringExtra("nicknameremark");
            this.remarkInput.setText(remark);
            CharSequence text = this.remarkInput.getText();

            if (text != null) {
                // The text of an EditText is editable and therefore spannable, so the cast lets
                // Selection move the cursor to the end of the pre-filled text.
                Spannable textSpanner = (Spannable) text;
                Selection.setSelection(textSpanner, text.length());
            }
            this.titleText.setText(this.getResources().getString(StringRes.remark));
            this.titleText.setOnClickListener(this::onRemarkCancelClick);
            showOnlyLayout(nicknameRemarkLayout);
        } else if (modType == 6) {
            String name = getIntent().getStringExtra("group_name");
            this.groupNicknameInput.setText(name);
            CharSequence text = this.groupNicknameInput.getText();

            if (text != null) {
                Spannable textSpanner = (Spannable) text;
                Selection.setSelection(textSpanner, text.length());
            }
            this.titleText.setText(this.getResources().getString(StringRes.group_nick));
            this.titleText.setOnClickListener(this::onGroupNickCancelClick);
            showOnlyLayout(groupNickLayout);
        } else if (modType == 7) {
            String info = getIntent().getStringExtra("group_description");
            this.groupDescInput.setText(info);
            // Group descriptions may run long, so up to 30 lines are displayed, while the filter
            // in init caps the length at 2000.
            this.groupDescInput.setMaxLines(30);
            if (info != null) {
                Selection.setSelection(this.groupDescInput.getText(), this.groupDescInput.getText().length());
            }
            this.titleText.setText(this.getResources().getString(StringRes.group_description));
            this.titleText.setOnClickListener(this::onGroupDescCancelClick);
            showOnlyLayout(groupDescLayout);
        } else if (modType == 25) {
            String value = getIntent().getStringExtra("group_alias");
            // The alias field has no filter from init, so its 128-character filter is installed
            // here, before the pre-filled value is set.
            infoInput.setHint(getString(StringRes.input_group_alias_hint, 128));
            infoInput.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
                if (!TextUtils.isEmpty(source)) {
                    // The limit adds the current length, less a replaced selection, to the incoming
                    // text. For example, 120 characters present plus 10 pasted gives 130, which is
                    // over 128, so the input is cut down by getInputContent with limit 128 and a
                    // toast is shown.
                    if ((textKept(dest, dstart, dend).length() + source.length()) > 128) {
                        getIBaseActivity().showToast(getString(StringRes.code_login_11, 128));
                        return StringUtils.getInputContent(textKept(dest, dstart, dend), source.toString(), 128);
                    }
                }
                return source;
            }});
            if (value != null) {
                infoInput.setText(value);
                CharSequence newValue = infoInput.getText();
                if (newValue != null) {
                    Spannable textSpanner = (Spannable) newValue;
                    Selection.setSelection(textSpanner, newValue.length());
                }
            }

            this.titleText.setText(getString(StringRes.set_group_nickname));
            this.titleText.setOnClickListener(this::onGroupAliasCancelClick);
            showOnlyLayout(infoLayout);
        } else if (isSpecialModType()) {
            initTitleForMode();
            showOnlyLayout(customLayout);
        } else {
            String title = getIntent().getStringExtra("nickname");
            // This local variable hides the gender field. The field is set only when
            // genderGroup.check fires the listener that init attached before applyModType ran.
            String gender = getIntent().getStringExtra("gender");
            this.titleText.setText(this.getResources().getString(StringRes.my_info_title_nick));
            this.titleText.setOnClickListener(this::onNicknameCancelClick);
            this.nicknameInput.setText(title);
            CharSequence text = this.nicknameInput.getText();
            if (text != null) {
                Spannable textSpanner = (Spannable) text;
                Selection.setSelection(textSpanner, text.length());
            }
            // A missing gender or "Female" checks the female button. A value that is neither
            // "Male" nor "Female" checks nothing and leaves the gender field empty, so confirm
            // asks the user to pick one.
            if (TextUtils.isEmpty(gender) || gender.equals("Female")) {
                genderGroup.check(femaleRadio.getId());

            } else if (gender.equals("Male")) {
                genderGroup.check(maleRadio.getId());
            }
            String sign = getIntent().getStringExtra("remark");
            signatureInput.setText(sign);
            CharSequence signatureText = this.signatureInput.getText();
            if (signatureText != null) {
                Spannable textSpanner = (Spannable) signatureText;
                // Puts the cursor at the end of the signature, but never past position 300.
                int selectionPos = Math.min(300, signatureText.length());
                Selection.setSelection(textSpanner, selectionPos, selectionPos);
            }
            showOnlyLayout(nickLayout);
        }
    }

    /**
     * True exactly for modes 26, 27, 28, 29 and 30, the ones served by the shared custom layout.
     */
    private boolean isSpecialModType() {
        List<Integer> types = new ArrayList<>();
        types.add(26);
        types.add(27);
        types.add(28);
        types.add(29);
        types.add(30);
        return (types.contains(modType));
    }


    private void dismissGroupNickBanDialog(View view) {
        getIBaseActivity().dismissAlertDialog();
    }

    private void dismissNicknameBanDialog(View view) {
        getIBaseActivity().dismissAlertDialog();
    }

    private void dismissGroupAliasBanDialog(View view) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Callback of the alias server check. A true error value shows a toast and keeps the screen
     * open; false returns the trimmed alias as "group_alias" with RESULT_OK. The empty string only
     * meets the callback's String result type.
     */
    private String onGroupAliasChecked(String name, Boolean error) {
        if (error) {
            this.getIBaseActivity().showToast(getString(StringRes.check_string_gnickname));
        } else {
            Intent i = new Intent();
            i.putExtra("group_alias", name.trim());
            setResult(RESULT_OK, i);
            finish();
        }
        return "";
    }

    /**
     * Stores the name of the matching protobuf Sex constant so the result extra carries the same
     * form the intent supplied, such as "Male".
     */
    private void onGenderChanged(RadioGroup group, int id) {
        if (id == maleRadio.getId()) {
            this.gender = Akeychat.Sex.Male.toString();
        } else if (id == femaleRadio.getId()) {
            this.gender = Akeychat.Sex.Female.toString();
        }
    }

    private String onRemarkChecked(String remark, Boolean error) {
        if (error) {
            this.getIBaseActivity().showToast(getString(StringRes.check_string_remark));
        } else {
            Intent i = new Intent();
            i.putExtra("nicknameremark", remark);
            setResult(RESULT_OK, i);
            finish();
        }
        return "";
    }

    /**
     * Starts a chain of two server checks: the nickname is checked as "mx_userNickname", and only
     * if it passes does onNicknameChecked check the signature. The name is trimmed before
     * checking, while the signature is sent untrimmed.
     */
    private void onNicknameConfirmClick(View v) {
        if (TextUtils.isEmpty(gender)) {
            AKeyDialog dialog = new AKeyDialog(this);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setPositiveButton(getString(StringRes.know), (view) -> UserInfoModActivity.dismissDialog(dialog, view));
            dialog.setTip(getString(StringRes.pls_choose_gander));
            dialog.show();
            return;
        }
        boolean flag = isNicknameValid();
        if (flag) {
            String name = nicknameInput.getText().toString().trim();
            String sign = signatureInput.getText().toString();
            JSONArray list = new JSONArray();
            list.add(name);
            checkNameOnServer(list, "mx_userNickname", (error) -> onNicknameChecked(sign, name, error));
        }
    }

    /**
     * The alias confirm button lives in infoLayout, which is shown only in mode 25, and
     * checkGroupAliasInput does nothing in any other mode.
     */
    private void onGroupAliasConfirmClick(View view) {
        checkGroupAliasInput();
    }

    private void onRemarkConfirmClick(View v) {
        boolean flag = isRemarkValid();
        if (flag) {
            String remark = remarkInput.getText().toString();
            JSONArray list = new JSONArray();
            list.add(remark);
            checkNameOnServer(list, "mx_contactRemark", (error) -> onRemarkChecked(remark, error));
        }
    }

    /**
     * Result for mode 6: the group name goes back under "group_name" exactly as typed, without
     * trimming.
     */
    private String onGroupNameChecked(String name, Boolean error) {
        if (error) {
            this.getIBaseActivity().showToast(getString(StringRes.check_string_gname));
        } else {
            Intent i = new Intent();
            i.putExtra("group_name", name);
            setResult(RESULT_OK, i);
            finish();
        }
        return "";
    }

    /**
     * Needs a live connection before any checking. Without one, a server-unavailable toast is
     * shown and neither the local nor the server checks run.
     */
    private void onGroupNickConfirmClick(View v) {
        if (XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()) {
            boolean flag = isGroupNicknameValid();

            if (flag) {
                String name = groupNicknameInput.getText().toString();
                JSONArray list = new JSONArray();
                list.add(name);
                checkNameOnServer(list, "mx_groupNickname", (error) -> onGroupNameChecked(name, error));
            }
        } else {
            getIBaseActivity().showToast(StringRes.message_server_unavailable);
        }
    }

    private String onGroupDescChecked(String info, Boolean error) {
        if (error) {
            this.getIBaseActivity().showToast(getString(StringRes.check_string_announcement));
        } else {
            Intent i = new Intent();
            i.putExtra("group_description", info);
            setResult(RESULT_OK, i);
            finish();
        }
        return "";
    }

    /**
     * Rechecks the 2000-character limit even though the filter enforces it, and appends the actual
     * length to the toast, for example the message followed by 2050.
     */
    private void onGroupDescConfirmClick(View v) {
        String info = groupDescInput.getText().toString();
        if (info.length() > 2000) {
            getIBaseActivity().showToast(getString(StringRes.group_desc_too_long) + info.length());
        } else {
            JSONArray list = new JSONArray();
            list.add(info);
            checkNameOnServer(list, "mx_groupAnnouncement", (error) -> onGroupDescChecked(info, error));
        }
    }

    private static void dismissDialog(AKeyDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Final step of the nickname chain. It returns nickname, gender and signature together, the
     * signature under the "remark" key, and reads gender from the field at the time the callback
     * runs.
     */
    private String onSignatureChecked(String sign, String name, Boolean error) {
        if (error) {
            this.getIBaseActivity().showToast(getString(StringRes.check_string_sign));
        } else {
            Intent i = new Intent();
            i.putExtra("nickname", name);
            i.putExtra("gender", gender);
            i.putExtra("remark", sign);
            setResult(RESULT_OK, i);
            finish();
        }
        return "";
    }

    /**
     * Chains the signature check only after the nickname passes, so a rejected nickname never
     * sends the signature to the server.
     */
    private String onNicknameChecked(String sign, String name, Boolean error) {
        if (error) {
            this.getIBaseActivity().showToast(getString(StringRes.check_string_name));
        } else {
            JSONArray list = new JSONArray();
            list.add(sign);
            checkNameOnServer(list, "mx_userSignature", (error1) -> onSignatureChecked(sign, name, error1));
        }
        return "";
    }

    /**
     * Cancel for the remark and alias modes returns no extras. The group name, group description
     * and nickname cancels send back the current, unconfirmed text with RESULT_CANCELED.
     */
    private void onRemarkCancelClick(View view) {
        Intent i = new Intent();
        setResult(RESULT_CANCELED, i);
        finish();
    }

    private void onGroupNickCancelClick(View view) {
        Intent i = new Intent();
        i.putExtra("group_name", this.groupNicknameInput.getText().toString());
        setResult(RESULT_CANCELED, i);
        finish();
    }

    private void onGroupDescCancelClick(View view) {
        Intent i = new Intent();
        i.putExtra("group_description", this.groupDescInput.getText().toString());
        setResult(RESULT_CANCELED, i);
        finish();
    }

    private void onGroupAliasCancelClick(View view) {
        Intent i = new Intent();
        setResult(RESULT_CANCELED, i);
        finish();
    }

    private void onNicknameCancelClick(View v) {
        Intent i = new Intent();
        i.putExtra("nickname", nicknameInput.getText().toString().trim());
        i.putExtra("gender", gender);
        setResult(RESULT_CANCELED, i);
        finish();
    }


    private void onCustomCancelClick(View v) {
        Intent i = new Intent();
        setResult(RESULT_CANCELED, i);
        finish();
    }

    /**
     * Custom modes skip checkNameOnServer. After the connection check and isCustomInputValid, the
     * trimmed text goes back under the same "extra_default_content" key that startForResult used
     * to supply the default.
     */
    private void onCustomConfirmClick(View v) {
        if (XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()) {
            boolean flag = isCustomInputValid();
            if (flag) {
                Intent i = new Intent();
                i.putExtra("extra_default_content", customInput.getText().toString().trim());
                setResult(RESULT_OK, i);
                finish();
            }
        } else {
            getIBaseActivity().showToast(StringRes.message_server_unavailable);
        }
    }

    /**
     * Chooses the secure or normal colors by comparing the manager's secure-mode value with
     * "running_switch_on"; any other value, including null, gives the normal colors.
     */
    private void applySecModeTheme() {
        View mainHead = findViewById(ViewIds.main_head);
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            mainHead.setBackgroundColor(
                    this.getResources().getColor(ColorRes.sec_title_unpress));
            this.titleText.setBackgroundResource(DrawableRes.sec_title_selector);
        } else {
            mainHead.setBackgroundColor(
                    this.getResources().getColor(ColorRes.unsec_title_unpress));
            this.titleText.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }

    /**
     * Hides all six mode layouts before showing the one requested, so exactly one is visible
     * whatever was shown before.
     */
    private void showOnlyLayout(ViewGroup showView) {
        ArrayList<LinearLayout> layouts = new ArrayList<>(Arrays.asList(nickLayout, groupNickLayout, groupDescLayout, nicknameRemarkLayout, infoLayout, customLayout));
        Iterator iterator = layouts.iterator();
        while (iterator.hasNext()) {
            ViewGroup viewGroup = (ViewGroup) iterator.next();
            viewGroup.setVisibility(View.GONE);
        }
        showView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the title, hint label and default text for custom modes, and wires the title's back
     * click and the confirm button. This relies on init finding customConfirmButton before calling
     * applyModType.
     */
    private void setupCustomMode(String defaultValue, String title, String hint) {
        customInput.setHint(getString(StringRes.et_hint_input));

        titleText.setText(title);
        customHintText.setText(hint);
        if (!TextUtils.isEmpty(defaultValue)) {
            customInput.setText(defaultValue);
            customInput.setSelection(defaultValue.length(), defaultValue.length());
        }
        titleText.setOnClickListener(this::onCustomCancelClick);
        customConfirmButton.setOnClickListener(this::onCustomConfirmClick);
    }


    /**
     * Uses the mode number as the request code so the caller can tell modes apart in its result
     * handler. It sets no "from_name" extra, which the custom modes never need.
     */
    public static void startForResult(Activity activity, int type, String defaultValue) {
        Intent intent = new Intent(activity, UserInfoModActivity.class);
        intent.putExtra("mod_type", type);
        intent.putExtra("extra_default_content", defaultValue);
        activity.startActivityForResult(intent, type);
    }


    protected void init() {
        titleText = (TextView) findViewById(ViewIds.tv_title_back);
        nickLayout = (LinearLayout) findViewById(ViewIds.mod_nick_layout);
        groupNickLayout = (LinearLayout) findViewById(ViewIds.mod_group_nick_layout);
        groupDescLayout = (LinearLayout) findViewById(ViewIds.mod_group_descrp_layout);
        nicknameRemarkLayout = (LinearLayout) findViewById(ViewIds.mod_nicknameremark_layout);
        infoLayout = (LinearLayout) findViewById(ViewIds.mod_info_layout);
        customLayout = (LinearLayout) findViewById(ViewIds.ll_custom_new);


        Button nicknameCfmBtn = (Button) findViewById(ViewIds.nickname_cfm_btn);
        Button groupNickCfmBtn = (Button) findViewById(ViewIds.group_nickname_cfm_btn);
        Button groupDescCfmBtn = (Button) findViewById(ViewIds.group_descrip_cfm_btn);
        Button remarkCfmBtn = (Button) findViewById(ViewIds.nicknameremark_cfm_btn);
        Button modCfmBtn = (Button) findViewById(ViewIds.mod_cfm_btn);
        nicknameInput = (EditText) findViewById(ViewIds.nickname_input);
        nickLengthText = (TextView) findViewById(ViewIds.nick_length);
        signLengthText = (TextView) findViewById(ViewIds.sign_length);
        signatureInput = (EditText) findViewById(ViewIds.et_signature);
        groupNicknameInput = (EditText) findViewById(ViewIds.group_nickname_input);
        groupDescInput = (EditText) findViewById(ViewIds.group_descrip_input);
        remarkInput = (EditText) findViewById(ViewIds.nicknameremark_input);
        infoInput = (EditText) findViewById(ViewIds.mod_info_input);
        genderGroup = (RadioGroup) findViewById(ViewIds.gender_radio_grp);
        maleRadio = (RadioButton) findViewById(ViewIds.gender_radio_male);
        femaleRadio = (RadioButton) findViewById(ViewIds.gender_radio_female);
        customHintText = findViewById(ViewIds.tv_custom_hint);
        customInput = findViewById(ViewIds.et_custom);
        // Removes leading and trailing spaces as they appear. setText fires this watcher again,
        // but the trimmed text has no outer spaces, so the loop stops after one pass. The counter
        // then shows, for example, "5/128".
        nicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = nicknameInput.getText().toString();
                if (!TextUtils.isEmpty(value)) {
                    boolean startsWithSpace = value.startsWith(" ");
                    boolean endsWithSpace = value.endsWith(" ");
                    if (startsWithSpace || endsWithSpace) {
                        nicknameInput.setText(value.trim());
                        nicknameInput.setSelection(nicknameInput.getText().length());
                    }
                }
                nickLengthText.setText(nicknameInput.getText().length() + "/" + 128);
            }
        });

        // Keeps the description at 2000 characters by cutting the incoming text to the room left.
        // Example: 1995 kept plus 10 pasted gives 2005, so only the first 5 pasted characters are
        // kept; with 2000 kept, nothing is inserted.
        groupDescInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (!TextUtils.isEmpty(source)) {
                    if ((textKept(dest, dstart, dend).length() + source.length()) > 2000) {
                        getIBaseActivity().showToast(UserInfoModActivity.this.getString(StringRes.code_login_11, 2000));
                        String info = "";
                        if ((2000 - textKept(dest, dstart, dend).length()) > 0) {
                            info = source.toString().substring(0, 2000 - textKept(dest, dstart, dend).length());
                        }
                        return info;
                    }
                }
                return source;
            }
        }});

        groupNicknameInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (!TextUtils.isEmpty(source)) {
                    if ((textKept(dest, dstart, dend).length() + source.length()) > 128) {
                        getIBaseActivity().showToast(UserInfoModActivity.this.getString(StringRes.code_login_11, 128));
                        return StringUtils.getInputContent(textKept(dest, dstart, dend), source.toString(), 128);
                    }
                }
                return source;
            }
        }});

        remarkInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (!TextUtils.isEmpty(source)) {
                    if ((textKept(dest, dstart, dend).length() + source.length()) > 128) {
                        getIBaseActivity().showToast(UserInfoModActivity.this.getString(StringRes.code_login_11, 128));
                        return StringUtils.getInputContent(textKept(dest, dstart, dend), source.toString(), 128);
                    }
                }
                return source;
            }
        }});

        nicknameInput.setHint(getString(StringRes.boxtalk_input_name, 128));
        // Measures the kept nickname after trimming. At 128 or more it rejects the input with a
        // toast. Below 128, an insert that would pass 128 is cut by getInputContent without a
        // toast; for example, 125 kept plus 5 typed is shortened.
        nicknameInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (!TextUtils.isEmpty(source)) {
                    int nameLength = textKept(dest, dstart, dend).trim().length();
                    if (nameLength < 128) {
                        if ((nameLength + source.length()) > 128) {
                            return StringUtils.getInputContent(textKept(dest, dstart, dend), source.toString(), 128);
                        }
                    } else {
                        getIBaseActivity().showToast(getString(StringRes.code_login_11, 128));
                        return "";
                    }
                }
                return source;
            }
        }});

        signatureInput.setHint(this.getString(StringRes.please_input_signature, 200));

        signatureInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (!TextUtils.isEmpty(source)) {
                    if ((textKept(dest, dstart, dend).length() + source.length()) > 200) {
                        getIBaseActivity().showToast(UserInfoModActivity.this.getString(StringRes.code_login_11, 200));
                        return StringUtils.getInputContent(textKept(dest, dstart, dend), source.toString(), 200);
                    }
                }
                return source;
            }
        }});


        // Only updates the "n/200" counter; the 200 limit itself comes from the filter above.
        signatureInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                signLengthText.setText(signatureInput.getText().length() + "/" + 200);
            }
        });
        // Must be found before applyModType, because the custom-mode setup attaches a listener to
        // this button.
        customConfirmButton = findViewById(ViewIds.btn_custom_confirm);
        // The gender listener is attached before applyModType, so pre-checking a radio button from
        // the intent extra also sets the gender field.
        genderGroup.setOnCheckedChangeListener(this::onGenderChanged);
        remarkCfmBtn.setOnClickListener(this::onRemarkConfirmClick);
        groupNickCfmBtn.setOnClickListener(this::onGroupNickConfirmClick);
        groupDescCfmBtn.setOnClickListener(this::onGroupDescConfirmClick);
        nicknameCfmBtn.setOnClickListener(this::onNicknameConfirmClick);
        modCfmBtn.setOnClickListener(this::onGroupAliasConfirmClick);
        applyModType();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView, and init runs after it
        // because every findViewById depends on the inflated layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutRes.user_info_modify);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getIBaseActivity().closeInput();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume so the receiver is added and removed once per
        // visible period; removing one that is not registered would throw.
        unregisterReceiver(secModeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter secModeFilter = new IntentFilter();
        secModeFilter.addAction(UIActions.ACTION_SWITCH_SEC_MODE);
        registerReceiver(secModeReceiver, secModeFilter);
        // The theme is re-applied on resume because a mode switch broadcast while paused is not
        // received.
        applySecModeTheme();
    }

    /**
     * The field's text without the range that the edit replaces, so a pasted replacement is
     * measured against what stays. Example: 128 characters with 10 selected leave 118.
     */
    private static String textKept(Spanned dest, int dstart, int dend) {
        return dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
    }
}
