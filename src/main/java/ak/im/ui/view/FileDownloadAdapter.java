/*
 * Lists web file downloads with a name, a size line, a type icon and a download button that shows
 * either progress or an open action. Items are matched by their key. updateProgress writes new
 * byte counts into the matching model and sends a FileProgress snapshot as a payload, so the
 * payload form of onBindViewHolder refreshes only the size text and button. The list passed to the
 * constructor is held by reference and exposed by getmList, so adding, removing and refreshing all
 * change the caller's list.
 */
package ak.im.ui.view;

import ak.im.module.WebFileDownloadModel;
import ak.view.AKDownloadButton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import im.utils.AkeyChatUtils;
import im.utils.FileUtil;
import im.utils.Log;

import java.util.List;

public class FileDownloadAdapter extends RecyclerView.Adapter<FileDownloadAdapter.FileViewHolder> {
    /**
     * Payload for a partial rebind; -1 means the field was not set, and state 1 is set only on the
     * update where a download crosses into finished.
     */
    class FileProgress {
        int state = -1;
        int progress = -1;
        long currentBytes = -1;
        long totalBytes = -1;
    }

    private String TAG = "FileTransmissionAdapter";
    private Context context;
    private List<WebFileDownloadModel> items;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private LayoutInflater inflater;

    public FileDownloadAdapter(Context context, List<WebFileDownloadModel> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Finds a row by key rather than by object identity, returning -1 when there is no list or no
     * key matches.
     */
    private int indexOfModel(@NonNull WebFileDownloadModel model) {
        if (items == null) {
            return -1;
        }

        for (WebFileDownloadModel m : items) {
            if (m.key.equals(model.key)) {
                return items.indexOf(m);
            }
        }

        return -1;
    }

    public void addOneItem(@NonNull WebFileDownloadModel model) {
        items.add(model);
        // Notifies only the one new last position, so existing rows are not redrawn.
        notifyItemRangeInserted(items.size() - 1, 1);
    }

    public void addOneItemInFront(@NonNull WebFileDownloadModel model) {
        items.add(0, model);
        notifyItemRangeInserted(0, 1);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public List<WebFileDownloadModel> getmList() {
        return items;
    }

    /**
     * Clears the held list in place before copying, so a null argument leaves the adapter empty.
     */
    public void refreshList(List<WebFileDownloadModel> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void removeOneItem(@NonNull WebFileDownloadModel model) {
        int index = indexOfModel(model);
        if (index != -1) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void setClick(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClick(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Copies the numbers into the first model with this key and hands it to the model overload; an
     * unknown key is ignored.
     */
    public void updateProgress(@NonNull String key, int progress, long currentBytes, long totalBytes) {
        if (items == null) {
            return;
        }

        for (WebFileDownloadModel m : items) {
            if (m.key.equals(key)) {
                m.progress = progress;
                m.currentBytes = currentBytes;
                m.totalBytes = totalBytes;
                updateProgress(m);
                break;
            }
        }
    }

    /**
     * 更新文件下载进度
     *
     * @param model 下载model
     */
    public void updateProgress(@NonNull final WebFileDownloadModel model) {
        FileProgress p = new FileProgress();
        // A status-0 download reaching 100 percent is switched to status 1 here, once. p.state is
        // 1 only on that update, and later updates leave it at -1.
        if (model.downloadStatus == 0
                && model.progress >= 100) {
            model.downloadStatus = 1;
            p.state = 1;
        }

        p.progress = model.progress;
        p.currentBytes = model.currentBytes;
        p.totalBytes = model.totalBytes;

        // This lookup uses the list's equals-based contains, not the key. Passing the FileProgress
        // payload makes RecyclerView call the three-argument onBindViewHolder.
        if (items.contains(model)) {
            int index = items.indexOf(model);
            if (index < 0) {
                return;
            }
            notifyItemRangeChanged(index, 1, p);
        } else {
            Log.w(TAG, "item doesn't exit");
        }
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FileViewHolder(inflater.inflate(LayoutRes.file_download_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        WebFileDownloadModel model = items.get(position);
        holder.nameText.setText(model.name);
        holder.rootView.setOnClickListener(clickListener);
        holder.rootView.setOnLongClickListener(longClickListener);
        holder.rootView.setTag(model);

        // A row is still downloading while progress is under 100 and the status is not 1; it then
        // shows current over total bytes and the percentage on the button. Otherwise it shows the
        // total on both sides and an open label.
        if (model.progress < 100 && model.downloadStatus != 1) {
            String currentSize = AkeyChatUtils.getFormatFileSize(model.currentBytes);
            String totalSize = AkeyChatUtils.getFormatFileSize(model.totalBytes);
            holder.sizeText.setText(context.getString(StringRes.file_size_format,
                    currentSize, totalSize));
            holder.downloadButton.setProgressText("", model.progress);
            holder.downloadButton.setState(1);
        } else {
            String totalSize = AkeyChatUtils.getFormatFileSize(model.totalBytes);
            holder.sizeText.setText(context.getString(StringRes.file_size_format,
                    totalSize, totalSize));
            holder.downloadButton.setState(0);
            holder.downloadButton.setCurrentText(context.getString(StringRes.open));
        }
        holder.iconView.setImageResource(FileUtil.getImageResId(FileUtil.getFileType(model.name, false)));
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position, List<Object> payloads) {
        // No payload means a full rebind; super routes it to the two-argument onBindViewHolder.
        if (payloads == null || payloads.size() == 0) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }

        // Several queued progress payloads can arrive together. Only the newest reflects the
        // current bytes, so the earlier ones are skipped.
        Object object = payloads.get(payloads.size() - 1);
        if (object instanceof FileProgress) {
            FileProgress p = (FileProgress) object;
            String currentSize = AkeyChatUtils.getFormatFileSize(p.currentBytes);
            String totalSize = AkeyChatUtils.getFormatFileSize(p.totalBytes);
            holder.sizeText.setText(context.getString(StringRes.file_size_format,
                    currentSize, totalSize));
            // Same finished test as the full bind: under 100 percent and not flagged finished
            // keeps the progress view.
            if (p.progress < 100 && p.state != 1) {
                holder.downloadButton.setState(1);
                holder.downloadButton.setProgressText("", p.progress);
                return;
            }

            holder.downloadButton.setState(0);
            holder.downloadButton.setCurrentText(context.getString(StringRes.open));
        }
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameText;
        AKDownloadButton downloadButton;
        TextView sizeText;
        View rootView;

        public FileViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(ViewIds.iv_file_icon);
            nameText = itemView.findViewById(ViewIds.tv_file_name);
            downloadButton = itemView.findViewById(ViewIds.btn_download);
            sizeText = itemView.findViewById(ViewIds.tv_download_bytes);
            rootView = itemView;
        }
    }
}
