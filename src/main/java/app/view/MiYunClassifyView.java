/*
 * Callbacks for the classification screen: the presenter reaches the activity through getIBase and
 * pushes the item list, a capacity pair as a map entry, name-check tips and a loading flag.
 */
package app.view;

import ak.im.module.AsimMiYunClassifyItem;
import ak.im.ui.activity.IBaseActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * The cloud storage classification screen, driven by MiYunClassifyPresenter.
 */
public interface MiYunClassifyView {
    IBaseActivity getIBase();

    void refreshListView(ArrayList<AsimMiYunClassifyItem> list);

    void refreshMiyunCapacity(Map.Entry<Long, Long> entry);

    void refreshNameCheckTips(boolean error, String msg);

    void showLoading(boolean loading);
}
