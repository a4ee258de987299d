/*
 * Password check shown in a lock screen's front layer. The host must implement CanBackLock and
 * extend ActivitySupport, since both casts are made. While the view exists, Back is forced on for
 * the host, and the earlier setting is restored when the view is destroyed. On confirm, the
 * trimmed input is MD5-encoded and compared with the stored password; a match reaches the host's
 * onActivityResult as request 150 with RESULT_OK. While resumed, it recolours its title bar on
 * security-change broadcasts.
 */
package ak.im.ui.activity.lock;

import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.BaseFragment;
import im.utils.EventBusUtils;
import im.utils.Log;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import event.ToastEventFactory;

import app.ids.ActionRes;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;

import app.crypto.Md5Util;

public class ValidationPasswordFragment extends BaseFragment {

    private EditText passwordInput;
    private TextView confirmButton;
    private TextView backButton;
    private View titleBar;

    private boolean canBackOnDestroy;

    private BroadcastReceiver securityChangeReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the security-changed action triggers a recolour; any other action is ignored.
            if(ActionRes.ACTION_SECURITY_CHANGED.equals(action)){
                updateTitleColor();
            }
        }
    };

    public void setResult(int resultCode) {
        // createPendingResult sends the result to the host's onActivityResult with request code
        // 150. FLAG_IMMUTABLE is added only from API 23, where it exists.
        @SuppressLint("WrongConstant")
        PendingIntent pi = getActivity().createPendingResult(
                150,
                new Intent(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE: PendingIntent.FLAG_ONE_SHOT);
        try {
            // If the pending intent was cancelled, send throws CanceledException, which is only
            // printed.
            pi.send(resultCode);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    private boolean checkPassword() {
        String input = passwordInput.getText().toString().trim();

        // Whitespace-only input is empty after trim and gets the separate empty-password message.
        if (input.isEmpty()) {
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(getString(StringRes.pwd_error_hint_2)));

            return false;
        }

        // The stored password is compared against the MD5Encode output, so it must be kept in that
        // same encoded form.
        if (!Md5Util.MD5Encode(input).equals(AppConfigManager.getInstance().getPassword())) {
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(getString(StringRes.pwd_error_hint_1)));

            return false;
        }

        return true;
    }

    private ActivitySupport getSupportActivity() {
        return (ActivitySupport)getActivity();
    }

    private CanBackLock getLockActivity() {
        // This cast throws ClassCastException if the host activity does not implement CanBackLock.
        return (CanBackLock)getActivity();
    }

    private void initViews(View v) {
        // A clickable root takes the touches, so they don't fall through to the lock layout
        // underneath.
        v.setClickable(true);
        titleBar = v.findViewById(ViewIds.main_head);
        backButton = (TextView)v.findViewById(ViewIds.tv_title_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });

        confirmButton = (TextView)v.findViewById(ViewIds.confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (checkPassword()) {
                    Log.d("ValidationPasswordActivity", "password ok!");

                    setResult(Activity.RESULT_OK);
                }
            }
        });

        passwordInput = (EditText)v.findViewById(ViewIds.old_password_input_txt);
    }

    private boolean canGoBack() {
        return getLockActivity().isCanBack();
    }
    
    private void updateTitleColor(){
        if(AKeyManager.isSecurity()){
            titleBar.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
            backButton.setBackgroundResource(DrawableRes.sec_title_selector);
        }else{
            titleBar.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            backButton.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }

    private void setLockCanBack(boolean b) {
        getLockActivity().setCanBack(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host's Back setting is saved before it is forced on. Example: on the unlock screen
        // false is saved, Back works while this is open, and onDestroyView puts false back.
        canBackOnDestroy = canGoBack();
        setLockCanBack(true);

        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(LayoutRes.validation_password, null);

        initViews(v);

        // ADJUST_RESIZE makes the window resize when the keyboard opens, instead of the keyboard
        // covering the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return v;
    }

    @Override
    public void onDestroyView() {
        setLockCanBack(canBackOnDestroy);
        // The keyboard is closed as the view goes away.
        getSupportActivity().getIBaseActivity().closeInput();
        super.onDestroyView();
    }

    public void stop() {
        // A fresh FrameNavigator over the same fragment manager is enough to remove this fragment.
        new FrameNavigator(getFragmentManager()).stopFrame(this);
    }

    @Override
    public  void onPause(){
        super.onPause();

        Context context = getActivity();
        if(context != null){
            // This unregister pairs with the registration in onResume, so the receiver is only
            // active while the fragment is resumed.
            context.unregisterReceiver(securityChangeReceiver);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // The colour is refreshed on resume, because broadcasts sent while paused were not
        // received.
        updateTitleColor();

        IntentFilter changeFilter = new IntentFilter();
        changeFilter.addAction(ActionRes.ACTION_SECURITY_CHANGED);

        Context context = getActivity();
        if(context != null){
            context.registerReceiver(securityChangeReceiver, changeFilter);

        }
    }


}
