package ak.im.ui.activity;

/**
 * Base of the screens that slide back (SlideBaseActivity) and of those that managers hand a
 * screen to, such as SignManager.
 */
public class BaseActivity extends ActivitySupport {
}
