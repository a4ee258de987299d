/*
 * Shows a popup list of image folders from the dataList inherited from BasePopup. Each row shows
 * the folder name, its first image and a count. Tapping a row hands that folder to the listener
 * registered through setOnImageDirSelected. initViews finds the ListView and gives it an adapter,
 * and initEvents then attaches the click handler to that same ListView, so it depends on initViews
 * having run. Folder names that PhoneUtils recognises as phone numbers are shown partly masked.
 */
package ak.im.ui.view;

import ak.im.module.ImageFolder;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import im.utils.PhoneUtils;

import java.util.List;

public class ImageDirPopup extends BasePopup<ImageFolder>{

    private ListView listView;
    /**
     * May be null; clicks are then ignored.
     */
    private OnImageDirSelectedListener listener;

    /**
     * 图片文件夹选择框
     * @param width width
     * @param height height
     * @param list data list
     * @param view contentView
     */
    public ImageDirPopup(int width, int height, List<ImageFolder> list, View view){
        super(view,width,height,true,list);
    }

    @Override
    protected void refresh(Object... data) {

    }

    @Override
    public void init() {

    }

    @Override
    public void initEvents() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener != null){
                    // The click position indexes dataList directly, which matches the adapter
                    // because both use the same list.
                    listener.selected(dataList.get(position));
                }
            }
        });
    }

    @Override
    public void initViews( ) {
        listView = findViewById(ViewIds.id_list_dir);
        listView.setAdapter(new CommonAdapter<ImageFolder>(context, dataList, LayoutRes.popupwindow_list_item) {
            @Override
            public void convert(ViewHolder helper, ImageFolder item) {
                // Masking keeps the first third of the name and its last two characters; an
                // 11-character name keeps 3 leading characters, then "****", then 2 trailing
                // characters, showing 9 characters in all.
                if (PhoneUtils.PhoneNumberChecker.isImagePhoneNumber(item.getName())){
                    // mask the middle part of a phone-number folder name
                    int len = item.getName().length();
                    int third = len / 3;
                    String str = item.getName().substring(0,third) + "****" + item.getName().substring(len-2);
                    helper.setText(ViewIds.id_dir_item_name, str);
                }
                else {
                    helper.setText(ViewIds.id_dir_item_name, item.getName());
                }
                helper.setImageByUrl(ViewIds.id_dir_item_image, item.getFirstImagePath());
                // A zero or negative count sets an empty string, so a recycled row never shows the
                // previous folder's count.
                if (item.getCount() > 0) {
                    helper.setText(ViewIds.id_dir_item_count,
                            context.getString(StringRes.x_counts, item.getCount()));
                }
                else{
                    helper.setText(ViewIds.id_dir_item_count,"");
                }
            }
        });
    }

    public void setOnImageDirSelected(OnImageDirSelectedListener listener){
        this.listener = listener;
    }

    public interface OnImageDirSelectedListener{
        /**
         * 选择后回调
         * @param folder folder
         */
        void selected(ImageFolder folder);
    }
}
