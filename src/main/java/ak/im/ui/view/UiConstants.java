/*
 * Empty final class that declares no constants or other members.
 */
package ak.im.ui.view;

public final class UiConstants {
}
