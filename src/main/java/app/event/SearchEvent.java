package app.event;

/**
 * Asks for a local search; id tells searches apart.
 */
public class SearchEvent {
    public final long id;
    public final String keyword;

    public SearchEvent(long id, String keyword) {
        this.id = id;
        this.keyword = keyword;
    }
}
