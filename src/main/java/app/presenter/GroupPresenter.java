package app.presenter;

/**
 * The public group search: a query by key, its next pages, and the cancel of a running query.
 */
public interface GroupPresenter {
    void queryPublicGroup(String key, boolean checkPublic);

    void loadNextPage();

    void cancelQuery();

    void destroy();
}
