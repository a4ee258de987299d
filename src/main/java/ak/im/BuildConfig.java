package ak.im;

/**
 * The build's settings, which a Gradle build would generate: the picture that a shared app link
 * shows.
 */
public final class BuildConfig {
    public static final int SHARE_LOGO = R.drawable.app_logo;

    private BuildConfig() {
    }
}
