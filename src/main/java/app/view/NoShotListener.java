package app.view;

import view.UserSelectListener;

/**
 * The broadcast screen: it previews no-screenshot messages and refreshes after a send.
 */
public interface NoShotListener extends UserSelectListener {
}
