package app.event;

import java.util.List;

/**
 * Complaints were read; id holds their ids.
 */
public class NewComplaintBeanReadChangeEvent {
    public final List<String> id;

    public NewComplaintBeanReadChangeEvent(List<String> id) {
        this.id = id;
    }
}
