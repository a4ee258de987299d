/*
 * Lists countries with their name and number, and shows a catalog letter above the first country
 * of each first-letter group. getView compares each row's position with getPositionForSection for
 * that row's first letter, and only the earliest row with that letter shows the header. Each group
 * gets a single header only when the list is ordered by first letter. The country list is a static
 * field, so every instance shares it and the most recent constructor call decides the rows for all
 * of them.
 */
package ak.im.ui.view;

import ak.im.module.CountryModel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.ids.LayoutRes;
import app.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends BaseAdapter {
	private static List<CountryModel> countries;
	
	private Context context;
	
	public CountryAdapter(Context context,List<CountryModel> countries){
		this.context = context;
		// A null argument becomes an empty list, so getCount returns 0 instead of throwing.
		if(countries == null){
			CountryAdapter.countries = new ArrayList<CountryModel>();
		}else {
			CountryAdapter.countries = countries;
		}
	}

	@Override
	public int getCount() {
		return countries.size();
	}

	@Override
	public Object getItem(int position) {
		return countries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	/**
	 * 根据分类的首字符的Char ascii值获取其第一次出现该首字符的位置
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < countries.size(); i++) {
			String firstLetter = countries.get(i).getCountryNameFirstLetter();
			char firstChar = firstLetter.charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 获取首字符的ascii值
	 */
	private int getFirstLetter(int position){
		CountryModel coun = countries.get(position);
		String firstLetter = coun.getCountryNameFirstLetter();
		// For example, a first letter of "A" returns 65, which getPositionForSection then matches
		// against other rows.
		return firstLetter.charAt(0);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		CountryModel coun = countries.get(position);
		if(convertView == null){
            holder = new ViewHolder();
			// A convert view is inflated only when none is offered for reuse; its holder is stored
			// as the tag so later binds skip the findViewById calls.
			convertView = LayoutInflater.from(context).inflate(LayoutRes.coogame_country_item, null);
			holder.nameView = (TextView)convertView.findViewById(ViewIds.country_name);
			holder.numberView = (TextView)convertView.findViewById(ViewIds.country_number);
			holder.catalogView = (TextView)convertView.findViewById(ViewIds.country_catalog);
			convertView.setTag(holder);

		}else {
		    holder = (ViewHolder)convertView.getTag();
        }
		// Worked example: for rows A(0), A(1), B(2), row 1 finds the first A at 0 and hides its
		// header, while row 2 finds B at 2 and shows "B". Each row rescans from the top.
		int lastLetter = getFirstLetter(position);
		int nextPosition = getPositionForSection(lastLetter);
		if(position == nextPosition){
			holder.catalogView.setVisibility(View.VISIBLE);
			holder.catalogView.setText(coun.getCountryNameFirstLetter());
 		}else{
 			// Hiding has to be explicit because a recycled view may still show the header from the
 			// row it displayed before.
 			holder.catalogView.setVisibility(View.GONE);
 		}
		holder.nameView.setText(coun.getCountryName());
		holder.numberView.setText(coun.getCountryNumber());
		return convertView;
	}
	
	public static class ViewHolder{
		public TextView nameView;
		public TextView numberView;
		public TextView catalogView;
	}
	
}
