package ak.im.sdk.manager;

/**
 * NotifyManager under the name most callers use: the one instance serves both names.
 */
public class NoticeManager extends NotifyManager {

    NoticeManager() {
        super();
    }

    public static NoticeManager getInstance() {
        return (NoticeManager) NotifyManager.getInstance();
    }
}
