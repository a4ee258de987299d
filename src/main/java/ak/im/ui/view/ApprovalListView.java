/*
 * The contract a view implements so that a list of approval workflow items can be filled, appended
 * to, refreshed and given a load status.
 */
package ak.im.ui.view;

import ak.im.module.ApprovalListBean;
import ak.im.ui.activity.IBaseActivity;

import java.util.List;

public interface ApprovalListView {
    void initAdapter(List<ApprovalListBean.WorkflowlistBean> list);
    void addData(List<ApprovalListBean.WorkflowlistBean> list);
    void notifyDataSetChanged();
    void setLoadStatus(int tag);
    IBaseActivity getIBaseActivity();
}
