package app.contract;

/**
 * The approval notifications: loading them page by page and clearing their unread count.
 */
public interface ApprovalPresenter {
    void clearUnread();

    void destroy();

    void loadApprovals();

    void loadNextPage();
}
