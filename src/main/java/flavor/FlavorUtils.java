package flavor;

/**
 * The product flavor this build is and what differs by flavor. The build is the "carrot" flavor
 * (its login names product_type "luobo").
 */
public class FlavorUtils {

    public static final String FLAVOR = "carrot";

    /** Where the user agreement and the privacy policy are served (the app's web host). */
    public static String webHost = "http://localhost";

    public static boolean isFlavor(String flavor) {
        return FLAVOR.equals(flavor);
    }

    /** Unstable (self-destroying) chat is not offered in the government build. */
    public static boolean CantShowUnstable() {
        return isFlavor("gov");
    }

    public static String getDefaultUserAgreement() {
        return webHost + "/" + FLAVOR + "/user_agreement.html";
    }

    public static String getDefaultPrivacy() {
        return webHost + "/" + FLAVOR + "/privacy.html";
    }

    /** 1 (phone and password) is the login this flavor opens on. */
    public static int getDefaultLoginCategory() {
        return 1;
    }
}
