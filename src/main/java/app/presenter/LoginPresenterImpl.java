/*
 * Turns login outcome codes into user-facing reactions: dialogs, an upgrade prompt or a conflict
 * screen, all routed through the LoginView. checkLoginStatusAndHintIfNecessary reads the code
 * saved by the connection manager, while handleLoginResult reacts to a LoginResult passed in.
 * destroy dismisses whatever result dialog is showing.
 */
package app.presenter;

import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.UserConflictActivity;
import im.utils.StringUtils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.ids.AppContextHolder;
import app.ids.StringRes;
import app.view.LoginView;

import app.xmpp.iq.LoginResult;

import app.contract.LoginPresenter;

public class LoginPresenterImpl extends BasePresenter implements LoginPresenter {
    private LoginView view;
    private String TAG = "ILoginPresenterImpl";
    public LoginPresenterImpl(LoginView v){
        super();
        this.view = v;
    }

    @Override
    public void checkLoginStatusAndHintIfNecessary() {
        // Only code 901 (login conflict) is acted on here, and any other saved code does nothing.
        // The connection holder's conflict hint is preferred, with a resource string used when it
        // is empty.
        int code = XMPPConnectionManager.getLoginCode();
        if (code == 901) {
            String conflictHint = XMPPConnectionManager.ConnectionHolder.getInstance().getConflictHint();
            String hint = TextUtils.isEmpty(conflictHint)? StringUtils.getStrByResId(StringRes.your_account_is_logged_in_other_device):conflictHint;
            view.showLoginResultDialog(hint,code);
        }

    }

    @Override
    public void destroy() {
        view.dismissLoginResultDialog();
    }
    @Override
    public boolean handleLoginResult(LoginResult result){
        int code = result.code;
        String msg = result.message;
        if(403 == code){//account locked
            // A locked account uses the server message when there is one, else the generic lock
            // text.
            if(!TextUtils.isEmpty(msg)){
                view.showLoginResultDialog(msg,code);
            }else{
                view.showLoginResultDialog(StringUtils.getStrByResId(StringRes.account_lock),code);
            }
        }else if(12 == code) {//app version too old, ask for an upgrade
            if(!TextUtils.isEmpty(msg)){
                view.showUpgradeHintDialog(msg);
            }else{
                view.showUpgradeHintDialog(StringUtils.getStrByResId(StringRes.app_too_old));
            }
        }else if(902 == code){
            view.showLoginResultDialog(msg,code);
        }else if(900 == code){
            view.showLoginResultDialog(msg,code);
        }else if(903 == code){
            view.showLoginResultDialog(msg,code);
        }else if(904 == code){
            // Code 904 falls back to the deleted-user text when the message is empty, then shows
            // it like the other dialog codes.
            if(TextUtils.isEmpty(msg)){
                msg = StringUtils.getStrByResId(StringRes.deleted_user);
            }
            view.showLoginResultDialog(msg,code);
        }else if(901 == code){
            Intent conflictIntent = new Intent();
            // The view is cast to Context, so this branch needs a view that is a Context. The cast
            // throws ClassCastException otherwise.
            conflictIntent.setClass((Context) view, UserConflictActivity.class);
            conflictIntent.putExtra("reason", 901);
            conflictIntent.putExtra("description", msg);
            // The activity is started from the application context, not an Activity, so
            // FLAG_ACTIVITY_NEW_TASK is needed. SINGLE_TOP reuses a conflict screen already on
            // top.
            conflictIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            AppContextHolder.get().startActivity(conflictIntent);
        }else if(31 == code || 32 == code){
            // nothing is shown for these codes
        }else if(65538 == code){
            view.showLoginResultDialog(msg,code);
        }else if(401 == code){
            // Code 401 shows a dialog only when the server sent a message. With an empty message
            // nothing is shown.
            if(!TextUtils.isEmpty(msg)){
                view.showLoginResultDialog(msg,code);
            }
        }else if(code == 441 || code== 814
                ||code== 815
                ||code== 816
                || code==18
                || code==1001
                || code==28
                ||code== 1004
                || code== 62
                || code== 46){
            view.showLoginResultDialog(msg,code);
        }else if(code == 4 || code == 8){
            // Codes 4 and 8 pass the result's exception instead of the message, so the view can
            // show detailed error info.
            view.showLoginResultDialogHasDetailErrorInfo(result.exception,code);
        }
        return true;
    }

}
