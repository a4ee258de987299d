package ak.im.module;

/** The server's answer to a collected-log upload notice; returnCode 0 is success. */
public class NotifyLogUploadResultBean {
	public int returnCode;
	public String description;
}
