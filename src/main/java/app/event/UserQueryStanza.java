/*
 * Carries the queried user; the no-argument constructor leaves user null, so listeners must check
 * it.
 */
package app.event;

import ak.im.module.User;

/**
 * The user info was queried.
 */
public class UserQueryStanza {
    public final User user;

    public UserQueryStanza() {
        this.user = null;
    }

    public UserQueryStanza(User user) {
        this.user = user;
    }
}
