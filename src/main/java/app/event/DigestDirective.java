package app.event;

import ak.im.module.ChatMessage;

/**
 * Outcome of handling a join-group request: the request's message, the requester, the action and the server's remark (as message and status), null when the server did not answer.
 */
public class DigestDirective {
    public final ChatMessage requestId;
    public final String requester;
    public final String action;
    public final String message;
    public final String status;
    public final ChatMessage mChatMessage;

    public DigestDirective(ChatMessage requestId, String requester, String action, String message) {
        this.requestId = requestId;
        this.requester = requester;
        this.action = action;
        this.message = message;
        this.status = message;
        this.mChatMessage = requestId;
    }
}
