/*
 * Defines an empty final class; it carries no state or methods.
 */
package ak.im.ui.activity;

public final class ReservedMarkerZr {}
