/*
 * Turns on the account's public switch for the address book screen and reports the outcome to the
 * view. syncPublicSwitch runs on the io thread: a switch that is already on succeeds at once;
 * otherwise the local flag is set, pushed to the server, and then either confirmed in
 * PrivacySwitchManager or rolled back. The observer on the main thread switches the view on
 * success or shows the returned text as a toast. The current observer is kept in openObserver, so
 * a new request, destroy or unSubscriber can dispose it.
 */
package app.presenter;

import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.PrivacyInfoManager.PrivacySwitchManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;
import im.utils.StringUtils;

import android.text.TextUtils;

import app.contract.AddressBookActivityPresenter;

import app.ids.StringRes;

import app.rx.RxObserver;

import app.view.AddressBookActivityView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class AddressBookActivityPresenterImpl implements AddressBookActivityPresenter {
    private AddressBookActivityView view;
    private RxObserver<String> openObserver;

    public AddressBookActivityPresenterImpl(AddressBookActivityView view) {
        this.view = view;
    }

    /**
     * Emits the server's result text unchanged, so any string other than success reaches the view
     * as the toast message.
     */
    private static void syncPublicSwitch(String resId, ObservableEmitter<String> emitter) throws Exception {
        if (AccountManager.getInstance().getPublicSwitch()) {
            emitter.onNext("success");
            emitter.onComplete();
            return;
        }
        // Set before the request so local state reads as on while it is pending; it goes back to
        // false on any result other than success.
        AccountManager.getInstance().setPublicSwitch(true);
        String result= UserManager.getInstance().setMyPropertiesToServer(resId);
        if("success".equals(result)){
            PrivacySwitchManager.getInstance().setPrivacySwitch(true, "public_switch");
        }else{
            AccountManager.getInstance().setPublicSwitch(false);
        }
        emitter.onNext(result);
        emitter.onComplete();
    }

    @Override
    public void destroy() {
        view.dimissHintDialog();
        unSubscriber();
    }

    @Override
    public void openPrivatePrivacySwitch(String resId) {
        // Disposes any earlier request first, so only the latest result updates the view.
        unSubscriber();
        openObserver = new RxObserver<String>() {

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                Log.w("IAddressBookActivityPresenterImpl", "");
            }

            @Override
            public void onNext(String value) {
                if ("success".equals(value)) {
                    view.switchView();
                } else {
                    // A null or empty result gets the generic open-failed message instead of a
                    // blank toast.
                    if (TextUtils.isEmpty(value)) {
                        view.showToastMessage(StringUtils.getStrByResId(StringRes.unknow_error_open_failed));
                    } else {
                        view.showToastMessage(value);
                    }
                }
            }
        };
        Observable.<String>create(e -> AddressBookActivityPresenterImpl.syncPublicSwitch(resId, e)).
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(openObserver);
    }

    @Override
    public void unSubscriber(){
        if (openObserver != null && !openObserver.isDisposed())
            openObserver.dispose();
    }
}
