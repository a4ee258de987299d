package event;

/**
 * The theme changed.
 */
public class ThemeChangeEvent {
}
