package ak.im.module;

import com.asim.protobuf.Akeychat;

/** The server refused an upload token; mResult holds its return code and description. */
public class TokenException extends RuntimeException {
	public final Akeychat.OpBaseResult mResult;

	public TokenException(Akeychat.OpBaseResult result) {
		super(result == null ? null : result.getDescription());
		this.mResult = result;
	}
}
