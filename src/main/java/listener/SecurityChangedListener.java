package listener;

/** Told when the security mode of the app changed. */
public interface SecurityChangedListener {

    void onSecurityChanged();
}
