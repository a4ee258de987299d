/*
 * Renders a list of box talk members, one row each, showing the member's avatar, nickname and a
 * master label when the member's username matches the box master name held by AppConfigManager.
 * getView inflates a row only when no recycled view is passed in. It caches the row's child views
 * in a MemberViewHolder stored as the view's tag, so recycled rows skip the findViewById lookups.
 */
package ak.im.ui.view;

import ak.im.module.BoxTalkMember;
import ak.im.sdk.manager.AppConfigManager;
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
import app.ids.StringRes;
import app.ids.ViewIds;

import java.util.List;

public class BoxMemberAdapter extends BaseAdapter {

    /**
     * The caller's list object is kept rather than copied, so changes the caller makes to it show
     * up after notifyDataSetChanged.
     */
    private List<BoxTalkMember> members;
    private Context context;

    public BoxMemberAdapter(List<BoxTalkMember> boxMembers,Context context){
        members = boxMembers;
        this.context = context;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BoxTalkMember member = members.get(position);
        MemberViewHolder viewHolder = null;
        if(convertView==null){
            convertView = LayoutInflater.from(context).inflate(LayoutRes.boxtalk_member_list_layout,null);
            viewHolder = new MemberViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (MemberViewHolder)convertView.getTag();
        }
        if(AppConfigManager.getInstance().getBoxMasterName().equals(member.getUsername())){
            viewHolder.masterLabel.setText(context.getString(StringRes.boxtalk_manage_9));
        }else{
            // Cleared explicitly because a recycled row may still carry the label it showed for
            // the master member.
            viewHolder.masterLabel.setText("");
        }
        viewHolder.nickname.setText(member.getNickname());
        GlideImageManager.getInstance().displayImage(member.getPhoto_thumb_url(), DrawableRes.ic_default_male,viewHolder.avatar);
        return convertView;
    }

    final  class MemberViewHolder{
        ImageView avatar;
        TextView nickname;
        TextView masterLabel;

        public MemberViewHolder(View v){
            avatar = v.findViewById(ViewIds.head);
            nickname = v.findViewById(ViewIds.name);
            masterLabel = v.findViewById(ViewIds.master);
        }
    }

}
