package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A clickable settings row; its children (title, value, arrow) come from the layout.
 */
public class UniqueFocusLine extends LinearLayout {
    public UniqueFocusLine(Context context) {
        this(context, null);
    }

    public UniqueFocusLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
