/*
 * Shows a full-screen, swipeable gallery of a chat's image messages and opens it on the tapped
 * one. onCreate builds the id list from the intent extras, and the pager adapter turns each id
 * into a message only when its page is created, then loads that message's image path with Glide. A
 * page counter follows the selected page, and tapping any image closes the screen.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ak.im.R;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UnstableChatManager;

/**
 * The gallery of a chat's images: "message.im.key" lists the unique ids of every image message
 * of the chat, "message.im.key.count" is the tapped message (it opens on that page), and
 * "unstable_chat" says the messages live in the unstable chat rather than in the database.
 */
public class ChatImagePreviewActivity extends SimpleScreenActivity {
    private final ArrayList<String> ids = new ArrayList<>();
    private boolean unstable;
    private TextView indexView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before the layout is set, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_chat_image_preview);
        ArrayList<String> given = getIntent().getStringArrayListExtra("message.im.key");
        if (given != null) ids.addAll(given);
        unstable = getIntent().getBooleanExtra("unstable_chat", false);
        ChatMessage current = getIntent().getParcelableExtra("message.im.key.count");
        // The tapped message is appended when the list lacks it, so it can still be found. For
        // example, ids [a, b] with tapped c become [a, b, c], and the gallery opens on page 3.
        if (current != null && !ids.contains(current.getUniqueId())) ids.add(current.getUniqueId());
        indexView = findViewById(R.id.chat_image_index);
        ViewPager pager = findViewById(R.id.chat_image_pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // Falls back to page 0 when no tapped message was passed.
        int start = current == null ? 0 : Math.max(0, ids.indexOf(current.getUniqueId()));
        pager.setCurrentItem(start, false);
        // Called directly because onPageSelected does not fire when the pager is already on the
        // start page, as with start 0.
        showIndex(start);
    }

    private void showIndex(int position) {
        // Position is zero-based, so page 0 of 5 shows as 1 and 5.
        indexView.setText(getString(R.string.screens_image_index, position + 1, ids.size()));
    }

    /**
     * Looks in the temporary message store first. Only then does it ask the unstable chat or the
     * message database, as the flag chooses.
     */
    private ChatMessage messageOf(String uniqueId) {
        ChatMessage m = MessageManager.getTmpMsg(uniqueId);
        if (m != null) return m;
        return unstable ? UnstableChatManager.getIntance().getUnstableMessageByUniqueID(uniqueId)
                : MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return ids.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is its ImageView, so identity is enough.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(ChatImagePreviewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(v -> finish());
            String path = ImagePreviewActivity.imagePathOf(messageOf(ids.get(position)));
            // With no path, the page stays blank.
            if (path != null) Glide.with(ChatImagePreviewActivity.this).load(path).into(imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
