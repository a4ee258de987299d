package ak.im.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import ak.im.module.AKTopic;
import ak.im.ui.activity.IBaseActivity;

/**
 * The "#topic#" at the start of a message. A tap opens the chat again showing only that topic:
 * the chat screen reads the topic from the intent's "topic" extra. The chat type is the same
 * screen's, so the intent that opened it is reused.
 */
public class TopicSpan extends ClickableSpan {
    private final AKTopic topic;
    private final IBaseActivity activity;

    public TopicSpan(AKTopic topic, IBaseActivity activity, String chatType) {
        this.topic = topic;
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull View widget) {
        Activity current = activity.getActivity();
        Intent intent = new Intent(current.getIntent());
        intent.putExtra("topic", topic.topic);
        current.startActivity(intent);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // The colour comes from the ForegroundColorSpan laid over the topic; no underline.
        ds.setUnderlineText(false);
    }
}
