/*
 * Filled by DownloadManager.download: the date is copied from the request, markers are added to
 * the list in place, and error with errorMsg is set on failure.
 */
package org.garsario.app.datasource.download;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.garsario.lib.markers.Marker;

/**
 * The markers one download request brought, or its error.
 */
public class DownloadResult {

	public Date date;
	public boolean error;
	public String errorMsg;
	private List<Marker> m_Markers = new ArrayList<Marker>();

	public List<Marker> getMarkers() {
		return m_Markers;
	}
}
