/*
 * Renders recent chat rows by resolving each ChatHisBean to a contact, the private cloud, the
 * feedback user or a group. It then fills the name, avatar, server id, group flags, read-only
 * label and selection mark. getView branches on chat type, and a missing contact or group clears
 * the row through clearRow and returns early. In multi-select mode the mark reflects UserManager's
 * selected list, which updateSelection toggles up to 50 entries. The setters change how rows draw
 * on the next redraw.
 */
package ak.im.ui.view;

import ak.im.module.AKSessionBean;
import ak.im.module.ChatHisBean;
import ak.im.module.Group;
import ak.im.module.ReadOnlyInfo;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;
import im.utils.StringUtils;

import android.content.Context;
import android.text.TextUtils;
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

public class RecentChatListAdapter extends BaseAdapter {
	private Context context;
	private List<ChatHisBean> chatHisList;
	private LayoutInflater inflater;
	/**
	 * When true, the read-only label stays hidden even for read-only sessions.
	 */
	private boolean needHideOnlyReadIcon;
	/**
	 * True by default, which hides every selection mark; false shows a mark on each row.
	 */
	private boolean singleChoose=true;
	public RecentChatListAdapter(Context context, List<ChatHisBean> chatHisList) {
		// reference to context
        this.context = context;
        
		this.inflater = LayoutInflater.from(context);
		this.chatHisList = chatHisList;
	}

	@Override
	public int getCount() {
		return chatHisList!=null?chatHisList.size():0;
	}

	@Override
	public Object getItem(int position) {
		// A null list yields null here instead of throwing.
		return chatHisList!=null?chatHisList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatHisBean dialogItem = chatHisList.get(position);
		RecentChatViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(LayoutRes.recent_chat_list_item, null);
			holder = new RecentChatViewHolder();
			holder.nameText = ((TextView) convertView.findViewById(ViewIds.contact_name_txt));
			holder.avatarView = ((ImageView) convertView.findViewById(ViewIds.contact_avatar_img));
			holder.securityIcon = (ImageView)convertView.findViewById(ViewIds.security_img);
			holder.voiceIcon = (ImageView)convertView.findViewById(ViewIds.iv_pure_voice);
            holder.disableSendIcon = (ImageView)convertView.findViewById(ViewIds.iv_disable_send_msg);

			holder.memberText = (TextView) convertView.findViewById(ViewIds.group_member);
			holder.onlyReadText = (TextView) convertView.findViewById(ViewIds.only_read_status);
			holder.serverIdText = (TextView) convertView.findViewById(ViewIds.server_id);
            holder.selectIcon = (ImageView)convertView.findViewById(ViewIds.is_select_img);
            holder.cantSelectText = (TextView)convertView.findViewById(ViewIds.cant_select);
			convertView.setTag(holder);
		}else{
			holder = (RecentChatViewHolder) convertView.getTag();
		}
        // Reset on every bind because a recycled row may still show them, and later code only
        // turns them on when needed.
        holder.cantSelectText.setVisibility(View.GONE);
		holder.serverIdText.setVisibility(View.GONE);
		User u = null;boolean isPrivate = false;String name =null;
        Group group = null;
		String jid = dialogItem.getWith();

		if("single".equals(dialogItem.getChatType())){
			holder.memberText.setVisibility(View.GONE);

			// A single chat where both sender and peer are the current user is the private cloud,
			// shown with a fixed name and drawable.
			if(UserManager.getInstance().isUserMebyJID(dialogItem.getFrom())&&UserManager.getInstance().isUserMebyJID(jid)) {
				u = UserManager.getInstance().getPrivateCloud();
				isPrivate = true;
			}else {
				u = UserManager.getInstance().getUserIncontacters(jid);
			}
            if(u==null){
                Log.e("RecentChatListAdapter", "the user in chat his been does not exists:"+jid );
                // An unknown contact is logged and the row is returned cleared, skipping the
                // read-only and selection steps below.
                clearRow(holder, convertView);
                return convertView;
            }else{

                name = u.getDisplayName();
                if(isPrivate){
                    name = StringUtils.getStrByResId(StringRes.ak_cloud);
                }
				holder.nameText.setText(name);
				if(!TextUtils.isEmpty(u.getBindingID())){
					holder.securityIcon.setVisibility(View.VISIBLE);
				}else{
					holder.securityIcon.setVisibility(View.INVISIBLE);
				}

				if(isPrivate){
                    GlideImageManager.getInstance().loadImageFromResource(holder.avatarView,DrawableRes.private_cloud);
                }else{
                    GlideImageManager.getInstance().displayUserAvatar(u, holder.avatarView);
                }

                // The label appears only when the name has a '#' with text after it. "name#srv"
                // splits into two parts, but "name#" gives one, because split drops trailing empty
                // strings.
                if(u.getName().contains("#") && u.getName().split("#").length >1){
                    holder.serverIdText.setVisibility(View.VISIBLE);
                    holder.serverIdText.setText(UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(u));
                }
			}

			holder.voiceIcon.setVisibility(View.GONE);
            holder.disableSendIcon.setVisibility(View.GONE);
            
        }
		// This starts a new if chain, so a single chat also reaches the final else below, which
		// only hides the voice and send icons again and logs a warning.
		if("feedback".equals(dialogItem.getChatType())==true) {
			holder.memberText.setVisibility(View.GONE);
			u = UserManager.getInstance().loadFeedBackUser();
            // The feedback master sees a fixed title, and everyone else sees the feedback user's
            // display name.
            if(AppConfigManager.getInstance().isFeedBackMaster()){
                name = context.getString(StringRes.feedback_title);
            }else{
                name = u.getDisplayName();
            }
            holder.nameText.setText(name);
			GlideImageManager.getInstance().displayUserAvatar(u, holder.avatarView);
			holder.securityIcon.setVisibility(View.INVISIBLE);
			holder.voiceIcon.setVisibility(View.GONE);
            holder.disableSendIcon.setVisibility(View.GONE);
		}else if("group".equals(dialogItem.getChatType())==true) {
            // The group is found by the simple name derived from the jid, and a missing group
            // clears the row.
            group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(jid));
            if(group==null)
            {
				Log.e("RecentChatListAdapter", "the group in chat his been does not exists.");
				clearRow(holder, convertView);
				return convertView;
			}

			if(group.isSecurity()){
				holder.securityIcon.setVisibility(View.VISIBLE);
			}else{
				holder.securityIcon.setVisibility(View.INVISIBLE);
			}
			
			if(group.isOnlyAudio()){
				holder.voiceIcon.setVisibility(View.VISIBLE);
			}else{
				holder.voiceIcon.setVisibility(View.GONE);
			}

			if(group.isOnlyOwnerVoice()){
			    holder.disableSendIcon.setVisibility(View.VISIBLE);
            }else{
                holder.disableSendIcon.setVisibility(View.GONE);
            }
			// The member count text is filled but then hidden.
			holder.memberText.setText(group.getMemberMap().size() +context.getString(StringRes.x_p));
			holder.memberText.setVisibility(View.GONE );
			name = group.getNickName();
			holder.nameText.setText(name);
			GlideImageManager.getInstance().displayGroupAvatar(group, holder.avatarView);
		}else{
			holder.voiceIcon.setVisibility(View.GONE);
            holder.disableSendIcon.setVisibility(View.GONE);
			Log.w("RecentChatListAdapter","other chat typ1e:"+dialogItem.getChatType());
		}
		// Self or assistant chats and empty jids are never read-only. For others, a forced,
		// enabled config makes every session read-only, and otherwise the session's own flag
		// decides.
		boolean isReadOnly = false;
		if(!TextUtils.isEmpty(jid)) {
			AKSessionBean bean = SessionManager.getInstance().getAKSession(jid);
			boolean isMe = UserManager.getInstance().isMeOrAssistant(jid);
			if(!isMe) {
				ReadOnlyInfo info = AppConfigManager.getInstance().getReadOnlyInfo();
				if (info != null && info.isFunc_open() && info.isForceUse()) {
					isReadOnly = true;
				} else if (bean != null) {
					isReadOnly = bean.isReadStatus();
				}
			}
		}
		// The feedback master and groups not owned or managed by the current user get no mark.
		// Such groups show the can't-select text instead. A row with neither a user nor a group
		// keeps the mark visible as unselected.
		if(singleChoose==false){
            holder.selectIcon.setVisibility(View.VISIBLE);
            boolean isSelected = false;
            if(u!=null){
                if(!u.isFeedBackMaster()){
                    isSelected = isSelectedUser(u);
                }else{
                    holder.selectIcon.setVisibility(View.GONE);
                }
            }else if(group!=null){
                if(group.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())){
                    isSelected = isSelectedUser(group);
                }else{
                    holder.cantSelectText.setVisibility(View.VISIBLE);
                    holder.selectIcon.setVisibility(View.GONE);
                }
            }
            if(isSelected){
                holder.selectIcon.setImageResource(DrawableRes.ic_user_selected);
            }else{
                holder.selectIcon.setImageResource(DrawableRes.ic_user_unselect);
            }
        }else{
		    holder.selectIcon.setVisibility(View.GONE);
        }
		// For example, a read-only session with the hide flag off shows the label, and turning the
		// flag on hides it.
		boolean needShowOnlyIcon = (isReadOnly && !needHideOnlyReadIcon);
		holder.onlyReadText.setVisibility(needShowOnlyIcon? View.VISIBLE: View.GONE);
		// The security icon ends GONE on every fully bound row, whatever the branches above set.
		holder.securityIcon.setVisibility(View.GONE);
		// Stores the display name under a keyed tag, separate from the holder tag. clearRow sets
		// it to null.
		convertView.setTag(ViewIds.transform_view, name);
		return convertView;
	}

	public boolean isSingleChoose() {
		return singleChoose;
	}

	/**
	 * A null list is ignored and the current one is kept.
	 */
	public void refreshList(List<ChatHisBean> newList){
		if(newList==null)return;
		this.chatHisList = newList;
		notifyDataSetChanged();
	}
	public void setNeedHideOnlyReadIcon(boolean flag){
		needHideOnlyReadIcon = flag;
	}
	public void setSingleChoose(boolean singleChoose) {
		this.singleChoose = singleChoose;
	}

	/**
	 * 更新列表选中情况
	 * @return 未更新选中状态时返回false
	 */
	public boolean updateSelection(ChatHisBean chatHisBean){
		UserManager userManager =UserManager.getInstance();
		String jid = chatHisBean.getWith();
		Object o = null;
		if("single".equals(chatHisBean.getChatType())){
			if(userManager.isUserMebyJID(chatHisBean.getFrom())&&userManager.isUserMebyJID(jid)) {
				o = userManager.getPrivateCloud();

			}else {

				o = userManager.getUserIncontacters(jid);
			}

		}else if("feedback".equals(chatHisBean.getChatType())){
            return false;
		}else if("group".equals(chatHisBean.getChatType())==true) {
            Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(jid));
            if(group==null || !group.isOwnerOrManager(userManager.getUserMe().getJID())){
                return false;
            }
			o = group;
		}

		if(!userManager.isUserSelected(o)) {
        	if(userManager.getSelectedUserList().size()>=50){
        		return false;
			}
            userManager.addSelectedUserIntoList(o);
        }else{
            userManager.removeSelectedUser(o);
        }
		return true;
	}

    private boolean isSelectedUser(Object o) {
        return UserManager.getInstance().isUserSelected(o);
    }

    /**
     * Hides everything getView may have shown. The server id and can't-select views are already
     * hidden at the start of getView.
     */
    private void clearRow(RecentChatViewHolder holder, View convertView) {
        holder.nameText.setText("");
        holder.avatarView.setImageDrawable(null);
        holder.securityIcon.setVisibility(View.GONE);
        holder.voiceIcon.setVisibility(View.GONE);
        holder.disableSendIcon.setVisibility(View.GONE);
        holder.memberText.setVisibility(View.GONE);
        holder.selectIcon.setVisibility(View.GONE);
        holder.onlyReadText.setVisibility(View.GONE);
        convertView.setTag(ViewIds.transform_view, null);
    }

    /**
     * Caches the row's child views for reuse and is kept as the row's untagged view tag.
     */
    public class RecentChatViewHolder {
		
		public ImageView avatarView;
		public TextView nameText;
		
		public TextView memberText;
		public TextView serverIdText;
		public TextView onlyReadText;

		public ImageView securityIcon;
		public ImageView voiceIcon;
		public ImageView selectIcon;
		public TextView cantSelectText;

		public ImageView disableSendIcon;
	}
}
