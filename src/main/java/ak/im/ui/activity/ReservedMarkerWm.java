/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package ak.im.ui.activity;

public final class ReservedMarkerWm {}
