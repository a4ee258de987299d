package event;

/**
 * Posted by the contacts list to have itself refreshed (a ContactRefreshEvent).
 */
public class RefreshContactEvent extends ContactRefreshEvent {
    public RefreshContactEvent(int type) {
        super(type);
    }
}
