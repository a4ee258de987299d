package presenter;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.Group;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SignManager;
import ak.im.ui.activity.IBaseActivity;
import callback.ChatViewCallback;
import im.utils.AkeyChatUtils;
import im.utils.StringUtils;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The message pool of a group chat: besides the rows, the blackboard (the latest message that
 * @s this account or was marked for attention), the view of only the special-attention members'
 * messages or only one member's, and the daily automatic sign-in.
 */
public class GroupMessagePresenter extends ChatMessagePool {
    private final ChatViewCallback view;
    private final Activity activity;
    private final Group group;
    /** The screen's query thread (set by the screen), that the chat's pages are read on. */
    public Handler lastQuery;
    private boolean specialAttentionOnly;
    private String onlyFrom;
    private List<ChatItemPosition> lastRows = new ArrayList<>();

    private static final class ChatItemPosition {
        final String uniqueId;
        final int row;

        ChatItemPosition(String uniqueId, int row) {
            this.uniqueId = uniqueId;
            this.row = row;
        }
    }

    public GroupMessagePresenter(ChatViewCallback view, Activity activity, IBaseActivity iBase, Group group) {
        super(view, iBase, group.getName(), "group");
        this.view = view;
        this.activity = activity;
        this.group = group;
    }

    @Override
    protected Handler queryHandler() {
        return lastQuery;
    }

    @Override
    protected void inflateRows(List<ChatMessageItem> rows) {
        List<ChatItemPosition> positions = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (!"time".equals(rows.get(i).getType())) {
                positions.add(new ChatItemPosition(rows.get(i).getValue().getUniqueId(), i));
            }
        }
        lastRows = positions;
        super.inflateRows(rows);
    }

    @Override
    protected List<ChatMessage> visibleMessages() {
        if (!specialAttentionOnly && onlyFrom == null) {
            return pool;
        }
        JSONArray attention = group.getmAttentionList();
        List<ChatMessage> shown = new ArrayList<>();
        for (ChatMessage m : pool) {
            String sender = StringUtils.getUserNameByJid(m.getFrom());
            boolean keep = onlyFrom != null ? onlyFrom.equals(sender)
                    : attention != null && sender != null && attention.contains(sender);
            if (keep) {
                shown.add(m);
            }
        }
        return shown;
    }

    /** "spec_attn_on": the list shows only the messages of the members one pays special attention to. */
    public void setmSpecialAttentionSwitch(String state) {
        specialAttentionOnly = "spec_attn_on".equals(state);
        displayAllMessageInPool();
    }

    /** Only the messages of the sender of the message (by its unique id); null shows all again. */
    public void setOnlyWatchSomebody(String uniqueId) {
        ChatMessage m = uniqueId == null ? null : getOneMessageByUid(uniqueId);
        onlyFrom = m == null ? null : StringUtils.getUserNameByJid(m.getFrom());
        displayAllMessageInPool();
    }

    private boolean concernsMe(ChatMessage m) {
        if ("attention".equals(m.getmAttention())) {
            return true;
        }
        JSONArray at = m.getmBeAtJidsList();
        String me = AppConfigManager.getInstance().getUsername();
        if (at == null || me == null) {
            return false;
        }
        for (Object jid : at) {
            String name = StringUtils.getUserNameByJid(String.valueOf(jid));
            if (me.equals(name) || "all".equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the latest message that @s this account, or that was marked for attention, on the
     * blackboard; clears it when there is none ({@code refresh}: the pool was just reloaded).
     */
    public void checkAtMessage(Boolean refresh) {
        for (int i = pool.size() - 1; i >= 0; i--) {
            ChatMessage m = pool.get(i);
            if (concernsMe(m)) {
                view.generateAtTextView(m);
                return;
            }
        }
        view.clearAtMessageHint();
    }

    /** A message (by sequence number) was marked for attention, or no longer is. */
    public void modifyAttentionMsg(long seqNo, String with, boolean attention) {
        for (ChatMessage m : pool) {
            if (m.getmSeqNO() != null && m.getmSeqNO() == seqNo && (with == null || with.equals(m.getWith()))) {
                m.setmAttention(attention ? "attention" : null);
                Observable.fromCallable(() -> MessageManager.getInstance().saveIMMessageWithoutSession(m))
                        .subscribeOn(Schedulers.io()).subscribe(id -> { }, AkeyChatUtils::logException);
                for (ChatItemPosition p : lastRows) {
                    if (p.uniqueId != null && p.uniqueId.equals(m.getUniqueId())) {
                        view.updateUIAttentionAfterModifiedIt(p.row);
                    }
                }
                checkAtMessage(Boolean.FALSE);
                return;
            }
        }
    }

    /** Signs in to the group for today (the group has automatic sign-in on). */
    public void autoSign() {
        String simpleName = group.getSimpleName();
        if (TextUtils.isEmpty(simpleName)) {
            return;
        }
        Observable.fromCallable(() -> {
            com.asim.protobuf.Akeychat.MucSignInResponse r = SignManager.getInstance().signIn(simpleName, true);
            return r != null && r.getResult().getReturnCode() == 0;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> {
                    if (ok && activity != null && !activity.isFinishing()) {
                        view.showToast(ak.im.R.string.utils_signed_in);
                    }
                }, AkeyChatUtils::logException);
    }
}
