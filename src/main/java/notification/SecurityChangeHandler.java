package notification;

import event.SecurityChangedEvent;

/**
 * A tab of the main screen that redraws itself when secure mode is switched on or off.
 */
public interface SecurityChangeHandler {
    void handleSecurityChangedEvent(SecurityChangedEvent event);
}
