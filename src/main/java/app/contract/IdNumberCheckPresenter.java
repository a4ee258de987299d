package app.contract;

/**
 * The ID number check of a form (an IdNumberChecker over the view's number).
 */
public interface IdNumberCheckPresenter extends IdNumberChecker {
}
