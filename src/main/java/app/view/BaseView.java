package app.view;

/**
 * What every fragment offers its presenter: toasts and a progress dialog.
 */
public interface BaseView {
    void showToast(int toastTxtID);

    void showToast(String txt);

    void showPGDialog(String title, String hint);

    void showPGDialog(String title, String hint, boolean cancelable);

    void dismissPGDialog();
}
