/*
 * Callback an activity implements to hear that a warner finished successfully.
 */
package com.fenvelin.libs.ui;

public interface WarnerListener {
	public void onWarnerFinishRoutine();
}
