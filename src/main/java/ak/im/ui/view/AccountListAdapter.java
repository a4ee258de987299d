/*
 * Lists saved accounts by phone number in a popup, each row with a delete icon. Tapping the icon
 * passes this adapter and the row position to the launcher activity's showDialog, which handles
 * whatever removal follows. Rows are reused through a holder kept in the view's tag.
 */
package ak.im.ui.view;

import ak.im.module.AccountInfo;
import ak.im.ui.activity.AKeyLauncherActivity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ids.LayoutRes;
import app.ids.ViewIds;

import java.util.List;

public class AccountListAdapter extends BaseAdapter {
    List<AccountInfo> accounts;
    AKeyLauncherActivity activity;
    public AccountListAdapter(List<AccountInfo> accounts, AKeyLauncherActivity activity) {
        this.accounts  = accounts;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView==null){
            // Inflated against the parent without attaching to it, so the row keeps the layout
            // params its root declares.
            convertView = LayoutInflater.from(activity).inflate(LayoutRes.popu_account_list,parent,false);
            holder = new ViewHolder(convertView);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.phoneText.setText(accounts.get(position).getPhone());
        // A new listener is set on every bind, so a recycled row reports its current position
        // rather than the one it was first built for.
        holder.deleteImage.setOnClickListener(v->onDeleteClick(position,v));

        // Runs on both branches; for a recycled row it stores the same holder again.
        convertView.setTag(holder);
        return convertView;
    }

    private void onDeleteClick(int position, View v) {
        activity.showDialog(this,position);
    }

    static final class ViewHolder{
        TextView phoneText;
        ImageView deleteImage;

        public ViewHolder(View convertView) {
            phoneText = convertView.findViewById(ViewIds.phone);
            deleteImage = convertView.findViewById(ViewIds.delete);
        }
    }
}
