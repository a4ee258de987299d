package event;

/**
 * The slide menu changed.
 */
public class SlideMenuCaEvent {
}
