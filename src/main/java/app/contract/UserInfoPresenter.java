package app.contract;

/**
 * The more-info screen of a friend: sharing the friend's card and switching the notification of
 * the friend's messages.
 */
public interface UserInfoPresenter {
    void shareCard2Friends();

    void switchRecvMessage();
}
