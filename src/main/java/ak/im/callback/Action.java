package ak.im.callback;

/**
 * One unit of work that a TaskWorker or the message sender runs on its own thread.
 */
public interface Action {
    void execute();
}
