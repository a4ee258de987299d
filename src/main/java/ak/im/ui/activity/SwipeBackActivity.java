package ak.im.ui.activity;

/**
 * Base of the screens that close with a drag from the left edge; the gesture is
 * SlideBaseActivity's.
 */
public class SwipeBackActivity extends SlideBaseActivity {
}
