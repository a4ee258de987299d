/*
 * Loads the cloud directory list from the server on an io thread, rebuilds the MessageManager
 * cache from it and hands it to the view. Create, rename and delete all go through change(), which
 * sends one IQ and then calls queryMiyunClassify whether or not it succeeded, so the view and the
 * cache follow the server. checkNameValidity and the sequence of a new directory read that cache,
 * so they reflect the last completed load. Capacity is queried separately, and destory clears all
 * pending work.
 */
package app.presenter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Stanza;

import ak.im.module.AsimMiYunClassifyItem;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.ids.AppContextHolder;
import app.ids.StringRes;
import app.view.MiYunClassifyView;
import app.xmpp.iq.MiyunDirectoryCreateIQ;
import app.xmpp.iq.MiyunDirectoryDeleteIq;
import app.xmpp.iq.MiyunDirectoryModifyIq;
import com.asim.protobuf.Akeychat;
import contract.MiYunClassifyContract;
import im.utils.Log;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Lists the cloud directories from the server into the MessageManager cache and changes them
 * there; after each change the list is loaded again. A server that sends no list gives the two
 * built-in directories.
 */
public class MiYunClassifyPresenter implements MiYunClassifyContract {
    private static final String TAG = "MiYunClassifyPresenter";
    private final MiYunClassifyView view;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public MiYunClassifyPresenter(MiYunClassifyView view) {
        this.view = view;
    }

    @Override
    public void queryMiyunClassify() {
        // Both outcomes hide the loading indicator; after a failure the previous list stays on
        // screen.
        disposables.add(Observable.fromCallable(this::fetchClassifyItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    view.showLoading(false);
                    view.refreshListView(items);
                }, e -> {
                    Log.w(TAG, "query classify failed:" + e.getMessage());
                    view.showLoading(false);
                }));
    }

    private ArrayList<AsimMiYunClassifyItem> fetchClassifyItems() {
        // Only a null answer gives the built-in directories; an empty list from the server stays
        // empty.
        List<Akeychat.MiyunDirectory> directories = MessageManager.getInstance().queryClassifyFromServer();
        ArrayList<AsimMiYunClassifyItem> items = new ArrayList<>();
        if (directories == null) {
            // The built-in directories get ids 0 and 1, parent 0, count 0 and localized names.
            items.add(builtIn(0L, StringRes.miyun_classify_default));
            items.add(builtIn(1L, StringRes.miyun_classify_collection));
        } else {
            for (Akeychat.MiyunDirectory directory : directories) {
                AsimMiYunClassifyItem item = new AsimMiYunClassifyItem();
                item.setName(directory.getName());
                item.setCount(directory.getCount());
                item.setDirectoryId(directory.getDirectoryId());
                item.setParentId(directory.getParentDirectoryId());
                items.add(item);
            }
        }
        // The cache is cleared and refilled on the io thread from the same items that are handed
        // to the view.
        MessageManager.getInstance().clearClassifyItems();
        for (AsimMiYunClassifyItem item : items) {
            MessageManager.getInstance().addOneClassifyItem(item);
        }
        return items;
    }

    private static AsimMiYunClassifyItem builtIn(long id, int nameRes) {
        AsimMiYunClassifyItem item = new AsimMiYunClassifyItem();
        item.setDirectoryId(id);
        item.setParentId(0L);
        item.setCount(0L);
        item.setName(AppContextHolder.get().getString(nameRes));
        return item;
    }

    /**
     * Used and total capacity of the own cloud; both negative means no limit.
     */
    @Override
    public void queryMiyunCapacity() {
        disposables.add(Observable.fromCallable(() -> {
                    // The capacity is queried for one's own user name.
                    Map.Entry<Long, Long> entry = SyncManager.getSingleton().queryAkeyCloudCapacity(UserManager.getInstance().getUserMe().getName());
                    // A null answer becomes -1 and -1 so that the view always receives an entry.
                    return entry == null ? new AbstractMap.SimpleEntry<>(-1L, -1L) : entry;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::refreshMiyunCapacity, e -> Log.w(TAG, "query capacity failed:" + e.getMessage())));
    }

    /**
     * A name that another directory already has is refused.
     */
    @Override
    public void checkNameValidity(String name) {
        // The check compares exact, case-sensitive names against the cache, so "Work" passes when
        // only "work" exists.
        for (AsimMiYunClassifyItem item : MessageManager.getInstance().getClassifyItemList()) {
            if (name.equals(item.getName())) {
                view.refreshNameCheckTips(true, AppContextHolder.get().getString(StringRes.miyun_classify_name_illegal));
                return;
            }
        }
        view.refreshNameCheckTips(false, null);
    }

    @Override
    public void createMiyunClassify(String name) {
        // The new directory's sequence is the number of cached directories; with five cached it is
        // 5.
        long sequence = MessageManager.getInstance().getClassifyItemList().size();
        change(() -> {
            Stanza reply = XMPPConnectionManager.getInstance().sendIQDirectly(new MiyunDirectoryCreateIQ(name, sequence));
            // A reply of another type, or no reply, gives null, which change() turns into a
            // failure.
            return reply instanceof MiyunDirectoryCreateIQ ? ((MiyunDirectoryCreateIQ) reply).getResponse().getResult() : null;
        });
    }

    @Override
    public void modifyMiyunClassify(String name, long directoryId) {
        change(() -> {
            Stanza reply = XMPPConnectionManager.getInstance().sendIQDirectly(new MiyunDirectoryModifyIq(name, directoryId));
            return reply instanceof MiyunDirectoryModifyIq ? ((MiyunDirectoryModifyIq) reply).getResponse().getResult() : null;
        });
    }

    @Override
    public void deleteMiyunClassify(long directoryId) {
        change(() -> {
            Stanza reply = XMPPConnectionManager.getInstance().sendIQDirectly(new MiyunDirectoryDeleteIq(directoryId));
            return reply instanceof MiyunDirectoryDeleteIq ? ((MiyunDirectoryDeleteIq) reply).getResponse().getResult() : null;
        });
    }

    /**
     * Lets the three IQ requests share one result handler.
     */
    private interface Change {
        Akeychat.OpBaseResult send() throws Exception;
    }

    /**
     * Sends one change; a refused or unanswered one shows the server's text or the network error,
     * and the list is loaded again either way.
     */
    private void change(Change change) {
        disposables.add(Observable.fromCallable(() -> {
                    Akeychat.OpBaseResult result = change.send();
                    // A missing result becomes return code -1 with an empty description, which
                    // shows the generic operation-failed toast.
                    return result == null ? Akeychat.OpBaseResult.newBuilder().setReturnCode(-1).build() : result;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // A non-zero code shows the server's description, or the generic toast when
                    // the description is empty.
                    if (result.getReturnCode() != 0) {
                        String description = result.getDescription();
                        if (description.isEmpty()) view.getIBase().showToast(StringRes.net_err_op_failed);
                        else view.getIBase().showToast(description);
                    }
                    // The list is reloaded after success and after failure alike.
                    queryMiyunClassify();
                }, e -> {
                    Log.w(TAG, "change classify failed:" + e.getMessage());
                    view.getIBase().showToast(StringRes.net_err_op_failed);
                    queryMiyunClassify();
                }));
    }

    @Override
    public void destory() {
        // Disposes of pending queries and changes.
        disposables.clear();
    }
}
