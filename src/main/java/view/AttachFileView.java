package view;

import ak.im.module.ChatMessage;
import ak.im.ui.activity.IBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The attachment manager screen as its presenter drives it: list, search keyword, selection,
 * loading state and the results of deleting or moving files.
 */
public interface AttachFileView {
    IBaseActivity getIBase();

    String getInputtedKeyword();

    void initAdapter(List<ChatMessage> list, HashMap<String, ChatMessage> map);

    void notifyDataSetChanged();

    void onlyRefreshSelectView();

    void refreshIsNeedSelect(boolean needShow);

    void refreshMiyunClassifyTitle(long count);

    void refreshViewAfterDeleteFiles();

    void refreshViewAfterSelectItem(int pos, int selectedSize);

    void sendBroadcast(String type, String with, ArrayList<String> result);

    void setLoadStatus(int status, String msg);

    void showLoading(boolean show);

    void showToast(String msg);

    void showToast(int resId);
}
