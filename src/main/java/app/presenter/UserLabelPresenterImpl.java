/*
 * Saves the current user's label list to the server and mirrors it locally. updateLabel first
 * checks connectivity, shows a progress dialog and sends the serialized labels off the main
 * thread. A successful response updates the cached own-user object and broadcasts it over the
 * event bus. Every callback hides the dialog, and failure is reported to the view.
 */
package app.presenter;

import ak.im.module.AKStrException;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import im.utils.EventBusUtils;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import app.event.UserQueryStanza;

import app.ids.StringRes;

import app.view.UserLabelView;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.net.NetworkUtils;

import app.contract.UserLabelPresenter;

import app.rx.RxObserver;

import java.util.HashMap;
import java.util.Map;

public class UserLabelPresenterImpl implements UserLabelPresenter {
    private UserLabelView view;
    public UserLabelPresenterImpl(UserLabelView v){
        // A null view is rejected at once with AKStrException, so later calls can dereference view
        // without a check.
        if(v==null){
            throw new AKStrException("null params");
        }
        this.view = v;
    }
    @Override
    public void updateLabel(JSONArray mArray) {
        // Offline requests stop before the progress dialog is shown, so no dialog is left open.
        if (!NetworkUtils.isNetWorkAvailable()) {
            view.getIBase().showToast(StringRes.check_connection);
            return;
        }
        Map<Integer, Object> params = new HashMap<>();
        // A new JSONArray is built from the argument and serialized to a string as the request
        // value.
        JSONArray labels = new JSONArray(mArray);
        view.getIBase().showPGDialog(StringRes.waiting_pls);
        params.put(23, labels.toJSONString());
        UserManager.getInstance().updateUserPublicInfoWithRX(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Akeychat.UserPublicSetResponse>() {
            @Override
            public void onComplete() {
                view.getIBase().dismissPGDialog();
            }

            @Override
            public void onError(Throwable e) {
                // On error the dialog is hidden first, then the view handles the throwable, then
                // the failure toast appears.
                view.getIBase().dismissPGDialog();
                view.handleUpdateFailed(e);
                view.getIBase().showToast(StringRes.modify_failed);
            }

            @Override
            public void onNext(Akeychat.UserPublicSetResponse userPublicSetResponse) {
                // The dialog is dismissed here and again in onComplete, so it closes as soon as
                // the response arrives.
                view.getIBase().dismissPGDialog();
                User me = UserManager.getInstance().getUserMe();
                // The local user gets the caller's array, not the serialized copy. The event then
                // lets other listeners refresh from the updated user.
                me.setLabelArray(mArray);
                EventBusUtils.sendEvent(new UserQueryStanza(me));
                view.handleUpdateSuccess();
            }
        });
    }
}
