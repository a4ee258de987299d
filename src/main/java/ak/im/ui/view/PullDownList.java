package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The chat screens' message list: a RecyclerView that, like a ListView, tells which row is the
 * first one shown, so a screen can come back to it.
 */
public class PullDownList extends RecyclerView {

    public PullDownList(Context context) {
        super(context);
    }

    public PullDownList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PullDownList(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The adapter position of the first visible row, or NO_POSITION without a linear layout. */
    public int getFirstVisiblePosition() {
        LayoutManager lm = getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
        }
        return NO_POSITION;
    }
}
