/*
 * Callback pair for changes to a recording and to its recording status.
 */
package com.fenvelin.libs.chrono;

public interface TrackRecorderListener {
	public void onRecordChanged();

	public void onRecordStatusChanged();
}
