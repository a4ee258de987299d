package ak.im.module;

/** A scoring item of a group review being launched: its name and the score range min to max. */
public class ReviewIndex {
	private String index;
	private String min;
	private String max;

	public ReviewIndex() {
	}

	public ReviewIndex(String index, String min, String max) {
		this.index = index;
		this.min = min;
		this.max = max;
	}

	public String getIndex() { return index; }
	public void setIndex(String index) { this.index = index; }
	public String getMin() { return min; }
	public void setMin(String min) { this.min = min; }
	public String getMax() { return max; }
	public void setMax(String max) { this.max = max; }
}
