/*
 * Turns a list of AKey devices into ListView rows, each with a type-specific icon, a name, a
 * serial line and a binding icon. getView reuses rows through a view holder kept as the row tag,
 * then fills each row through the resolve helpers. Those helpers branch on the key's type string
 * (akey.bt, akey.tf, akey.sw, anything else treated as USB) and on whether the key is working.
 * refreshList swaps the backing list and redraws.
 */
package ak.im.ui.view;

import ak.im.module.AKey;
import ak.im.modules.akey.ASCKey;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import java.util.List;

public class AKeyListAdapter extends BaseAdapter {

	private Context context;
	private List<AKey> keyList;
	private LayoutInflater inflater;

	/**
	 * Caches the child views of one row so that a recycled row skips repeated findViewById
	 * lookups.
	 */
	private class AKeyViewHolder {
		public ImageView avatarView;
		public TextView nameText;
		public TextView serialNumberText;
		public ImageView bindingIcon;
	}

	public AKeyListAdapter(Context context, List<AKey> keyList) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.keyList = keyList;
	}

	/**
	 * Bluetooth and TF keys have separate drawables for working and idle states, while akey.sw has
	 * only one. Any other type string falls through to the USB drawable. A null type would throw,
	 * because equals is called on it.
	 */
	private int resolveKeyIcon(AKey key) {
		if (key.getType().equals("akey.bt")) {
			if (key.isWorking())
				return DrawableRes.bkey_normal;

			return DrawableRes.bkey_normal1;
		}

		if (key.getType().equals("akey.tf")) {
			if (key.isWorking())
				return DrawableRes.tkey_normal;

			return DrawableRes.tkey_normal1;
		}

		if (key.getType().equals("akey.sw")) {
			return DrawableRes.skey_normal;
		}

		return DrawableRes.ukey_normal;
	}

	private String resolveKeyName(AKey key) {
		if (key.getType().equals("akey.bt"))
			return context.getResources().getString(StringRes.abkey);

		if (key.getType().equals("akey.tf"))
			return context.getResources().getString(StringRes.atkey);

		if (key.getType().equals("akey.sw"))
			return context.getResources().getString(StringRes.askey);

		return context.getResources().getString(StringRes.aukey);
	}

	/**
	 * Working keys get gray name text and idle keys light gray, resolved again on every bind.
	 */
	private int resolveKeyColor(AKey key) {
		Resources res = context.getResources();
		if (key.isWorking()) {
			return res.getColor(ColorRes.gray);
		}

		return res.getColor(ColorRes.lightgray);
	}

	/**
	 * The unbind text comes back before the serial is read when ASCKey.Companion.isBindingASCKey()
	 * is true or the current user has no binding ID. After that, a null or empty serial is swapped
	 * for the unbind text, so an akey.usb key with serial "" shows akey_sn formatted with that
	 * text.
	 */
	private String resolveSerialText(AKey key) {
		Resources res = context.getResources();
		String sn = key.getSerialNumber();
		if(ASCKey.Companion.isBindingASCKey()){
			return context.getString(StringRes.asck_unbind);
		}else if(TextUtils.isEmpty(UserManager.getInstance().getUserMe().getBindingID())){
			return context.getString(StringRes.asck_unbind);
		}

		if (sn == null || sn.length() == 0) {
			sn = context.getString(StringRes.asck_unbind);
		}


		if (key.getType().equals("akey.bt")) {
			return String.format(res.getString(StringRes.akey_sn), key.getSerialNumber());
		}

		if (key.getType().equals("akey.tf")) {
			return String.format(res.getString(StringRes.akey_sn),sn);
		}

		if (key.getType().equals("akey.sw")) {
			// The empty case is already replaced above, so this only fires for an all-whitespace
			// serial such as "   ", which shows the unknown-type string.
			if (sn == null || sn.trim().isEmpty()) {
				return res.getString(StringRes.asim_little_type_unknown);
			}
			return String.format(res.getString(StringRes.akey_sn),sn);
		}

		if (key.getType().equals("akey.usb")) {
			return String.format(res.getString(StringRes.akey_sn), sn);
		}
		return res.getString(StringRes.asim_little_type_unknown);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the framework never asks getView or getItem to index
		// it.
		return keyList == null ? 0 : keyList.size();
	}

	@Override
	public Object getItem(int position) {
		return keyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AKeyViewHolder holder;

		AKey dev = keyList.get(position);
		if (convertView == null) {
			// Passing a null root means any layout attributes on the item's root are not applied
			// from a parent.
			convertView = inflater.inflate(LayoutRes.akey_device_item, null);
			holder = new AKeyViewHolder();
			holder.avatarView = (ImageView) convertView
					.findViewById(ViewIds.device_avatar_img);
			holder.nameText = (TextView) convertView
					.findViewById(ViewIds.device_name_txt);
			holder.serialNumberText = (TextView) convertView
					.findViewById(ViewIds.device_sn_txt);

			holder.bindingIcon = (ImageView) convertView
					.findViewById(ViewIds.binding_img);
			convertView.setTag(holder);
		} else {
			holder = ((AKeyViewHolder) convertView.getTag());
		}

		holder.avatarView.setImageResource(resolveKeyIcon(dev));
		holder.nameText.setText(resolveKeyName(dev));
		holder.nameText.setTextColor(resolveKeyColor(dev));
		holder.serialNumberText.setText(resolveSerialText(dev));

		// Selecting the text lets it scroll as a marquee if the layout uses marquee ellipsizing.
		holder.serialNumberText.setSelected(true);

		boolean isBinded = false, isMiniLinuxAKey = false;

		// Only an akey.sw key that is not the same object as the current working key skips the
		// binding check. Every other key goes on to it.
		if ("akey.sw".equals(dev.getType()) && dev != AKeyManager.getInstance().getWorkingAKey()) {
			isMiniLinuxAKey = false;
		} else {
			isMiniLinuxAKey = true;
		}

		if (isMiniLinuxAKey) {
			// Only a result of 1 counts as bound.
			if (AKeyManager.getInstance().judgeAKeyBinding(dev) == 1) {
				isBinded = true;
			} else {
				isBinded = false;
			}
		}

		// The icon image follows the working state, and in both branches the icon ends GONE.
		if (isMiniLinuxAKey && isBinded) {
			if (dev.isWorking()) {
				holder.bindingIcon.setImageResource(DrawableRes.ic_user_selected);
			} else {
				holder.bindingIcon.setImageResource(DrawableRes.ic_user_forbidden);
			}
			holder.bindingIcon.setVisibility(View.GONE);
		} else {
			holder.bindingIcon.setVisibility(View.GONE);
		}

		// The name view carries the AKey so that click code can recover the device from the view.
		holder.nameText.setTag(dev);
		return convertView;
	}

	/**
	 * Keeps the caller's list by reference, so later edits to it show on the next redraw.
	 */
	public void refreshList(List<AKey> list) {
		this.keyList = list;
		this.notifyDataSetChanged();
	}
}
