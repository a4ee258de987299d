package listener;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A click on a part of a message row (avatar, audio, file ...), made with the screen's context.
 * The message list registers it as the touch listener of the same view too; touches pass on, and
 * tell whether the click ends a long press (whose menu has already been shown).
 */
public abstract class MessageClickListener implements View.OnClickListener, View.OnTouchListener {

    protected final Context context;

    public MessageClickListener(Context context) {
        this.context = context;
    }

    private long downTime;
    private long pressTime;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downTime = event.getEventTime();
            pressTime = 0;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            pressTime = event.getEventTime() - downTime;
        }
        return false;
    }

    /** True when the click ends a press held past the long-press timeout. */
    protected boolean isIgnoreClick() {
        return pressTime >= ViewConfiguration.getLongPressTimeout();
    }
}
