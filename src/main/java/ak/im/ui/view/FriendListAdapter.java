/*
 * Drives a sectioned contact list in which some User entries act as header rows and the rest as
 * contact rows, with getFriendType mapping each User's contacFriend value to a row kind. Header
 * rows show a fixed title, and the waiting-to-add header includes the count given through
 * setUnAddCount. Contact rows show name and phone text plus either a request button wired to the
 * caller's click listener or an already-added marker. addOneFriend and deleteOneFriend move a
 * contact between the added group and the waiting-to-add group by editing the shared list in place
 * and refreshing, while the section methods serve an index bar by comparing the first sort letter
 * of each user.
 */
package ak.im.ui.view;

import ak.im.module.User;
import ak.im.sdk.manager.UserManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.ids.ActionRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import java.util.Iterator;
import java.util.List;

public class FriendListAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Row kinds returned by getItemViewType: 1, 2 and 3 are header rows, 5 and 7 are contact rows.
     */
    private static final int ITEM_TYPE_MY_FRIEND_ME = 1;
    private static final int ITEM_TYPE_NO_MEET = 2;
    private static final int ITEM_TYPE_BE_ADDED_FRIEND = 3;
    private static final int ITEM_TYPE_MY_FRIEND_CONTACT = 5;
    private static final int ITEM_TYPE_NEW_CONTACT = 7;

    private Context  context;
    private LayoutInflater inflater;
    private List<User> users;
    private View.OnClickListener itemClickListener;
    /**
     * Shown in the waiting-to-add header; setUnAddCount only stores it without refreshing, so set
     * it before setUserList or call notifyDataSetChanged afterwards.
     */
    private int unAddCount;

    public FriendListAdapter(Context context,List<User> list, View.OnClickListener itemClickListener)
    {
        this.context =  context;
        this.inflater =  LayoutInflater.from(context);
        this.users = list;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Checks the four known markers in order and falls back to ITEM_TYPE_NEW_CONTACT for any value
     * equal to none of them, including null, so such users render as contacts with the added
     * marker showing.
     */
    private int getFriendType(User user){
        String friendType = user.getContacFriend();
        if(ActionRes.WAIT_ADD_TITLE.equals(friendType)){
            return ITEM_TYPE_MY_FRIEND_ME;
        }else if(ActionRes.UNREGISTERED_TITLE.equals(friendType)){
            return ITEM_TYPE_NO_MEET;
        }else if(ActionRes.ADDED_TITLE.equals(friendType)){
            return ITEM_TYPE_BE_ADDED_FRIEND;
        }else if(ActionRes.WAIT_ADD_CONTACT.equals(friendType)){
            return ITEM_TYPE_MY_FRIEND_CONTACT;
        }else{
            return ITEM_TYPE_NEW_CONTACT;
        }
    }

    /**
     * Removes every entry whose name equals the given user's name while remembering the last
     * ADDED_TITLE header seen. It then reinserts the last removed entry, not the passed-in user,
     * right after that header with the ADDED_CONTACT marker. If there is no header, a new header
     * and the entry are appended at the end. When no name matches nothing is inserted, though the
     * list is still refreshed.
     */
    public void addOneFriend(User user){
        Iterator<User> it = users.iterator();
        User bSourceUser = null;
        User user2Add = null;
        while (it.hasNext()){
            User u = it.next();
            if(ActionRes.ADDED_TITLE.equals(u.getContacFriend()))bSourceUser = u;
            if(user.getName().equals(u.getName())){
                it.remove();
                user2Add = u;
            }
        }
        if(bSourceUser!=null){
            // Taken after the removals, so it reflects the shrunk list: a header at 4 with a
            // removed match at 2 gives x = 3, and the entry lands at 4, directly after the header.
            int x = users.indexOf(bSourceUser);
            if(user2Add!=null){
                user2Add.setContacFriend(ActionRes.ADDED_CONTACT);
                users.add(x+1,user2Add);
            }
        }else{
            if(user2Add!=null){
                User title = new User();
                title.setContacFriend(ActionRes.ADDED_TITLE);
                users.add(title);
                // Drops the first character of the name, so a name of "x123" gives the phone
                // number "123".
                user2Add.setPhoneNumber(user2Add.getName().substring(1));
                user2Add.setContacFriend(ActionRes.ADDED_CONTACT);
                users.add(user2Add);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Mirror of addOneFriend for the waiting-to-add group: the last WAIT_ADD_TITLE header found
     * anchors the reinsertion, and the matched entry gets the WAIT_ADD_CONTACT marker. Without a
     * header, the new header goes to index 0 and the entry to index 1, so this group starts the
     * list, unlike the added group, which is appended at the end.
     */
    public void deleteOneFriend(User user){
        Iterator<User> it = users.iterator();
        User original = null;
        User user2Delete = null;
        while (it.hasNext()){
            User u = it.next();
            if(ActionRes.WAIT_ADD_TITLE.equals(u.getContacFriend()))original = u;
            if(user.getName().equals(u.getName())){
                it.remove();
                user2Delete = u;
            }
        }
        if(original!=null){
            int x = users.indexOf(original);
            if(user2Delete!=null){
                user2Delete.setContacFriend(ActionRes.WAIT_ADD_CONTACT);
                users.add(x+1,user2Delete);
            }
        }else{
            if(user2Delete!=null){
                User title = new User();
                title.setContacFriend(ActionRes.WAIT_ADD_TITLE);
                users.add(0,title);
                user2Delete.setPhoneNumber(user2Delete.getName().substring(1));
                user2Delete.setContacFriend(ActionRes.WAIT_ADD_CONTACT);
                users.add(1,user2Delete);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be created before data is set through
        // setUserList.
        return users == null ? 0:users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return getFriendType(users.get(position));
    }

    /**
     * section is compared as a character code against the upper-cased first sort letter, so
     * passing 'A' (65) finds the first user whose sort letters start with "a" or "A". Users with
     * null sort letters are skipped, and -1 is returned when nothing matches.
     */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            final User user = users.get(i);
            String sortStr = user.getSortLetters();
            if (sortStr != null) {
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int i) {
        // Returns the raw character code of the first sort letter without upper-casing, so "b..."
        // yields 98, whereas getPositionForSection matches upper-case codes.
        return users.get(i).getSortLetters().charAt(0);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * The passed-in view is never reused: each call inflates a fresh row for its kind and sets a
     * new holder as its tag.
     */
    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        User user = users.get(position);
        ContentHolder holder = null;
        AddContactHolder addContactHolder =null;
        int itemType =getItemViewType(position);
        // The first pass builds the row and, for header kinds, also fills in the title; header
        // rows need no further binding.
        switch (itemType){
            case   ITEM_TYPE_MY_FRIEND_ME:
                holder = new ContentHolder();
                contentView = inflater.inflate(LayoutRes.phone_content_title_item, null);
                holder.title = ((TextView) contentView.findViewById(ViewIds.content_title));
                holder.title.setText(context.getString(StringRes.x_contact_wait_for_add,unAddCount));
                contentView.setTag(holder);
                break;
            case ITEM_TYPE_NO_MEET:
                holder = new ContentHolder();
                contentView = inflater.inflate(LayoutRes.phone_content_title_item, null);
                holder.title = ((TextView) contentView.findViewById(ViewIds.content_title));
                holder.title.setText(context.getString(StringRes.no_registered_users));
                contentView.setTag(holder);
                break;
            case ITEM_TYPE_BE_ADDED_FRIEND:
                holder = new ContentHolder();
                contentView = inflater.inflate(LayoutRes.phone_content_title_item, null);
                holder.title = ((TextView) contentView.findViewById(ViewIds.content_title));
                holder.title.setText(context.getString(StringRes.has_been_added));
                contentView.setTag(holder);
                break;
            case ITEM_TYPE_MY_FRIEND_CONTACT:
                addContactHolder = new AddContactHolder();
                contentView =inflater.inflate(LayoutRes.add_contact_item,null);
                addContactHolder.nameText = (TextView)contentView.findViewById(ViewIds.tv_1);
                addContactHolder.phoneText = (TextView)contentView.findViewById(ViewIds.tv_2);
                addContactHolder.addedButton = (TextView)contentView.findViewById(ViewIds.have_added_btn);
                addContactHolder.requestButton = (TextView)contentView.findViewById(ViewIds.request_btn);
                contentView.setTag(addContactHolder);
                break;
            case ITEM_TYPE_NEW_CONTACT:
                addContactHolder = new AddContactHolder();
                contentView = inflater.inflate(LayoutRes.add_contact_item,null);
                addContactHolder.nameText = (TextView) contentView.findViewById(ViewIds.tv_1);
                addContactHolder.phoneText = (TextView)contentView.findViewById(ViewIds.tv_2);
                addContactHolder.addedButton = (TextView)contentView.findViewById(ViewIds.have_added_btn);
                addContactHolder.requestButton = (TextView)contentView.findViewById(ViewIds.request_btn);
                contentView.setTag(addContactHolder);
                break;
        }

        // The second pass binds contact rows only; the two contact kinds share one layout and
        // differ in which button is visible.
        switch (itemType){
            case ITEM_TYPE_MY_FRIEND_CONTACT:
                addContactHolder.nameText.setText(user.getDisplayName());
                addContactHolder.phoneText.setText(context.getString(StringRes.new_user_name_string,user.getPhoneName(),user.getPhoneNumber()));
                addContactHolder.addedButton.setVisibility(View.GONE);
                addContactHolder.requestButton.setVisibility(View.VISIBLE);
                // The user is stored on the button so the shared click listener can tell from the
                // clicked view which row's user it belongs to.
                addContactHolder.requestButton.setTag(user);
                addContactHolder.requestButton.setOnClickListener(itemClickListener);
                // The label switches to the add-again text when UserManager reports this name as
                // already added.
                if(UserManager.getInstance().isAddedUser(user.getName()))
                    addContactHolder.requestButton.setText(StringRes.add_again);
                else
                    addContactHolder.requestButton.setText(StringRes.add);
                break;
            case ITEM_TYPE_NEW_CONTACT:
                addContactHolder.nameText.setText(user.getDisplayName());
                addContactHolder.phoneText.setText(context.getString(StringRes.new_user_name_string,user.getPhoneName(),user.getPhoneNumber()));
                addContactHolder.addedButton.setVisibility(View.VISIBLE);
                addContactHolder.requestButton.setVisibility(View.GONE);
                break;
        }
        return contentView;
    }

    class ContentHolder{
        TextView title;
        
    }

    class AddContactHolder {
        TextView nameText;
        TextView phoneText;
        TextView addedButton;
        TextView requestButton;
    }

    public void setUnAddCount(int count){
        this.unAddCount = count;
    }

    /**
     * Replaces the list reference rather than copying it, then refreshes the view.
     */
    public void setUserList(List<User> userList){
        this.users = userList;
        notifyDataSetChanged();
    }

}
