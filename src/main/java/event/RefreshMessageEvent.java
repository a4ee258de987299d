package event;

import ak.im.module.IMMessage;

/**
 * A message is to be refreshed.
 */
public class RefreshMessageEvent {
    public final IMMessage message;

    public RefreshMessageEvent(IMMessage message) {
        this.message = message;
    }
}
