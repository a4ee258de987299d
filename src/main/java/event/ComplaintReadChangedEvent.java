package event;

import app.event.NewComplaintBeanReadChangeEvent;
import java.util.List;

/**
 * Complaints were set read on another device (a NewComplaintBeanReadChangeEvent).
 */
public class ComplaintReadChangedEvent extends NewComplaintBeanReadChangeEvent {
    public ComplaintReadChangedEvent(List<String> idList) {
        super(idList);
    }
}
