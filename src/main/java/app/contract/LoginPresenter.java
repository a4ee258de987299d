package app.contract;

import app.xmpp.iq.LoginResult;

/**
 * Shows the outcome of a login on a LoginView: the hints for a failed login and the check for a
 * login that another device took over.
 */
public interface LoginPresenter {
    void checkLoginStatusAndHintIfNecessary();

    void destroy();

    boolean handleLoginResult(LoginResult result);
}
