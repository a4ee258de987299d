/*
 * Holds one inflated row view and caches its child views by id, so findViewById runs once per id
 * for each row. The holder is stored in the row's tag, which lets get return it again when the
 * list recycles that view, with only its position updated. The setters look up a child through
 * getView and return the holder so calls can be chained.
 */
package ak.im.ui.view;

import ak.im.sdk.manager.GlideImageManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ids.ColorRes;

public class ViewHolder {
	private int position;
	private final SparseArray<View> views;

	private View convertView;

	public ViewHolder(Context context, ViewGroup parent, int layoutId,
			int position) {
		this.position = position;
		this.views = new SparseArray<View>();
		// Inflating with the parent but without attaching gives the root the parent's layout
		// params; the list view adds the row itself.
		convertView = LayoutInflater.from(context).inflate(layoutId, parent,
				false);
		// setTag
		convertView.setTag(this);
	}

	/**
	 * 拿到一个ViewHolder对象
	 * 
	 * @param context
	 * @param convertView
	 * @param parent
	 * @param layoutId
	 * @param position
	 * @return
	 */
	public static ViewHolder get(Context context, View convertView,
			ViewGroup parent, int layoutId, int position) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder(context, parent, layoutId, position);
		} else {
			// A recycled view must have been created by this class, since its tag is cast to
			// ViewHolder.
			holder = (ViewHolder) convertView.getTag();
			holder.position = position;
		}

		return holder;

	}

	public View getConvertView() {

		return convertView;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * 通过控件的Id获取对应的控件，如果没有则加入Views
	 * 
	 * @param <T>
	 * @param viewId
	 * @return
	 */
	public <T extends View> T getView(int viewId) {
		View view = views.get(viewId);
		// A cache miss triggers findViewById; if the id is absent, null is stored and the search
		// repeats on every call.
		if (view == null) {
			view = convertView.findViewById(viewId);
			views.put(viewId, view);
		}
		// Unchecked cast: the caller's expected view type must match the real view.
		return (T) view;

	}

	/**
	 * 为TextView设置字符串
	 * 
	 * @param viewId
	 * @param text
	 * @return
	 */
	public ViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	/**
	 * 为ImageView设置图片
	 * 
	 * @param viewId
	 * @param drawableId
	 * @return
	 */
	public ViewHolder setIamgeResource(int viewId, int drawableId) {
		ImageView view = getView(viewId);
		view.setImageResource(drawableId);

		return this;
	}

	/**
	 * 为ImageView设置图片
	 * 
	 * @param viewId
	 * @param bm
	 * @return
	 */
	public ViewHolder setImageBitmap(int viewId, Bitmap bm) {
		ImageView view = getView(viewId);
		view.setImageBitmap(bm);
		return this;
	}
	
	/**
	 * 为ImageView设置图片
	 * 
	 * @param viewId
	 * @param url
	 * @return
	 */
	public ViewHolder setImageByUrl(int viewId, String url) {

		GlideImageManager.getInstance().displayImage(url, ColorRes.gray_99,
				(ImageView) getView(viewId));

		return this;
	}

}
