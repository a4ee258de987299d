/*
 * Holds one signed-in device's details as plain mutable string fields (resource, device name, app
 * version, IP and last login time). Each field is read and written through its own getter and
 * setter, with no checks or conversion.
 */
package ak.im.module;

/** Another device where the account is signed in. */
public class OnlineSession {
	private String resource;
	private String devicename;
	private String appversion;
	private String ip;
	private String lastlogintime;

	public String getResource() { return resource; }
	public void setResource(String resource) { this.resource = resource; }
	public String getDevicename() { return devicename; }
	public void setDevicename(String devicename) { this.devicename = devicename; }
	public String getAppversion() { return appversion; }
	public void setAppversion(String appversion) { this.appversion = appversion; }
	public String getIp() { return ip; }
	public void setIp(String ip) { this.ip = ip; }
	public String getLastlogintime() { return lastlogintime; }
	public void setLastlogintime(String lastlogintime) { this.lastlogintime = lastlogintime; }
}
