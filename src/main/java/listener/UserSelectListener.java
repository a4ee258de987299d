package listener;

/** A screen that takes part in choosing users, groups and members. */
public interface UserSelectListener {

    /** An item was chosen ({@code selected} true) or dropped. */
    void callback(Object item, boolean selected);

    /** The choice is over: close the screen and forget what was chosen. */
    void finishActivityAndClearSelectedData();
}
