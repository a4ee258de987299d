package app.view;

import ak.im.module.Group;

import java.util.List;

/**
 * The public group search screen, driven by PublicGroupPresenter.
 */
public interface PublicGroupView {
    void showQueringDialog();

    void dismissQueringDialog();

    void initAdapter(List<Group> user);

    void notifyDataSetChanged();

    void setLoadStatus(int loadStatus, String keyWords);

    void setTotalUser(long totalUser);
}
