package ak.im.module;

/** The private server box's licence and user counts, as its management API returns them. */
public class BoxInfoBean {
	public int return_code;
	public String description;
	public Server_info server_info;

	public static class Server_info {
		public String server_id;
		/** Licence end in milliseconds; 4102415999000 means it never ends. */
		public long license_endtime;
		public int license_max_user_count;
		public int current_user_count;
	}
}
