package event;

import android.content.Intent;

/**
 * Carries an invite to an unstable chat.
 */
public class UnstableChatIntentEvent {
    public final Intent intent;

    public UnstableChatIntentEvent(Intent intent) {
        this.intent = intent;
    }
}
