/*
 * Carries the Group whose info changed in a final field set by the constructor.
 */
package app.event;

import ak.im.module.Group;

/**
 * A group's info changed.
 */
public class GroupInfoChangedEvent {
    public final Group group;

    public GroupInfoChangedEvent(Group group) {
        this.group = group;
    }
}
