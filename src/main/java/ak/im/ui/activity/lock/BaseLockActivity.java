/*
 * Base for the lock screens. It reads intent extras that mark a screen as a mode change or
 * back-enabled screen, and it blocks Back unless canBack allows it. It builds a two-layer content
 * view whose front layer hosts fragments through FrameNavigator. It registers with EventBus on
 * create and on each new intent, and it unregisters on destroy. Subclasses end the screen through
 * normalClose, which marks the close as normal and clears the application-wide lockActivityShowing
 * flag.
 */
package ak.im.ui.activity.lock;

import ak.application.AKApplication;
import ak.im.ui.activity.ActivitySupport;
import im.utils.EventBusUtils;
import im.utils.Log;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.event.ActivityEvent;

import app.ids.ViewIds;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseLockActivity extends ActivitySupport implements CanBackLock {

	protected boolean closedNormally = false;
    protected boolean canBack = false;

    protected FrameNavigator frameNavigator;
    
    
    private int newMode = -1;
    
	private void readIntentExtras() {
		Intent intent = getIntent();
		// A new mode of -1 means no mode change was requested.
		newMode = intent.getIntExtra("app_lock_activity_modify_new_mode", -1);
		canBack = intent.getBooleanExtra("app_lock_activity_is_can_back", false);

		// Either a requested mode or an allowed Back marks this as a settings screen, not the
		// unlock screen, so it counts as closed normally from the start.
		if (newMode != -1 || canBack) {
			Log.i("BaseLockActivity", "not unlock activity!");
			closedNormally = true;
		}
	}

    //屏蔽返回事件
    @Override
    public void onBackPressed() {
        // Back is only passed on when canBack is true; otherwise the press is swallowed.
        if (canBack)
            super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

		// The extras are read before super.onCreate and init, so newMode and canBack are already
		// set when those steps run.
		readIntentExtras();

		super.onCreate(savedInstanceState);

        init();


    }

    protected View createContentView(int layoutResId) {

        FrameLayout frameLayout = new FrameLayout(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // The layout is inflated without a parent, so its root layout attributes are dropped and
        // the FrameLayout gives it default params.
        View bottomLayer = layoutInflater.inflate(layoutResId, null);

        View frontLayer = new FrameLayout(context);
        // The front layer is added second, so it draws above the lock layout. Fragments use its id
        // as their container.
        frontLayer.setId(ViewIds.lock_front_content);

        frameLayout.addView(bottomLayer);
        frameLayout.addView(frontLayer);

        return frameLayout;
    }

    public void normalClose() {
        closedNormally = true;

        AKApplication.lockActivityShowing = false;
        finish();
    }

    @Override
    protected void onPause() {
        if (!closedNormally) {
            Log.i("BaseLockActivity", "setRunBackground onPause");
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    private void init(){
        try {
            // The exception is swallowed because init runs again on every onNewIntent, and
            // EventBus throws when the same subscriber registers twice.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
        }

        EventBusUtils.sendEvent(new ActivityEvent(this));

        // The navigator is created once and then reused on later onNewIntent calls.
        if (frameNavigator == null)
            frameNavigator = new FrameNavigator(getSupportFragmentManager());
    }

    public int getNewMode() {
        return newMode;
    }
    
    public void setCanBack(boolean b) {
    	canBack = b;
    }
    @Override
    public boolean isCanBack() {
        return canBack;
    }
	public void setNormalClose(boolean b) {
		closedNormally = b;
	}
	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);


        init();
	}
}
