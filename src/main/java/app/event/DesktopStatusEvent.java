package app.event;

/**
 * The desktop client's online status changed.
 */
public class DesktopStatusEvent {
}
