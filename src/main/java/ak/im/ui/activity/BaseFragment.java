/*
 * Base fragment that the screens in this package build on. A static factory picks a subclass by
 * matching simple names inside a key string. Every instance gets toast, progress-dialog and
 * broadcast helpers, an AutoDispose converter bound to ON_DESTROY, and lifecycle logging. The
 * context field is assigned in onCreate, and showToast, showPGDialog and sendBroadcastIntent all
 * read it, so those helpers need onCreate to have run first. onCreate also puts the host window
 * into secure mode when the launching intent asks for it.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.sdk.manager.AccountManager;
import ak.im.ui.view.AutoDisposeView;
import ak.im.uitls.AKCAppConfiguration;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;
import event.ToastEventFactory;
import app.view.BaseView;
import ak.view.AKeyPGDialog;
import com.uber.autodispose.AutoDisposeConverter;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import notification.DialogHostFragment;
import notification.WorkspaceFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

public class BaseFragment extends Fragment implements BaseView, AutoDisposeView {
    protected boolean fullScreenMode=false;
    protected Context context;
    protected AKeyPGDialog pgDialog=null;

    /**
     * Names are checked in a fixed order with contains, so the first match wins. A key such as
     * "tab_MineFragment_2" yields a MineFragment, a key that matches none yields a plain
     * BaseFragment, and a null key throws. The key itself is stored under "param1" in the
     * arguments.
     */
    public static BaseFragment newInstance(String param1) {
        BaseFragment fragment;
        if (param1.contains(SessionFragment.class.getSimpleName())) {
            fragment = new SessionFragment();
        } else if(param1.contains(ContactOrgArchFragment.class.getSimpleName())) {
            fragment = new ContactOrgArchFragment();
        }else if (param1.contains(WorkspaceFragment.class.getSimpleName())) {
            fragment = new WorkspaceFragment();
        }
        else if (param1.contains(MineFragment.class.getSimpleName())) {
            fragment = new MineFragment();
        }else if (param1.contains(DialogHostFragment.class.getSimpleName())) {
            fragment = new DialogHostFragment();
        }
        else {
            fragment = new BaseFragment();
        }
        Bundle args = new Bundle();
        args.putString("param1", param1);
        fragment.setArguments(args);
        return fragment;
    }

    protected void finishActivity(){
        getActivity().finish();

    }
    protected void sendBroadcastIntent(Intent intent){
        context.sendBroadcast(intent);
    }

    @MainThread
    @NonNull
    @Override
    public <X> AutoDisposeConverter<X> bindAutoDispose() {
        // Streams converted with this are disposed when the fragment's lifecycle reaches
        // ON_DESTROY, not on pause or stop.
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY));
    }

    @Override
    public void showToast(int toastTxtID) {
        showToast(context.getString(toastTxtID));
    }

    @Override
    public void showToast(String txt) {
        // Empty text is dropped; otherwise the toast is posted as an event through EventBusUtils
        // rather than shown directly here.
        if(!StringUtils.isEmptyString(txt)) {
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(txt));
        }
    }

    @Override
    public void showPGDialog(String title, String hint) {
        showPGDialog(title,hint,false);
    }

    @Override
    public void showPGDialog(String title, String hint, boolean cancelable) {
        // The dialog is created once and reused. A call with an empty hint creates it and may set
        // its title, but returns without showing it. An empty title keeps whatever title the
        // dialog already had.
        if(pgDialog==null)
            pgDialog=new AKeyPGDialog(context);
        if(!TextUtils.isEmpty(title))
            pgDialog.setTitle(title);
        if(TextUtils.isEmpty(hint))
            return;
        pgDialog.setHintText(hint);
        pgDialog.setCancelable(cancelable);
        pgDialog.show();
    }

    @Override
    public void dismissPGDialog() {
        // Does nothing if no dialog was ever created or it is not currently showing.
        Dialog dialog = pgDialog;
        if(dialog!=null && dialog.isShowing()){
            pgDialog.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.debug("BaseFragment","check-lifecycle-on-attach:" + this.getClass().getSimpleName()+",hash:"+hashCode());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.debug("BaseFragment","check-lifecycle-create-view:" + this.getClass().getSimpleName()+",hash:"+hashCode());
        // Assigned before super.onCreate so the helpers above have a context; it holds the host
        // activity, not the application context.
        context = getActivity();
        Intent intent = getActivity().getIntent();
        super.onCreate(savedInstanceState);
        // block screenshots and screen capture for this window
        if(intent!=null)
        if(intent.getBooleanExtra("start_mode_key", false) && !AKApplication.isAppDebug() && !AKCAppConfiguration.INSTANCE.isSecure(AccountManager.getInstance().getServerId())) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            this.fullScreenMode=true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug("BaseFragment","check-lifecycle-on-destroy:" + this.getClass().getSimpleName()+",hash:"+hashCode());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.debug("BaseFragment","check-lifecycle-on-detach:" + this.getClass().getSimpleName()+",hash:"+hashCode());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i("BaseFragment","on hidden changed:"+hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.debug("BaseFragment","check-lifecycle-on-pause:" + this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.debug("BaseFragment","check-lifecycle-on-resume:" + this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.debug("BaseFragment","check-lifecycle-on-stop:" + this.getClass().getSimpleName());
    }

}
