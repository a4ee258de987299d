package status;

import ak.im.modules.akey.ASCKey;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Reads the safety card state for the security settings: whether the account has a card bound,
 * and whether a card is inserted and is the bound one. A card that cannot be read counts as not
 * inserted.
 */
public class SecurityStatusPresenter {
    private static final String TAG = "SecurityStatusPresenter";
    private final SecurityStatusListener listener;
    private Disposable reading;

    private SecurityStatusPresenter(SecurityStatusListener listener) {
        this.listener = listener;
    }

    public static SecurityStatusPresenter newInstance(SecurityStatusListener listener) {
        return new SecurityStatusPresenter(listener);
    }

    public void refreshCurrentStatus() {
        if (reading != null) reading.dispose();
        final boolean bound = ASCKey.isBindingASCKey();
        reading = ASCKey.newInstance().getSafetyCardDelay()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cardId -> {
                    if (!bound) {
                        listener.unBindingOnline();
                    } else if ((ASCKey.BINDING_PREFIX + cardId).equals(UserManager.getInstance().getUserMe().getBindingID())) {
                        listener.bindingOnline();
                    } else {
                        listener.bindingOnLineDiff();
                    }
                }, e -> {
                    Log.i(TAG, "no safety card:" + e.getMessage());
                    if (bound) {
                        listener.bindingOffline();
                    } else {
                        listener.unBindingOffline();
                    }
                });
    }
}
