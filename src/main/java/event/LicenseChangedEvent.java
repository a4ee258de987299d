package event;

/**
 * The license changed.
 */
public class LicenseChangedEvent {
}
