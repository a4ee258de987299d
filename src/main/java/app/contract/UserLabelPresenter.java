package app.contract;

import com.alibaba.fastjson.JSONArray;

/**
 * Sends the own user labels.
 */
public interface UserLabelPresenter {
    void updateLabel(JSONArray mArray);
}

