package ak.im.module;

/** The answer to an upload-token check: returnCode 0 with the token to upload an image with. */
public class ImageTokenResult {
	private int returnCode;
	private String description;
	private String token;

	public int getReturnCode() { return returnCode; }
	public void setReturnCode(int returnCode) { this.returnCode = returnCode; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
}
