package event;

/**
 * An event known by its name.
 */
public class NamedEvent {
    public final String name;

    public NamedEvent(String name) {
        this.name = name;
    }
}
