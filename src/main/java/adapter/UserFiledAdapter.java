package adapter;

import ak.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.AvatarManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The users of a form's user field: avatar and name each, with a delete mark while editable, and
 * an "add" cell after them until maxCount users are in. The listeners get the cell with its user
 * as tag.
 */
public class UserFiledAdapter extends RecyclerView.Adapter<UserFiledAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<User> users;
    private final int maxCount;
    private final boolean editable;
    private View.OnClickListener deleteClick;
    private View.OnClickListener addClick;
    private View.OnClickListener checkInfo;

    public UserFiledAdapter(Context context, ArrayList<User> users, int maxCount, boolean editable) {
        this.context = context;
        this.users = users == null ? new ArrayList<>() : users;
        this.maxCount = maxCount;
        this.editable = editable;
    }

    public void setDeleteClick(View.OnClickListener listener) {
        deleteClick = listener;
    }

    public void setAddClick(View.OnClickListener listener) {
        addClick = listener;
    }

    public void setCheckInfo(View.OnClickListener listener) {
        checkInfo = listener;
    }

    public int getMaxCount() {
        return maxCount;
    }

    /** The names of the users in the field. */
    public ArrayList<String> getCurrentUserNameList() {
        ArrayList<String> names = new ArrayList<>();
        for (User user : users) {
            names.add(user.getName());
        }
        return names;
    }

    /** Puts these users in place of the field's users, as many as it takes. */
    public void setUsers(ArrayList<User> picked) {
        users.clear();
        for (User user : picked) {
            if (users.size() >= maxCount) {
                break;
            }
            users.add(user);
        }
        notifyDataSetChanged();
    }

    public void deleteItemByPosition(User user) {
        int index = users.indexOf(user);
        if (index >= 0) {
            users.remove(index);
            notifyDataSetChanged();
        }
    }

    public void deleteAllUser() {
        users.clear();
        notifyDataSetChanged();
    }

    private boolean hasAddCell() {
        return editable && users.size() < maxCount;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_user_field, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (position >= users.size()) {
            holder.avatar.setImageDrawable(null);
            holder.add.setVisibility(View.VISIBLE);
            holder.delete.setVisibility(View.GONE);
            holder.name.setText("");
            holder.itemView.setTag(null);
            holder.itemView.setOnClickListener(addClick);
            return;
        }
        User user = users.get(position);
        holder.add.setVisibility(View.GONE);
        holder.delete.setVisibility(editable ? View.VISIBLE : View.GONE);
        holder.name.setText(user.getDisplayName());
        AvatarManager.getInstance().displayUserAvatar(user, holder.avatar);
        holder.itemView.setTag(user);
        holder.delete.setTag(user);
        holder.itemView.setOnClickListener(checkInfo);
        holder.delete.setOnClickListener(deleteClick);
    }

    @Override
    public int getItemCount() {
        return users.size() + (hasAddCell() ? 1 : 0);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final View add;
        final View delete;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.img);
            add = view.findViewById(R.id.add);
            delete = view.findViewById(R.id.iv_delete);
            name = view.findViewById(R.id.tv_name);
        }
    }
}
