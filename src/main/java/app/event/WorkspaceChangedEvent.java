package app.event;

/**
 * The workspace changed.
 */
public class WorkspaceChangedEvent {
}
