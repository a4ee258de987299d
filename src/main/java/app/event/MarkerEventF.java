package app.event;

/**
 * A group message send finished.
 */
public class MarkerEventF {
}
