/*
 * Describes one enterprise server read from discovery JSON with Gson. loads maps the JSON keys
 * onto same-named fields, keeps the raw text in severData and decides effective from the XMPP
 * domain. The static tmpDiscoverUrl is shared by all instances and is not part of any parsed
 * server. equals and hashCode look only at connection and identity fields, so two servers that
 * differ only in name, logo, download prefixes or feature flags count as equal.
 */
package ak.im.module;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Objects;

/**
 * The enterprise server the app talks to, as the discovery service describes it (JSON): its
 * XMPP domain and address, the application server, the file storage (cloudFS and the download
 * prefixes of each provider) and its licence. severData keeps the JSON it was read from.
 */
public class Server {
	/** The discovery address the current lookup goes to. */
	private static String tmpDiscoverUrl;

	/**
	 * Field names match the JSON keys Gson fills them from, including license_key and
	 * file_encrypt_ver, so renaming a field stops it being read from the JSON.
	 */
	private String enterpriseId;
	private String enterpriseName;
	private String enterpriseLogo;
	private String xmppDomain;
	private String xmppIP;
	private int xmppPort;
	private String appSrvHost;
	private int appSrvPort;
	private String cloudFS;
	private String qiniuDownloadUrlPrefix;
	private String aliyunfsDownloadUrlPrefix;
	private String awsDownloadUrlPrefix;
	private String providerName;
	private String license_key;
	private String svrUrltype;
	private int file_encrypt_ver;
	private boolean audioMcu;
	private boolean scan;
	private boolean support_feedback;
	private String userInput;
	/**
	 * loads always overwrites this with the exact text it was given, even when that text was null,
	 * empty or not valid JSON.
	 */
	private String severData;
	/** Whether the description names a usable server (kept when the server is stored and read back). */
	private boolean effective;

	/**
	 * Static, so one value is shared by every Server object; Gson neither reads nor writes static
	 * fields, so parsing never changes it.
	 */
	public static void setTmpDiscoverUrl(String url) {
		tmpDiscoverUrl = url;
	}

	public static String getTmpDiscoverUrl() {
		return tmpDiscoverUrl;
	}

	/**
	 * The server described by json. A server that json does not describe (no XMPP domain, or no
	 * valid JSON) comes back as one that is not effective.
	 */
	public static Server loads(String json) {
		Server server = null;
		if (json != null && !json.isEmpty()) {
			// Only JsonSyntaxException is caught here; malformed JSON then yields an empty server
			// instead of an exception.
			try {
				server = new Gson().fromJson(json, Server.class);
			} catch (JsonSyntaxException e) {
				server = null;
			}
		}
		// Gson returns null for the text "null", and null or empty input skips parsing, so each of
		// these cases also yields a fresh empty Server.
		if (server == null) server = new Server();
		server.severData = json;
		// Computed after parsing, so any effective value in the JSON is ignored. For example,
		// {"xmppDomain":""} gives false and {"xmppDomain":"d"} gives true.
		server.effective = server.xmppDomain != null && !server.xmppDomain.isEmpty();
		return server;
	}

	public boolean isEffective() { return effective; }
	public void setEffective(boolean effective) { this.effective = effective; }

	/** The XMPP domain addresses are built on. */
	public String getDomain() { return xmppDomain; }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Server)) return false;
		Server s = (Server) o;
		// Compares eight fields: enterpriseId, the XMPP domain, IP and port, the app server host
		// and port, cloudFS and license_key. Objects.equals treats two nulls as equal.
		return Objects.equals(enterpriseId, s.enterpriseId) && Objects.equals(xmppDomain, s.xmppDomain)
				&& Objects.equals(xmppIP, s.xmppIP) && xmppPort == s.xmppPort
				&& Objects.equals(appSrvHost, s.appSrvHost) && appSrvPort == s.appSrvPort
				&& Objects.equals(cloudFS, s.cloudFS) && Objects.equals(license_key, s.license_key);
	}

	@Override
	public int hashCode() {
		// Hashes six of the eight fields that equals compares, so equal servers always hash alike.
		// Any field added here must also be compared in equals.
		return Objects.hash(enterpriseId, xmppDomain, xmppIP, xmppPort, appSrvHost, appSrvPort);
	}

	public String getEnterpriseId() { return enterpriseId; }
	public void setEnterpriseId(String enterpriseId) { this.enterpriseId = enterpriseId; }
	public String getEnterpriseName() { return enterpriseName; }
	public void setEnterpriseName(String enterpriseName) { this.enterpriseName = enterpriseName; }
	public String getEnterpriseLogo() { return enterpriseLogo; }
	public void setEnterpriseLogo(String enterpriseLogo) { this.enterpriseLogo = enterpriseLogo; }
	/**
	 * Reads the same field as getDomain, so setXmppDomain changes both.
	 */
	public String getXmppDomain() { return xmppDomain; }
	public void setXmppDomain(String xmppDomain) { this.xmppDomain = xmppDomain; }
	public String getXmppIP() { return xmppIP; }
	public void setXmppIP(String xmppIP) { this.xmppIP = xmppIP; }
	public int getXmppPort() { return xmppPort; }
	public void setXmppPort(int xmppPort) { this.xmppPort = xmppPort; }
	public String getAppSrvHost() { return appSrvHost; }
	public void setAppSrvHost(String appSrvHost) { this.appSrvHost = appSrvHost; }
	public int getAppSrvPort() { return appSrvPort; }
	public void setAppSrvPort(int appSrvPort) { this.appSrvPort = appSrvPort; }
	public String getCloudFS() { return cloudFS; }
	public void setCloudFS(String cloudFS) { this.cloudFS = cloudFS; }
	public String getQiniuDownloadUrlPrefix() { return qiniuDownloadUrlPrefix; }
	public void setQiniuDownloadUrlPrefix(String qiniuDownloadUrlPrefix) { this.qiniuDownloadUrlPrefix = qiniuDownloadUrlPrefix; }
	public String getAliyunfsDownloadUrlPrefix() { return aliyunfsDownloadUrlPrefix; }
	public void setAliyunfsDownloadUrlPrefix(String aliyunfsDownloadUrlPrefix) { this.aliyunfsDownloadUrlPrefix = aliyunfsDownloadUrlPrefix; }
	public String getAwsDownloadUrlPrefix() { return awsDownloadUrlPrefix; }
	public void setAwsDownloadUrlPrefix(String awsDownloadUrlPrefix) { this.awsDownloadUrlPrefix = awsDownloadUrlPrefix; }
	public String getProviderName() { return providerName; }
	public void setProviderName(String providerName) { this.providerName = providerName; }
	public String getLicense_key() { return license_key; }
	public void setLicense_key(String license_key) { this.license_key = license_key; }
	public String getSvrUrltype() { return svrUrltype; }
	public void setSvrUrltype(String svrUrltype) { this.svrUrltype = svrUrltype; }
	public int getFile_encrypt_ver() { return file_encrypt_ver; }
	public void setFile_encrypt_ver(int file_encrypt_ver) { this.file_encrypt_ver = file_encrypt_ver; }
	public boolean isAudioMcu() { return audioMcu; }
	public void setAudioMcu(boolean audioMcu) { this.audioMcu = audioMcu; }
	public boolean isScan() { return scan; }
	public void setScan(boolean scan) { this.scan = scan; }
	public boolean getSupport_feedback() { return support_feedback; }
	public void setSupport_feedback(boolean support_feedback) { this.support_feedback = support_feedback; }
	public String getUserInput() { return userInput; }
	public void setUserInput(String userInput) { this.userInput = userInput; }
	public String getSeverData() { return severData; }
	public void setSeverData(String severData) { this.severData = severData; }
}
