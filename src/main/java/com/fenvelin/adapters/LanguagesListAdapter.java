/*
 * Adapter over the language names in S.mLanguagesStrings. Each row shows the language's flag from
 * S.mLanguagesFlags, except the row for the current "language" preference, which shows a check
 * icon instead.
 */
package com.fenvelin.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.sity.R;

public class LanguagesListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;

	public LanguagesListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return S.mLanguagesStrings.length;
	}

	@Override
	public Object getItem(int position) {
		// Rows have no model objects, so the item and its id are both just the position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {   

		S.SettingsListb sl;

		// View-holder pattern: the child views are looked up once at inflation and kept in the
		// tag, so a recycled row skips findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_trailtype, null);

			sl = new S.SettingsListb();
			sl.liv = (ImageView) convertView.findViewById(R.id.LineLeftImage);
			sl.tv = (TextView) convertView.findViewById(R.id.LineText);
			sl.checkediv = (ImageView) convertView.findViewById(R.id.checkedImage);

			// The id is set only when the row is first inflated, so a recycled row keeps the id of
			// the position it was created for.
			convertView.setId(position + 11000);
			convertView.setTag(sl);
		} else {
			sl = (S.SettingsListb)convertView.getTag();
		}    

		SharedPreferences settings = FenvelinApplication.getPreferences();

		// Defaults to the current_language string resource. "fr" maps to row 1, "nl" to row 2 and
		// any other code to row 0, e.g. "de" also checks row 0.
		String currentlanguagecode = settings.getString("language",FenvelinApplication.getGlobalResources().getString(R.string.current_language));
		int validposition=0;
		if(currentlanguagecode.equals("fr")) {
			validposition=1;
		} else if(currentlanguagecode.equals("nl")) {
			validposition=2;
		}

		// The icon is set on every call, so a recycled row never keeps a check mark from another
		// position.
		if(position==validposition) {
			sl.liv.setImageResource(R.drawable.checked);			
		} else {
			sl.liv.setImageResource(S.mLanguagesFlags[position]);
		}

		sl.tv.setText(S.mLanguagesStrings[position]);

		return convertView;				
	}

}
