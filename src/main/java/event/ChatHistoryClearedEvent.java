/*
 * Immutable: the peer and chat type are fixed by the constructor and never change.
 */
package event;

/**
 * A chat's history was cleared.
 */
public class ChatHistoryClearedEvent {
    public final String with;
    public final String chatType;

    public ChatHistoryClearedEvent(String with, String chatType) {
        this.with = with;
        this.chatType = chatType;
    }
}
