/*
 * Renders the rows of an organisation tree in a ListView using two row layouts. Nodes whose mObj
 * holds a User get a contact row with name, server id, avatar and duty, and all other nodes get a
 * department row with name, optional child count and icon. Each view keeps its holder in its tag,
 * and the holder's class decides whether a recycled view can be reused for the current row kind.
 * Both layouts force their root width to the screen width read once at construction. Long clicks
 * on list items go to a listener set through setOnItemLongClickListener.
 */
package ak.im.ui.view;

import ak.im.module.BaseNode;
import ak.im.module.OrgDepBean;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import im.utils.StringUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import java.util.List;

public class OrgTreeAdapter<T> extends TreeNodeAdapter<T>{

    private Context context;
    private ListView listView;
    private final int screenWidth;

    public OrgTreeAdapter(ListView listView,Context context, List<T> list, int defaultExpandLevel) throws IllegalArgumentException, IllegalAccessException {
        super(listView,context, list, defaultExpandLevel);
        this.context = context;
        this.listView = listView;
        WindowManager wm = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
        // The stored width is applied to each newly inflated row root, so rows span the full
        // display width.
        screenWidth = wm.getDefaultDisplay().getWidth();
    }


    private View.OnLongClickListener longClickListener;

    /**
     * Passes only the clicked view to the listener and returns true, so the long click counts as
     * consumed.
     */
    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        longClickListener.onLongClick(view);
        return true;
    }

    public void setOnItemLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
        // The list view listener is only registered here, so long clicks do nothing until this
        // setter has been called.
        this.listView.setOnItemLongClickListener((parent, view, position, id) -> OrgTreeAdapter.this.onItemLongClick(parent, view, position, id));
    }

    @Override
    public int getViewTypeCount() {
        // Two row layouts are recycled separately: the user contact row and the department row.
        return 2;
    }
    @Override
    public View getConvertView(BaseNode node, final int position,
                               View convertView, ViewGroup parent){
        View v = convertView;
        OrgItemHolder holder = null;
        User gU = null;
        // The recycled view's tag tells which row layout it holds. A view of the other kind is not
        // reused, and a fresh one is inflated in its place.
        Object tag = (null != v) ? v.getTag() : null;
        Object mObj = node.mObj;
        if (mObj != null) {
            gU = (User) node.mObj;
        }
        if(gU!=null) { //如果是用户

            OrgArchRootAdapter.ArchHolder aHolder;
            if (tag instanceof OrgArchRootAdapter.ArchHolder) {
                aHolder = (OrgArchRootAdapter.ArchHolder) v.getTag();
            } else {
                aHolder = new OrgArchRootAdapter.ArchHolder();
                v = inflater.inflate(LayoutRes.contact_expand_item, null);
                aHolder.root = (LinearLayout) v.findViewById(ViewIds.root);

                ViewGroup.LayoutParams dcRootLp = aHolder.root.getLayoutParams();
                // Forces the row root to the full screen width captured in the constructor.
                dcRootLp.width = screenWidth;
                aHolder.root.setLayoutParams(dcRootLp);
                aHolder.nameText = (TextView) v.findViewById(ViewIds.contact_name_txt);
                aHolder.dividerImage = (ImageView) v.findViewById(ViewIds.alphabetic_divide_img);
                aHolder.remarkText = (TextView) v.findViewById(ViewIds.contact_remark_txt);
                aHolder.avatarImage = (ImageView) v.findViewById(ViewIds.contact_head_img);
                aHolder.securityImage = (ImageView) v.findViewById(ViewIds.security_img);
                aHolder.userNumberText = (TextView) v.findViewById(ViewIds.group_user_number);
                aHolder.serverIdText=(TextView)v.findViewById(ViewIds.friend_serverId);
                // Storing the holder in the tag lets later calls skip inflation and view lookups.
                v.setTag(aHolder);
            }
            // Falls back to the raw name when no display name is available.
            String name=gU.getDisplayNameWithoutOrgAndGroup();
            if(name!=null) {
                aHolder.nameText.setText(name);
            }else{
                aHolder.nameText.setText(gU.getName());
            }
            if(StringUtils.isContainsSplicer(gU.getName())){
                // Shows the akey id, a colon and the second '#'-separated segment of the name; for
                // example, id 42 with name "amy#s1" gives "42:s1".
                aHolder.serverIdText.setText(gU.getAkeyId()+":"+gU.getName().split("#")[1]);
                aHolder.serverIdText.setVisibility(View.VISIBLE);
            }else{
                aHolder.serverIdText.setVisibility(View.GONE);
            }
            // Attaches the bound user to the name view so it can be read back from that view.
            aHolder.nameText.setTag(gU);
            GlideImageManager.getInstance().displayUserAvatar(gU,aHolder.avatarImage);

            if(gU.getBindingID()!=null){
                gU.getBindingID().length();
            }
            // The security icon is hidden in every contact row, and INVISIBLE keeps its space in
            // the layout.
            aHolder.securityImage.setVisibility(View.INVISIBLE);
            String position_temp=null;
			// Looks for the group entry whose id matches the user's department, comparing both as
			// strings; if several match, the last one's duty wins. The duty shows as the remark,
			// and the remark is hidden when no duty is found or it is empty.
			if(gU.getNewGroup().size()>0){
				for (OrgDepBean depBean : gU.getNewGroup()) {
					if(String.valueOf(gU.getmDepartment()).equals(String.valueOf(depBean.getId()))){
						position_temp=depBean.getDuty();//职务| duty
					}
					
				}
			}
            if(TextUtils.isEmpty(position_temp)){
            	aHolder.remarkText.setVisibility(View.GONE);
            }else{
            	aHolder.remarkText.setText(position_temp);
            	aHolder.remarkText.setVisibility(View.VISIBLE);
            }
        }else
        {
            if (tag instanceof OrgItemHolder) {
                holder = (OrgItemHolder) v.getTag();
            } else {
                v = inflater.inflate(LayoutRes.select_org_item, parent, false);
                holder = new OrgItemHolder();
                holder.name = (TextView) v.findViewById(ViewIds.name);
                holder.count = (TextView) v.findViewById(ViewIds.count);
                holder.root = (RelativeLayout) v.findViewById(ViewIds.root);
                ViewGroup.LayoutParams lp = holder.root.getLayoutParams();
                lp.width = screenWidth;
                holder.root.setLayoutParams(lp);
                v.setTag(holder);
            }
            // Departments known to UserManager show their name with the total child count
            // formatted in; other nodes show the bare name.
            if(UserManager.getInstance().getOrgNode(node.getId())!=null)
            {
                holder.name.setText(context.getString(StringRes.str_left_bracket_number_right_bracket,node.getName(),node.getAllChildCount()));
            }
            else
            {
                holder.name.setText(node.getName());
            }
            // An icon of -1 means no icon; otherwise the drawable is drawn at the end of the count
            // text. setBounds is needed because setCompoundDrawables uses the drawable's bounds as
            // given. Clearing the drawables in the other branch keeps a recycled row from showing
            // the previous icon.
            if(  node.getIcon()!=-1)
            {
                Drawable d= context.getResources().getDrawable(node.getIcon(),null);
                d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
                holder.count.setCompoundDrawables(null, null, d, null);
            }

            else
                holder.count.setCompoundDrawables(null, null, null, null);
        }
        return  v;
    }   public static class OrgItemHolder {
        TextView name;
        TextView count;
        RelativeLayout root;
    }



}
