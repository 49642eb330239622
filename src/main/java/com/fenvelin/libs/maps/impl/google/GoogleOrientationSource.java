/*
 * Rotates the Google Map to follow a GOrientationSource by polling it every 10 ms on a Timer that
 * starts at construction and stops only in remove. A new bearing from an enabled source is applied
 * on the main thread, with user rotate gestures turned off. A disabled source turns rotate
 * gestures back on. mLastOrientation is read and written only on the timer thread.
 */
package com.fenvelin.libs.maps.impl.google;

import android.os.Handler;
import android.os.Looper;

import com.fenvelin.libs.maps.GOrientationSource;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.Timer;
import java.util.TimerTask;

public class GoogleOrientationSource
{
	private GOrientationSource mBaseOrientationSource;
	private TimerTask mTimerTask;
	private Timer mTimer;
	private float mLastOrientation = 0;
	private GoogleMap mMap;
	
	public GoogleOrientationSource(final GoogleMap gm, GOrientationSource orienSource)
	{
		mBaseOrientationSource = orienSource;
		mMap = gm;
		mTimerTask = new TimerTask()
		{		
			@Override
			public void run()
			{
				if (mBaseOrientationSource.isEnabled())
				{					
					final float or = (float) mBaseOrientationSource.getOrientation();
					// Changes below 0.1 are ignored so small jitter does not move the camera:
					// after 90.0, a reading of 90.05 is skipped, while 90.2 is applied.
					if (Math.abs(or - mLastOrientation) < 0.1) return;
					mLastOrientation = or;
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							mMap.getUiSettings().setRotateGesturesEnabled(false);
							// The builder starts from the current camera, so only the bearing
							// changes.
							CameraPosition cp = CameraPosition.builder(mMap.getCameraPosition()).bearing(or).build();
							mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
						}						
					});
				}
				else 
				{
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							mMap.getUiSettings().setRotateGesturesEnabled(true);
						}						
					});
				}
			}
		};
		mTimer = new Timer();
		mTimer.schedule(mTimerTask, 0, 10);
		
	}
	
	public void remove()
	{
		mTimer.cancel();
	}

}
