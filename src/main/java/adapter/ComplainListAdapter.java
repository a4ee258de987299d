/*
 * Renders a complaint's chosen image urls in a grid, one cell per entry, where a cell holding the
 * ADD marker acts as the add button instead of showing an image. It stores the caller's list
 * itself, not a copy, and deleteChoosedImg is told the tapped position in that list. Cells are
 * recycled, so each bind resets the image, the visibility of both marks and the click listener for
 * its kind.
 */
package adapter;

import ak.im.R;
import ak.im.ui.activity.ComplainSubmitActivity;
import im.utils.AkeyChatUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of a complaint (ComplainSubmitActivity's grid): each with a delete mark, and the
 * ADD marker as the cell that opens the gallery for more (answered with request code 17).
 */
public class ComplainListAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> urls;
    private final ComplainSubmitActivity activity;

    public ComplainListAdapter(Context context, List<String> urls, ComplainSubmitActivity activity) {
        this.context = context;
        this.urls = urls;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_complain_image, parent, false);
        ImageView image = view.findViewById(R.id.img);
        View add = view.findViewById(R.id.add);
        View delete = view.findViewById(R.id.iv_delete);
        String url = urls.get(position);
        if (ComplainSubmitActivity.Companion.getADD().equals(url)) {
            // A recycled cell may still hold an image or have a load in flight; clearing it stops
            // Glide from drawing the last image into the add cell.
            Glide.with(context).clear(image);
            image.setImageDrawable(null);
            add.setVisibility(View.VISIBLE);
            delete.setVisibility(View.GONE);
            view.setOnClickListener(v -> {
                // The gallery gets the current picks without the ADD marker, e.g. [a, b, ADD]
                // becomes [a, b], so only real image urls go on as the chosen set.
                ArrayList<String> chosen = new ArrayList<>(urls);
                chosen.remove(url);
                AkeyChatUtils.startSelectImageActivity(activity.getIBaseActivity(), chosen);
            });
        } else {
            add.setVisibility(View.GONE);
            delete.setVisibility(View.VISIBLE);
            Glide.with(context).load(url).into(image);
            // Image cells respond only through their delete mark; clearing the cell listener stops
            // a cell recycled from the add position from still opening the gallery.
            view.setOnClickListener(null);
            // The captured position is the one this cell was bound for; a rebind after a delete
            // replaces the listener.
            delete.setOnClickListener(v -> activity.deleteChoosedImg(position));
        }
        return view;
    }
}
