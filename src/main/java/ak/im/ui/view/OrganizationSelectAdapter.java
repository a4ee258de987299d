/*
 * Shows organizations in a RecyclerView in one of two modes. In mode 0 each row has a checkbox
 * with single selection, and the count is hidden when the organization has no child organizations.
 * Any other mode shows a formatted member count and hides the checkbox. The adapter keeps its own
 * copy of the rows plus a boolean flag per row, and setData rebuilds both. setSelected clears
 * every other flag and records the index that getSelectedOrg later returns.
 */
package ak.im.ui.view;

import ak.im.module.OrganizationBean;
import ak.im.sdk.manager.EnterpriseManager;
import im.utils.Log;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import java.util.ArrayList;

public class OrganizationSelectAdapter extends RecyclerView.Adapter<OrganizationSelectAdapter.ViewHolder> {
    private String logTag = "OrganizationSelectAdapter";
    /**
     * Rows are copied into this list, so later edits to the caller's list do not show until
     * setData is called.
     */
    private ArrayList<OrganizationBean>organizations = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    private View.OnClickListener itemClickListener;
    private View.OnClickListener checkBoxListener;
    /**
     * One flag per row; the constructor and setData keep it the same length as organizations.
     */
    private boolean[] selectedFlags;
    private int mode;
    /**
     * Defaults to 0 and changes only when setSelected is called with b true, so clearing a flag
     * leaves it pointing at the last selected row.
     */
    private int selectedIndex;

    public OrganizationSelectAdapter(ArrayList<OrganizationBean> data, Context context,int mode){
        this.organizations.addAll(data);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.mode = mode;
        selectedFlags = new boolean[data.size()];
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new ViewHolder(inflater.inflate(LayoutRes.select_org_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        OrganizationBean current = organizations.get(position);
        holder.itemView.setOnClickListener(itemClickListener);
        holder.itemView.setTag(current);
        holder.nameView.setText(current.mDepartment);
        holder.checkBox.setTag(current);
        // The plain tag carries the organization, while the tag keyed by checkbox_img carries the
        // row position, so a checkbox click handler can map the view back to its index.
        holder.checkBox.setTag(ViewIds.checkbox_img,position);
        if(mode == 0){
            holder.countView.setText("");
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setOnClickListener(checkBoxListener);
            // Both images are set on every bind because holders are recycled and may still show
            // another row's state.
            if(selectedFlags[position]){
                holder.checkBox.setImageResource(DrawableRes.content_checkbox_focused);
            }else{
                holder.checkBox.setImageResource(DrawableRes.content_checkbox_default);
            }
            // INVISIBLE rather than GONE keeps the count's space in the layout, so rows without
            // child organizations stay aligned.
            if(EnterpriseManager.getInstance().getChildOrgCount(current.getmId()) == 0){
                holder.countView.setVisibility(View.INVISIBLE);
            }else{
                holder.countView.setVisibility(View.VISIBLE);
            }
        }else{
            // The x_member string is a format pattern that receives mCount.
            holder.countView.setText( String.format(context.getString(StringRes.x_member) ,current.mCount));
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return organizations == null? 0: organizations.size();
    }

    /**
     * Resets all selection flags but not selectedIndex, and does not notify, so the caller must
     * call notifyDataSetChanged afterwards. A null data argument throws.
     */
    public void setData(ArrayList<OrganizationBean> data){
        organizations.clear();
        selectedFlags = new boolean[data.size()];
        organizations.addAll(data);
    }

    public void setmItemClickListener(View.OnClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    public void setCheckBoxListener(View.OnClickListener listener){
        this.checkBoxListener = listener;
    }

    /**
     * Example with three rows: setSelected(1, true) gives flags [false, true, false] and
     * selectedIndex 1. setSelected(1, false) then clears every flag, while selectedIndex stays 1.
     * An out-of-range p only logs a warning.
     */
    public void setSelected(int p,boolean b){
        if(selectedFlags == null){
            Log.w(logTag,"ic_user_selected array is null");
            return;
        }
        if(p < selectedFlags.length && p >= 0){
            int count = selectedFlags.length;
            for(int i = 0;i<count;i++){
                if(i == p){
                    selectedFlags[i] = b;
                    if(b)
                        selectedIndex = i;
                }else{
                    selectedFlags[i] = false;
                }
            }
            notifyDataSetChanged();
            return;
        }
        Log.w(logTag,"out the length of ic_user_selected array:"+p);
    }

    public OrganizationBean getSelectedOrg(){
        // The size check covers an index left over after setData has shrunk the list.
        if(selectedIndex == -1 || organizations == null || organizations.size() <= selectedIndex){
            Log.w(logTag,"illegal p:"+selectedIndex);
            return null;
        }
        return organizations.get(selectedIndex);
    }

    public boolean isSelected(int p){
        if(selectedFlags == null){
            Log.w(logTag,"ic_user_selected array is null");
            return false;
        }
        if(p < selectedFlags.length && p >= 0){
            return selectedFlags[p];
        }
        Log.w(logTag,"out the length of ic_user_selected array:"+p);
        return false;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        View itemView;
        TextView nameView;
        ImageView checkBox;
        TextView countView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = itemView.findViewById(ViewIds.name);
            countView = itemView.findViewById(ViewIds.count);
            checkBox = itemView.findViewById(ViewIds.checkbox_img);
        }
    }
}
