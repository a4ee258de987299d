/*
 * Feeds a list view with key devices, one row per ABKey showing a signal-strength icon, the name
 * and a formatted path. refreshList swaps in a new list and sorts it in place before notifying the
 * view, while clear empties whatever list is current. Both of those methods are synchronized on
 * the adapter. getView reuses rows through a holder stored in the row's tag, and tags the name
 * text with the device it shows.
 */
package ak.im.ui.view;

import ak.im.module.ABKey;
import ak.im.sdk.manager.AKeyManager;
import im.utils.Log;

import android.content.Context;
import android.content.res.Resources;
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

import java.util.Collections;
import java.util.List;

public class AKeyDeviceAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<ABKey> keys;

    public AKeyDeviceAdapter(Context c, List<ABKey> keys) {
        super();
        this.context = c;
        this.inflater = LayoutInflater.from(context);
        this.keys = keys;
    }

    /**
     * Returns an empty string when the device has no path, so the row shows no address rather than
     * the format template filled with a null or blank value.
     */
    private String formatAddress(ABKey key) {
        Resources resources = context.getResources();
        String path = key.getPath();
        return (path == null || path.length() == 0) ? ""
                : String.format(resources.getString(StringRes.abkey_address), key.getPath());
    }

    /**
     * Maps the signal reading to one of four icons by descending thresholds. For example, -75
     * fails the -60 test but passes -90, giving rssi3; anything below -120 falls through to rssi1.
     */
    private int rssiIconRes(ABKey key) {
        int level = key.getRssi();
        return level >= -60 ? DrawableRes.abkey_rssi4
                : (level >= -90 ? DrawableRes.abkey_rssi3
                : (level >= -120 ? DrawableRes.abkey_rssi2
                : DrawableRes.abkey_rssi1));
    }

    /**
     * Empties the list passed to the constructor or to the last refreshList call, so the caller's
     * list object is emptied too. With refreshImmediately false, the view is not told until some
     * later notify call.
     */
    public synchronized void clear(boolean refreshImmediately) {
        Log.i("AKeyDeviceAdapter", "refresh device list clear");
        keys.clear();
        if (refreshImmediately) {
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty here.
        return null == keys ? 0 : keys.size();
    }

    @Override
    public Object getItem(int i) {
        return keys.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        ABKey key = keys.get(position);
        if (null == convertView) {
            // Inflated without a parent, so the layout params declared on the layout's root are
            // not applied.
            convertView = inflater.inflate(LayoutRes.abkey_device_item, null);
            holder = new ViewHolder();
            holder.rssiImage = convertView.findViewById(ViewIds.device_rssi_img);
            holder.nameText = convertView.findViewById(ViewIds.device_name_txt);
            holder.addressText = convertView.findViewById(ViewIds.abkey_device_address_tv);
            holder.bindImage = convertView.findViewById(ViewIds.binding_img);

            // Storing the holder as the view's tag lets recycled rows skip the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.rssiImage.setImageResource(rssiIconRes(key));
        holder.nameText.setText(key.getName());
        holder.addressText.setText(formatAddress(key));

        if (AKeyManager.getInstance().judgeAKeyBinding(key) == 1 &&
                AKeyManager.getInstance().judgeABKeyBinding(key)) {
            holder.bindImage.setVisibility(View.GONE);
        } else {
            holder.bindImage.setVisibility(View.GONE);
        }
        // Attaching the device to the name view lets code holding that view recover the ABKey the
        // row shows.
        holder.nameText.setTag(key);
        return convertView;
    }

    /**
     * Adopts the caller's list rather than copying it and sorts that list in place, so the caller
     * sees the new order as well. The sort requires ABKey to be Comparable.
     */
    public synchronized void refreshList(List<ABKey> keys) {
        this.keys = keys;
        Collections.sort(keys);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        public ImageView rssiImage;
        public TextView nameText;
        public TextView addressText;
        public ImageView bindImage;
    }

}
