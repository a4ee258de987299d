/*
 * Declares an empty final class with no fields or methods.
 */
package ak.im.ui.activity;

public final class ActivityHolder {
}
