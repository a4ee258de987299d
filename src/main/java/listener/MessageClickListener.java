package listener;

import android.content.Context;
import android.view.View;

/** A click on a part of a message row (avatar, audio, file ...), made with the screen's context. */
public abstract class MessageClickListener implements View.OnClickListener {

    protected final Context context;

    public MessageClickListener(Context context) {
        this.context = context;
    }
}
