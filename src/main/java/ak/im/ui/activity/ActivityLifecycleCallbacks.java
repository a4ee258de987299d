package ak.im.ui.activity;

/**
 * Implemented by the app's activities (see OldActivity): code that is handed a Context reaches the
 * activity's IBaseActivity through it, for instance to skip work once the activity is destroyed.
 */
public interface ActivityLifecycleCallbacks extends IBaseActivityHolder {
}
