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

    public Disposable getDisposable() {
        return disposable;
    }

    public void setDisposable(Disposable disposable) {
        this.disposable = disposable;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (clickDispoable != null) clickDispoable.dispose();
        if (disposable != null) disposable.dispose();
    }
}
