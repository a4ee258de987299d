package presenter;

/**
 * Choosing the enterprise (server) to log in to: looking it up by the key the user typed or
 * scanned, then choosing it or going back to the search.
 */
public interface ChooseEnterprisePresenter {
    void init();

    CharSequence getTrailServerSpannableString();

    void queryEnterprise(String key, boolean isScan);

    void loadServer(String data);

    void chooseEnterprise();

    void chooseEnterpriseAgain();
}
