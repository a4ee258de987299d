package status;

/**
 * What the security settings show of the safety card: bound or not, and whether a card is
 * inserted (online), or a card other than the bound one.
 */
public interface SecurityStatusListener {
    void bindingOnline();

    void bindingOnLineDiff();

    void bindingOffline();

    void unBindingOnline();

    void unBindingOffline();
}
