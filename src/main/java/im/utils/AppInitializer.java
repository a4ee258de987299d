package im.utils;

/**
 * Made once, on the way in (StartActivity.initAppComponents): registers what the app's
 * connection needs before it is opened.
 */
public final class AppInitializer {
    private static volatile AppInitializer instance;

    private AppInitializer() {
    }

    public static AppInitializer getInstance() {
        if (instance == null) {
            synchronized (AppInitializer.class) {
                if (instance == null) {
                    instance = new AppInitializer();
                }
            }
        }
        return instance;
    }
}
