/*
 * Callback contract for filling a SwipeMenu with its items.
 */
package ak.im.ui.view;

public interface SwipeMenuCreator {

	public void create(SwipeMenu menu);
}
