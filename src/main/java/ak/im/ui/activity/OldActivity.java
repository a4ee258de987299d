/*
 * Base FragmentActivity that applies the app's chosen locale to its context and can block screen
 * capture with FLAG_SECURE. It forwards its lifecycle to an IBaseActivityImpl: create in onCreate,
 * initDecorView and start in onStart, stop in onStop and destroy in onDestroy. It also dismisses
 * its dialogs when destroyed.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.view.AutoDisposeView;
import ak.im.uitls.AKCAppConfiguration;
import im.utils.DateUtils;
import im.utils.LanguageManager;
import im.utils.Log;
import ak.view.AKeyDialog;
import ak.view.AKeyPGDialog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import java.util.Locale;

import com.uber.autodispose.AutoDisposeConverter;

public class OldActivity extends FragmentActivity implements IBaseActivityHolder, ActivityLifecycleCallbacks, IBaseActivityDelegate, BaseActivityProvider, AutoDisposeView {
    protected ViewGroup contentView;
    protected Context activity = null;
    protected AKeyPGDialog progressDialog = null;
    /**
     * Becomes true only when onCreate has added FLAG_SECURE to the window.
     */
    protected boolean secureMode = false;
    protected AKeyDialog dialog = null;
    /**
     * Built in the constructor around this activity, so it exists before any lifecycle callback
     * forwards calls to it.
     */
    protected IBaseActivity activityImpl;

    public OldActivity() {
        activityImpl = new IBaseActivityImpl(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Resources res = newBase.getResources();
        Configuration configuration = res.getConfiguration();
        Locale currentLocale = LanguageManager.getInstance(newBase).getCurrentLocale();
        configuration.setLocale(currentLocale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newBase = newBase.createConfigurationContext(configuration);
        } else {
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        super.attachBaseContext(newBase);
    }

    @Override
    @NonNull
    @MainThread
    public <X> AutoDisposeConverter<X> bindAutoDispose() {
        // Streams bound through this converter are disposed when the activity reaches ON_DESTROY.
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY));
    }


    @Override
    public IBaseActivity getIBaseActivity() {
        return activityImpl;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ActivitySupport", "on activity result--" + getLocalClassName());
        // Sets the application's app-lock flag to false every time a started activity returns a
        // result, before passing the result on.
        AKApplication.setIsNeedShowAppLock(false);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // FLAG_SECURE is added only when the "start_mode_key" extra is true, the build is not
            // a debug build, and AKCAppConfiguration reports the current server id as not secure.
            boolean secure = intent.getBooleanExtra("start_mode_key", false);
            if (secure && !AKApplication.isAppDebug()
                    && !AKCAppConfiguration.INSTANCE.isSecure(AppConfigManager.getInstance().getServerId())) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                secureMode = true;
            }
        }
        this.activity = this;
        // Runs after super.onCreate and after activity is set, so the delegate sees an initialised
        // activity.
        getIBaseActivity().create();
        Log.d(toString(), "onCreate on " + DateUtils.getCurDateStr());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(toString(), "onDestroy on " + DateUtils.getCurDateStr());
        // Dialogs are dismissed and set to null so that they do not outlive the destroyed window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        activityImpl.destroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d(toString(), "onPause on " + DateUtils.getCurDateStr());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(toString(), "onStart on " + DateUtils.getCurDateStr());
        // Runs on every onStart, including restarts, always before start().
        activityImpl.initDecorView();
        activityImpl.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(toString(), "onStop on " + DateUtils.getCurDateStr());
        activityImpl.stop();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // android.R.id.content is the framework's content root. It is captured only through this
        // layout-id overload of setContentView.
        contentView = (ViewGroup) findViewById(android.R.id.content);
    }
}
