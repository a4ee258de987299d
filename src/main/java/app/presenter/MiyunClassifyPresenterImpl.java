/*
 * Loads message classification directories and moves chat messages into one of them.
 * queryMiyunClassify fetches directories on an IO thread, replaces MessageManager's cached
 * classify items with them, then on the main thread opens the tool view for the messages being
 * classified. moveItemsToClassify sends the messages' sequence numbers to MessageManager and then
 * updates the cached count of the target directory. The field classifySubscriber is state shared
 * between queries and destory().
 */
package app.presenter;

import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.IBaseActivity;
import im.utils.Log;

import app.ids.AppContextHolder;
import app.ids.StringRes;
import app.view.MiyunClassifyView;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.contract.MiyunClassifyPresenter;

import app.rx.RxObserver;

import java.util.ArrayList;
import java.util.List;

public class MiyunClassifyPresenterImpl implements MiyunClassifyPresenter {
    private MiyunClassifyView view;
    /**
     * Holds the observer of the most recent directory query. It is replaced on each query.
     */
    private RxObserver<ArrayList<AsimMiYunClassifyItem>> classifySubscriber;
    private IBaseActivity activity;

    public MiyunClassifyPresenterImpl(MiyunClassifyView v, String account, IBaseActivity activity) {
        this.view = v;
        this.activity = activity;
    }

    @Override
    public void queryMiyunClassify(ChatMessage message) {
        List<ChatMessage> messages = new ArrayList<>();
        messages.add(message);
        queryMiyunClassify(messages);
    }

    @Override
    public void queryMiyunClassify(List<ChatMessage> messages) {
        // Each query disposes the previous one before replacing this field, so destory() disposes
        // any query still pending.
        if (classifySubscriber != null) {
            classifySubscriber.dispose();
        }
        classifySubscriber = new RxObserver<ArrayList<AsimMiYunClassifyItem>>() {
            @Override
            public void onNext(ArrayList<AsimMiYunClassifyItem> mMiYunClassifyItems) {
                // The fetched items themselves are not handed to the view. By the time this runs
                // they are already cached in MessageManager, and the view gets the messages the
                // query was started for.
                view.showToolView(true, messages);
                view.showLoading(false);
            }
        };
        // subscribeOn puts emitClassifyItems, including the server call, on the IO scheduler
        // wherever it sits in the chain. observeOn delivers onNext on the main thread. An
        // exception thrown inside create goes to the observer's error path instead of onNext.
        Observable.<ArrayList<AsimMiYunClassifyItem>>create(emitter -> emitClassifyItems(emitter))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(classifySubscriber);
    }

    private void emitClassifyItems(ObservableEmitter<ArrayList<AsimMiYunClassifyItem>> emitter) throws Exception {
        ArrayList<AsimMiYunClassifyItem> items = fetchClassifyItems();
        // The cache is cleared before refilling, so it ends up holding exactly the fetched list,
        // or the two defaults.
        MessageManager.getInstance().clearClassifyItems();
        for (AsimMiYunClassifyItem item : items) {
            MessageManager.getInstance().addOneClassifyItem(item);
        }
        emitter.onNext(items);
        emitter.onComplete();
    }

    private ArrayList<AsimMiYunClassifyItem> fetchClassifyItems() {
        Log.i("MiYunManagerInChatActivityImpl", "start get classify from server");
        List<Akeychat.MiyunDirectory> directories = MessageManager.getInstance().queryClassifyFromServer();
        ArrayList<AsimMiYunClassifyItem> items = new ArrayList<>();
        // Only a null result triggers the defaults. A non-null empty list yields no items and
        // leaves the cache empty.
        if (directories == null) {
            // fall back to the two built-in directories
            AsimMiYunClassifyItem defaultItem = new AsimMiYunClassifyItem();
            // The built-in directories get ids 0 and 1, parent 0 and count 0.
            defaultItem.setDirectoryId(0l).setParentId(0l).setCount(0l).setName(AppContextHolder.get().getString(StringRes.miyun_classify_default));
            items.add(defaultItem);
            AsimMiYunClassifyItem collectionItem = new AsimMiYunClassifyItem();
            collectionItem.setDirectoryId(1l).setParentId(0l).setCount(0l).setName(AppContextHolder.get().getString(StringRes.miyun_classify_collection));
            items.add(collectionItem);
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
        return items;
    }

    @Override
    public void destory() {
        if (classifySubscriber != null) {
            classifySubscriber.dispose();
        }
    }


    @Override
    public void moveItemToClassify(long classifyId, ChatMessage message) {
        List<ChatMessage> messages = new ArrayList<>();
        messages.add(message);
        moveItemsToClassify(classifyId, messages);
    }

    @Override
    public void moveItemsToClassify(long classifyId, List<ChatMessage> messages) {
        // Returns before the loading indicator is shown, so an empty request leaves the UI
        // untouched.
        if (messages == null || messages.size() == 0) {
            Log.w("MiYunManagerInChatActivityImpl", "empty list");
            return;
        }
        view.showLoading(true);
        List<Long> seqIds = new ArrayList<>(messages.size());
        for (ChatMessage m : messages) {
            // Sequence numbers are collected in list order. They are what identifies each message
            // to resetMsgsDirectory.
            seqIds.add(m.getmSeqNO());
        }
        // This subscription is not kept in a field, so destory() does not reach it.
        MessageManager.getInstance().resetMsgsDirectory(classifyId, seqIds).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean success) {
                        if (success) {
                            // On success the cached directory's count grows by the number of
                            // messages moved: a directory at 5 receiving 3 messages shows 8. If
                            // the id is not cached, only the toast appears.
                            AsimMiYunClassifyItem item = MessageManager.getInstance().getClassifyItem(classifyId);
                            activity.showToast(StringRes.miyun_classify_move_success);
                            if (item != null) {
                                item.setCount(item.getCount() + messages.size());
                            }
                        } else {
                            activity.showToast(StringRes.miyun_classify_move_fail);
                        }
                        // Reached on both success and failure, so loading is hidden and the tool
                        // view is closed either way.
                        view.showLoading(false);
                        view.showToolView(false, null);
                    }
                });
    }
}
