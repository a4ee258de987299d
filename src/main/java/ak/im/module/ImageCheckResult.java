package ak.im.module;

/** The answer of the image check before an upload: code 501 or 502 means the picture was refused. */
public class ImageCheckResult {
	private int code;
	private String message;

	public int getCode() { return code; }
	public void setCode(int code) { this.code = code; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
}
