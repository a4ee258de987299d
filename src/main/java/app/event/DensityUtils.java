package app.event;

/**
 * Posted when a notification leads back to the main screen.
 */
public class DensityUtils {
}
