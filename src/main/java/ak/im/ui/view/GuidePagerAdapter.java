/*
 * Pages a guide in a ViewPager by pairing prebuilt views with banner items at the same index.
 * instantiateItem fills a view's two text lines and background from its item, then adds the view
 * to the container. destroyItem removes it again, so the same views are reused rather than
 * inflated. The page count comes from items, so views needs at least as many entries.
 */
package ak.im.ui.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import app.ids.ViewIds;

import java.util.List;

public class GuidePagerAdapter extends PagerAdapter {
    List<View> views;
    List<BannerItem> items;

    public GuidePagerAdapter(List<View> views,List<BannerItem> items){
        this.views = views;
        this.items = items;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // The key returned by instantiateItem is the page view itself, so an identity comparison
        // is enough.
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BannerItem currentItem = items.get(position);
        View currentView = views.get(position);
        TextView one = currentView.findViewById(ViewIds.one);
        TextView two = currentView.findViewById(ViewIds.two);
        ImageView back = currentView.findViewById(ViewIds.background);
        one.setText(currentItem.getTopString());
        two.setText(currentItem.getBottomString());
        back.setImageResource(currentItem.getSourceId());
        // Adding a view that already has a parent throws, which is why destroyItem must remove the
        // page before it is instantiated again.
        container.addView(currentView);
        return currentView;
    }
}
