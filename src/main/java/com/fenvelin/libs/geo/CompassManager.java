package com.fenvelin.libs.geo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.AngleLowPassFilter;

import java.util.List;

/**
 * Combines accelerometer and magnetometer readings into a smoothed heading in degrees, 0..360, or
 * -1 while stopped or before the first update.
 */
public class CompassManager {

	// Manager
	private SensorManager mSensorManager = null;

	// listener
	private SensorEventListener mListener = null;

	// Compass
	private float[] mGrav;

	private float[] mMag;

	private float[] mRotationM;

	// Sensors
	private Sensor snsGrav;

	private Sensor snsMag;

	private static CompassManager instance = null;

	private float lastorientation = -1;

	private boolean enabled = false;

	private int magneticfieldcheckcount = 100;
	private float declination = 0;

	// orientation average calculation
	private double[] oldOrientations = new double[50];
	private AngleLowPassFilter mALPF = new AngleLowPassFilter(); // filtre les chiffres

	public CompassManager(){
		mSensorManager = (SensorManager) App.getApplication().getSystemService(
				Context.SENSOR_SERVICE);
		mGrav = new float[3];
		mMag = new float[3];
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// Only the first sensor of each type is used; if none exists the field stays null.
		if (sensors.size() > 0) {
			snsGrav = sensors.get(0);
		}
		sensors = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		if (sensors.size() > 0)
			snsMag = sensors.get(0);
		// Accelerometer and magnetic field listener
		mListener = new SensorEventListener() {

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					System.arraycopy(event.values, 0, mGrav, 0, 3);

				} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					System.arraycopy(event.values, 0, mMag, 0, 3);
				}
				// Each event recomputes the matrix from the latest copies of both vectors, so one
				// sensor's update reuses the other's last reading.
				mRotationM = new float[9];
				// computes the rotation matrix
				// mRotationM
				boolean success = SensorManager.getRotationMatrix(mRotationM, null, mGrav, mMag);

				// When getRotationMatrix reports failure, for example in free fall or before both
				// vectors are filled, the heading is left unchanged.
				if (success) {

					float[] res = new float[3];
					SensorManager.getOrientation(mRotationM, res);
					// getOrientation gives azimuth in radians in -π..π, so this is -180..180
					// degrees.
					double azimuth = Math.toDegrees(res[0]);
					WindowManager windowManager = (WindowManager) com.fenvelin.libs.app.App.getApplication()
							.getSystemService(Context.WINDOW_SERVICE);
					// Display rotation is a quarter-turn count 0..3; the offset makes the heading
					// follow the screen's top. Subtracting 90 equals adding 270 modulo 360.
					int rotation = windowManager.getDefaultDisplay().getOrientation();
					if (rotation == 0) {
						azimuth += 0;
					} else if (rotation == 1) {
						azimuth += 90;
					} else if (rotation == 2) {
						azimuth += 180;
					} else if (rotation == 3) {
						azimuth -= 90;
					}
					// ignore changes below 3 degrees
					if (!(Math.abs(deltaAngles(lastorientation, azimuth)) < 3)) {
						// large jump: restart the averaging
						if (Math.abs(deltaAngles(lastorientation, azimuth)) > 35) {
							mALPF.clear();
						}
						lastorientation = (float) azimuth;
						mALPF.add((float) Math.toRadians(lastorientation));
						// The filter works in radians; converting back may give a negative angle.
						lastorientation = (float) Math.toDegrees(mALPF.average());
						// Maps -180..0 onto 180..360, e.g. -30 becomes 330.
						if (lastorientation < 0)
							lastorientation = 180 + (180 + lastorientation);
					}

				}
			}
		};

	}

	public boolean isEnabled() {
		return enabled;
	}

	public float getOrientation() {
		return lastorientation;
	}


	public static synchronized CompassManager getInstance() {

		if (instance == null) {
			instance = new CompassManager();
		}
		return instance;
	}

	private int usecount = 0;

	/**
	 * Starts the listener if it had been stopped by stopifneeded (has the same
	 * effect as start). The stopifneeded mechanism introduces a notion
	 * of "count" called usecount.:<br>
	 * <br>
	 * if usecount :<br>
	 * >0 the sensors are listened to<br>
	 * =0 no updates are received<br>
	 * <br>
	 * When calling startifneeded, usecount is increased. If usecount
	 * was 0 before, the listener gets woken.<br>
	 * <br>
	 * When calling stopifneeded, usecount is decreased. If usecount
	 * is 0 after, the listener stops.
	 */
	public synchronized void startifneeded() {
		if (usecount == 0) {
			start();
		}
		// Counts startifneeded calls; only the 0 to 1 step registers the listener.
		usecount++;
	}

	/**
	 * Stops the listener if needed (see startifneeded for more details)
	 */
	public synchronized void stopifneeded() {
		usecount--;
		if (usecount == 0) {
			stop();
		}
		// An unmatched stopifneeded drops the count to -1, which skips stop and is then reset to
		// 0.
		if (usecount < 0) {
			usecount = 0;
		}
	}

	/**
	 * start and stop do not change usecount.
	 */
	public void start() {
		mSensorManager.registerListener(mListener, snsGrav, SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(mListener, snsMag, SensorManager.SENSOR_DELAY_UI);
		enabled = true;
	}

	public void stop() {
		mSensorManager.unregisterListener(mListener, snsGrav);
		mSensorManager.unregisterListener(mListener, snsMag);
		// -1 tells getOrientation callers there is no current heading.
		lastorientation = -1;
		enabled = false;

	}
	/**
	 * Circular mean over all 50 entries via sums of sines and cosines, so 350 and 10 average to 0,
	 * not 180; result is -180..180.
	 */
	protected float calcMoyenne() {
		double AVGA = 0.0;
		double sommeSinA = 0.0;
		double sommeCosA = 0.0;
		double alpha = 0.0;

		// calcul de la moyenne
		for (int i = 0; i < oldOrientations.length; i++) {
			alpha = Math.toRadians(oldOrientations[i]);
			sommeSinA += Math.sin(alpha);
			sommeCosA += Math.cos(alpha);
		}
		AVGA = Math.atan2(sommeSinA, sommeCosA);
		return (float) Math.toDegrees(AVGA);
	}
	/**
	 * Permet de raz le tableau des anciennes valeurs avec une nouvelle valeur
	 * 
	 * @param azimuth Valeur de départ
	 */
	private void resetMoyenne(float azimuth) {
		for (int i = 0; i < oldOrientations.length; i++) {
			oldOrientations[i] = azimuth;
		}
	}
	/**
	 * Permet de sauvegarde l'azimuth precedent dans un tableau
	 * 
	 * @param newAzimuth
	 *            L'azimuth a sauvegarder
	 */
	protected void saveHistoric(float newAzimuth) {
		// Shifts history one slot; newest goes to index 0 and the oldest is dropped.
		for (int i = oldOrientations.length - 1; i > 0; i--) {
			oldOrientations[i] = oldOrientations[i - 1];
		}
		oldOrientations[0] = newAzimuth;
	}

	/**
	 * Returns angle1 - angle2 wrapped into -180..180, e.g. 350 and 10 give -20, not 340.
	 */
	private static double deltaAngles(double angle1, double angle2) {
		double a = angle1 - angle2;
		a = customModulo(a + 180, 360) - 180;
		return a;
	}

	private static double customModulo(double a, double n) {
		double mod;
		// Java's % keeps the dividend's sign; adding n and taking % again gives 0..n, e.g. -30
		// becomes 330.
		mod = ((a % n) + n) % n;
		return mod;
	}


}
