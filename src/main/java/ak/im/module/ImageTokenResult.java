package ak.im.module;

/** The answer to an upload-token check: return_code 0 with the token to upload an image with. */
public class ImageTokenResult {
	private int return_code;
	private String description;
	private String token;

	public int getReturn_code() { return return_code; }
	public void setReturn_code(int return_code) { this.return_code = return_code; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
}
