package ak.im.ui.activity;

import io.reactivex.disposables.Disposable;

/**
 * Base of the screens that slide back (SlideBaseActivity) and of those that managers hand a
 * screen to, such as SignManager.
 */
public class BaseActivity extends ActivitySupport {
    /** The search box's text-change subscription of the screens that filter as the user types. */
    protected Disposable clickDispoable;
    private Disposable disposable;
    /** Set by the screens that lay out their own title bar, so that onResume leaves title and status bar alone. */
    protected boolean doNotRefreshTitle = false;

    public Disposable getDisposable() {
        return disposable;
    }

    public void setDisposable(Disposable disposable) {
        this.disposable = disposable;
    }

    /**
     * With translucent on, the screen draws its own title bar under a transparent status bar, and
     * onResume leaves title and status bar alone.
     */
    public void setTranslucentTitleBar(boolean translucent) {
        doNotRefreshTitle = translucent;
        if (translucent) getIBaseActivity().setStatusBarToTransparentByWindow();
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int percent = ak.im.sdk.manager.AppConfigManager.getInstance().getMMKV().getInt(FontSizeActivity.KEY_TEXT_SCALE, 100);
        if (percent != 100) getIBaseActivity().useAKTextScale(percent / 100f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!doNotRefreshTitle) getIBaseActivity().refreshTitleAndStatusBar1();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (clickDispoable != null) clickDispoable.dispose();
        if (disposable != null) disposable.dispose();
    }
}
