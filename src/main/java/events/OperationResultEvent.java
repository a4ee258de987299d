package events;

/**
 * Result of an operation, the hint to show and the screen that asked.
 */
public class OperationResultEvent {
    public final String status;
    public final String hint;
    public final String comes;

    public OperationResultEvent(String status, String hint, String comes) {
        this.status = status;
        this.hint = hint;
        this.comes = comes;
    }

    public String getComes() {
        return comes;
    }
}
