package ak.im.module;

/** A third-party app that shares into this one, as the server knows it (by app id). */
public class ThirdAppInfo {
	private String appId;
	private String appName;
	private String packageName;

	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
	public String getAppName() { return appName; }
	public void setAppName(String appName) { this.appName = appName; }
	public String getPackageName() { return packageName; }
	public void setPackageName(String packageName) { this.packageName = packageName; }

	@Override
	public String toString() {
		return "ThirdAppInfo{appId=" + appId + ", name=" + appName + ", package=" + packageName + "}";
	}
}
