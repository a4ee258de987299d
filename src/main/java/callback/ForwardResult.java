package callback;

/** The outcome of forwarding content to the chosen chats (called off the main thread). */
public interface ForwardResult {

    void onSuccess();

    void onFailed();
}
