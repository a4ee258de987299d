/*
 * Shows each string of a location array as one text row in a ListView. Recycled rows are reused
 * through a LocationViewHolder stored as the view tag. A null array produces an empty list.
 */
package ak.im.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.ids.LayoutRes;
import app.ids.ViewIds;

public class LocationListAdapter extends BaseAdapter {
    private Context context;
    private String[] locations;

    public LocationListAdapter(Context context, String[] locations) {
        this.context = context;
        this.locations = locations;
    }

    @Override
    public int getCount() {
        // Reporting 0 for a null array means the list never asks getItem or getView for a position
        // in it.
        return locations == null ? 0 : locations.length;
    }

    @Override
    public Object getItem(int i) {
        return locations[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        String locationString = locations[i];
        LocationViewHolder holder;
        // Only a newly inflated row needs its TextView looked up; a recycled row already carries
        // its holder in the tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(LayoutRes.location_list_item, null);
            holder = new LocationViewHolder();
            holder.locationText = view.findViewById(ViewIds.location_tv);
            view.setTag(holder);
        } else {
            holder = (LocationViewHolder) view.getTag();
        }
        // Set on every bind so a recycled row shows the current location, not the previous one.
        holder.locationText.setText(locationString);
        return view;
    }

    public class LocationViewHolder {
        TextView locationText;
    }
}
