/*
 * Turns the field data of one approval entry into label/value rows for a small nested list.
 * refreshData stores the map and calls buildDetailRows. buildDetailRows keeps only the fields
 * defined by the entry's workflow, in definition order, drops null values, the "cc" key and
 * attachment fields, and formats date, department and user values for display. The results fill
 * the parallel keys and values lists that onBindViewHolder reads by position. Every row shares one
 * click listener and one long-click listener set by the owner.
 */
package ak.im.ui.view;

import ak.im.module.BaseField;
import ak.im.module.BaseWorkflow;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.WorkflowManager;
import im.utils.DateUtils;
import im.utils.Log;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class ApprovalListDetailsAdapter extends RecyclerView.Adapter {
    /**
     * keys and values are parallel: index i of both makes row i. Each key already ends with ": ".
     */
    private List<String> keys = new ArrayList<>();
    private List<String> values = new ArrayList<>();

    private Context context;
    private LayoutInflater inflater;

    private LinkedTreeMap detailMap;
    /**
     * A workflow define id; it selects which field definitions label and filter the data.
     */
    private String workflowId;

    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;


    public ApprovalListDetailsAdapter(Context context, LinkedTreeMap item, String workflowId) {
        this.context = context;
        this.workflowId = workflowId;
        inflater = LayoutInflater.from(context);
        refreshData(item);
    }

    private String getUserNickname(String userName) {
        String authorNickname = "";
        final User user = UserManager.getInstance().getUserInfoByName(userName, false, false);
        if (user != null) {
            authorNickname = user.getNickName();
        }
        return authorNickname;
    }

    /**
     * If the workflow or its field map is not found, this returns before keys and values are
     * cleared, so the rows from the previous build remain (none on the first build).
     */
    private void buildDetailRows(LinkedTreeMap details) {
        BaseWorkflow workflow = WorkflowManager.Companion.getInstance().getBaseWorkflowById(workflowId);
        LinkedTreeMap treeMap = new LinkedTreeMap<>();
        if (workflow == null) return;
        LinkedHashMap<String, BaseField> fieldMap = workflow.getFields();
        if (fieldMap == null) return;
        // Walking fieldMap, a LinkedHashMap, fixes the row order to the workflow's field order
        // rather than the order of keys in the data map. Both map types keep insertion order.
        for (BaseField field : fieldMap.values()) {
            if (details.containsKey(field.getId())) {
                treeMap.put(field.getId(), details.get(field.getId()));
            }
        }

        keys.clear();
        values.clear();
        final Set keySet = treeMap.keySet();
        for (Object key : keySet) {
            Object value = treeMap.get(key);
            if (value == null)
                continue;
            // Gson reads JSON numbers as Double, so they are turned into whole numbers to avoid a
            // trailing ".0". For example, 1.5E12 becomes "1500000000000" and 2.9 becomes "2",
            // since longValue truncates.
            String valueString = value instanceof Double ? Long.toString(((Double) value).longValue()) : value.toString();
            final BaseField baseField = WorkflowManager.Companion.getInstance().getBaseFieldByWorkflowIdAndFieldId(workflowId, (String) key);
            // A key with no matching field definition gets an empty label and an empty type, so it
            // is shown unformatted.
            String keyName = baseField != null ? baseField.getName() : "";
            String type = baseField != null ? baseField.getType() : "";

            if(TextUtils.equals(key.toString(),"cc"))
                continue;
            if(TextUtils.equals(type,"attachment"))
                continue;

            switch (type == null ? "" : type) {
                case "datetime":  //时间
                    // The value must be a whole number after the Double handling above; a
                    // non-numeric string throws NumberFormatException.
                    valueString = DateUtils.getDate(Long.parseLong(valueString), context.getString(StringRes.yyyy_mm_dd_hh_mm));
                    break;
                case "department":  //部门
                    // The department id is replaced by the department name, or by an empty string
                    // when no organisation matches.
                    final OrganizationBean organizationBean = EnterpriseManager.getInstance().getOrganizationById(valueString);
                    valueString = organizationBean != null ? organizationBean.mDepartment : "";
                    break;
                case "user":  //成员
                    // The user name is replaced by the nickname, or by an empty string when the
                    // user is unknown.
                    valueString = getUserNickname(valueString);
                    break;
                default:
                    break;
            }
            keys.add(keyName + ": ");
            values.add(valueString);
        }
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        DetailViewHolder vh = (DetailViewHolder) holder;
        vh.keyText.setText(keys.get(position));
        vh.valueText.setText(values.get(position));
        // The tag is the whole keys list, not this row's key, so a listener reading it gets every
        // label.
        vh.itemView.setTag(keys);
        vh.itemView.setOnClickListener(clickListener);
        vh.itemView.setOnLongClickListener(longClickListener);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DetailViewHolder(inflater.inflate(LayoutRes.item_approval_detail, parent, false));
    }

    /**
     * A null map is ignored. Otherwise the map becomes detailMap and the rows are rebuilt from it.
     */
    public void refreshData(LinkedTreeMap item) {
        if (item == null) {
            Log.w("ApprovalListDetailsAdapter", "ApprovalDetails is null cancel update");
            return;
        }

        if (detailMap == null) {
            detailMap = item;
        } else {
            detailMap.clear();
            detailMap = item;
        }
        buildDetailRows(detailMap);
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setContentOnLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    public static class DetailViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView keyText;
        TextView valueText;

        DetailViewHolder(View view) {
            super(view);
            this.itemView = view;
            keyText = (TextView) view.findViewById(ViewIds.tv_approval_key);
            valueText = (TextView) view.findViewById(ViewIds.tv_approval_value);
        }
    }
}
