package event;

/**
 * The workflows changed.
 */
public class WorkflowChangedEvent {
}
