package ak.im.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ak.im.module.AKTopic;
import ak.im.module.Emoticon;
import ak.im.sdk.manager.EmoticonManager;
import app.ids.ColorRes;
import app.ids.ViewIds;
import watcher.SimpleTextWatcher;

/**
 * The input bar of the chat screens. It drives the panels under the text input of its screen:
 * the face panel (the user's saved emoticons; a tap on one hands it to the screen), the "+"
 * panel with the chat tools and the voice panel, of which at most one is open; the send button that takes the place of "+" while there is text; the colour of a
 * leading "#topic#"; the small tool bar; a bot's menu; and the input restrictions of a chat
 * (flags as the chat screens build them).
 */
public class FaceRelativeLayout extends RelativeLayout {
    /** Members may only send voice. */
    public static final int FLAG_ONLY_AUDIO = 0x1;
    /** Only the owner may send voice. */
    public static final int FLAG_ONLY_OWNER_VOICE = 0x10;
    /** The member is banned from speaking. */
    public static final int FLAG_BANNED = 0x10000;

    private Activity activity;
    private EditText input;
    private View sendButton;
    private View addMoreButton;
    private View emojiButton;
    private View voiceButton;
    private View faceView;
    private View addMoreView;
    private View voiceView;
    private View smallToolBar;
    private View satelliteBar;
    private LinearLayout menuLayout;
    private TextWatcher sendPlusWatcher;
    private TextWatcher topicWatcher;
    private OnEmoticonClickListener emoticonListener;

    /** What the screen does with a saved emoticon tapped in the face panel (it sends it). */
    public interface OnEmoticonClickListener {
        void onEmoticonClick(Emoticon emoticon);
    }

    public FaceRelativeLayout(Context context) {
        super(context);
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Finds the input views of the screen and wires the panel buttons and the input watchers. */
    public void setActivityContext(Activity activity) {
        this.activity = activity;
        input = activity.findViewById(ViewIds.chat_content);
        sendButton = activity.findViewById(ViewIds.chat_normal_sendbtn);
        addMoreButton = activity.findViewById(ViewIds.chat_add_more_btn);
        emojiButton = activity.findViewById(ViewIds.chat_emoji_btn);
        voiceButton = activity.findViewById(ViewIds.chat_voice_btn);
        faceView = activity.findViewById(ViewIds.ll_facechoose);
        addMoreView = activity.findViewById(ViewIds.ll_add_operation);
        voiceView = activity.findViewById(ViewIds.ll_voice);
        smallToolBar = activity.findViewById(ViewIds.small_tool_bar);
        satelliteBar = activity.findViewById(ViewIds.sat);
        if (emojiButton != null) {
            emojiButton.setOnClickListener(v -> {
                boolean open = !isFaceViewVisible();
                hideAll();
                if (open) {
                    hideKeyboard();
                    showEmoticons();
                    show(faceView, true);
                }
            });
        }
        if (addMoreButton != null) {
            addMoreButton.setOnClickListener(v -> {
                boolean open = !isAddMoreViewVisible();
                hideAll();
                if (open) {
                    hideKeyboard();
                    show(addMoreView, true);
                }
            });
        }
        if (input != null) {
            input.setOnClickListener(v -> hideAll());
            sendPlusWatcher = new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    boolean hasText = s.length() > 0;
                    show(sendButton, hasText);
                    show(addMoreButton, !hasText);
                }
            };
            topicWatcher = new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    for (ForegroundColorSpan span : s.getSpans(0, s.length(), ForegroundColorSpan.class)) {
                        s.removeSpan(span);
                    }
                    String topic = AKTopic.findTopic(s.toString());
                    if (topic != null) {
                        s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorRes.topic_color)),
                                0, topic.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            };
            input.addTextChangedListener(sendPlusWatcher);
            input.addTextChangedListener(topicWatcher);
            sendPlusWatcher.afterTextChanged(input.getText());
        }
    }

    public void setOnEmoticonClickListener(OnEmoticonClickListener listener) {
        emoticonListener = listener;
    }

    /** The face panel's grid (where the screen has one) lists the saved emoticons through EmoticonAdapter. */
    private void showEmoticons() {
        View grid = findInScreen(ViewIds.emoticon_set);
        if (!(grid instanceof GridView)) {
            return;
        }
        List<Emoticon> saved = EmoticonManager.Companion.getInstance().getAllEmoticonFromDB();
        ((GridView) grid).setAdapter(new EmoticonAdapter(saved == null ? new ArrayList<>() : new ArrayList<>(saved), getContext()));
        ((GridView) grid).setOnItemClickListener((parent, view, position, id) -> {
            if (emoticonListener != null) {
                emoticonListener.onEmoticonClick((Emoticon) parent.getItemAtPosition(position));
            }
        });
    }

    public boolean isFaceViewVisible() {
        return isShown(faceView);
    }

    public boolean isAddMoreViewVisible() {
        return isShown(addMoreView);
    }

    public boolean isVoiceViewVisible() {
        return isShown(voiceView);
    }

    public void hideFaceView() {
        show(faceView, false);
    }

    public void hideAddMoreView() {
        show(addMoreView, false);
    }

    public void hideVoiceView() {
        show(voiceView, false);
    }

    /** Opens the voice panel in place of the keyboard and the other panels. */
    public void displayVoiceView() {
        hideAll();
        hideKeyboard();
        show(voiceView, true);
    }

    /** Chats without emoji: the face button and panel go away. */
    public void hideEmotionView() {
        show(emojiButton, false);
        show(faceView, false);
    }

    /** An AI bot chat takes text only: no tools, no "+" and no panels. */
    public void aiBotHide() {
        hideAll();
        show(smallToolBar, false);
        show(addMoreButton, false);
    }

    /** Chats without the "+" panel keep the send button. */
    public void removeSendPlusWatcher() {
        if (input != null && sendPlusWatcher != null) {
            input.removeTextChangedListener(sendPlusWatcher);
        }
        show(sendButton, true);
    }

    public void removeTopicWatcher() {
        if (input != null && topicWatcher != null) {
            input.removeTextChangedListener(topicWatcher);
        }
    }

    /**
     * The burn and no-shot switches of the small tool bar exist for person and group chats;
     * assistant, channel and bot chats take no attachments, so they lose the whole bar.
     */
    public void handleSecondLineToolIcon(String chatType) {
        boolean personal = "single".equals(chatType) || "group".equals(chatType) || "unstable".equals(chatType);
        show(findInScreen(ViewIds.destroy_btn), personal);
        show(findInScreen(ViewIds.iv_noshot), personal);
        boolean tools = !"ak_assistant".equals(chatType) && !"channel".equals(chatType) && !"bot".equals(chatType);
        show(smallToolBar, tools);
    }

    /**
     * Applies the chat's input restrictions: a banned member can neither type nor open the
     * panels, a voice-only chat takes no text from members, and only the owner may record where
     * only the owner's voice is allowed.
     */
    public void refreshInputBar(int flags, boolean isOwnerOrManager, boolean isOwner) {
        boolean banned = (flags & FLAG_BANNED) != 0 && !isOwnerOrManager;
        boolean onlyAudio = (flags & FLAG_ONLY_AUDIO) != 0 && !isOwnerOrManager;
        boolean voiceAllowed = !banned && ((flags & FLAG_ONLY_OWNER_VOICE) == 0 || isOwner);
        if (input != null) {
            input.setEnabled(!banned && !onlyAudio);
        }
        show(addMoreButton, !banned && (input == null || input.length() == 0));
        show(emojiButton, !banned && !onlyAudio);
        show(voiceButton, voiceAllowed);
        if (banned) {
            hideAll();
        } else if (!voiceAllowed) {
            hideVoiceView();
        }
    }

    /** Shows a bot's menu (a JSON list of items, each a name or an object with "name"). */
    public void initMenu(String menu) {
        if (menuLayout == null) {
            menuLayout = new LinearLayout(getContext());
            menuLayout.setOrientation(LinearLayout.HORIZONTAL);
            addView(menuLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        menuLayout.removeAllViews();
        if (TextUtils.isEmpty(menu)) {
            menuLayout.setVisibility(View.GONE);
            return;
        }
        try {
            JSONArray items = new JSONArray(menu);
            for (int i = 0; i < items.length(); i++) {
                Object item = items.get(i);
                String name = item instanceof JSONObject ? ((JSONObject) item).optString("name") : String.valueOf(item);
                TextView button = new TextView(getContext());
                button.setText(name);
                button.setOnClickListener(v -> sendMenuItem(name));
                menuLayout.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        } catch (Exception e) {
            menuLayout.setVisibility(View.GONE);
            return;
        }
        menuLayout.setVisibility(menuLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    public void refreshMenu(String menu) {
        initMenu(menu);
    }

    public void setSatelliteSignalListener(View.OnClickListener listener) {
        setSatelliteListener(0, listener);
    }

    public void setSatelliteInfoListener(View.OnClickListener listener) {
        setSatelliteListener(1, listener);
    }

    public void setSatelliteSendListener(View.OnClickListener listener) {
        setSatelliteListener(2, listener);
    }

    public void setSatelliteAutoSendListener(View.OnClickListener listener) {
        setSatelliteListener(3, listener);
    }

    /** The satellite bar's buttons are, in order: signal, info, send and automatic send. */
    private void setSatelliteListener(int index, View.OnClickListener listener) {
        if (satelliteBar instanceof ViewGroup && ((ViewGroup) satelliteBar).getChildCount() > index) {
            ((ViewGroup) satelliteBar).getChildAt(index).setOnClickListener(listener);
        }
    }

    /** A bot menu item is sent as if typed. */
    private void sendMenuItem(String name) {
        if (input != null && sendButton != null) {
            input.setText(name);
            sendButton.performClick();
        }
    }

    private void hideAll() {
        hideFaceView();
        hideAddMoreView();
        hideVoiceView();
    }

    private void hideKeyboard() {
        if (activity != null && input != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    private View findInScreen(int id) {
        return activity == null ? null : activity.findViewById(id);
    }

    /** The screens differ in which panels they have; a screen without a panel skips it. */
    private static void show(View view, boolean shown) {
        if (view != null) {
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    private static boolean isShown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
