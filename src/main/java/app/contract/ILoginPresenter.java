package app.contract;

/**
 * The manual login: which login category (account or phone) and key the screen shows, and the
 * start of a login of a given type.
 */
public interface ILoginPresenter extends LoginPresenter {
    int getLoginCategory();

    String getLoginKey();

    String getLoginType();

    void startLogin(String loginType);

    void startLogin(String loginType, int environment);

    void startLogin(String loginType, int environment, boolean isFeedBackModel);

    void selectLoginCategory(int category);

    void onlySetLoginCategory(int category);
}
