package ak.im.ui.activity;

/**
 * Implemented by the app's activities (see OldActivity): the contacts tab reaches its host's
 * IBaseActivity through it.
 */
public interface BaseActivityProvider extends IBaseActivityHolder {
}
