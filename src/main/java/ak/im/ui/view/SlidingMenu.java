package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A side menu over the screen: its first child is the menu, shown or hidden by toggle while
 * sliding is enabled.
 */
public class SlidingMenu extends FrameLayout {
    private boolean slidingEnabled = true;
    private boolean menuShowing = false;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
        if (!enabled && menuShowing) toggle();
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /** The same as toggle(); the menu has no animation to run or skip. */
    public void toggle(boolean animate) {
        toggle();
    }

    public void toggle() {
        if (!slidingEnabled && !menuShowing) return;
        menuShowing = !menuShowing;
        View menu = getChildCount() > 0 ? getChildAt(0) : null;
        if (menu != null) menu.setVisibility(menuShowing ? View.VISIBLE : View.GONE);
    }
}
