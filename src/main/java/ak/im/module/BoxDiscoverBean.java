package ak.im.module;

/**
 * What a discovery service answered about a box (a private server): return_ob names the box, the
 * kind of network it is reached on ("boxnet" for the box's own) and whether that entry is online.
 */
public class BoxDiscoverBean {
	public int return_code;
	public String description;
	public ReturnOb return_ob;

	public static class ReturnOb {
		public String server_id;
		public String network_type;
		public NetInfo server_net_info;
	}

	/** The entry the box is reached through. */
	public static class NetInfo {
		private final ServerNetInfo info;

		public NetInfo(ServerNetInfo info) {
			this.info = info;
		}

		public ServerNetInfo getInfo() { return info; }

		public boolean isOnline() { return info != null && "online".equals(info.getOnline_status()); }
	}
}
