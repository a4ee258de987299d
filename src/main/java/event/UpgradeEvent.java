package event;

import ak.im.sdk.manager.UpgradeManager.UpgradeCheckBean;

/**
 * A new version is available; type tells a manual check from an automatic one.
 */
public class UpgradeEvent {
    public static final String TYPE_AUTO = "auto";
    public static final String TYPE_MANUAL = "manual";

    public final UpgradeCheckBean bean;
    public final String type;

    public UpgradeEvent(UpgradeCheckBean bean) {
        this.bean = bean;
        this.type = TYPE_AUTO;
    }

    public UpgradeEvent(UpgradeCheckBean bean, String type) {
        this.bean = bean;
        this.type = type;
    }
}
