/*
 * Asynchronous source of vector map objects: each ask method starts a request, and the answer
 * reaches listeners through warnListeners, tagged with one of the REQUEST_ codes below.
 */
package com.fenvelin.libs.db;

import com.fenvelin.libs.maps.Bounds;

public interface IVectorialMapConnector {
	
	public static final int REQUEST_DB_IS_VALID = 0;
	public static final int REQUEST_ALL_OBJECTS = 1;
	public static final int REQUEST_OBJETS_IN_BBOX = 2;
	public static final int REQUEST_OBJECTS_IN_BBOX_WITH_FILTER = 3;
	
	public void askAllObjects();
	public void askObjects(Bounds bbox);
	public void askObjects(Bounds bbox, String sqlFilter);
	public void askObjects(IVectorialMapListener l, Bounds bbox);
	public void askDbIsValid();
	
	public void cancel();
	
	public void addListener(IVectorialMapListener l);
	public void removeListener(IVectorialMapListener l);
	
	public void warnListeners(int code, Object data);

}
