/*
 * Carries a selection change as an int type plus whether the item is now selected, both fixed at
 * construction.
 */
package app.event;

/**
 * A contact selection changed.
 */
public class ContactSelectEvent {
    public final int type;
    public final boolean selected;

    public ContactSelectEvent(int type, boolean selected) {
        this.type = type;
        this.selected = selected;
    }
}
