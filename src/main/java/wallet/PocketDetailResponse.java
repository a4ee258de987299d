package wallet;

import java.util.ArrayList;
import java.util.List;

import wealedger.RedPacketTheme;

/** A red packet's details as the wallet server returns them, with who took how much. */
public class PocketDetailResponse {
	private int code;
	private String message;
	private Data data;

	public static class Data {
		private String from;
		private String title;
		private String money;
		private String toMoney;
		private int num;
		/** Above 0 once every share is taken: the time that took, in seconds. */
		private long spanTime;
		private String createTime;
		private String updateTime;
		private RedPacketTheme theme;
		private List<Receiver> list = new ArrayList<>();

		public String getFrom() { return from; }
		public String getTitle() { return title; }
		public String getMoney() { return money; }
		public String getToMoney() { return toMoney; }
		public int getNum() { return num; }
		public long getSpanTime() { return spanTime; }
		public String getCreateTime() { return createTime; }
		public String getUpdateTime() { return updateTime; }
		public RedPacketTheme getTheme() { return theme; }
		public List<Receiver> getList() { return list; }
	}

	/** One share taken: by whom, how much and when. */
	public static class Receiver {
		private String username;
		private String money;
		private String time;

		public String getUsername() { return username; }
		public String getMoney() { return money; }
		public String getTime() { return time; }
	}

	public int getCode() { return code; }
	public String getMessage() { return message; }
	public Data getData() { return data; }
}
