/*
 * Backs an image-picking grid through CommonAdapter: convert draws each cell and wires a click
 * that toggles its selection. In multiSelect mode an item string is its own selection key and its
 * own load source. Otherwise the key is folderPath joined to the item with "/". Each accepted
 * toggle posts SelectionChangedEvent to the default EventBus, and listeners read
 * getSelectedImagePathList. refreshData switches folder, mode and media map together, then
 * redraws.
 */
package ak.im.ui.view;


import im.utils.EventBusUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;

import event.ToastEventFactory;

import app.ids.DrawableRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 相片GridView的Adapter
 */
public class ImageSelectAdapter extends CommonAdapter<String> {
    /**
     * Keys are the raw item in multiSelect mode, or folderPath + "/" + item otherwise. The list is
     * returned and replaced by reference.
     */
    private ArrayList<String> selectedImagePaths = new ArrayList<>();
    private String folderPath;
    private boolean multiSelect;
    private View.OnClickListener itemClickListener = null;
    /**
     * Keyed by the item string, and supplies durations and thumbnails. The six-argument
     * constructor leaves it null.
     */
    private HashMap<String, MediaItem> mediaInfoMap;
    /**
     * Adding is refused only when the size already exceeds this value, so up to maxCount + 1
     * entries fit. For example, maxCount 8 allows 9 selections and blocks the 10th with a tip
     * naming 9.
     */
    private int maxCount;

    public ImageSelectAdapter(Context context, List<String> data, int itemlayoutId, String folderPath, boolean
            multiSelect, int maxCount, HashMap<String, MediaItem> map) {
        super(context, data, itemlayoutId);
        this.folderPath = folderPath;
        this.multiSelect = multiSelect;
        this.maxCount = maxCount;
        mediaInfoMap = map;
    }

    public ImageSelectAdapter(Context context, List<String> data, int itemlayoutId, String path, boolean multiSelect,
                              int maxCount) {
        super(context, data, itemlayoutId);
        this.folderPath = path;
        this.multiSelect = multiSelect;
        this.maxCount = maxCount;

    }

    /**
     * 切换勾选与取消勾选
     */
    private void toggleSelection(ImageView v, String imagePath, ImageView selectButton, View view) {

        String msg;
        // Built on every click, though it is shown only when an add is refused.
        String maxSelectTip = v.getContext().getString(StringRes.maxCount_image, (maxCount + 1));

        if (multiSelect) {
            // Removing is never limited. It unchecks the box and drops the dark overlay.
            if (selectedImagePaths.contains(imagePath)) {
                selectedImagePaths.remove(imagePath);
                selectButton.setImageResource(DrawableRes.content_checkbox_default);
                v.setColorFilter(null);
            } else {
                // A refused add returns before the event post, so listeners hear only real
                // changes.
                if (selectedImagePaths.size() > maxCount) {
                    msg = maxSelectTip;
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(msg));
                    return;
                }
                selectedImagePaths.add(imagePath);
                selectButton.setImageResource(DrawableRes.content_checkbox_focused);
                v.setColorFilter(Color.parseColor("#77000000"));
            }
            // The event carries no data, so subscribers have to query the adapter for the current
            // selection.
            EventBus.getDefault().post(new SelectionChangedEvent());
        } else {
            // Same toggle as above, but matched on the folder-joined path, so these keys differ
            // from multiSelect keys for the same file.
            if (selectedImagePaths.contains((folderPath + "/" + imagePath))) {
                selectedImagePaths.remove(folderPath + "/" + imagePath);
                selectButton.setImageResource(DrawableRes.content_checkbox_default);
                v
                        .setColorFilter(null);
            } else {
                if (selectedImagePaths.size() > maxCount) {
                    msg = maxSelectTip;
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(msg));
                    return;
                }
                selectedImagePaths.add(folderPath + "/" + imagePath);
                selectButton.setImageResource(DrawableRes.content_checkbox_focused);
                v
                        .setColorFilter(Color.parseColor("#77000000"));
            }
            EventBus.getDefault().post(new SelectionChangedEvent());

        }
    }

    public ArrayList<String> getSelectedImagePathList() {
        return selectedImagePaths;
    }

    /**
     * Mode and folder change together because they decide both the key format and the load path in
     * convert.
     */
    public void refreshData(String path, List<String> mDatas, boolean multiSelect, HashMap<String, MediaItem> mediaInfoMap) {

        folderPath = path;
        this.multiSelect = multiSelect;
        setmDatas(mDatas);
        // A null new map clears the old map instead of dropping it. Since that map came from a
        // caller, the caller's copy is emptied as well.
        if (mediaInfoMap == null && this.mediaInfoMap != null) {
            this.mediaInfoMap.clear();
        } else
            this.mediaInfoMap = mediaInfoMap;
        notifyDataSetChanged();
    }

    /**
     * The caller's list is kept, not copied, so later toggles change it in place.
     */
    public void setSelectedImage(ArrayList<String> selectedImagePaths) {
        this.selectedImagePaths = selectedImagePaths;
    }

    @Override
    public void convert(ViewHolder helper, final String item) {
        // The duration is reset on every bind because cells are reused. Only items whose map entry
        // has a non-empty duration show one.
        helper.setText(ViewIds.iv_video_duration, "");
        MediaItem mediaItem = null;
        if (mediaInfoMap != null) {
            mediaItem = mediaInfoMap.get(item);
            if (mediaItem != null) {
                String duration = mediaItem.getDuration();
                if (!TextUtils.isEmpty(duration)) {
                    helper.setText(ViewIds.iv_video_duration, duration);
                }
            }
        }
        // The placeholder and unchecked box are set first, so a reused cell never shows the
        // previous item while loading.
        helper.setIamgeResource(ViewIds.id_item_image, DrawableRes.pictures_no);
        helper.setIamgeResource(ViewIds.id_item_select, DrawableRes.content_checkbox_default);
        if (multiSelect) {
            if (mediaItem != null) {
                Bitmap bitmap = null;
                // From API 29 a 480x640 thumbnail comes from ContentResolver.loadThumbnail. If
                // that fails with IOException, or on older versions, the stored thumb path is
                // used, and then the file path.
                if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        Size size = new Size(480, 640);
                        bitmap = context.getContentResolver().loadThumbnail(mediaItem.getUri(), size, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bitmap != null) {
                    helper.setImageBitmap(ViewIds.id_item_image, bitmap);
                } else {
                    String imageUrl = mediaItem.getThumbPath();
                    if (TextUtils.isEmpty(imageUrl)) {
                        imageUrl = mediaItem.getFilePath();
                    }
                    helper.setImageByUrl(ViewIds.id_item_image, imageUrl);
                }
            } else {
                // With no media entry, the item string itself is handed over as the image
                // location.
                helper.setImageByUrl(ViewIds.id_item_image, item);
            }
        } else {
            // Single-select items are names within folderPath, so the full path is rebuilt here.
            helper.setImageByUrl(ViewIds.id_item_image, folderPath + "/" + item);
        }
        final ImageView v = (ImageView) helper.getView(ViewIds.id_item_image);
        final ImageView selectButton = (ImageView) helper.getView(ViewIds.id_item_select);
        final ImageView imgType = (ImageView) helper.getView(ViewIds.iv_img_type);
        //图片为gif显示动畫图标
        if (item.endsWith(".gif") || item.endsWith(".GIF")) {
            imgType.setVisibility(View.VISIBLE);
        } else {
            imgType.setVisibility(View.GONE);
        }
        // 设置默认不选择
        v
                .setColorFilter(null);
        // 设置ImageView的点击事件
        itemClickListener = view -> toggleSelection(v, item, selectButton, view);


        // The listener is set on every bind, so a reused cell toggles the item it shows now. The
        // field keeps only the most recently bound lambda.
        v.setOnClickListener(itemClickListener);

        // 是否被选择，针对于ImageView的点击状态的改变
        if (multiSelect) {
            // There is no else branch, because the unselected state was already applied above.
            if (selectedImagePaths.contains(item)) {
                selectButton
                        .setImageResource(DrawableRes.content_checkbox_focused);
                v
                        .setColorFilter(Color.parseColor("#77000000"));// 指定具体的颜色

            }
        } else {
            if (selectedImagePaths.contains((folderPath + "/" + item))) {
                selectButton.setImageResource(DrawableRes.content_checkbox_focused);
                v
                        .setColorFilter(Color.parseColor("#77000000"));// 指定具体的颜色
            }
        }
    }

    /**
     * Being a non-static inner class, each event is tied to the adapter instance that created it.
     */
    public class SelectionChangedEvent {
    }


}
