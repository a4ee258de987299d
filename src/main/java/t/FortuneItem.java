package t;

/**
 * A line of the wallet's history: type 1 a red packet sent, 2 one received, 3 a group red packet
 * not yet all opened; money in yuan, time as text; for group packets how many (num) and whether
 * they are all taken (spanTime above 0).
 */
public class FortuneItem {
	private int type;
	private String money;
	private String time;
	private int num;
	private long spanTime;

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getMoney() { return money; }
	public void setMoney(String money) { this.money = money; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public int getNum() { return num; }
	public void setNum(int num) { this.num = num; }
	public long getSpanTime() { return spanTime; }
	public void setSpanTime(long spanTime) { this.spanTime = spanTime; }
}
