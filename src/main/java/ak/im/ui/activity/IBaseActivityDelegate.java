package ak.im.ui.activity;

/**
 * Implemented by the app's activities (see OldActivity): a fragment reaches its host's
 * IBaseActivity through it.
 */
public interface IBaseActivityDelegate extends IBaseActivityHolder {
}
