package listener;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * A click on a part of a message row (avatar, audio, file ...), made with the screen's context.
 * The message list registers it as the touch listener of the same view too; touches pass on.
 */
public abstract class MessageClickListener implements View.OnClickListener, View.OnTouchListener {

    protected final Context context;

    public MessageClickListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
