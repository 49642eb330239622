/*
 * Shows the plain filter markers held by the shared data manager as a checkable list. onCreate
 * takes the overlay manager from a static field of MIXARESampleActivity, along with its context.
 * onResume rebuilds the list every time the screen returns and hands it as an array to
 * FilterListAdapter, whose checkboxes call setEnabled on those same marker objects.
 */
package org.garsario.app.filter;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.fenvelin.libs.ACRAUtils;
import com.sity.R;

import java.util.ArrayList;
import java.util.List;

import org.garsario.app.MIXARESampleActivity;
import org.garsario.lib.OverlayManager;
import org.garsario.lib.markers.FilterMarker;

public class FilterListActivity extends ListActivity{

	private OverlayManager dataView;
    public List<FilterMarker> m_Filters;
    public static final String TAG=FilterListActivity.class.getName();
    private Context m_Context;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ACRAUtils.reportOnCreate(this);
		loadComponents();
		// The static field must already be set when this activity is created; if it is null, the
		// next line throws.
		this.dataView = MIXARESampleActivity.m_OverlayManager;
		m_Context = dataView.getContext();
	}

	private void loadComponents() {	
	}

	/**
	 * Load filters
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		FilterMarker[] filters = MIXARESampleActivity.getDataManager().getFilters();
		m_Filters = new ArrayList<FilterMarker>();
		for(FilterMarker fm:filters){
			// Exact class comparison drops subclasses of FilterMarker, which instanceof would
			// keep.
			if(fm.getClass()==FilterMarker.class)
				m_Filters.add(fm);
		}
        
        setTitle(getString(R.string.ar_filtersTitle));        
		setListAdapter(new FilterListAdapter(this, m_Filters.toArray(new FilterMarker[m_Filters.size()])));
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		// Replaces the stored intent, so later getIntent calls see the newest one.
		setIntent(intent);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);		
		final FilterMarker marker = m_Filters.get(position);
	}
}
