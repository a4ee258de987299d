/*
 * Immutable: carries the peer and chat type of the read group, fixed at construction.
 */
package event;

/**
 * A group's messages were read.
 */
public class GroupReadEvent {
    public final String with;
    public final String chatType;

    public GroupReadEvent(String with, String chatType) {
        this.with = with;
        this.chatType = chatType;
    }
}
