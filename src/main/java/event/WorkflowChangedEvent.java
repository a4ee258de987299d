package event;

import app.event.SupportNotifyEvent;

/**
 * The workflows changed; support tells whether the server supports workflows.
 */
public class WorkflowChangedEvent extends SupportNotifyEvent {
    public WorkflowChangedEvent(boolean support) {
        super(support);
    }
}
