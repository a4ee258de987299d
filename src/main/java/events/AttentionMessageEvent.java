/*
 * Says that the message numbered seqNo in the chat with the given peer gained or lost its
 * attention mark; attention holds the new state.
 */
package events;

/**
 * A message's attention mark changed.
 */
public class AttentionMessageEvent {
    public final String with;
    public final long seqNo;
    public final boolean attention;

    public AttentionMessageEvent(String with, long seqNo, boolean attention) {
        this.with = with;
        this.seqNo = seqNo;
        this.attention = attention;
    }
}
