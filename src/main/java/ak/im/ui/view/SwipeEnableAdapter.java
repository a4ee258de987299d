package ak.im.ui.view;

/** An adapter that decides row by row whether the row's swipe menu may be opened. */
public interface SwipeEnableAdapter {
    boolean getSwipEnableByPosition(int position);
}
