/*
 * Contract for a named data source that reports request outcomes to registered listeners.
 */
package com.fenvelin.libs.data;

public interface DataManager {
	
	public String getDataManagerName();
	
	public void addListener(DataManagerListener listener);
	
	public void removeListener(DataManagerListener listener);

}
