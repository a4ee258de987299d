package ak.im.module;

/** A scoring item of a review as the reviewer fills it in: maxScore is the range ("1-10", "A-E"). */
public class ReviewIndexItem {
	private final long itemId;
	private String name;
	private final String maxScore;
	private String curScore;

	public ReviewIndexItem(long itemId, String name, String maxScore, String curScore) {
		this.itemId = itemId;
		this.name = name;
		this.maxScore = maxScore;
		this.curScore = curScore;
	}

	public long getItemId() { return itemId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getMaxScore() { return maxScore; }
	public String getCurScore() { return curScore; }
	public void setCurScore(String curScore) { this.curScore = curScore; }
}
