/*
 * Gives one FragmentActivity its shared screen helpers: alert, progress, menu and full-window
 * dialogs, toasts, title-bar texts, system-bar flags, soft-keyboard tracking, permissions, IPC
 * binding, phone-state and audio helpers, and the security-mode passcode flow. Each kind of dialog
 * is held in a single field, and opening a new one first dismisses the one it replaces. The
 * activity must forward its lifecycle: start registers on the event bus so ToastEvents reach only
 * started screens, stop unregisters, and destroy marks the instance dead and releases every
 * dialog, listener, binding and pending main-thread message. Security-mode changes reach
 * registered SecurityChangedListeners through notifySecurityChanged.
 */
package ak.im.ui.activity;

import ak.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.NotifyManager;
import ak.view.AKeyDialog;
import ak.view.AKeyPGDialog;
import app.ids.DrawableRes;
import app.ids.ViewIds;
import app.task.ActivateAKeyPasscodeTask;
import app.task.DeactivateAKeyPasscodeTask;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import common.IPCBindCallback;
import common.IPCService;

import event.ToastEvent;

import im.utils.EventBusUtils;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import listener.SecModeCallback;
import listener.SecurityChangedListener;
import listener.SoftKeyboardListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The IBaseActivity of one activity: its dialogs, toasts, title texts, status bar, input and
 * permission helpers. The activity forwards create, start, stop and destroy to it.
 */
public class IBaseActivityImpl implements IBaseActivity {
    private static final String TAG = "IBaseActivityImpl";
    /**
     * Every dialog, view lookup, resource and system service here goes through this activity.
     */
    private final FragmentActivity activity;
    /**
     * Bound to the main looper. destroy clears all of its pending posts.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The one alert dialog currently open. newAlertDialog replaces it and dismissAlertDialog nulls
     * it.
     */
    private AKeyDialog alertDialog;
    /**
     * Created lazily and reused for every progress message until destroy drops it.
     */
    private AKeyPGDialog pgDialog;
    private Dialog menuDialog;
    private Dialog fullWindowDialog;
    private PopupWindow popupWindow;
    private View popupView;
    private RxPermissions rxPermissions;
    private IPCService ipcService;
    private ServiceConnection ipcConnection;
    private PhoneStateListener phoneStateListener;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    private final List<SecurityChangedListener> securityChangedListeners = new ArrayList<>();
    /**
     * Set by stop and cleared by start and create; read through isStoped.
     */
    private boolean stopped = false;
    /**
     * Set by destroy. Once set, showPGDialog shows nothing.
     */
    private boolean destroyed = false;
    /**
     * When false, setStatusBarColor does nothing. The security, plain and refresh helpers go
     * through it, so they change no color either.
     */
    private boolean allowRefreshSystemStatusBar = true;
    /**
     * Remembered so that initDecorView can reapply the transparent bars chosen in
     * requestFullScreenAndLayoutStable.
     */
    private boolean useSystemUIBar = false;

    public IBaseActivityImpl(FragmentActivity activity) {
        this.activity = activity;
    }

    // ----------------------------------------------------------------- alert dialogs

    private AKeyDialog newAlertDialog() {
        // Dismisses the previous alert first, so at most one alert dialog is tracked and shown at
        // a time.
        dismissAlertDialog();
        alertDialog = new AKeyDialog(activity);
        return alertDialog;
    }

    /**
     * Wraps a button action so that the dialog is always dismissed before the action runs. A null
     * action only dismisses.
     */
    private View.OnClickListener orDismiss(final View.OnClickListener clk) {
        return v -> {
            dismissAlertDialog();
            if (clk != null) clk.onClick(v);
        };
    }

    /**
     * A window is added or cleared the dim-behind flag. Callers run this after show().
     */
    private void dim(AKeyDialog dialog, boolean isDimmed) {
        Window window = dialog.getWindow();
        if (window == null) return;
        if (isDimmed) window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void showAlertDialog(String message, final View.OnClickListener clk) {
        AKeyDialog dialog = newAlertDialog();
        dialog.setTip(message);
        // Cancel only dismisses; OK dismisses and then runs clk.
        dialog.setNegativeButton(getString(R.string.cancel), orDismiss(null));
        dialog.setPositiveButton(getString(R.string.ok), orDismiss(clk));
        dialog.show();
    }

    @Override
    public void showTIPAlertDialog(String message, final View.OnClickListener clk) {
        // Delegates with no message body: the text becomes the title with a single acknowledge
        // button.
        showTIPAlertDialog(message, null, clk);
    }

    @Override
    public void showTIPAlertDialog(String message, String content, final View.OnClickListener clk) {
        AKeyDialog dialog = newAlertDialog();
        dialog.setTitle(message);
        dialog.setMessage(content);
        dialog.setPositiveButton(getString(R.string.know), orDismiss(clk));
        dialog.show();
    }

    @Override
    public void showTIPAlertDialog(String message, String content, int btncolor, final View.OnClickListener clk) {
        AKeyDialog dialog = newAlertDialog();
        dialog.setTitle(message);
        dialog.setMessage(content);
        dialog.setPositiveButton(getString(R.string.know), btncolor, orDismiss(clk));
        dialog.show();
    }

    @Override
    public void showTIPAlertDialogReverseColor(String message, String content, final View.OnClickListener clk) {
        AKeyDialog dialog = newAlertDialog();
        dialog.setTitle(message);
        dialog.setMessage(content);
        // The acknowledge text goes on the negative button, which gives it that button's place and
        // style.
        dialog.setNegativeButton(getString(R.string.know), orDismiss(clk));
        dialog.show();
    }

    @Override
    public void showTIPAlertDialog(String message, String content, int lbtncolor, int rbtncolor, final View.OnClickListener clk) {
        AKeyDialog dialog = newAlertDialog();
        dialog.setTitle(message);
        dialog.setMessage(content);
        // The left button dismisses without any callback; only the right one runs clk.
        dialog.setNegativeButton(getString(R.string.cancel), v -> dismissAlertDialog(), lbtncolor);
        dialog.setPositiveButton(getString(R.string.know), rbtncolor, orDismiss(clk));
        dialog.show();
    }

    @Override
    public AKeyDialog showAlertDialog(String message, String content, final View.OnClickListener clk) {
        return showAlertDialog(message, content, clk, true);
    }

    @Override
    public AKeyDialog showAlertDialog(String message, String content, final View.OnClickListener clk, boolean isDimmed) {
        AKeyDialog dialog = newAlertDialog();
        dialog.setTitle(message);
        dialog.setMessage(content);
        dialog.setNegativeButton(getString(R.string.cancel), orDismiss(null));
        dialog.setPositiveButton(getString(R.string.ok), orDismiss(clk));
        dialog.show();
        dim(dialog, isDimmed);
        return dialog;
    }

    @Override
    public AKeyDialog showAlertDialog(String message, String positive, String negative, final View.OnClickListener positiveOnClickListener, View.OnClickListener negativeOnClickListener) {
        return showAlertDialog(message, positive, negative, positiveOnClickListener, negativeOnClickListener, true);
    }

    /** The callers pass the message, then the texts of the positive and the negative button. */
    @Override
    public AKeyDialog showAlertDialog(String message, String positive, String negative, final View.OnClickListener positiveOnClickListener, View.OnClickListener negativeOnClickListener, boolean isDimmed) {
        AKeyDialog dialog = newAlertDialog();
        dialog.setTip(message);
        dialog.setNegativeButton(negative, orDismiss(negativeOnClickListener));
        dialog.setPositiveButton(positive, orDismiss(positiveOnClickListener));
        dialog.show();
        dim(dialog, isDimmed);
        return dialog;
    }

    @Override
    public AKeyDialog showAlertDialog(String message, final View.OnClickListener positiveOnClickListener, View.OnClickListener negativeOnClickListener) {
        AKeyDialog dialog = newAlertDialog();
        dialog.setTip(message);
        dialog.setNegativeButton(getString(R.string.cancel), orDismiss(negativeOnClickListener));
        dialog.setPositiveButton(getString(R.string.ok), orDismiss(positiveOnClickListener));
        dialog.show();
        return dialog;
    }

    @Override
    public AKeyDialog showAlertDialog(String message, String content, final View.OnClickListener positiveOnClickListener, boolean isDimmed, DialogInterface.OnDismissListener dismissListener) {
        // Builds the dimmed or undimmed two-button dialog first, then attaches the dismiss
        // listener, which also fires when either button dismisses it.
        AKeyDialog dialog = showAlertDialog(message, content, positiveOnClickListener, isDimmed);
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }

    @Override
    public void showBindingAlertDialog(String connectID) {
        // With the second argument a String, this resolves to the title-and-message overload; the
        // null listener makes OK only dismiss.
        showAlertDialog(getString(R.string.asck_bind_safetycard), connectID, null);
    }

    @Override
    public AKeyDialog showAlertDialog(String message, String content, String positiveButtonText, String negativeButtonText, int rightTxtColor, int leftTxtColor, final View.OnClickListener positiveOnClickListener, final View.OnClickListener negativeOnClickListener) {
        AKeyDialog dialog = newAlertDialog();
        dialog.setTitle(message);
        dialog.setMessage(content);
        dialog.setNegativeButton(negativeButtonText, orDismiss(negativeOnClickListener), leftTxtColor);
        dialog.setPositiveButton(positiveButtonText, rightTxtColor, orDismiss(positiveOnClickListener));
        dialog.show();
        return dialog;
    }

    @Override
    public AKeyDialog generateAlertDialot() {
        // Hands out a blank dialog that has already replaced any open alert; the caller sets it up
        // and shows it.
        return newAlertDialog();
    }

    @Override
    public void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    public void showHintDialog(String hint) {
        // Cancel and OK both only dismiss.
        showAlertDialog(hint, null);
    }

    // ----------------------------------------------------------------- progress dialog

    @Override
    public void showPGDialog(String PGTxt) {
        showPGDialog(null, PGTxt);
    }

    @Override
    public void showPGDialog(int PGTxt) {
        showPGDialog(getString(PGTxt));
    }

    @Override
    public void showPGDialog(String PGTitle, String PGTxt) {
        showPGDialog(PGTitle, PGTxt, false, false);
    }

    @Override
    public void showPGDialog(String PGTitle, String PGTxt, boolean isUseDefault, boolean isCancelable) {
        // Nothing is shown while the activity is finishing or after destroy.
        if (activity.isFinishing() || destroyed) return;
        if (pgDialog == null) pgDialog = new AKeyPGDialog(activity);
        pgDialog.setTitle(PGTitle);
        // The default "please wait" text is used only when the given text is empty and
        // isUseDefault is true; otherwise PGTxt is shown as given, even if empty.
        pgDialog.setHintText(TextUtils.isEmpty(PGTxt) && isUseDefault ? getString(R.string.please_wait) : PGTxt);
        pgDialog.setCancelable(isCancelable);
        // An already showing dialog just takes the new title and text, without being shown a
        // second time.
        if (!pgDialog.isShowing()) pgDialog.show();
    }

    @Override
    public void showPGDialog(int PGTitle, boolean separate) {
        // With separate true the string becomes the title and the hint is empty; with false it
        // becomes the hint with no title.
        showPGDialog(separate ? getString(PGTitle) : null, separate ? null : getString(PGTitle), false, false);
    }

    @Override
    public void showPGDialog(String PGTitle, String PGTxt, boolean isUseDefault) {
        showPGDialog(PGTitle, PGTxt, isUseDefault, false);
    }

    @Override
    public void dismissPGDialog() {
        // Only hides the dialog; the instance is kept for the next showPGDialog.
        if (pgDialog != null && pgDialog.isShowing()) pgDialog.dismiss();
    }

    // ----------------------------------------------------------------- menus, popups, full-window dialogs

    @Override
    public void dismissMenuDialog() {
        if (menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
        // The reference is dropped even when the dialog was not showing, so the next menu starts
        // fresh.
        menuDialog = null;
    }

    @Override
    public void initPopup(View menuDialog, PopupWindow popupWindow) {
        // Only stores the pair for getPopupView, getPopupWindow and dismissPopup; nothing is shown
        // here.
        this.popupView = menuDialog;
        this.popupWindow = popupWindow;
    }

    @Override
    public View getPopupView() {
        return popupView;
    }

    @Override
    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    @Override
    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
    }

    private Dialog bottomDialog(View view, int gravity, boolean fullWidth) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A view can have only one parent, so a view reused from an earlier dialog is detached
        // first; setContentView would otherwise throw.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(gravity);
            // Full width fills the screen horizontally; the height always wraps the content.
            window.setLayout(fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
        return dialog;
    }

    @Override
    public View showMenuDialog(int layoutID) {
        return showMenuDialog(LayoutInflater.from(activity).inflate(layoutID, null));
    }

    @Override
    public View showMenuDialog(View view) {
        dismissMenuDialog();
        // Replaces any open menu with a bottom-anchored, full-width dialog that closes on an
        // outside touch.
        menuDialog = bottomDialog(view, Gravity.BOTTOM, true);
        return view;
    }

    @Override
    public void showFullWindowDialog(View view) {
        showFullWindowDialog(view, Gravity.BOTTOM);
    }

    @Override
    public void showFullWindowDialog(View view, int gravity) {
        dismissFullWindowDialog();
        // Despite the name, the dialog is full width but wraps its height, anchored at the given
        // gravity.
        fullWindowDialog = bottomDialog(view, gravity, true);
    }

    @Override
    public void dismissFullWindowDialog() {
        if (fullWindowDialog != null && fullWindowDialog.isShowing()) fullWindowDialog.dismiss();
        fullWindowDialog = null;
    }

    // ----------------------------------------------------------------- title bar texts

    private TextView titleText(int id) {
        View v = activity.findViewById(id);
        // Null when the layout has no such view or it is not a TextView; every caller then does
        // nothing.
        return v instanceof TextView ? (TextView) v : null;
    }

    @Override
    public void setRightText(int txt) {
        setRightText(getString(txt));
    }

    @Override
    public void setRightText(String txt) {
        setRightText(txt, null);
    }

    @Override
    public void setRightText(String txt, View.OnClickListener clkl) {
        TextView tv = titleText(ViewIds.tv_right);
        if (tv == null) return;
        tv.setText(txt);
        tv.setVisibility(View.VISIBLE);
        // A null listener leaves any listener set earlier in place.
        if (clkl != null) tv.setOnClickListener(clkl);
    }

    @Override
    public void setBackText(String txt) {
        TextView tv = titleText(ViewIds.tv_title_back);
        if (tv != null) tv.setText(txt);
    }

    @Override
    public void setBackText(int txt) {
        setBackText(getString(txt));
    }

    @Override
    public void hideRightText() {
        TextView tv = titleText(ViewIds.tv_right);
        if (tv != null) tv.setVisibility(View.GONE);
    }

    @Override
    public void setLeftTextDrawableLeft(TextView tv, int drawResId) {
        Drawable drawable = ContextCompat.getDrawable(activity, drawResId);
        // setCompoundDrawables draws with the bounds as they are, so they are set to the
        // drawable's own minimum size. A missing drawable clears the left slot.
        if (drawable != null) drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv.setCompoundDrawables(drawable, null, null, null);
    }

    // ----------------------------------------------------------------- life cycle

    @Override
    public boolean isDestroyOldVersion() {
        // Also true while the activity is finishing, before destroy has run.
        return destroyed || activity.isFinishing();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed || activity.isDestroyed();
    }

    @Override
    public void create() {
        // Both flags are reset here, so a fresh create after destroy makes the helper usable
        // again.
        destroyed = false;
        stopped = false;
    }

    @Override
    public void start() {
        stopped = false;
        // Registered only between start and stop, so a posted ToastEvent shows on started screens
        // only.
        EventBusUtils.register(this);
    }

    @Override
    public void stop() {
        stopped = true;
        EventBusUtils.unregister(this);
    }

    @Override
    public void destroy() {
        // Set first, so any showPGDialog made while tearing down shows nothing.
        destroyed = true;
        dismissAlertDialog();
        if (pgDialog != null && pgDialog.isShowing()) pgDialog.dismiss();
        pgDialog = null;
        dismissMenuDialog();
        dismissFullWindowDialog();
        dismissPopup();
        unregisterSoftKeyboardListener();
        cancelListenPhoneCall();
        unbindIPCService();
        securityChangedListeners.clear();
        // Drops every pending runnable and message posted to the main handler, so none runs after
        // destroy.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isStoped() {
        return stopped;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Window getWindow() {
        return activity.getWindow();
    }

    @Override
    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public String getString(int resId) {
        return activity.getString(resId);
    }

    @Override
    public int getColor(int colorid) {
        return ContextCompat.getColor(activity, colorid);
    }

    // ----------------------------------------------------------------- screen and system bars

    private DisplayMetrics metrics() {
        return activity.getResources().getDisplayMetrics();
    }

    @Override
    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    @Override
    public int getScreenHeight() {
        return metrics().heightPixels;
    }

    @Override
    public int getStatusBarHeight() {
        // Looks up the platform's "status_bar_height" dimension by name; 0 when it is not found.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    @Override
    public long defaultClickEventResponseTime() {
        return 500L;
    }

    @Override
    public void setStatusBarColor(int color) {
        if (!allowRefreshSystemStatusBar) return;
        Window window = activity.getWindow();
        // The window must draw the system bar backgrounds for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    @Override
    public void setStatusBarInSecurityMode() {
        setStatusBarColor(Color.BLACK);
        View decor = activity.getWindow().getDecorView();
        // Clears only the light-status-bar bit, so the icons turn light on the black bar and every
        // other UI flag stays as it was.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void setStatusBarInPlainMode() {
        setStatusBarColor(Color.WHITE);
        requestLightStatusBar();
    }

    @Override
    public void refreshTitleAndStatusBar1() {
        if (useSecModeUI()) setStatusBarInSecurityMode();
        else setStatusBarInPlainMode();
    }

    @Override
    public boolean useSecModeUI() {
        // Security mode counts as on only when AKeyManager's mode equals "running_switch_on"
        // exactly.
        return "running_switch_on".equals(AKeyManager.getInstance().getSecMode());
    }

    @Override
    public void allowRefreshSystemStatusBar(boolean allow) {
        allowRefreshSystemStatusBar = allow;
    }

    private void addSystemUiFlags(int flags) {
        View decor = activity.getWindow().getDecorView();
        // ORs the flags in, so flags set earlier stay set.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | flags);
    }

    @Override
    public void translucentStatusBar() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void translucentNavigatorBar() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    @Override
    public void requestLightStatusBar() {
        addSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void setStatusBarToTransparentByWindow() {
        Window window = activity.getWindow();
        // Translucent status would override the transparent color, so it is cleared before the
        // layout-fullscreen flags and the transparent color are applied.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        addSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    public void requestFullScreen() {
        addSystemUiFlags(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void requestFullScreenFlag() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void requestStatusStable() {
        addSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Content is laid out under the status bar. With useSystemUIBar the bars stay visible and
     * transparent; without it the status bar is hidden as well. initDecorView applies this again
     * on every start.
     */
    @Override
    public void requestFullScreenAndLayoutStable(boolean useSystemUIBar) {
        this.useSystemUIBar = useSystemUIBar;
        setStatusBarToTransparentByWindow();
        // Without system bars, the window-level fullscreen flag hides the status bar too.
        if (!useSystemUIBar) requestFullScreenFlag();
    }

    @Override
    public void initDecorView() {
        // Reapplies only the transparent bars; the fullscreen flag from the other mode is not
        // touched.
        if (useSystemUIBar) setStatusBarToTransparentByWindow();
    }

    // ----------------------------------------------------------------- input

    private InputMethodManager imm() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void forceCloseInput() {
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view supplies a window token so the keyboard can still
        // be hidden.
        closeInput(focus != null ? focus : activity.getWindow().getDecorView());
    }

    @Override
    public void closeInput(View editText) {
        if (editText != null) imm().hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public void closeInput() {
        forceCloseInput();
    }

    /**
     * The keyboard counts as open while the visible frame is shorter than the root view by more
     * than a quarter of the screen.
     */
    @Override
    public void registerSoftKeyboardListener(final SoftKeyboardListener softKeyboardListener) {
        // Only one keyboard listener is kept; registering a new one removes the previous one.
        unregisterSoftKeyboardListener();
        final View root = activity.getWindow().getDecorView();
        // A one-element array lets the lambda keep the last state across layout passes.
        final boolean[] open = {false};
        keyboardLayoutListener = () -> {
            Rect r = new Rect();
            root.getWindowVisibleDisplayFrame(r);
            // For example, on a 2000 px screen the threshold is 500; a 2000 px root with a 1200 px
            // visible frame differs by 800, so the keyboard counts as open.
            boolean nowOpen = root.getHeight() - r.height() > getScreenHeight() / 4;
            // Callbacks fire only when the state changes, not on every layout pass.
            if (nowOpen != open[0]) {
                open[0] = nowOpen;
                if (nowOpen) softKeyboardListener.softKeyboardOpen();
                else softKeyboardListener.softKeyboardClose();
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    @Override
    public void unregisterSoftKeyboardListener() {
        if (keyboardLayoutListener != null) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
            keyboardLayoutListener = null;
        }
    }

    @Override
    public void fixEMUIEditTextMemoryLeak() {
        closeInput();
    }

    @Override
    public void useAKTextScale(float ratio) {
        android.content.res.Configuration config = activity.getResources().getConfiguration();
        config.fontScale = ratio;
        // Changing fontScale rescales sp-sized text to ratio times the standard size (1.15 makes
        // it 15% larger). Views laid out already keep their size until the activity is recreated.
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    // ----------------------------------------------------------------- toasts and snack bars

    @Override
    public void showToast(int resId) {
        showToast(getString(resId));
    }

    @Override
    public void showToast(@Nullable String msg) {
        // Null or empty messages are skipped, so nothing appears for a blank text.
        if (TextUtils.isEmpty(msg)) return;
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    /** A ToastEvent posted anywhere shows on the screen in front (the one started). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToastEvent(ToastEvent event) {
        showToast(event.getMessage());
    }

    @Override
    public void showSnackBar(String msg) {
        // The one-argument form is only a short toast.
        showToast(msg);
    }

    @Override
    public void showSnackBar(String msg, String btnText, View.OnClickListener clk) {
        // The button form is an alert with one button and replaces any open alert; an outside
        // touch cancels it.
        AKeyDialog dialog = newAlertDialog();
        dialog.setTip(msg);
        dialog.setPositiveButton(btnText, orDismiss(clk));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // ----------------------------------------------------------------- permissions and settings

    @Override
    public RxPermissions getRxPermissions() {
        // Created once, on first use, and reused for this activity.
        if (rxPermissions == null) rxPermissions = new RxPermissions(activity);
        return rxPermissions;
    }

    @Override
    public Observable<Boolean> requestPermission(String... permissions) {
        return getRxPermissions().request(permissions);
    }

    @Override
    public boolean isAllowSendNotification() {
        return NotifyManager.getInstance().isAllowSendNotification();
    }

    @Override
    public boolean ownFloatWindowPermission() {
        // Reports whether this app may draw over other apps.
        return Settings.canDrawOverlays(activity);
    }

    @Override
    public void gotoFloatingWindowSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    @Override
    public void showFloatWindowLimitHint() {
        // The cast picks the title-and-message overload; a bare null would match the two-listener
        // overload too and not compile. OK opens the overlay settings.
        showAlertDialog(getString(R.string.app_name), (String) null, v -> gotoFloatingWindowSettings());
    }

    @Override
    public void showNotificationLimitHint(String packageName) {
        // OK opens the notification settings of the given package, not necessarily this app.
        showAlertDialog(getString(R.string.app_name), (String) null, v -> {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            activity.startActivity(intent);
        });
    }

    // ----------------------------------------------------------------- IPC service

    @Override
    public void bindIPCService(String appCallerPkgName, final IPCBindCallback innerCB, final HashMap<String, String> outerCB, final String type) {
        // Any earlier binding is released first, so only one connection is held.
        unbindIPCService();
        ipcConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is wrapped as the IPC interface; getIPCService returns null until
                // this runs and again after a disconnect.
                ipcService = IPCService.Stub.asInterface(service);
                // Once bound, the caller's key-values are handed to the inner callback.
                if (innerCB != null && outerCB != null) {
                    for (java.util.Map.Entry<String, String> e : outerCB.entrySet()) innerCB.handleKV(e.getKey(), e.getValue());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                ipcService = null;
            }
        };
        // The service is found by the interface's class name as the action, limited to the
        // caller's package; BIND_AUTO_CREATE starts it if needed.
        Intent intent = new Intent(IPCService.class.getName());
        intent.setPackage(appCallerPkgName);
        activity.bindService(intent, ipcConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IPCService getIPCService() {
        return ipcService;
    }

    @Override
    public void unbindIPCService() {
        if (ipcConnection != null) {
            try {
                activity.unbindService(ipcConnection);
            } catch (IllegalArgumentException ignore) {
                // not bound any more
            }
            ipcConnection = null;
            // Both references are cleared, so getIPCService returns null after unbinding.
            ipcService = null;
        }
    }

    @Override
    public long getVerTime(String verStr) {
        // A version such as "2.3.15" becomes 2 * 10^6 + 3 * 10^3 + 15; non-numeric parts count 0.
        long result = 0;
        if (TextUtils.isEmpty(verStr)) return result;
        for (String part : verStr.split("\\.")) {
            long n;
            try {
                // Non-digits are stripped from each part, so "2b" counts as 2. A part left empty
                // fails to parse and counts as 0.
                n = Long.parseLong(part.replaceAll("\\D", ""));
            } catch (NumberFormatException e) {
                n = 0;
            }
            // Each part takes three decimal places: "1.2b" gives 1 * 1000 + 2 = 1002.
            result = result * 1000 + n;
        }
        return result;
    }

    // ----------------------------------------------------------------- phone, bluetooth, audio

    @Override
    public void listenPhoneCall(PhoneStateListener listener) {
        // A new listener replaces the old one, which stops receiving call-state changes.
        cancelListenPhoneCall();
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            // Stored only when the telephony service exists, so cancel has something to stop only
            // if listening started.
            phoneStateListener = listener;
        }
    }

    @Override
    public void cancelListenPhoneCall() {
        if (phoneStateListener != null) {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE stops all callbacks to the stored listener.
            if (tm != null) tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }
    }

    @Override
    public void initBluetooth() {
        android.media.AudioManager am = (android.media.AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // SCO is started only when the device supports it outside a call.
        if (am != null && am.isBluetoothScoAvailableOffCall()) am.startBluetoothSco();
    }

    @Override
    public void destroyBlue() {
        android.media.AudioManager am = (android.media.AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // SCO is stopped only when it is on.
        if (am != null && am.isBluetoothScoOn()) am.stopBluetoothSco();
    }

    /**
     * True while audio plays through the earpiece (in-call mode), false for the speaker.
     */
    @Override
    public Boolean getCurrentAudioMode() {
        android.media.AudioManager am = (android.media.AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.getMode() == android.media.AudioManager.MODE_IN_COMMUNICATION;
    }

    // ----------------------------------------------------------------- security mode

    @Override
    public void showPasscodeInputView(int passcodeLengt) {
        final EditText input = new EditText(activity);
        // A numeric password field capped at the given length hides the digits as they are typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(passcodeLengt)});
        AKeyDialog dialog = newAlertDialog();
        dialog.setView(input);
        dialog.setNegativeButton(getString(R.string.cancel), v -> dismissAlertDialog());
        dialog.setPositiveButton(getString(R.string.ok), v -> {
            dismissAlertDialog();
            // The text is read when OK is tapped. The task's result code goes to onSecModeResult.
            new ActivateAKeyPasscodeTask(activity, "akey.passcode.secmode_1", this::onSecModeResult)
                    .exec(input.getText().toString());
        });
        dialog.show();
    }

    private void onSecModeResult(int result) {
        // Only result code 3 notifies the security listeners; any other code changes nothing here.
        if (result == 3) notifySecurityChanged();
    }

    private void notifySecurityChanged() {
        // Iterating over a copy lets a listener register others during its callback without
        // disturbing the loop.
        for (SecurityChangedListener l : new ArrayList<>(securityChangedListeners)) l.onSecurityChanged();
    }

    @Override
    public void openOrCloseSecMode(final SecModeCallback deer) {
        if (useSecModeUI()) {
            // Turning security mode off notifies the listeners whatever the task reports, and deer
            // is not called on this branch.
            new DeactivateAKeyPasscodeTask(activity, stopped -> notifySecurityChanged(), true).exec();
        } else {
            openSecMode(deer);
        }
    }

    @Override
    public void openSecMode(final SecModeCallback deer) {
        new ActivateAKeyPasscodeTask(activity, "akey.passcode.secmode_2", result -> {
            // Listeners are notified before deer gets the same result code.
            onSecModeResult(result);
            if (deer != null) deer.onResult(result);
        }).exec();
    }

    @Override
    public void registerSecurityChangedListener(SecurityChangedListener listener) {
        // Null and duplicate listeners are ignored; destroy clears the list.
        if (listener != null && !securityChangedListeners.contains(listener)) securityChangedListeners.add(listener);
    }

    /**
     * True when the file is missing or empty: the caller then drops it.
     */
    @Override
    public boolean checkMediaFile(File aFile) {
        return aFile == null || !aFile.exists() || aFile.length() == 0;
    }

    @Override
    public int getUserAKeyImage(User user) {
        // A user with a bound AKey shows the AKey mark; 0 means none.
        return user == null || TextUtils.isEmpty(user.getBindingID()) ? 0 : DrawableRes.main_akey;
    }
}
