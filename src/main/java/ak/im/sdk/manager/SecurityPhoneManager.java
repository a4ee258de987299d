package ak.im.sdk.manager;

/**
 * The security phone bound to the account, kept in MMKV per user.
 */
public class SecurityPhoneManager {

    public static class InstanceHolder {
        private static final SecurityPhoneManager INSTANCE = new SecurityPhoneManager();

        public static SecurityPhoneManager getInstance() {
            return INSTANCE;
        }
    }

    public static SecurityPhoneManager getInstance() {
        return InstanceHolder.getInstance();
    }

    private String key() {
        return "security_phone_" + AppConfigManager.getInstance().getUsername();
    }

    public String getSecurityPhone() {
        return AppConfigManager.getInstance().getMMKV().getString(key(), "");
    }

    public void setSecurityPhone(String phone) {
        AppConfigManager.getInstance().getMMKV().putString(key(), phone == null ? "" : phone);
    }
}
