package app.event;

/**
 * The password was reset.
 */
public class ResetPwdEvent {
}
