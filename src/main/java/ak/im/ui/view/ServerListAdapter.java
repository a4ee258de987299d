/*
 * Lists server names in a dialog. Each row shows the current enterprise's logo, the name, and a
 * check mark if it equals the current server. Drawing that row also sets the public matched flag,
 * so the owner can tell whether the current server appeared among the rows drawn. Each row's view
 * is tagged with its server string.
 */
package ak.im.ui.view;

import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GlideImageManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.ViewIds;

import java.util.ArrayList;

public class ServerListAdapter extends BaseAdapter{
    private ArrayList<String> servers;
    private Context context;
    private LayoutInflater inflater;
    public boolean matched = false;
    private String currentServer;
    private String tag = "ApplyInfoAdapter";

    public ServerListAdapter(Context context,ArrayList<String> servers,String currentServer) {
        this.context = context;
        this.servers = servers;
        inflater = LayoutInflater.from(context);
        this.currentServer = currentServer;
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so no holder tag is
        // needed; the tag slot holds the server name instead.
        convertView = inflater.inflate(LayoutRes.change_server_dialog_item, parent,false);
        ServerListAdapter.ViewHolder viewHolder = new ServerListAdapter.ViewHolder(convertView);
        String service = servers.get(position);
        viewHolder.nameText.setText(service);
        // Every row shows the same logo URL, read from the current enterprise info.
        GlideImageManager.getInstance().displayImage(
                EnterpriseManager.getInstance()
                        .getCurrentEnterpriseInfo().enterpriseLogoUrl,
                DrawableRes.beep_server,viewHolder.logoImage);

        // currentServer must be non-null. matched is only ever set to true, here, and never reset,
        // so it stays true after the first match.
        if(currentServer.equals(service)){
            viewHolder.checkImage.setVisibility(View.VISIBLE);
            matched = true;
        }else{
            viewHolder.checkImage.setVisibility(View.GONE);
        }

        // Tagging the row with its server string lets code holding the row view read the chosen
        // server directly.
        convertView.setTag(service);

        return convertView;
    }

    public static class ViewHolder{
        ImageView logoImage;
        ImageView checkImage;
        TextView nameText;
        public ViewHolder(View view){
            logoImage = view.findViewById(ViewIds.server_img);
            checkImage = view.findViewById(ViewIds.choose);
            nameText = view.findViewById(ViewIds.server_name);
        }
    }
}
