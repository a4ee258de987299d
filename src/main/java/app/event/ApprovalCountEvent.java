package app.event;

/**
 * The approval counts are to be refreshed.
 */
public class ApprovalCountEvent {
}
