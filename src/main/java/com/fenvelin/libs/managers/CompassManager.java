/*
 * Turns accelerometer and magnetometer readings into a smoothed compass heading in degrees. One
 * listener, built in the constructor, keeps each sensor's latest vector and derives a rotation
 * matrix and azimuth from them. It then corrects the azimuth for screen rotation, pushes it into a
 * 25-entry history and publishes the circular mean of that history as lastorientation.
 * startifneeded and stopifneeded count users, so the listener is registered for the first user and
 * removed after the last. getOrientation reads the heading, which is -1 while stopped.
 */
package com.fenvelin.libs.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.fenvelin.FenvelinApplication;

import java.util.List;

public class CompassManager {
	
	private static CompassManager instance = null;
	private SensorManager mSensorManager = null;
	private SensorEventListener mListener = null;
	private Sensor snsGrav;
	private Sensor snsMag;
	private float mGrav[];
	private float mMag[];
	private float[] mRotationM;
	/**
	 * -1 before the first successful reading and after stop; otherwise a heading in [0, 360).
	 */
	private float lastorientation = -1;
	private boolean enabled = false;
	private int magneticfieldcheckcount = 100;
	private float declination = 0f;
	/**
	 * Recent azimuths, newest at index 0; all start at 0, so the first readings are pulled toward
	 * 0 until 25 real ones have arrived.
	 */
	private double[] oldOrientations= new double[25];
	/**
	 * Number of callers that asked for updates; start and stop run only when the count moves
	 * between 0 and 1.
	 */
	private int usecount = 0;
	
	public boolean isEnabled() {
		return enabled;
	}
	public float getOrientation() {
		return lastorientation;
	}
	public static synchronized CompassManager getInstance() { 
		if(instance == null)
		{
			instance = new CompassManager();
		}
		return instance;
	}
	public CompassManager() {
		mSensorManager = (SensorManager) FenvelinApplication.getApplication().getSystemService(Context.SENSOR_SERVICE);


		// Accelerometer data
		// get sensor s for accelerometer
		mGrav = new float[3];
		mMag = new float[3];
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.size() > 0) {
			// Only the first sensor of each type is used; if the device has none, the field stays
			// null.
			snsGrav = sensors.get(0);
		}
		// get sensor s for magnetic field sensor 
		sensors = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		if (sensors.size() > 0) {
			snsMag = sensors.get(0);
		}


		mListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor arg0, int arg1) {
			}

			public void onSensorChanged(SensorEvent event) {
				// Each event refreshes one vector only, so the matrix below pairs the newest
				// reading of this sensor with the last reading of the other.
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
					System.arraycopy(event.values, 0, mGrav, 0, 3);
				else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
					System.arraycopy(event.values, 0, mMag, 0, 3);

				//calculate rotation matrix
				mRotationM = new float[9];
				// If the matrix cannot be computed, the previous heading is kept.
				boolean success = SensorManager.getRotationMatrix(mRotationM, null, mGrav, mMag);


				if (success) {

					

					float[] res = new float[3];
					SensorManager.getOrientation(mRotationM, res);
					double azimuth = Math.toDegrees(res[0]);
					WindowManager mWindowManager = (WindowManager) FenvelinApplication.getApplication().getSystemService(Context.WINDOW_SERVICE);
					// Adds the display rotation so the heading follows the screen rather than the
					// device's natural axis; 270 is applied as -90, the same angle modulo 360.
					int screenrot = mWindowManager.getDefaultDisplay().getOrientation();
					if (screenrot == Surface.ROTATION_0) {
						azimuth += 0;
					} else if (screenrot == Surface.ROTATION_90) {
						azimuth += 90;
					} else if (screenrot == Surface.ROTATION_180) {
						azimuth += 180;
					} else if (screenrot == Surface.ROTATION_270) {
						azimuth -= 90;

					}
					lastorientation = (float) azimuth;
					saveHistoric(lastorientation);
					// The published value is the average of the last 25 raw azimuths, not this raw
					// reading.
					lastorientation = calcMoyenne();
					if (lastorientation < 0) {
						// Maps the negative half of the mean to the upper range, e.g. -30 becomes
						// 180 + 150 = 330.
						lastorientation = 180 + (180 + lastorientation);
					}
				}
			}
		};


	}

	/**
	 * Only the first caller registers the listener; later calls just raise the count.
	 */
	public synchronized void startifneeded() {
		if(usecount == 0)
		{
			start();
		}
		usecount++;
	}

	/**
	 * The last caller unregisters; an extra call leaves the count at 0 rather than negative,
	 * without calling stop again.
	 */
	public synchronized void stopifneeded() {
		usecount--;
		if(usecount==0)
		{
			stop();
		}
		if(usecount <0 )
			usecount = 0;
	}
	public void start() {
		mSensorManager.registerListener(mListener, snsGrav, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(mListener, snsMag, SensorManager.SENSOR_DELAY_NORMAL);
		enabled = true;
		
	}

	public void stop() {
		mSensorManager.unregisterListener(mListener, snsGrav);
		mSensorManager.unregisterListener(mListener, snsMag);
		lastorientation = -1;
		enabled = false;
	}
	
	/**
	 * Averages headings as unit vectors so wrap-around works: with headings 350 and 10, the sine
	 * terms cancel and the cosine sum is positive, so atan2 yields 0 instead of the arithmetic
	 * 180. The result lies in (-180, 180].
	 */
	protected float calcMoyenne() {

		double moy;
		double sommeSinA=0;
		double sommeCosA=0;

		for (int i =0; i<oldOrientations.length; i++ ){
			sommeSinA += Math.sin(Math.toRadians(oldOrientations[i]));
			sommeCosA  += Math.cos(Math.toRadians(oldOrientations[i]));
		}
		moy = Math.atan2(sommeSinA, sommeCosA);

		return (float) Math.toDegrees(moy);
	}
	private void resetMoyenne(float val) {
		for (int i=0; i< oldOrientations.length; i++)
			oldOrientations[i] = val;

	}
	/**
	 * Moves every entry one slot older, dropping the oldest at the end, then stores the new value
	 * at index 0.
	 */
	protected void saveHistoric(float newOrientation) {
		for (int i = oldOrientations.length-1; i>0;i--) {
			oldOrientations[i] = oldOrientations[i-1];
		}
		oldOrientations[0] = newOrientation;
	}
	

	
}
