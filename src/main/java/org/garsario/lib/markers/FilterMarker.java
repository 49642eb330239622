/*
 * Represents one category filter, a type string with an enabled flag, and maps type strings to
 * localized labels and sort priorities. obtainDynamicListOfFilters gathers the distinct types of
 * the given markers into a Hashtable, marking a fixed set of types enabled. It then turns each key
 * into a FilterMarker. combineFilters does the same with a smaller enabled set, then lets earlier
 * filters override those defaults. Null and empty types merge into a single "" filter, which
 * getLocale shows with the "other" label. The list order follows Hashtable key enumeration, so
 * callers sort it themselves, for example by getPriority.
 */
package org.garsario.lib.markers;

import android.content.Context;

import com.sity.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class FilterMarker {

	private String m_Title;
	private boolean m_Enabled;
	
	public FilterMarker() {		
	}

	public String getTitle() {
		return m_Title;
	}

	public void setTitle(String title) {
		m_Title = title;
	}

	public boolean isEnabled() {
		return m_Enabled;
	}

	public void setEnabled(boolean enabled) {
		m_Enabled = enabled;
	}

	/**
	 * A lower value ranks earlier when FilterMarkers are compared in MarkerDistanceComparator.
	 */
	public int getPriority() {
		return priorityForType(m_Title);
	}
	
	/**
	 * Null and "" both map to the "other" string resource. Each known type has its own resource,
	 * and any other title is returned unchanged, so "VDL" is shown as "VDL".
	 */
	public String getLocale(Context context) {
		return m_Title == null ? context.getResources().getString(R.string.ar_filtersOther) :
			m_Title.equals("") ? context.getResources().getString(R.string.ar_filtersOther) :
			m_Title.equals("city") ? context.getResources().getString(R.string.ar_filtersCity) :
			m_Title.equals("landmark") ? context.getResources().getString(R.string.ar_filtersLandmark) :
			m_Title.equals("mountain") ? context.getResources().getString(R.string.ar_filtersMountain) :
			m_Title.equals("river") ? context.getResources().getString(R.string.ar_filtersRiver) :
			m_Title.equals("isle") ? context.getResources().getString(R.string.ar_filtersIsle) :
			m_Title.equals("forest") ? context.getResources().getString(R.string.ar_filtersForest) :
			m_Title.equals("railway") ? context.getResources().getString(R.string.ar_filtersRailway) :
			m_Title.equals("airport") ? context.getResources().getString(R.string.ar_filtersAirport) :
			m_Title.equals("glacier") ? context.getResources().getString(R.string.ar_filtersGlacier) :
			m_Title.equals("event") ? context.getResources().getString(R.string.ar_filtersEvent) :
			m_Title
		;
	}
	
	/**
	 * Null, empty and unlisted types such as "VDL" or "Sitytour" keep the default 100, so they
	 * sort after every listed type. For example, "city" gives 0 and "railway" gives 7.
	 */
	public static int priorityForType(String m_Title) {
		int ret = 100;
		if (m_Title != null && !m_Title.equals(""))
			ret = 
				m_Title.equals("city") ? 0 :
					m_Title.equals("landmark") ? 3 :
						m_Title.equals("mountain") ?  1 :
							m_Title.equals("river") ?  5 :
								m_Title.equals("isle") ?  5 :
									m_Title.equals("forest") ?  2 :
										m_Title.equals("railway") ?  7 :
											m_Title.equals("airport") ? 7 :
												m_Title.equals("glacier") ? 5 :
													m_Title.equals("event") ? 4 :
											ret
				;
			
		return ret;	
	}
	
	public static List<FilterMarker> obtainDynamicListOfFilters(List<Marker> entries) {
		// Keyed by type, so each distinct type yields exactly one filter however many markers
		// share it. A repeated type overwrites its entry with the same value.
		Hashtable<String,Boolean> ht = new Hashtable<String,Boolean>();
		ArrayList<FilterMarker> ret = new ArrayList<FilterMarker>();
		for (Marker geo : entries) {
			if (geo.getType() != null && !geo.getType().equals("")) {
				if (geo.getType().equals("city")) {
					ht.put(geo.getType(), true);
				} else if (geo.getType().equals("landmark")) {
					ht.put(geo.getType(), true);
				} else if (geo.getType().equals("event")) {
					ht.put(geo.getType(), true);
				} else if (geo.getType().equals("VDL")) {
					ht.put(geo.getType(), true);
				} else if (geo.getType().equals("Sitytour")) {
					ht.put(geo.getType(), true);
				} else
					ht.put(geo.getType(), false);
				
			} else {
				// Every marker with a null or empty type lands on this one key, giving a single
				// disabled "" filter.
				ht.put("", false);
			}
			
		}
		// Hashtable key enumeration has no defined order, so the returned list is unsorted.
		for (Enumeration<String> en = ht.keys(); en.hasMoreElements();) {
			FilterMarker fm = new FilterMarker();
			fm.setTitle(en.nextElement().toString());
			// The title came from the key set, so the lookup cannot miss and unboxing gets a
			// value.
			fm.setEnabled(ht.get(fm.getTitle()));

			ret.add(fm);
		}
		return ret;
	}
	
	public static List<FilterMarker> combineFilters(List<Marker> entries, 
			List<FilterMarker> oldies) {
		Hashtable<String,Boolean> ht = new Hashtable<String,Boolean>();
		ArrayList<FilterMarker> ret = new ArrayList<FilterMarker>();

		for (Marker geo : entries) {
			if (geo.getType() != null && !geo.getType().equals("")) {
				// Only city, landmark and event start enabled here; VDL and Sitytour default to
				// disabled, unlike in obtainDynamicListOfFilters.
				if (geo.getType().equals("city")) {
					ht.put(geo.getType(), true);
				} else if (geo.getType().equals("landmark")) {
					ht.put(geo.getType(), true);
				} else if (geo.getType().equals("event")) {
					ht.put(geo.getType(), true);
				} else
					ht.put(geo.getType(), false);
				
			} else {
				ht.put("", false);
			}
			
		}
		
		// This runs after the defaults, so each earlier filter keeps its own state. Earlier
		// filters whose type no current marker has are kept too. Hashtable rejects null keys, so
		// each old filter needs a non-null title.
		for (FilterMarker fm : oldies) {
			ht.put(fm.getTitle(), fm.isEnabled());
		}

		for (Enumeration<String> en = ht.keys(); en.hasMoreElements();) {
			FilterMarker fm = new FilterMarker();
			fm.setTitle(en.nextElement().toString());
			fm.setEnabled(ht.get(fm.getTitle()));

			ret.add(fm);
		}
		return ret;
	}	
}
