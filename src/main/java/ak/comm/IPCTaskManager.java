package ak.comm;

import java.util.concurrent.CopyOnWriteArrayList;

import common.IPCBindCallback;

/**
 * The screens that take key-value results from an external app over IPC; each result goes to
 * every handler registered at the time.
 */
public class IPCTaskManager {

    private final CopyOnWriteArrayList<IPCBindCallback> handlers = new CopyOnWriteArrayList<>();

    private static class Holder {
        static final IPCTaskManager INSTANCE = new IPCTaskManager();
    }

    public static IPCTaskManager getInstance() {
        return Holder.INSTANCE;
    }

    public void configKVHandler(IPCBindCallback handler) {
        handlers.addIfAbsent(handler);
    }

    public void removeKVHandler(IPCBindCallback handler) {
        handlers.remove(handler);
    }
}
