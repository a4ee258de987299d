package im.utils;

import ak.application.AKApplication;

/**
 * Starts the app's background service once the app's folders are set up (StartActivity calls
 * start after AKApplication.initRootPath).
 */
public final class ServiceStarter {
    private static final ServiceStarter INSTANCE = new ServiceStarter();

    private ServiceStarter() {
    }

    public static ServiceStarter getInstance() {
        return INSTANCE;
    }

    public void start() {
        if (!AKApplication.isCoreServiceRunning()) {
            AkeyChatUtils.startAKCoreService(AKApplication.appContext);
        }
    }
}
