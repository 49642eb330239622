/*
 * Lists the active markers from the shared data manager, leaving out group markers, and shows
 * their count in the title. The list is rebuilt on every resume and shown through
 * MarkerListAdapter. Tapping a row whose marker has a non-empty URL opens BrowserActivity. The URL
 * and the marker name travel as query parameters of the intent data.
 */
package org.garsario.app.markers;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.fenvelin.libs.ACRAUtils;
import com.sity.R;

import java.util.ArrayList;
import java.util.List;

import org.garsario.app.MIXARESampleActivity;
import org.garsario.app.browser.BrowserActivity;
import org.garsario.lib.OverlayManager;
import org.garsario.lib.markers.GroupMarker;
import org.garsario.lib.markers.Marker;

public class MarkerListActivity extends ListActivity{

	private OverlayManager dataView;
    public List<Marker> m_Markers;
    public static final String TAG=MarkerListActivity.class.getName();
    private Context m_Context;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ACRAUtils.reportOnCreate(this);
		loadComponents();
		// Depends on MIXARESampleActivity.m_OverlayManager being set; if it is null, getContext
		// throws.
		this.dataView = MIXARESampleActivity.m_OverlayManager;
		m_Context = dataView.getContext();
	}

	private void loadComponents() {	
	}

	/**
	 * Load the active markers, leaving out group markers.
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		Marker[] markers = MIXARESampleActivity.getDataManager().getMarkers();
		m_Markers = new ArrayList<Marker>();
		for(Marker m:markers){
			// Exact class comparison, so subclasses of GroupMarker are still listed.
			if(m.isActive()&&m.getClass() != GroupMarker.class)
				m_Markers.add(m);
		}
        
        // With 3 markers, the title is "3 " followed by the ar_poifound string.
        setTitle(m_Markers.size()+" "+getString(R.string.ar_poifound));
		setListAdapter(new MarkerListAdapter(this, m_Markers.toArray(new Marker[m_Markers.size()])));
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		setIntent(intent);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);		
		final Marker marker = m_Markers.get(position);
		// Rows whose URL is null or empty do nothing on click; the adapter grays these titles.
		if(marker.getURL()!=null&&!marker.getURL().equals("")){
			
            // The builder sets no scheme or path, so the data URI carries only its query.
            Uri.Builder uri = new Uri.Builder();
            // The full URL, including the "webpage:" prefix, goes under "url"; any other URL goes
            // under "html".
            if(marker.getURL().startsWith("webpage:"))
            	uri.appendQueryParameter("url", marker.getURL());
            else
            	uri.appendQueryParameter("html", marker.getURL());
            uri.appendQueryParameter("title", marker.getName());
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // An explicit class targets the app's own browser instead of letting the system
            // resolve ACTION_VIEW.
            i.setClassName(this, BrowserActivity.class.getName());
            i.setData(uri.build());
            startActivity(i);

		}
		
	}
}
