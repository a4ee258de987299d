/*
 * Immutable holder of where the update comes from, a key and the new title.
 */
package event;

/**
 * Asks to update a title.
 */
public class TitleUpdateEvent {
    public final String from;
    public final String key;
    public final String title;

    public TitleUpdateEvent(String from, String key, String title) {
        this.from = from;
        this.key = key;
        this.title = title;
    }
}
