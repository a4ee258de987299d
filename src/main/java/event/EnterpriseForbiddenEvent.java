package event;

/**
 * The enterprise was forbidden.
 */
public class EnterpriseForbiddenEvent {
}
