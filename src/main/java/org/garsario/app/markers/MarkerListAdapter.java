/*
 * Builds one item_marker row for each marker, showing its title, formatted distance and icon
 * resource. Title color follows the same URL rule that the list activity uses for clicks: gray
 * when the URL is null or empty. Otherwise the title is black only when the adapter's context is
 * exactly MIXARESampleActivity, and any other context keeps the layout's color. Each getView call
 * inflates a new row, and the view fields hold only the last row built. colorSource and
 * changeColor manage five color slots, as in the filter adapter.
 */
package org.garsario.app.markers;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sity.R;

import org.garsario.app.MIXARESampleActivity;
import org.garsario.lib.markers.Marker;
import org.garsario.lib.util.MetricConverter;

public class MarkerListAdapter extends BaseAdapter {
	/**
	 * Static and shared across instances; it is overwritten with each row built.
	 */
	public static int				itemPosition = 0;
	private int[]					bgcolors				= {0, 0, 0, 0, 0};
	private int[]					textcolors			= {Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};
	private int[]					descriptioncolors	= {Color.GRAY, Color.GRAY, Color.GRAY, Color.GRAY, Color.GRAY};
	private LayoutInflater			m_myInflater;
	private Marker[]					m_Markers;
	private Context					m_Context;
	private TextView				txtTitle;
    private TextView				txtDistance;
    private ImageView				imgIcon;
	
	public MarkerListAdapter(Context context, Marker[] p_Markers){
		m_Context = context;
		m_Markers = p_Markers;
		m_myInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		itemPosition = position;
		View view = m_myInflater.inflate(R.layout.item_marker, null);
		this.txtTitle = (TextView) view.findViewById(R.id.marker_title);	
		this.txtDistance = (TextView) view.findViewById(R.id.marker_distance);
		this.imgIcon = (ImageView) view.findViewById(R.id.marker_icon);
	    txtTitle.setText(m_Markers[position].getTitle());
	    // Checking null first keeps equals from being called on a missing URL.
	    if(m_Markers[position].getURL()==null||m_Markers[position].getURL().equals("")){
	    	txtTitle.setTextColor(Color.GRAY);
	    }else{
	    	// Exact class check, so subclasses of MIXARESampleActivity and other contexts keep the
	    	// default color.
	    	if(m_Context.getClass()==MIXARESampleActivity.class)
	    		txtTitle.setTextColor(Color.BLACK);
	    }
	    // The distance is cast to float for MetricConverter.formatDist.
	    txtDistance.setText(MetricConverter.formatDist((float) m_Markers[position].getDistance()));
	    imgIcon.setImageResource(m_Markers[position].getIconId());

		return view;
	}

	/**
	 * Only ids 0 to 4 change anything; a negative id throws ArrayIndexOutOfBoundsException.
	 */
	public void changeColor(int id, int bgcolor, int fontcolor) {
		if (id < bgcolors.length) {
			bgcolors[id] = bgcolor;
			textcolors[id] = fontcolor;
		}
	}

	/**
	 * Clears every slot, then highlights the one matching source; for example "OwnURL" gives slot
	 * 4 a white background and dark gray text. A null source throws.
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
		return m_Markers.length;
	}

	@Override
	public Object getItem(int position) {
		return this;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id.
		return position;
	}
	
	private class ViewHolder{
		TextView text;
		TextView description;
		CheckBox checkbox;
		ImageView datasource_icon;
	}

}
