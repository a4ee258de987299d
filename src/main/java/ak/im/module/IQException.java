package ak.im.module;

/** An IQ request that failed: the reason is one of the constants below. */
public class IQException extends Exception {
	/** No connection to the server. */
	public static final String OFFLINE = "offline";
	/** No answer within the reply timeout. */
	public static final String TIMEOUT = "timeout";
	/** The server answered with an error. */
	public static final String SERVER_INTERNAL_ERR = "server_internal_err";

	public IQException(String reason) {
		super(reason);
	}
}
