/*
 * Immutable holder of an updated message with a burn flag and a refresh flag.
 */
package event;

import ak.im.module.ChatMessage;

/**
 * A message was updated.
 */
public class MessageUpdateEvent {
    public final ChatMessage message;
    public final boolean burn;
    public final boolean refresh;

    /**
     * The two-argument form sets refresh to false; use the three-argument one to set it.
     */
    public MessageUpdateEvent(ChatMessage message, boolean burn) {
        this.message = message;
        this.burn = burn;
        this.refresh = false;
    }

    public MessageUpdateEvent(ChatMessage message, boolean burn, boolean refresh) {
        this.message = message;
        this.burn = burn;
        this.refresh = refresh;
    }
}
