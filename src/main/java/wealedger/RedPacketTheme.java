package wealedger;

/**
 * A red packet cover theme: its id and its images (x2/x3 the detail page background while the
 * packet is open or used up, x4/x5 the message while it can be opened, x6/x7 once it is used up
 * or expired).
 */
public class RedPacketTheme {
	private long id;
	private Url url;

	public static class Url {
		private String x2;
		private String x3;
		private String x4;
		private String x5;
		private String x6;
		private String x7;

		public String getX2() { return x2; }
		public String getX3() { return x3; }
		public String getX4() { return x4; }
		public String getX5() { return x5; }
		public String getX6() { return x6; }
		public String getX7() { return x7; }
	}

	public long getId() { return id; }
	public Url getUrl() { return url; }
}
