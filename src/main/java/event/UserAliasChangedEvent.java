/*
 * Carries a user's new alias in name together with the User record whose alias changed.
 */
package event;

import ak.im.module.User;

/**
 * A user's alias changed.
 */
public class UserAliasChangedEvent {
    public final String name;
    public final User user;

    public UserAliasChangedEvent(String name, User user) {
        this.name = name;
        this.user = user;
    }
}
