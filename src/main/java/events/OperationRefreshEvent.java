package events;

/**
 * Refreshes after an operation.
 */
public class OperationRefreshEvent {
}
