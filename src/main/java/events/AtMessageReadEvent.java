/*
 * Says that the @-message with sequence number seqNo in session sessionId was read.
 */
package events;

/**
 * An @-message was read.
 */
public class AtMessageReadEvent {
    public final String sessionId;
    public final long seqNo;

    public AtMessageReadEvent(String sessionId, long seqNo) {
        this.sessionId = sessionId;
        this.seqNo = seqNo;
    }
}
