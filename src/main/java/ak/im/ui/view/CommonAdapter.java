/*
 * Generic list adapter that binds a list of items to rows inflated from one layout. getView gets a
 * ViewHolder for the row, reusing the recycled view's holder when one is given. It then calls the
 * subclass's convert with that holder and the item at the position, and returns the holder's root
 * view.
 */
package ak.im.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter {

    protected Context context;

    private LayoutInflater inflater;

    private List<T> datas;

    private final int layoutId;

    public CommonAdapter(Context context, List<T> datas, int layoutId) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.datas = datas;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private ViewHolder getHolder(int position, View convertView, ViewGroup parent) {
        return ViewHolder.get(context, convertView, parent, layoutId, position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = getHolder(position, convertView, parent);
        convert(holder, getItem(position));
        return holder.getConvertView();
    }

    public abstract void convert(ViewHolder holder, T t);

    /**
     * Only replaces the list reference; rows refresh after notifyDataSetChanged is called.
     */
    public void setmDatas(List<T> datas) {
        this.datas = datas;
    }
}
