package app.event;

/**
 * Adding a friend is forbidden; tips is the server's text (null for the default one), twoBtn when the friend count limit was hit.
 */
public class ForbiddenEvent {
    public final String tips;
    public final boolean twoBtn;

    public ForbiddenEvent() {
        this.tips = null;
        this.twoBtn = false;
    }

    public ForbiddenEvent(String tips, boolean twoBtn) {
        this.tips = tips;
        this.twoBtn = twoBtn;
    }

    public String getTips() {
        return tips;
    }
}
