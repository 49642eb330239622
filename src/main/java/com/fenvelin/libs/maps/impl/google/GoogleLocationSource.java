/*
 * Bridges a GLocationSource to Google Maps' LocationSource by polling it on a Timer every 500 ms,
 * starting at construction. While the source is enabled, each poll passes its location to the
 * listener set by activate. While it is disabled, each poll re-enables scroll gestures on the main
 * thread. deactivate only clears the listener, so polling continues until remove cancels the
 * timer.
 */
package com.fenvelin.libs.maps.impl.google;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.fenvelin.libs.maps.GLocationSource;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;

import java.util.Timer;
import java.util.TimerTask;

public class GoogleLocationSource implements LocationSource
{
	private GLocationSource mBaseLocationSource;
	private TimerTask mTimerTask;
	private Timer mTimer;
	private OnLocationChangedListener mListener;
	private GoogleMap mMap;
	
	public GoogleLocationSource(final GoogleMap gm,GLocationSource locationSource)
	{
		mBaseLocationSource = locationSource;
		mMap = gm;
		mTimerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				if (mBaseLocationSource.isEnabled())
				{
					Location loc = mBaseLocationSource.getLocation();
					// The listener is null before activate and after deactivate; polling still
					// runs then, so the location is read and dropped.
					if (mListener != null)
					{
						mListener.onLocationChanged(loc);
					}
				}
				else new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						mMap.getUiSettings().setScrollGesturesEnabled(true);
					}					
				});
			}
		};
		mTimer = new Timer();
		mTimer.schedule(mTimerTask, 0, 500);
	}
	

	@Override
	public void activate(OnLocationChangedListener listener)
	{
		mListener = listener;
	}

	@Override
	public void deactivate()
	{
		mListener = null;
	}
	
	public void remove()
	{
		mTimer.cancel();
	}
}
