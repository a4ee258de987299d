package presenter;

/**
 * A paged list presenter (the approval lists): the first load, the next pages, the loading
 * state, and the cancel and release of its queries.
 */
public interface BasePresenter {
    void cancelQuery();

    void destroy();

    void loadApprovals(boolean showLoading);

    void loadNextPage();

    void notifyLoadComplete();

    void notifyLoading();
}
