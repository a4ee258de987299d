package status;

/**
 * Asks the security settings screen to refresh its status rows.
 */
public class StatusRefreshEvent {
}
