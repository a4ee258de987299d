package ak.im.ui.activity;

import ak.im.ui.view.SwipeBackLayout;

/**
 * A screen that the user closes by dragging it from its left edge.
 */
public interface SwipeBack {
    SwipeBackLayout getSwipeBackLayout();

    void setSwipeBackEnable(boolean enable);

    void scrollToFinishActivity();
}
