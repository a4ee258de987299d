package event;

/**
 * The count of requests from other boxes.
 */
public class OtherBoxRequestCountEvent {
    public final int count;

    public OtherBoxRequestCountEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
