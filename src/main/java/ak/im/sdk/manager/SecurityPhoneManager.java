package ak.im.sdk.manager;

/**
 * The security phone bound to the account, kept where the sync and the bind screen store it
 * (PrivacyInfoManager, my_private_info).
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

    public String getSecurityPhone() {
        return PrivacyInfoManager.Holder.getInstance().getSecurityPhone();
    }

    public void setSecurityPhone(String phone) {
        PrivacyInfoManager.Holder.getInstance().setSecurityPhone(phone == null ? "" : phone);
    }
}
