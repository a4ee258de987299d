package listener;

import android.view.View;

import im.utils.ClickUtils;

/** A click listener that drops a second tap that comes right after the first. */
public abstract class NoDoubleClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
        if (!ClickUtils.isFastDoubleClick()) {
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
