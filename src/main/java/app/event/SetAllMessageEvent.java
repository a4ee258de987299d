package app.event;

/**
 * All messages were set read.
 */
public class SetAllMessageEvent {
}
