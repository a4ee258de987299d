package ak.im.sdk.manager;

/**
 * The account side of AppConfigManager: one object serves both names, so a value set through one
 * is read through the other.
 */
public class AccountManager extends AppConfigManager {

    public static final AccountManager instance = new AccountManager();

    /** Whether the bot switch was read from the server in this run. */
    public static boolean botSupportCached = false;

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return instance;
    }
}
