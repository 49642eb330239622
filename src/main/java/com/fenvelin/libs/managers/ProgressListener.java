/*
 * Callback that receives each new progress value as it changes.
 */
package com.fenvelin.libs.managers;

public interface ProgressListener
{
	public void onProgressChanged(double progress);
}
