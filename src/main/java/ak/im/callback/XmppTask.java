package ak.im.callback;

/**
 * One XMPP request that XmppExecutor runs and retries: returns -1 on failure, anything else on
 * success.
 */
public interface XmppTask {
    int execut();
}
