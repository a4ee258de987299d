package ak.im.module;

/** The common answer of the report APIs: returnCode 0 is success, description tells why not. */
public class BaseReturn {
	public int returnCode;
	public String description;
}
