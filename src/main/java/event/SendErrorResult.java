package event;

import com.asim.protobuf.Akeychat;

/**
 * A send the server refused, with its result.
 */
public class SendErrorResult extends SentResponse {
    public final Akeychat.OpBaseResult result;

    public SendErrorResult(Akeychat.OpBaseResult result) {
        this.result = result;
    }
}
