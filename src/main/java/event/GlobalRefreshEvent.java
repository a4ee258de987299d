/*
 * Immutable: carries a peer and a type, both fixed by the constructor.
 */
package event;

/**
 * Refreshes the sessions.
 */
public class GlobalRefreshEvent {
    public final String with;
    public final String type;

    public GlobalRefreshEvent(String with, String type) {
        this.with = with;
        this.type = type;
    }
}
