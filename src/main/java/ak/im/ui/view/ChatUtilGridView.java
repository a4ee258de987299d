/*
 * Shows a four-column RecyclerView grid of chat action buttons and runs the action for the tapped
 * one. The constructor fills opMap, the catalog of every op key this view can show. The inner
 * OpAdapter keeps the subset currently offered and a filtered list built from it, and switches to
 * mimoList when mimo mode is on. Callers must call prepare to supply the host activity, target and
 * extra before taps do anything. Each tap passes through onOpClicked's guards and then dispatches
 * on the op's key to calls, pickers, web pages or other activities. Event bus registration follows
 * window attachment, so AllowStateEvent can add or remove the send-file button only while the view
 * is in a window.
 */
package ak.im.ui.view;

import ak.application.AKApplication;
import ak.im.module.User;
import ak.im.modules.redpacket.SendRedPackageActivity;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.GroupVoteActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.SignDetailActivity;
import ak.view.AKeyDialog;
import im.utils.AkeyChatUtils;
import im.utils.CallHelper;
import im.utils.ClickUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;

import aidl.ConnectionService;
import app.event.AllowStateEvent;
import app.event.GenericEvent;
import event.ToastEventFactory;
import app.ids.AppContextHolder;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;
import kotlin.Unit;
import flavor.FlavorUtils;
import app.rx.RxObserver;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatUtilGridView extends RecyclerView {
    private String TAG = ChatUtilGridView.class.getSimpleName();
    /**
     * Op keys also serve as SparseArray keys, so in normal mode the grid lists ops in ascending
     * key order, not the order they were added; for example audio call (1) comes before send file
     * (17), and group sign (65) comes before send picture (81).
     */
    public static int OP_AUDIO_CALL = 1;
    public static int OP_VIDEO_CALL = 2;
    public static int OP_SEND_FILE = 17;
    public static int OP_SEND_CARD = 18;
    public static int OP_UNSTABLE_CHAT = 19;
    public static int OP_GROUP_VOTE = 49;
    public static int OP_GROUP_REVIEW = 50;
    public static int OP_GROUP_SIGN = 65;
    public static int OP_SEND_PICTURE = 81;
    public static int OP_ZM_REPORT = 113;
    public static int OP_ZM_LOG = 114;
    private boolean isGroup = false;
    /**
     * hasOp checks membership here, so refreshOps, addSomeOP and clicks reject any key the
     * constructor did not put in; the capacity of 8 is only an initial size.
     */
    private SparseArray<OpItem> opMap = new SparseArray<>(8);
    private OpAdapter adapter;
    private LayoutInflater inflater;
    private IBaseActivity host;
    private String targetId;
    /**
     * Controls whether send file may appear; rebuildList leaves key 17 out while this is false,
     * and AllowStateEvent and prepare change it.
     */
    private boolean allowed;
    /**
     * Read once at construction; while it is false, rebuildList drops key 115 from the displayed
     * list.
     */
    private boolean supportRedPacket;
    private Context context;
    /**
     * Passed through to the report, log and key 115 pages; the value "unstable" exempts a tap from
     * the security-mode check in onOpClicked.
     */
    private String extra;
    /**
     * Required by the unstable chat op; if it is null, a tap logs a warning and returns.
     */
    private ConnectionService connectionService;

    private boolean chatAllowRedPacket;


    public ChatUtilGridView(Context context) {
        this(context, null);
    }

    public ChatUtilGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatUtilGridView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The catalog is filled only when AppContextHolder.get() is non-null; otherwise opMap
        // stays empty and hasOp is false for every key.
        if (AppContextHolder.get() != null) {
            opMap.put(OP_AUDIO_CALL, new OpItem(DrawableRes.chat_voice_call, StringRes.voice_call, OP_AUDIO_CALL));
            int videoCall = StringRes.video_call;
            // The "brit" flavor changes only the video call label; the icon and key stay the same.
            if (FlavorUtils.isFlavor("brit"))
                videoCall = StringRes.video_call_brit;
            opMap.put(OP_VIDEO_CALL, new OpItem(DrawableRes.ic_chat_util_video_call, videoCall, OP_VIDEO_CALL));
            opMap.put(OP_SEND_FILE, new OpItem(DrawableRes.chat_send_file, StringRes.send_file, OP_SEND_FILE));
            opMap.put(OP_SEND_CARD, new OpItem(DrawableRes.chat_send_vcard, StringRes.send_card, OP_SEND_CARD));
            opMap.put(OP_SEND_PICTURE, new OpItem(DrawableRes.word_picture, StringRes.send_word_picture, OP_SEND_PICTURE));
            opMap.put(OP_GROUP_VOTE, new OpItem(DrawableRes.ic_group_vote, StringRes.group_vote, OP_GROUP_VOTE));
            // When this entry is skipped, key 19 is absent from the catalog, so refreshOps and
            // addSomeOP reject it and log a warning.
            if (!FlavorUtils.CantShowUnstable()) {
                opMap.put(OP_UNSTABLE_CHAT, new OpItem(DrawableRes.unstable_chat, StringRes.unstable_chat, OP_UNSTABLE_CHAT));
            }
            opMap.put(OP_GROUP_REVIEW, new OpItem(DrawableRes.group_review, StringRes.group_review, OP_GROUP_REVIEW));
            opMap.put(OP_ZM_REPORT, new OpItem(DrawableRes.ic_zm_chat_new_report, StringRes.zm_new_report, OP_ZM_REPORT));
            opMap.put(OP_ZM_LOG, new OpItem(DrawableRes.ic_zm_chat_log, StringRes.zm_log, OP_ZM_LOG));
            opMap.put(OP_GROUP_SIGN, new OpItem(DrawableRes.sign_icon, StringRes.group_sign, OP_GROUP_SIGN));
        }
        // allowed and supportRedPacket must be set before setupAdapter, because OpAdapter's
        // constructor runs initOps and rebuildList, which read both; setting allowed to true makes
        // send file part of the first grid.
        allowed = true;
        supportRedPacket = AppConfigManager.getInstance().isSupportRedPacket();
        chatAllowRedPacket = false;
        this.context = context;
        // Runs last because it needs context for the GridLayoutManager and the inflater.
        setupAdapter();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AllowStateEvent event) {
        if (allowed = event.getAllow()) {
            if (adapter.ops.get(OP_SEND_FILE) == null) {
                adapter.ops.put(OP_SEND_FILE, opMap.get(OP_SEND_FILE));
                adapter.rebuildList();
                adapter.notifyDataSetChanged();
            }
        } else {
            if (adapter.ops.get(OP_SEND_FILE) != null) {
                adapter.ops.remove(OP_SEND_FILE);
                adapter.rebuildList();
                adapter.notifyDataSetChanged();
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GenericEvent eventMsg) {

    }

    /**
     * Affects only the audio call label in onBindViewHolder; click dispatch tells group chats
     * apart by activity type.
     */
    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach keeps the pairs balanced across
        // repeated attach and detach cycles.
        EventBusUtils.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusUtils.unregister(this);
    }


    /**
     * mimoList starts as an empty ArrayList, so mimo mode shows zero items until it is set; the
     * click listener stored here is attached to every item's root view during binding.
     */
    private void setupAdapter() {
        adapter = new OpAdapter();
        setLayoutManager(new GridLayoutManager(context, 4));
        setAdapter(adapter);
        List<OpItem> list = new ArrayList<>();
        adapter.initMimoList(list);
        adapter.clickListener = this::onOpItemClick;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Must be called before taps are handled, because onOpClicked returns early while host is
     * null. The XOR is true only when isAllowed differs from the current value, so a rebuild
     * happens only on a real change. This only filters ops already in the adapter's set and never
     * adds send file to it.
     */
    public void prepare(IBaseActivity activity, String target, String extra, boolean isAllowed) {
        this.host = activity;
        targetId = target;
        this.extra = extra;
        if (adapter != null && this.allowed ^ isAllowed) {
            this.allowed = isAllowed;
            adapter.rebuildList();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the offered ops with the given keys; see OpAdapter.refreshOps.
     */
    public void refreshOP(ArrayList<Integer> ops) {
        adapter.refreshOps(ops);
    }

    public void setChatAllowRedPacket(boolean chatAllowRedPacket) {
        this.chatAllowRedPacket = chatAllowRedPacket;
    }

    public void setConnectionService(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    /**
     * Adds keys to the ops already shown and keeps the existing ones.
     */
    public void addSomeOP(ArrayList<Integer> ops) {
        adapter.addSomeOP(ops);
    }

    public void addSomeOP(SparseIntArray ops) {
        adapter.addSomeOP(ops);
    }

    /**
     * filterOps removes entries from the adapter's mimoList itself, so repeated calls can only
     * shrink that list and never restore removed entries.
     */
    public void showMimoTalkOp() {
        adapter.setMimoList(filterOps(adapter.getMimoList()));
        adapter.swtichToMimoTalkMode();
    }

    /**
     * opList is shown again as it was; mimoList is kept for a later switch back.
     */
    public void showNormalOp() {
        adapter.swtichToNormalMode();
    }

    /**
     * Deletes through the iterator so the list can change during traversal, and returns the same
     * list instance, which must therefore support remove.
     */
    private List<OpItem> filterOps(List<OpItem> ops) {
        User user = UserManager.getInstance().getUserInfoByName(targetId);
        Iterator<OpItem> iterator = ops.iterator();
        while (iterator.hasNext()) {
            OpItem opItem = iterator.next();
            if (hasMissingUserField(user, opItem.key)) {
                iterator.remove();
            }
        }
        return ops;
    }

    /**
     * Each key from 129 to 134 maps to one contact field of the user, and returns true when that
     * field is null or empty; for example key 130 with an empty phone gets removed. Any other key
     * returns false and the item stays.
     */
    private boolean hasMissingUserField(User user, int key) {
        switch (key) {
            case 129:
                return TextUtils.isEmpty(user.getWeChatNick());
            case 130:
                return TextUtils.isEmpty(user.getPhone());
            case 131:
                return TextUtils.isEmpty(user.getEmailAddress());
            case 132:
                return TextUtils.isEmpty(user.getThurayaId());
            case 133:
                return TextUtils.isEmpty(user.getBdsId());
            case 134:
                return TextUtils.isEmpty(user.getWhatsAppId());
        }
        return false;
    }

    private boolean hasOp(int op) {
        return opMap.get(op) != null;
    }

    /**
     * ops is the offered set keyed by op key, which prevents duplicates, and opList is the
     * displayed list derived from it. Every change to ops must be followed by rebuildList and
     * notifyDataSetChanged, or the grid shows stale items. In mimo mode, mimoList is displayed
     * instead of opList.
     */
    private class OpAdapter extends RecyclerView.Adapter<OpViewHolder> {
        private SparseArray<OpItem> ops;
        private List<OpItem> opList;
        private List<OpItem> mimoList;
        private View.OnClickListener clickListener;
        private boolean mimoMode = false;


        /**
         * An exception during setup is printed and swallowed rather than failing the view's
         * construction; getItemCount treats a null list as zero items.
         */
        public OpAdapter() {
            try {
                initOps();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Clears and reuses the existing list instance and walks ops in ascending key order. Send
         * file is skipped unless allowed, and key 115 is skipped unless supportRedPacket. Example:
         * ops {1, 17, 115} with both flags false gives opList [1].
         */
        private void rebuildList() {
            if (opList == null) {
                opList = new ArrayList<>();
            } else {
                opList.clear();
            }
            for (int i = 0; i < ops.size(); i++) {
                int key = ops.keyAt(i);
                OpItem opItem = ops.get(key);
                if (allowed || OP_SEND_FILE != opItem.key) {
                    if (supportRedPacket || 115 != opItem.key) {
                        opList.add(opItem);
                    }

                }
            }
        }

        /**
         * Discards every previously offered op and keeps only send file, and only when allowed is
         * true.
         */
        private void initOps() {
            ops = new SparseArray<>(8);
            if (allowed) {
                ops.put(OP_SEND_FILE, opMap.get(OP_SEND_FILE));
            }
            rebuildList();
        }

        /**
         * A null argument leaves the grid untouched with no notify. Otherwise the set is reset by
         * initOps and each known key is added; unknown keys are logged and skipped, and a repeated
         * key overwrites the same slot. Example: [1, 999] with allowed true gives {1, 17} plus a
         * warning for 999. The notify always runs, because initOps already rebuilt the list even
         * when no key was valid.
         */
        private void refreshOps(ArrayList<Integer> newOps) {
            if (newOps == null) {
                return;
            }
            int addSize = newOps.size();
            initOps();
            boolean isOpChange = false;
            for (int i = 0; i < addSize; i++) {
                Integer opKey = newOps.get(i);
                if (hasOp(opKey)) {
                    ops.put(opKey, opMap.get(opKey));
                    isOpChange = true;
                } else {
                    Log.w(TAG, "your op key is illegal pls check it");
                }
            }
            if (isOpChange) {
                rebuildList();
            }
            notifyDataSetChanged();
        }

        /**
         * The array's values are the op keys; its own keys only set the iteration order. Keys
         * already offered and keys unknown to the catalog get the same warning, and a notify
         * happens only when something was added.
         */
        public void addSomeOP(SparseIntArray newOps) {
            if (newOps == null) {
                return;
            }
            int addSize = newOps.size();
            boolean isOpChange = false;
            for (int i = 0; i < addSize; i++) {
                int key = newOps.keyAt(i);
                int opKey = newOps.get(key);
                if (hasOp(opKey) && ops.get(opKey) == null) {
                    ops.put(opKey, opMap.get(opKey));
                    isOpChange = true;
                } else {
                    Log.w(TAG, "your op key is illegal pls check it");
                }
            }
            if (isOpChange) {
                rebuildList();
                notifyDataSetChanged();
            }
        }

        /**
         * A key that appears twice in the input is added once; its second occurrence finds the key
         * already present and logs the warning.
         */
        public void addSomeOP(ArrayList<Integer> newOps) {
            if (newOps == null) {
                return;
            }
            int addSize = newOps.size();
            boolean isOpChange = false;
            for (int i = 0; i < addSize; i++) {
                Integer opKey = newOps.get(i);
                if (hasOp(opKey) && ops.get(opKey) == null) {
                    ops.put(opKey, opMap.get(opKey));
                    isOpChange = true;
                } else {
                    Log.w(TAG, "your op key is illegal pls check it");
                }
            }
            if (isOpChange) {
                rebuildList();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            // The count must come from the same list that onBindViewHolder reads for the current
            // mode, or positions would go out of range.
            if (mimoMode) {
                return mimoList != null ? mimoList.size() : 0;
            } else {
                return opList != null ? opList.size() : 0;
            }
        }

        public List<OpItem> getMimoList() {
            return mimoList;
        }

        /**
         * Both setters only swap the reference and do not notify; showMimoTalkOp triggers the
         * refresh through swtichToMimoTalkMode.
         */
        public void initMimoList(List<OpItem> mimoList) {
            this.mimoList = mimoList;
        }

        public void setMimoList(List<OpItem> mimoList) {
            this.mimoList = mimoList;
        }

        public void swtichToMimoTalkMode() {
            this.mimoMode = true;
            // A full refresh is needed because the item source changes from one list to the other.
            notifyDataSetChanged();
        }

        public void swtichToNormalMode() {
            this.mimoMode = false;
            notifyDataSetChanged();
        }


        @Override
        public OpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            return new OpViewHolder(inflater.inflate(LayoutRes.chat_uitl_op_item, parent, false));
        }

        @Override
        public void onBindViewHolder(OpViewHolder holder, int position) {
            OpItem opItem;
            if (mimoMode) {
                opItem = mimoList.get(position);
            } else {
                opItem = opList.get(position);
            }

            // In a group, the audio call button is labeled audio_conf; the context check guards
            // the string lookup.
            if (opItem.key == OP_AUDIO_CALL && isGroup && null != context) {
                holder.tvLabel.setText(context.getString(StringRes.audio_conf));
            } else {
                holder.tvLabel.setText(opItem.textRes);
            }

            // The OpItem is stored as the tag so that the single shared listener can tell which op
            // was tapped.
            holder.root.setTag(opItem);
            holder.root.setOnClickListener(clickListener);
            holder.ivIcon.setImageResource(opItem.iconRes);
        }
    }

    private class OpViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivIcon;
        private TextView tvLabel;
        private View root;

        private OpViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            tvLabel = (TextView) itemView.findViewById(ViewIds.tv_chat_op);
            ivIcon = (ImageView) itemView.findViewById(ViewIds.iv_chat_op);
        }
    }

    private void onOpItemClick(View v) {
        // Recovers the item from the tag set in onBindViewHolder.
        OpItem item = (OpItem) v.getTag();
        onOpClicked(item);
    }

    private void onOpClicked(OpItem item) {
        // The guards run in order: connectivity (send file skips this so it works offline), host
        // set by prepare, key present in the catalog, then the security-mode gate, which the
        // target per isAKeyAssistant or an extra of "unstable" bypasses.
        if (OP_SEND_FILE != item.key
                && !AkeyChatUtils.checkIsConnected()) {
            return;
        }
        if (host == null) {
            Log.w(TAG, "you should let this view can find a activity which it attached");
            return;
        }
        if (!hasOp(item.key)) {
            Log.w(TAG, "illegal key do not handle it ");
            return;
        }
        Log.i(TAG, "click unit:" + item.key);
        if (!AKeyManager.isSecurity() && !AkeyChatUtils.isAKeyAssistant(this.targetId)
                && !"unstable".equals(extra)) {
            Log.w(TAG, "normal mode ,forbidden send msg");
            host.showToast(context.getString(StringRes.no_sec_mode_forbidden_send_msg));
            return;
        }
        // The activity's type picks the variant of several ops below.
        final Activity activity = host.getActivity();
        if (OP_VIDEO_CALL == item.key) {
            boolean audioPermission = AkeyChatUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO);
            boolean cameraPermission = AkeyChatUtils.judgeThePermission(Manifest.permission.CAMERA);

            // With both permissions held, the call starts at once. Otherwise, if the audio
            // rationale handler returns true, both permissions are requested and
            // handleAudioPermission runs; failing that, the camera handler is tried and
            // handleVideoPermission runs. If both return false, nothing happens.
            if (audioPermission && cameraPermission) {
                // The last prepareAVCall argument is true only inside a ChatActivity.
                if (FlavorUtils.isFlavor("brit"))
                    AkeyChatUtils.delBritVideoMeeting(getContext());
                else
                    AkeyChatUtils.prepareAVCall(activity, targetId, true, (activity instanceof ChatActivity));

            } else {
                if (AkeyChatUtils.handlePermissionDenied(host,
                        host.getContext().getString(StringRes.boxtalk_request_audio, AKApplication.getAppName()),
                        Manifest.permission.RECORD_AUDIO, true)) {

                    host.getRxPermissions().request(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                            .subscribe(granted -> handleAudioPermission(activity, granted));

                } else {
                    if (AkeyChatUtils.handlePermissionDenied(host,
                            host.getContext().getString(StringRes.boxtalk_request_camera, AKApplication.getAppName()),
                            Manifest.permission.CAMERA, true))

                        host.getRxPermissions()
                                .request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                                .subscribe(granted -> handleVideoPermission(activity, granted));
                }
            }
        } else if (OP_AUDIO_CALL == item.key) {
            // The name shown is the second '#'-separated segment, so "a#b#c" gives "b"; the
            // dialog's confirm button only dismisses it and no call is made.
            if (targetId.contains("#")) {
                String name = targetId.split("#")[1];
                host.showAlertDialog(host.getContext().getString(StringRes.box_content_21, name),
                        host.getContext().getString(StringRes.confirm),
                        this::onAlertConfirm,
                        true);

            } else if (activity instanceof GroupChatActivity) {
                // In groups, the backend permission check comes first and its result goes to
                // handleAudioPermissionAndCall.
                AkeyChatUtils.checkBackendPermission(host.getActivity(), this, granted -> handleAudioPermissionAndCall(activity, granted));

            } else {
                // Calls to the assistant target or to the user's own username are refused with a
                // toast.
                if (AkeyChatUtils.isAKeyAssistant(targetId)
                        || AppConfigManager.getInstance().getUsername().equals(targetId)) {
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(context.getString(StringRes.call_customerservice_hint)));
                    return;
                }
                // Stops a rapid second tap from starting a second permission check and call.
                if (!ClickUtils.isFastDoubleClick()) {
                    AkeyChatUtils.checkBackendPermission(host.getActivity(), this, this::callUser);
                }
            }
        } else if (OP_SEND_CARD == item.key) {
            // Every branch opens RecentChatListActivity with the same purpose and request code 26,
            // so the result returns to the host activity; only the group branch passes the group
            // name under "ucg-n".
            if (activity instanceof GroupChatActivity) {
                String gName = targetId;
                Intent goIntent = new Intent();
                goIntent.setClass(activity, RecentChatListActivity.class);
                goIntent.putExtra("purpose", "select_a_target_send_card");
                goIntent.putExtra("ucg-n", gName);
                activity.startActivityForResult(goIntent, 26);
            } else if (activity instanceof NewBroadcastActivity) {
                Intent goIntent = new Intent();
                goIntent.setClass(host.getContext(), RecentChatListActivity.class);
                goIntent.putExtra("purpose", "select_a_target_send_card");
                activity.startActivityForResult(goIntent, 26);
            } else {
                // For the assistant target, a toast naming it is shown instead of the picker.
                if (AkeyChatUtils.isAKeyAssistant(targetId)) {
                    User tmp = UserManager.getInstance().getUserInfoByName(targetId);
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(String.format(context.getString(StringRes.card_customerservice_hint), tmp.getDisplayName())));
                    return;
                }
                Intent goIntent = new Intent();
                goIntent.setClass(host.getContext(), RecentChatListActivity.class);
                goIntent.putExtra("purpose", "select_a_target_send_card");
                activity.startActivityForResult(goIntent, 26);
            }
        } else if (OP_SEND_FILE == item.key) {
            AkeyChatUtils.handleFileSendAction(host, targetId);
        } else if (OP_GROUP_VOTE == item.key) {
            Intent i = new Intent(host.getContext(), GroupVoteActivity.class);
            i.putExtra("aim_group", targetId);
            activity.startActivity(i);
        } else if (OP_UNSTABLE_CHAT == item.key) {
            if (connectionService == null) {
                Log.w(TAG, "service is null");
                return;
            }
            final User user = UserManager.getInstance().getUserInfoByName(targetId);

            // When user is null the check is skipped and createUnstableChat still receives the
            // null user.
            if (null != user) {
                // A name that isContainsSplicer accepts, on a server reported offline, gets a
                // dialog showing that server's id and no chat is created.
                if (StringUtils.isContainsSplicer(user.getName()) && !AppConfigManager.getInstance().isOnlineBoxByJid(user.getJID())) {
                    host.showAlertDialog(host.getContext().getString(StringRes.box_content_63, AppConfigManager.getInstance().getServerIdByJid(user.getJID())),
                            host.getContext().getString(StringRes.know),
                            this::onAlertCancel,
                            true);
                    return;
                }
            }

            UnstableChatManager.getIntance().createUnstableChat(user, activity, connectionService);
        } else if (OP_GROUP_REVIEW == item.key) {
            AkeyChatUtils.startGroupReviewActivity(host, targetId);
        } else if (OP_ZM_REPORT == item.key) {
            // The report and log ops open web pages whose URLs are built from
            // AKApplication.baseUrl plus a fixed path, and pass the target and extra along.
            AkeyChatUtils.startZMWebActivity(AKApplication.baseUrl + "/message/report/index", host.getActivity(), targetId, extra);
        } else if (OP_ZM_LOG == item.key) {
            AkeyChatUtils.startZMWebActivity(AKApplication.baseUrl + "/message/duty-log/index", host.getActivity(), targetId, extra);
        } else if ((item.key & 0x80) != 0x80) {
            // keys with the 0x80 bit set are not handled here
            if (item.key == 115) {
                // Among keys without that bit, only 115 and group sign act here; others, such as
                // send picture (81), take no action.
                SendRedPackageActivity.start(host, targetId, extra);
            } else if (item.key == OP_GROUP_SIGN) {
                // The sign screen receives the current user's name and the group's simple name.
                final Intent intent = new Intent(host.getContext(), SignDetailActivity.class);
                User user = UserManager.getInstance().getUserMe();
                intent.putExtra("name", user.getName());
                intent.putExtra("groupName", GroupManager.getInstance().getSimpleNameByGroupname(targetId));
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Both alert callbacks only dismiss the host's dialog.
     */
    private void onAlertConfirm(View view) {
        host.dismissAlertDialog();
    }

    private void onAlertCancel(View view) {
        host.dismissAlertDialog();
    }

    /**
     * Returns Unit (here null) because it is passed where a Kotlin function is expected. The
     * dialog kept as this view's tag under tv_approval_key is dismissed only when granted. The
     * microphone check below runs whatever granted is: with the permission held an audio-only call
     * starts, and otherwise, if the rationale handler allows it, the permission is requested.
     */
    private Unit handleAudioPermissionAndCall(final Activity activity, final Boolean granted) {
        if (granted) {
            ((AKeyDialog) this.getTag(ViewIds.tv_approval_key)).dismiss();
        }
        boolean hintitout = AkeyChatUtils.handlePermissionDenied(host,
                host.getContext().getString(StringRes.boxtalk_request_audio, AKApplication.getAppName()),
                Manifest.permission.RECORD_AUDIO, true);
        if (AkeyChatUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO)) {
            AkeyChatUtils.prepareAVCall(activity, targetId, false, false);
        } else {
            if (hintitout)
                host.getRxPermissions()
                        .request(Manifest.permission.RECORD_AUDIO)
                        .subscribe(new RxObserver<Boolean>() {
                            @Override
                            public void onNext(Boolean granted) {
                                if (granted) {
                                    AkeyChatUtils.prepareAVCall(activity, targetId, false, false);
                                } else {
                                    // Stores false under the permission's name in the MMKV store
                                    // when the request is denied.
                                    AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO, false);
                                }
                            }
                        });
        }
        return null;
    }

    /**
     * Dismisses the tagged dialog on grant, then looks up the target user and makes the call
     * through CallHelper with 1 as its third argument; the call is attempted even when granted is
     * false.
     */
    private Unit callUser(final Boolean granted) {
        if (granted) {
            ((AKeyDialog) this.getTag(ViewIds.tv_approval_key)).dismiss();
        }
        User user = UserManager.getInstance().getUserInfoByName(targetId);
        new CallHelper(host, user, 1).makeCall();
        return null;
    }

    /**
     * Holds an op's icon and label resource ids and its key; the key links the item to the catalog
     * and to click dispatch.
     */
    public static class OpItem {

        public OpItem(int iconRes, int textRes, int key) {
            this.iconRes = iconRes;
            this.textRes = textRes;
            this.key = key;
        }

        public int iconRes;
        public int textRes;
        public int key;
    }

    /**
     * On grant, starts the video call the same way as the direct path. On denial, stores false
     * only for each permission still missing, so audio held and camera denied records only the
     * camera flag.
     */
    private void handleAudioPermission(Activity activity, Boolean granted) throws Exception {
        if (granted) {
            if (FlavorUtils.isFlavor("brit"))
                AkeyChatUtils.delBritVideoMeeting(getContext());
            else
                AkeyChatUtils.prepareAVCall(activity, targetId, true, (activity instanceof ChatActivity));
        } else {
            if (!AkeyChatUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO)) {
                AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO, false);
            }
            if (!AkeyChatUtils.judgeThePermission(Manifest.permission.CAMERA)) {
                AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
            }
        }
    }

    /**
     * On denial, only the camera flag is stored, whatever the microphone permission's state.
     */
    private void handleVideoPermission(Activity activity, Boolean granted) throws Exception {
        if (granted) {
            if (FlavorUtils.isFlavor("brit"))
                AkeyChatUtils.delBritVideoMeeting(getContext());
            else
                AkeyChatUtils.prepareAVCall(activity, targetId, true, (activity instanceof ChatActivity));
        } else {
            AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
        }
    }
}
