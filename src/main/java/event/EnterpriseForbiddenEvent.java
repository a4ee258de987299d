package event;

import ak.im.module.Server;

/**
 * The enterprise was forbidden; s is the server to go on with.
 */
public class EnterpriseForbiddenEvent {
    private final Server s;

    public EnterpriseForbiddenEvent(Server s) {
        this.s = s;
    }

    public Server getS() {
        return s;
    }
}
