package event;

/**
 * The secure-mode switch was hidden.
 */
public class SecModeSwitchHideEvent {
}
