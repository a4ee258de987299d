package event;

import ak.im.module.OrganizationBean;

/**
 * The organization changed; target names the screen that is to handle it.
 */
public class OrgChangedEvent {
    public static final int MAIN_TARGET = 0;

    public final OrganizationBean bean;
    public final int target;

    public OrgChangedEvent(OrganizationBean bean, int target) {
        this.bean = bean;
        this.target = target;
    }
}
