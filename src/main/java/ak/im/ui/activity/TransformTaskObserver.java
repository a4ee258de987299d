package ak.im.ui.activity;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import im.utils.Log;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.rx.RxObserver;
import callback.ForwardResult;

/**
 * Takes one recovered forward task of MainActivity.recoverSingleTransform: recoverTransformTask's
 * {old messages, participants by index, task name}, or a one-slot array when nothing of the task
 * is left. The messages (from the participant at index 0) are forwarded again to the other
 * participants; then the task before it in keys follows, and after the first one the stored
 * table is cleared.
 */
final class TransformTaskObserver extends RxObserver<Object[]> {
    private static final String TAG = "TransformTaskObserver";

    private final MainActivity activity;
    private final int index;
    private final JSONObject json;
    private final ArrayList<String> keys;

    TransformTaskObserver(MainActivity activity, int index, JSONObject json, ArrayList<String> keys) {
        this.activity = activity;
        this.index = index;
        this.json = json;
        this.keys = keys;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onNext(Object[] result) {
        if (result.length < 3 || result[0] == null || result[1] == null) {
            next();
            return;
        }
        List<ChatMessage> messages = (List<ChatMessage>) result[0];
        List<Object> participants = (List<Object>) result[1];
        ArrayList<Object> targets = new ArrayList<>();
        for (int i = 1; i < participants.size(); i++) {
            if (participants.get(i) != null) {
                targets.add(participants.get(i));
            }
        }
        if (targets.isEmpty()) {
            next();
            return;
        }
        Log.i(TAG, "forward again task " + result[2] + ":" + messages.size() + " messages to " + targets.size());
        MessageManager.getInstance().newTransform(activity, messages, null, new ForwardResult() {
            @Override
            public void onSuccess() {
                activity.runOnUiThread(TransformTaskObserver.this::next);
            }

            @Override
            public void onFailed() {
                Log.w(TAG, "forward again failed:" + result[2]);
                activity.runOnUiThread(TransformTaskObserver.this::next);
            }
        }, targets, targets.size() > 1);
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        next();
    }

    /** The task before this one, or, after the first, an empty table. */
    private void next() {
        if (index > 0) {
            activity.recoverSingleTransform(json, keys, index - 1);
        } else {
            AppConfigManager.getInstance().getMMKV().putString(AppConfigManager.getInstance().transFormTableKey(), "");
        }
    }
}
