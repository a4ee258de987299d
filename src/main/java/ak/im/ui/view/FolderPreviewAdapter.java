/*
 * Binds FolderPreviewItem rows and keeps the choose-mode flag. Entering or leaving choose mode
 * redraws every row, so the check boxes appear or hide together. The choice is not held in the
 * adapter but in each item's own select flag, which selectedItems scans. Callers drop rows with
 * removeSelectedItems and redraw one item through notifyItemChanged(FolderPreviewItem). The
 * ChatMessage is only held and handed back by getMessage.
 */
package ak.im.ui.view;

import ak.im.R;
import ak.im.module.ChatMessage;
import ak.im.module.FolderPreviewItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The files and sub-folders of a received folder (FolderPreviewActivity), one row each; a folder's
 * name ends with "/". In choose mode every row shows its check box and a tap toggles it (the
 * screen does that through the click listener, which gets the row with its item as tag).
 */
public class FolderPreviewAdapter extends RecyclerView.Adapter<FolderPreviewAdapter.ViewHolder> {
    private final Context context;
    private final List<FolderPreviewItem> items;
    private final ChatMessage message;
    private boolean selectMode = false;
    private View.OnClickListener mClickListener;

    public FolderPreviewAdapter(Context context, List<FolderPreviewItem> items, ChatMessage message) {
        this.context = context;
        // A null list becomes an empty one, so getItemCount and the loops need no null check. A
        // non-null list is kept as given and changed in place by removeSelectedItems.
        this.items = items == null ? new ArrayList<>() : items;
        this.message = message;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public void setMClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void enterChooseMode() {
        selectMode = true;
        notifyDataSetChanged();
    }

    /** Leaves choose mode and clears the choice. */
    public void exitChooseMode() {
        selectMode = false;
        // The flags must be cleared: selectedItems and the bind both read them, so otherwise the
        // next choose mode would start with the old rows checked.
        for (FolderPreviewItem item : items) {
            item.setSelect(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Builds a new list on every call, in list order. getSelectedCount therefore scans all items
     * each time.
     */
    public ArrayList<FolderPreviewItem> selectedItems() {
        ArrayList<FolderPreviewItem> selected = new ArrayList<>();
        for (FolderPreviewItem item : items) {
            if (item.isSelect()) {
                selected.add(item);
            }
        }
        return selected;
    }

    public int getSelectedCount() {
        return selectedItems().size();
    }

    public void removeSelectedItems(List<FolderPreviewItem> removed) {
        // Matches by equals and drops each occurrence. The whole list is then redrawn instead of
        // notifying row by row.
        items.removeAll(removed);
        notifyDataSetChanged();
    }

    /**
     * Overload taking an item instead of a position. It looks the item up by equals and does
     * nothing when the item is not in the list, for example after it was removed.
     */
    public void notifyItemChanged(FolderPreviewItem item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_folder_preview, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FolderPreviewItem item = items.get(position);
        holder.name.setText(item.isFolder() ? item.getName() + "/" : item.getName());
        // Both visibility and checked state are set on every bind, because a recycled row still
        // shows the check box of the row it last held.
        holder.check.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        holder.check.setChecked(item.isSelect());
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(mClickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox check;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            check = view.findViewById(R.id.checkbox);
            name = view.findViewById(R.id.tv_file_name);
        }
    }
}
