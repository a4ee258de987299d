/*
 * RecyclerView adapter for a paged list of workflow approval entries, followed by one footer row
 * that shows the loading state. The held list ends with a shared footer bean, and getItemViewType
 * treats the last position as the footer (type 2) and every other position as an entry (type 1).
 * refreshData replaces the content, and addData appends a page by taking off the footer, appending
 * the page and adding the footer again. Each entry row nests an ApprovalListDetailsAdapter for its
 * field data, and a tap in that nested list is replayed as a tap on the row. The row tap reaches
 * the listener given to setClickListener with the entry bean as the view tag, and
 * notifyLoadStatusChanged rebinds only the footer.
 */
package ak.im.ui.view;

import ak.im.module.ApprovalListBean;
import ak.im.module.BaseWorkflow;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.WorkflowManager;
import im.utils.DateUtils;
import im.utils.Log;
import ak.view.CircleImageView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import app.ids.ColorRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import java.util.List;

/**
 * Position and list index match one to one, so the footer must stay the last element of items for
 * view types, binding and addData's removal to line up.
 */
public class ApprovalListAdapter extends RecyclerView.Adapter {
    private static final String TAG = "ApprovalListAdapter";
    /**
     * Footer state as read by onBindViewHolder: -1 shows no text, 1 shows the loading text and 2
     * the load-complete text. Any other value leaves whatever text the footer view already had.
     */
    private int loadStatus = -1;
    private Context context;
    private LayoutInflater inflater;
    private List<ApprovalListBean.WorkflowlistBean> items;
    /**
     * A single footer bean, created on first use and appended again after every refresh or page,
     * so the same object is reused each time.
     */
    private ApprovalListBean.WorkflowlistBean footerItem;
    private String listType;
    /**
     * Shared by every entry row; it reads the bound bean from the clicked view's tag.
     */
    private View.OnClickListener clickListener;

    public ApprovalListAdapter(Context context, String listType, List<ApprovalListBean.WorkflowlistBean> itemData) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listType = listType;
        refreshData(itemData);
    }

    /**
     * The nested detail list receives the touch before the row does, so performItemClick replays
     * it as a click on the row itself. Tapping a field line then acts like tapping the whole
     * entry. The clicked detail view v is not used.
     */
    private static void performItemClick(ItemViewHolder vh, View v) {
        vh.itemView.performClick();
    }

    private void addFooter() {
        if (footerItem == null)
            footerItem = new ApprovalListBean.WorkflowlistBean();
        // With no entries the list stays empty, so getItemCount is 0 and no footer row appears.
        if (items.size() == 0) {
            Log.w(TAG, "empty do not add footer");
            return;
        }
        if (items.get(items.size() - 1) == null) {
            Log.w(TAG, "had bottom do not add repeat");
            return;
        }
        items.add(footerItem);
    }

    /**
     * Maps the raw status to a colour and a label (statusText). An unknown status is shown as the raw
     * string, with the text colour unchanged.
     */
    private void bindStatus(String status, TextView tvStatus) {
        // status: processing, canceled, rejected, accepted
        Context context = tvStatus.getContext();
        // Only colour is chosen here. The text comes from statusText, so labels stay the same
        // wherever statusText is also called. A null status throws NullPointerException, as any
        // switch on a null String does.
        switch (status) {
            case "processing":
                tvStatus.setTextColor(ContextCompat.getColor(context, ColorRes.yellow_64));
                break;
            case "accepted":
                tvStatus.setTextColor(ContextCompat.getColor(context, ColorRes.green_68));
                break;
            case "canceled":
                tvStatus.setTextColor(ContextCompat.getColor(this.context, ColorRes.gray_99));
                break;
            case "rejected":
                tvStatus.setTextColor(ContextCompat.getColor(this.context, ColorRes.red_f4));
                break;
        }
        tvStatus.setText(statusText(context, status, listType));
    }

    /**
     * The label of a raw status, as a list of type listType shows it: for "processing" the label depends on
     * listType; an unknown status is the raw string.
     */
    public static String statusText(Context context, String status, String listType) {
        // Example: status "processing" in a list whose listType is "processing" gives the
        // wait-my-approval label; with any other listType it gives the wait-for-approval label.
        switch (status) {
            case "processing":
                return context.getString("processing".equals(listType) ? StringRes.workflow_list_wait_my_approval
                        : StringRes.workflow_list_wait_for_approval);
            case "accepted":
                return context.getString(StringRes.workflow_list_accepted);
            case "canceled":
                return context.getString(StringRes.workflow_list_withdraw);
            case "rejected":
                return context.getString(StringRes.workflow_list_reject);
            default:
                return status;
        }
    }

    /**
     * A null page is ignored. On the first call the given list itself becomes the held list, so
     * later pages and the footer are added into the caller's object.
     */
    public void addData(List<ApprovalListBean.WorkflowlistBean> list) {
        if (list == null) {
            Log.w(TAG, "ApprovalList is null cancel update");
            return;
        }
        if (items == null) {
            this.items = list;
            addFooter();
            notifyDataSetChanged();
        } else {
            // posf is the footer's index. For example, 10 items plus the footer gives a count of
            // 11 and posf 10. Removing it lets the new page follow item 9 directly, and the footer
            // is appended again at the end. This relies on the last element being the footer; an
            // empty list has none (posf -1), so nothing is removed.
            int posf = getItemCount() - 1;
            if (posf >= 0) {
                items.remove(posf);
                notifyItemRemoved(posf);
                notifyItemChanged(posf - 1);
            }
            // New rows start where the footer was, because the footer has just been taken off.
            int insertPosition = items.size();
            items.addAll(list);
            addFooter();
            // The count includes the footer added again. Example: 10 entries and a footer, then a
            // page of 5: the footer is removed, insertPosition is 10, the list grows to 15 and
            // then 16, so 6 rows are announced as inserted from index 10.
            notifyItemRangeInserted(insertPosition, items.size() - insertPosition);
        }
    }

    /**
     * Compares each element's workflowid with itemId and removes each match, announcing its index
     * at the moment of removal.
     */
    public void deleteItemById(String itemId) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).getWorkflowid(), itemId)) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Decided by position alone, so the last row is always treated as the footer and
        // onCreateViewHolder/onBindViewHolder cast accordingly.
        if (position == getItemCount() - 1) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Only the last position, where the footer sits, is rebound; entry rows keep their views.
     */
    public void notifyLoadStatusChanged(int loadStatus) {
        this.loadStatus = loadStatus;
        notifyItemChanged(getItemCount() - 1);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Type 1 is an entry row, so the holder is an ItemViewHolder and items.get(position) is a
        // real entry.
        final int viewType = getItemViewType(position);
        if (1 == viewType) {
            ItemViewHolder vh = (ItemViewHolder) holder;
            ApprovalListBean.WorkflowlistBean model = items.get(position);
            //avatar
            final GlideImageManager imageHelper = GlideImageManager.getInstance();
            imageHelper.displayUserAvatar(model.getAuthor(), vh.avatar);

            //workflow name
            String workflowName = "";
            // The workflow definition supplies the display name. An unknown define id leaves the
            // name empty, and so does an unknown author for the nickname below.
            BaseWorkflow workflow = WorkflowManager.Companion.getInstance().getBaseWorkflowById(model.getWorkflowdefineid());
            if (workflow != null) {
                workflowName = workflow.getName();
            }
            String authorNickname = "";
            final User author = UserManager.getInstance().getUserInfoByName(model.getAuthor(), false, false);
            if (author != null) {
                authorNickname = author.getNickName();
            }
            // The workflow_list_title format takes the author nickname first and the workflow name
            // second.
            String title = String.format(context.getString(StringRes.workflow_list_title), authorNickname, workflowName);
            vh.titleText.setText(title);

            //update time
            final long updateTime = model.getUpdateTime();
            // The update time is passed to DateUtils as its decimal string.
            vh.timeText.setText(DateUtils.getDisplayTime(context, String.valueOf(updateTime)));
            //status view
            bindStatus(model.getStatus(), vh.statusText);
            //recyclerView
            vh.detailList.setLayoutManager(new LinearLayoutManager(context));
            //key and value
            String workflowId = items.get(position).getWorkflowdefineid();
            // The entry's data is expected to be Gson's LinkedTreeMap, the map type Gson produces
            // for JSON objects. Any other type fails here with ClassCastException.
            LinkedTreeMap map = (LinkedTreeMap) items.get(position).getData();
            ApprovalListDetailsAdapter approvalListDetailsAdapter = new ApprovalListDetailsAdapter(context, map, workflowId);
            vh.detailList.setAdapter(approvalListDetailsAdapter);
            approvalListDetailsAdapter.notifyDataSetChanged();
            //list内容点击事件
            approvalListDetailsAdapter.setClickListener(v -> performItemClick(vh, v));
            // The bean is stored as the tag so clickListener can tell which entry was tapped.
            vh.itemView.setTag(model);
            vh.itemView.setOnClickListener(clickListener);
        } else {
            FooterViewHolder vh = (FooterViewHolder) holder;
            // Footer text is set from loadStatus, as described on the field.
            if (-1 == loadStatus)
                vh.footerText.setText("");
            else if (1 == loadStatus)
                vh.footerText.setText(context.getString(StringRes.loading));
            else if (2 == loadStatus)
                vh.footerText.setText(context.getString(StringRes.load_complete));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view types come from getItemViewType: 1 inflates the entry layout and anything else
        // the footer layout.
        if (1 == viewType) {
            return new ItemViewHolder(inflater.inflate(LayoutRes.item_oa_approval, parent, false));
        } else {
            return new FooterViewHolder(inflater.inflate(LayoutRes.recycler_view_footer, parent, false));
        }
    }

    /**
     * A null list is ignored. The first call adopts the given list object; later calls clear the
     * held list and copy the new entries into it, so the held list object stays the same after the
     * first call.
     */
    public void refreshData(List<ApprovalListBean.WorkflowlistBean> list) {
        if (list == null) {
            Log.w(TAG, "ApprovalList is null cancel update");
            return;
        }
        if (items == null) {
            this.items = list;
        } else {
            items.clear();
            items.addAll(list);
        }
        addFooter();
        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Holds one entry row's views, looked up once when the row is created.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        CircleImageView avatar;
        TextView titleText;
        TextView timeText;
        RecyclerView detailList;
        TextView statusText;

        ItemViewHolder(View view) {
            super(view);
            this.itemView = view;
            avatar = (CircleImageView) view.findViewById(ViewIds.img_apply_avatar);
            titleText = (TextView) view.findViewById(ViewIds.tv_operate);
            timeText = (TextView) view.findViewById(ViewIds.tv_apply_time);
            detailList = (RecyclerView) view.findViewById(ViewIds.rvApprovalDetails);
            statusText = (TextView) view.findViewById(ViewIds.tv_approval_status);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;

        FooterViewHolder(View view) {
            super(view);
            footerText = (TextView) view.findViewById(ViewIds.tv_footer);
        }
    }
}
