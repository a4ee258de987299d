package ak.im.module;

/** The common answer of the REST APIs: returnCode 0 is success. */
public class RestfulResult {
	private int returnCode;
	private String description;

	public int getReturnCode() { return returnCode; }
	public void setReturnCode(int returnCode) { this.returnCode = returnCode; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
