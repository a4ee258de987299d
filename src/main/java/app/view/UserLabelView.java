package app.view;

import ak.im.ui.activity.IBaseActivity;

/**
 * The screen that edits the user's labels, driven by UserLabelPresenterImpl.
 */
public interface UserLabelView {
    IBaseActivity getIBase();

    void handleUpdateSuccess();

    void handleUpdateFailed(Throwable e);
}
