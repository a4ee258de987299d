package event;

/**
 * Asks for a patch check.
 */
public class PatchCheckEvent {
}
