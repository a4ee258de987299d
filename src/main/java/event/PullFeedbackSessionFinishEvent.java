/*
 * Immutable: carries one string, come, readable directly or through getCome.
 */
package event;

/**
 * Pulling the feedback sessions finished.
 */
public class PullFeedbackSessionFinishEvent {
    public final String come;

    public PullFeedbackSessionFinishEvent(String come) {
        this.come = come;
    }

    public String getCome() {
        return come;
    }
}
