package app.contract;

/**
 * The address book screen: switching on the privacy switch that lets the contacts be read.
 */
public interface AddressBookActivityPresenter {
    void destroy();

    void openPrivatePrivacySwitch(String resId);

    void unSubscriber();
}

