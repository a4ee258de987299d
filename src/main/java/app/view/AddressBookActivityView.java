package app.view;

/**
 * The phone address book screen, driven by AddressBookActivityPresenterImpl.
 */
public interface AddressBookActivityView {
    void switchView();

    void dimissHintDialog();

    void showToastMessage(String msg);
}
