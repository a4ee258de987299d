package ak.im.module;

import com.alibaba.fastjson.JSON;

/** The enterprise (server) the user belongs to, as discovered by its id. */
public class EnterpriseInfo {
	public String enterpriseID;
	public String enterpriseName;
	public String enterpriseLogoUrl;
	public String discoverServerIP;

	public String toJsonString() {
		return JSON.toJSONString(this);
	}

	public static EnterpriseInfo fromJsonString(String json) {
		return JSON.parseObject(json, EnterpriseInfo.class);
	}
}
