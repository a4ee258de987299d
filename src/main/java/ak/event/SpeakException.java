package ak.event;

/**
 * Thrown when the group speak quota is used up; time is the number from the quota check.
 */
public class SpeakException extends Exception {
    public int time;

    public SpeakException() {
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
