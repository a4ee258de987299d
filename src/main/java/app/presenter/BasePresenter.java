package app.presenter;

/**
 * Base of the presenters.
 */
public class BasePresenter {
    public BasePresenter() {
    }
}
