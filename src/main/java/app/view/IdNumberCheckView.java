package app.view;

/**
 * A form with an identity card number that IdNumberCheckPresenterImpl checks.
 */
public interface IdNumberCheckView {
    String getIDNO();

    void showToastView(String msg);
}
