/*
 * Declares the common operations an activity offers to other code: alert, tip, hint and progress
 * dialogs, popups and menu dialogs, title-bar text, status and navigation bar styling, keyboard
 * control, permissions, IPC binding, Bluetooth setup, phone-call listening and a security mode.
 * The interface holds no state or logic, so each implementation decides how each operation
 * behaves. Callers in this document reach it through IBaseActivityHolder.getIBaseActivity(), as
 * ValidationPasswordFragment and SetPatternActivity do.
 */
package ak.im.ui.activity;

import ak.im.module.User;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tbruyelle.rxpermissions2.RxPermissions;

import common.IPCBindCallback;
import common.IPCService;

import io.reactivex.Observable;

import java.io.File;
import java.util.HashMap;

import listener.SecModeCallback;
import listener.SecurityChangedListener;
import listener.SoftKeyboardListener;

/**
 * 这个用来封装Activity上实现的一致的方法
 */
public interface IBaseActivity {


    /**
     * In every alert and tip overload, message and content are the texts to show and clk receives
     * the button click. Later overloads add int button colours, a dimming flag or a dismiss
     * listener.
     */
    void showAlertDialog(String message, final View.OnClickListener clk);
    void showTIPAlertDialog(String message, final View.OnClickListener clk);
    void showTIPAlertDialog(String message, String content, final View.OnClickListener clk);
    void showTIPAlertDialog(String message,String content,int btncolor,final View.OnClickListener clk);
    void showTIPAlertDialogReverseColor(String message, String content, final View.OnClickListener clk);
    void showTIPAlertDialog(String message,String content,int lbtncolor,int rbtncolor,final View.OnClickListener clk);
    /**
     * Overloads that return AKeyDialog hand the created dialog back, so the caller can keep a
     * handle on it. The void overloads return nothing to hold on to.
     */
    AKeyDialog showAlertDialog(String message, String content, final View.OnClickListener clk);
    AKeyDialog showAlertDialog(String message, String content, final View.OnClickListener clk, boolean isDimmed);
    /**
     * negative is the text of the second button, and each button gets its own listener instead of
     * one shared clk.
     */
    AKeyDialog showAlertDialog(String message, String content, String negative, final View.OnClickListener positiveOnClickListener,View.OnClickListener negativeOnClickListener);
    AKeyDialog showAlertDialog(String message, String content, String negative, final View.OnClickListener positiveOnClickListener,View.OnClickListener negativeOnClickListener,boolean isDimmed);
    AKeyDialog showAlertDialog(String message, final View.OnClickListener positiveOnClickListener,View.OnClickListener negativeOnClickListener);
    /**
     * dismissListener is a standard DialogInterface.OnDismissListener, so it is told when the
     * dialog goes away, whatever closed it.
     */
    AKeyDialog showAlertDialog(String message, String content, final View.OnClickListener positiveOnClickListener,boolean isDimmed,DialogInterface.OnDismissListener dismissListener);

    void showBindingAlertDialog(String connectID);

    /**
     * This is the fullest alert form: both button texts, separate int colours for right and left
     * text, and a listener for each button.
     */
    AKeyDialog showAlertDialog(String message,
                               String content,
                               String positiveButtonText, String negativeButtonText,
                               int rightTxtColor, int leftTxtColor,
                               final View.OnClickListener positiveOnClickListener,
                               final View.OnClickListener negativeOnClickListener);

    AKeyDialog generateAlertDialot();
    void dismissAlertDialog();

    void showHintDialog(String hint);
    /**
     * 显示进度对话框
     */
    void showPGDialog(String PGTxt);

    void showPGDialog(int PGTxt);

    void showPGDialog(String PGTitle, String PGTxt);

    /**
     * 显示进度对话框
     * @param PGTitle 对话框标题
     * @param PGTxt 进度对话框中输出的文本提示
     */

    void showPGDialog(String PGTitle, String PGTxt,boolean isUseDefault, boolean isCancelable);
    void showPGDialog(int PGTitle,boolean separate);
    void showPGDialog(String PGTitle,String PGTxt,boolean isUseDefault);
    void dismissPGDialog();
    void dismissMenuDialog();
    /**
     * initPopup receives both the content view and the PopupWindow. getPopupView, getPopupWindow
     * and dismissPopup work on the same popup by name, with no arguments.
     */
    void initPopup(View menuDialog,PopupWindow popupWindow);
    View getPopupView();
    PopupWindow getPopupWindow();
    void dismissPopup();
    void setRightText(int txt);
    void setRightText(String txt);
    void setRightText(String txt, View.OnClickListener clkl);
    void setBackText(String txt);
    void setBackText(int txt);
    void hideRightText();
    boolean isDestroyOldVersion();
    boolean isDestroyed();
    void create();
    void start();
    void stop();
    void destroy();
    Context getContext();
    Activity getActivity();
    int getScreenWidth();
    int getScreenHeight();
    long defaultClickEventResponseTime();
    void setLeftTextDrawableLeft(TextView tv, int drawResId);
    boolean ownFloatWindowPermission();
    void gotoFloatingWindowSettings();

    void showSnackBar(String msg);
    void showSnackBar(String msg, String btnText, View.OnClickListener clk);
    void setStatusBarColor(int color);
    View showMenuDialog(int layoutID);
    View showMenuDialog(View view);
    void showFullWindowDialog(View view);
    void showFullWindowDialog(View view,int gravity);
    void dismissFullWindowDialog();
    void showNotificationLimitHint(String packageName);
    void forceCloseInput();
    void closeInput(View editText);
    /**
     * getRxPermissions exposes the RxPermissions2 helper. requestPermission takes any number of
     * permission names and answers with an Observable<Boolean>, so callers must subscribe to learn
     * the result.
     */
    RxPermissions getRxPermissions();
    void setStatusBarInSecurityMode();
    void setStatusBarInPlainMode();


    void registerSoftKeyboardListener(SoftKeyboardListener softKeyboardListener);
    void unregisterSoftKeyboardListener();
    void closeInput();
    boolean isStoped();
    String getString(int resId);
    long getVerTime(String verStr);
    /**
     * innerCB is an IPCBindCallback, while outerCB is a plain string map. The bound service is
     * read back with getIPCService and released with unbindIPCService.
     */
    void bindIPCService(String appCallerPkgName,
                                    IPCBindCallback innerCB,
                                    final HashMap<String, String> outerCB,
                                    final String type);
    int getStatusBarHeight();
    void fixEMUIEditTextMemoryLeak();
    void initBluetooth();
    void destroyBlue();
    /**
     * 显示悬浮窗权限缺失提示
     */
    void showFloatWindowLimitHint();



    void translucentStatusBar();
    void translucentNavigatorBar();
    void refreshTitleAndStatusBar1();

    Observable<Boolean> requestPermission(String ... permissions);
    boolean isAllowSendNotification();
    Window getWindow();
    IPCService getIPCService();
    void unbindIPCService();
    Handler getMainHandler();
    void allowRefreshSystemStatusBar(boolean allow);



    void requestLightStatusBar();
    void setStatusBarToTransparentByWindow();
    void requestFullScreen();
    void requestFullScreenFlag();
    void initDecorView();
    void requestStatusStable();
    void requestFullScreenAndLayoutStable(boolean useSystemUIBar);
    /**
     * cancelListenPhoneCall takes no listener, so stopping applies to whatever listenPhoneCall
     * registered.
     */
    void listenPhoneCall(PhoneStateListener listener);
    void cancelListenPhoneCall();
    boolean useSecModeUI();
    void useAKTextScale(float ratio);


    void showPasscodeInputView(int passcodeLengt);
    /**
     * Both security-mode calls report back through a SecModeCallback rather than a return value.
     */
    void openOrCloseSecMode(SecModeCallback deer);
    void openSecMode(SecModeCallback deer);
    void registerSecurityChangedListener(SecurityChangedListener listener);
    boolean checkMediaFile(File aFile);

    /**
     * The return type is boxed Boolean, so null is a possible answer and callers must handle it
     * before unboxing.
     */
    Boolean getCurrentAudioMode();

    int getColor(int colorid);

    int getUserAKeyImage(User user);

    void showToast(int resId);

    void showToast(@Nullable String msg);
}
