package app.event;

/**
 * The network state changed; source names where it was seen.
 */
public class NetChangeEvent {
    public final String source;

    public NetChangeEvent(String source) {
        this.source = source;
    }

    public static NetChangeEvent getInstance(String source) {
        return new NetChangeEvent(source);
    }
}
