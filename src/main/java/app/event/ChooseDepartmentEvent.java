/*
 * Carries the chosen department's OrganizationBean in a final field set once by the constructor.
 */
package app.event;

import ak.im.module.OrganizationBean;

/**
 * A department was chosen.
 */
public class ChooseDepartmentEvent {
    public final OrganizationBean org;

    public ChooseDepartmentEvent(OrganizationBean org) {
        this.org = org;
    }
}
