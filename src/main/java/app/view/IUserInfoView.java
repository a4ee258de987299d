package app.view;

import ak.im.module.User;
import ak.im.ui.activity.IBaseActivity;

import android.app.Activity;

/**
 * A user's profile screen, read by UserInfoPresenter.
 */
public interface IUserInfoView {
    IBaseActivity getIBase();

    User getmUser();

    Activity getActivity();
}
