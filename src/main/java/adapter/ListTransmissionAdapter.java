/*
 * Holds a form's attachment beans in the caller's own list, not a copy, and renders them in lines
 * built in code. The upload side reaches that list through the ITransmissionAdapter methods, which
 * add, remove or update a bean and notify the matching row. The item count includes the "+" line
 * only while an add-file listener is set, and getItemViewType treats every position past the beans
 * as that line. Line, remove and add listeners are set from outside, and the upload presenter is
 * only held for callers that ask for it.
 */
package adapter;

import ak.im.R;
import ak.im.module.TransmissionBean;
import app.contract.IAttachUploadPresenter;
import app.presenter.AttachUploadPresenter;
import app.view.ITransmissionAdapter;
import im.utils.FileUtil;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A form's attachments: one line per file with its name and upload state (waiting, percent,
 * failed) and a remove button; once an add listener is given, a last "+" line picks another file.
 * The file line and the remove button carry the file's bean as their tag. The lines are built in
 * code.
 */
public class ListTransmissionAdapter extends RecyclerView.Adapter<ListTransmissionAdapter.LineHolder> implements ITransmissionAdapter {
    /**
     * File lines sit at positions below list.size(), and the add line sits at list.size().
     */
    private static final int TYPE_FILE = 0;
    private static final int TYPE_ADD = 1;
    protected final Context context;
    private final List<TransmissionBean> list;
    private View.OnClickListener removeClickListener;
    private View.OnClickListener addFileClickListener;
    private View.OnClickListener fileClickListener;
    /**
     * Kept only to hand back through returnUploadPresenter; the adapter itself never calls it.
     */
    private AttachUploadPresenter mUploadPresenter;
    private boolean needShowDetails = false;

    static class LineHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView state;
        final TextView remove;

        LineHolder(View root, TextView name, TextView state, TextView remove) {
            super(root);
            this.name = name;
            this.state = state;
            this.remove = remove;
        }
    }

    public ListTransmissionAdapter(Context context, List<TransmissionBean> list) {
        this.context = context;
        this.list = list;
    }

    public void setMUploadPresenter(AttachUploadPresenter presenter) {
        mUploadPresenter = presenter;
    }

    /**
     * With details the line also shows the file's size.
     */
    public void setNeedShowDetails(boolean needShowDetails) {
        this.needShowDetails = needShowDetails;
    }

    @Override
    public IAttachUploadPresenter returnUploadPresenter() {
        return mUploadPresenter;
    }

    @Override
    public void addOneItem(TransmissionBean bean) {
        // The new bean goes at the end of the beans, before the add line; with 2 beans and the add
        // line, it lands at index 2 and the add line moves to 3.
        list.add(bean);
        notifyItemInserted(list.size() - 1);
    }

    @Override
    public void removeOneItem(TransmissionBean bean) {
        // indexOf finds the bean by equals; an unknown bean changes nothing.
        int index = list.indexOf(bean);
        if (index >= 0) {
            list.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public void updateProgress(TransmissionBean bean) {
        // Beans are matched by id rather than identity, and the stored entry is replaced by the
        // one passed in. A stored bean with a null id never matches, and only the first match is
        // updated.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id != null && list.get(i).id.equals(bean.id)) {
                list.set(i, bean);
                notifyItemChanged(i);
                return;
            }
        }
    }

    @Override
    public boolean isAttachInList(String localPath) {
        // Compares local paths with equals; entries with a null localPath never match, and a null
        // argument matches nothing.
        for (TransmissionBean b : list) {
            if (b.localPath != null && b.localPath.equals(localPath)) return true;
        }
        return false;
    }

    @Override
    public List<TransmissionBean> getList() {
        return list;
    }

    /**
     * Counts only the beans, unlike getItemCount, which adds the add line.
     */
    @Override
    public int getRealCount() {
        return list.size();
    }

    @Override
    public void addRemoveClickListener(View.OnClickListener listener) {
        removeClickListener = listener;
    }

    @Override
    public void addAddFileClickListener(View.OnClickListener listener) {
        // Setting this listener, or null, changes the item count, so the whole list is rebound.
        addFileClickListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public void addFileClickListener(View.OnClickListener listener) {
        fileClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return list.size() + (addFileClickListener != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the beans' size is the add line, which exists only when
        // getItemCount has counted it.
        return position < list.size() ? TYPE_FILE : TYPE_ADD;
    }

    @Override
    public LineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 10dp in pixels, used for the row padding and for the side padding of the state and
        // remove views.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView name = new TextView(context);
        name.setTextColor(Color.BLACK);
        name.setSingleLine(true);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView state = new TextView(context);
        state.setTextColor(Color.GRAY);
        state.setPadding(pad, 0, pad, 0);
        row.addView(state);
        TextView remove = new TextView(context);
        remove.setText("\u00d7");
        remove.setPadding(pad, 0, pad, 0);
        row.addView(remove);
        // Lines are built per view type, so an add-type holder is only ever bound at the add
        // position and keeps its "+" look.
        if (viewType == TYPE_ADD) {
            name.setText("+");
            name.setGravity(Gravity.CENTER);
            state.setVisibility(View.GONE);
            remove.setVisibility(View.GONE);
        }
        return new LineHolder(row, name, state, remove);
    }

    @Override
    public void onBindViewHolder(LineHolder holder, int position) {
        // The add line only takes its listener; its text and hidden parts come from
        // onCreateViewHolder.
        if (getItemViewType(position) == TYPE_ADD) {
            holder.itemView.setOnClickListener(addFileClickListener);
            return;
        }
        TransmissionBean bean = list.get(position);
        String name = bean.name;
        // needShowDetails is read on each bind; with it, the size from fileSize is appended in
        // parentheses, e.g. "a.pdf" followed by its size.
        if (needShowDetails) name = name + " (" + FileUtil.longSizeToStr(bean.fileSize) + ")";
        holder.name.setText(name);
        // Status 1 shows 0%, status 2 shows the bean's progress as a percent, status 4 shows the
        // upload-failed string with an empty argument, and any other status clears the text, which
        // a recycled line needs.
        if (bean.status == 1) {
            holder.state.setText("0%");
        } else if (bean.status == 2) {
            holder.state.setText(bean.progress + "%");
        } else if (bean.status == 4) {
            holder.state.setText(context.getString(R.string.attachment_upload_failed_x, ""));
        } else {
            holder.state.setText("");
        }
        // The line and its remove button both carry the bean, so the shared listeners can tell
        // which file was tapped.
        holder.itemView.setTag(bean);
        holder.itemView.setOnClickListener(fileClickListener);
        holder.remove.setTag(bean);
        holder.remove.setOnClickListener(removeClickListener);
    }
}
