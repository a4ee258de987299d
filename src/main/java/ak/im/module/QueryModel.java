package ak.im.module;

/** A key and its value as read from a table row (for example a sync type and its version). */
public class QueryModel {
	private Object key;
	private Object value;

	public Object getKey() { return key; }
	public void setKey(Object key) { this.key = key; }
	public Object getValue() { return value; }
	public void setValue(Object value) { this.value = value; }
}
