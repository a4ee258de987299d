package ak.im.module;

import java.util.List;

/** The box API's answer about other boxes: the requests or records, as ServerInfo rows. */
public class ServerInfoReturn extends BaseReturn {
	public List<ServerInfo> list;
}
