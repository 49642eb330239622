/*
 * Binds each filter marker to an item_filter row: its localized name, an icon looked up from the
 * marker's title, and a checkbox showing isEnabled. Toggling the checkbox writes straight back to
 * the marker. Every getView call inflates a new row and ignores convertView. The row's views are
 * stored in instance fields, which therefore always hold the most recently built row. colorSource
 * and changeColor keep five background and text color slots, one per source name.
 */
package org.garsario.app.filter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sity.R;

import org.garsario.lib.markers.FilterMarker;
import org.garsario.lib.util.IconStore;

public class FilterListAdapter extends BaseAdapter {
	/**
	 * Static, so it is shared by every adapter instance; it holds the position of the last row
	 * built, not of a clicked row.
	 */
	public static int				itemPosition = 0;
	private int[]					bgcolors				= {0, 0, 0, 0, 0};
	private int[]					textcolors			= {Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};
	private int[]					descriptioncolors	= {Color.GRAY, Color.GRAY, Color.GRAY, Color.GRAY, Color.GRAY};
	private LayoutInflater			m_myInflater;
	private FilterMarker[]			m_FilterMarkers;
	private Context					m_Context;
	private TextView				txtName;
	private ImageView				imgIcon;
	private CheckBox				chkFilter;
	
	public FilterListAdapter(Context context, FilterMarker[] p_FilterMarkers){
		m_Context = context;
		m_FilterMarkers = p_FilterMarkers;
		m_myInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		itemPosition = position;
		// A null root means no parent layout params are applied, and a fresh row is built even
		// when a recycled convertView is passed in.
		View view = m_myInflater.inflate(R.layout.item_filter, null);
		this.txtName = (TextView) view.findViewById(R.id.datafilter_name);	
		this.imgIcon = (ImageView) view.findViewById(R.id.datafilter_icon);
		this.chkFilter = (CheckBox) view.findViewById(R.id.chkDataFilter);
	    txtName.setText(m_FilterMarkers[position].getLocale(m_Context));
	    imgIcon.setImageResource(IconStore.getIconIdFromName(m_FilterMarkers[position].getTitle()));
	    chkFilter.setChecked(m_FilterMarkers[position].isEnabled());
		chkFilter.setOnLongClickListener(new View.OnLongClickListener(){
    		@Override
    		public boolean onLongClick(View v) {
    			// Returning false leaves the long click unconsumed, so normal long-click handling
    			// still runs.
    			return false;
    		}
	    	
	    });
		// Attached after setChecked, so setting the initial state does not call setEnabled;
		// position is captured by the anonymous class.
		chkFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_FilterMarkers[position].setEnabled(isChecked);					
			}
		});

		return view;
	}

	/**
	 * Ids of 5 or more are silently ignored; a negative id throws ArrayIndexOutOfBoundsException.
	 */
	public void changeColor(int id, int bgcolor, int fontcolor) {
		if (id < bgcolors.length) {
			bgcolors[id] = bgcolor;
			textcolors[id] = fontcolor;
		}
	}

	/**
	 * Resets all five slots to background 0 and white text, then highlights at most one slot. For
	 * example, "Twitter" sets slot 1 to a white background with dark gray text, while an unmatched
	 * name leaves every slot reset. A null source throws at equals.
	 */
	public void colorSource(String source) {
		for (int i=0; i<bgcolors.length; i++) {
			bgcolors[i] = 0;
			textcolors[i] = Color.WHITE;
		}

		if (source.equals("Wikipedia")) {
			changeColor(0, Color.WHITE, Color.DKGRAY);
		} else if (source.equals("Twitter")) {
			changeColor(1, Color.WHITE, Color.DKGRAY);
		} else if (source.equals("Buzz")) {
			changeColor(2, Color.WHITE, Color.DKGRAY);
		} else if (source.equals("OpenStreetMap")) {
			changeColor(3, Color.WHITE, Color.DKGRAY);
		} else if (source.equals("OwnURL")) {
			changeColor(4, Color.WHITE, Color.DKGRAY);
		}	
	}

	@Override
	public int getCount() {
		return m_FilterMarkers.length;
	}

	@Override
	public Object getItem(int position) {
		return this;
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the row position.
		return position;
	}
	
	private class ViewHolder{
		TextView text;
		CheckBox checkbox;
		ImageView datasource_icon;
	}

}
