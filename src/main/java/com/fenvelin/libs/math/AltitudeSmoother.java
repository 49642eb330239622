/*
 * Smooths the altitude (Z) series of a list of trail points and derives elevation statistics from
 * it. Points come from a constructor or the add methods, and with isImmediate set each addition
 * reruns makeSmooth over the whole list. makeSmooth fills mSmooth with Savitzky-Golay or Kalman
 * output according to mAlgoType, then tells the listener whether it finished or threw. The gain,
 * loss, total and smoothed-point getters read mSmooth, while min and max read the raw points.
 */
package com.fenvelin.libs.math;

import Jama.Matrix;

import android.util.Log;

import com.fenvelin.libs.TrailPoint;
import com.fenvelin.libs.util.GeoUtils;

import java.util.ArrayList;

import mr.go.sgfilter.ContinuousPadder;
import mr.go.sgfilter.SGFilter;

public class AltitudeSmoother {

	/**
	 * Snapshot built by getResult. isComplete is set to false there, and points is null when no
	 * smoothing has run.
	 */
	public static class AltitudeSmootherResult {

		public boolean isComplete;
		public double elevationMax;
		public double elevationMin;
		public double elevationAdd;
		public double elevationSub;
		public double elevationTot;
		public Float[] coeffs;
		public ArrayList<TrailPoint> points;
		public int type;

		private AltitudeSmootherResult() {
		}
	}

	public static int ALGORITHM_SAVITZKY_GOLAY = 0;
	public static int ALGORITHM_KALMAN = 1;
	public static int ALGORITHM_LEAST_SQUARES = 2;
	public static int ALGORITHM_AVERAGE = 3;

	/**
	 * The Kalman branch takes coeff1 as the process noise stdev, coeff2 as the measurement noise
	 * stdev and coeff3/100 as the time step. The Savitzky-Golay branch uses only coeff3, truncated
	 * to an int.
	 */
	private float mCoeff1 = 5.0f;
	private float mCoeff2 = 0.15f;
	private float mCoeff3 = 0.5f;
	private int mAlgoType;

	/**
	 * Null until a smoothing branch succeeds. A failed run keeps the previous array.
	 */
	private float[] mSmooth;

	public boolean isImmediate;
	private final ArrayList<TrailPoint> mPoints;
	private AltitudeSmootherListener mListener;

	public AltitudeSmoother(ArrayList<TrailPoint> points, boolean immediate) {

		// mAlgoType is still 0 at this point, so an immediate smooth from this constructor always
		// runs Savitzky-Golay.
		mPoints = new ArrayList<TrailPoint>(points);
		this.isImmediate = immediate;
		if (isImmediate)
			makeSmooth();
	}

	public AltitudeSmoother(boolean immediate) {

		mPoints = new ArrayList<TrailPoint>();
		this.isImmediate = immediate;
	}

	public void setAlgorithmType(int kind) {
		
		mAlgoType = kind;
	}

	public void setAltitudeSmootherListener(AltitudeSmootherListener listener) {

		mListener = listener;
	}

	public void addPoints(ArrayList<TrailPoint> points) {

		// All points are appended before a single smooth, rather than one smooth per point.
		for (TrailPoint p : points) {
			mPoints.add(p);
		}
		if (isImmediate)
			makeSmooth();
	}

	public void addPoint(TrailPoint p) {

		mPoints.add(p);
		if (isImmediate)
			makeSmooth();
	}

	public void setSmoothParams(float coeff1, float coeff2, float coeff3) {

		mCoeff1 = coeff1;
		mCoeff2 = coeff2;
		mCoeff3 = coeff3;
	}

	public void makeSmooth() {

		prepare();
		try { 
			// Any type other than the two handled values leaves mSmooth unchanged and notifies no
			// listener.
			if (mAlgoType == ALGORITHM_SAVITZKY_GOLAY) {
				float[] data = new float[mPoints.size()];
				for (int i = 0; i < mPoints.size(); i++)
					data[i] = (float)mPoints.get(i).getZ();
				double[] coeffs = null;
				try {
					// The coefficients are computed for the filter's 5 and 5 window, with the degree
					// truncated from the third coefficient (0 by default, a plain average); if
					// computing them throws, degree 4 is used instead.
					coeffs = SGFilter.computeSGCoefficients(5, 5, (int) mCoeff3);
				}
				catch (Exception e) {
					e.printStackTrace();
					coeffs = SGFilter.computeSGCoefficients(5, 5, 4);
				}
				ContinuousPadder padder1 = new ContinuousPadder();
				
				// The filter window is fixed at 5 and 5, the window of the coefficients.
				SGFilter sgFilter = new SGFilter(5, 5);
				sgFilter.appendPreprocessor(padder1);
				
				mSmooth = sgFilter.smooth(data, new float[]{}, new float[]{}, coeffs);
				if (mListener != null) mListener.onSmoothCompleted();
			}
			else if (mAlgoType == ALGORITHM_KALMAN) {
				
				float[] data = new float[mPoints.size()];
				// With the default coefficients, dt = 0.5/100 = 0.005, the process variance is
				// 5²/2 = 12.5 and the measurement variance is 0.15² = 0.0225.
				double dt = mCoeff3 / 100.0;
				double processNoiseStdev = mCoeff1;
				double measurementNoiseStdev = mCoeff2;
				KalmanFilter kf = KalmanFilter.buildKF(dt, Math.pow(processNoiseStdev, 2) / 2, Math.pow(measurementNoiseStdev, 2));
				// Seeds the three-element state from the first three altitudes, so fewer than
				// three points throws and ends in onSmoothFailed.
				kf.setX(new Matrix(new double[][]{{mPoints.get(0).getZ()}, {mPoints.get(1).getZ()}, {mPoints.get(2).getZ()}}));
				
				double distance = 0;
				for (int i=0 ; i < mPoints.size() ; i++) {
					
					if (i>0) {
						float newdistance = GeoUtils.distanceBetween(
								mPoints.get(i-1).getY(),
								mPoints.get(i-1).getX(),
								mPoints.get(i).getY(),
								mPoints.get(i).getX());
						distance += newdistance;
						// A measurement is applied only once the accumulated distance passes 10.
						// For example, steps of 4 sum to 4, 8, then 12, which triggers a
						// correction at every third point, after which the sum restarts at 0.
						if (distance > 10) {
							kf.predict();
							kf.correct(new Matrix(new double[][]{{mPoints.get(i).getZ()}}));
							distance = 0;
						}
						else {
							kf.predict();
						}
					}
					else {
						// The first point is always corrected, with no distance check.
						kf.predict();
						kf.correct(new Matrix(new double[][]{{mPoints.get(i).getZ()}}));
					}
					data[i] = (float)kf.getX().get(0, 0);
				}
				
				mSmooth = data;
				Log.v("AltitudeSmoother", "Estimate Error Cov: "+kf.P.get(2, 2));
				kf.P.print(3, 3);
				if (mListener != null) mListener.onSmoothCompleted();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			if (mListener != null) mListener.onSmoothFailed();
		}
	}

	private void prepare() {
	}

	public AltitudeSmootherResult getResult() {

		AltitudeSmootherResult res = new AltitudeSmootherResult();
		res.isComplete = false;
		res.elevationMax = getElevationMax();
		res.elevationMin = getElevationMin();
		res.elevationAdd = getElevationAdd();
		res.elevationSub = getElevationSub();
		res.elevationTot = getElevationTotal();
		res.coeffs = new Float[] { mCoeff1, mCoeff2, mCoeff3 };
		res.type = mAlgoType;
		res.points = getSmoothPoints();
		return res;
	}

	public ArrayList<TrailPoint> getSmoothPoints() {

		ArrayList<TrailPoint> trail =null ;
		if (mSmooth == null)
			trail = null;
		else {
			trail = new ArrayList<TrailPoint>(mPoints.size());
			// The loop stops at the shorter of the two lists, since points added without
			// isImmediate can outnumber mSmooth. Each rebuilt point keeps its X and Y and takes
			// the smoothed Z.
			for (int i = 0; i < mPoints.size() && i < mSmooth.length; i++) {
				trail.add(
						new TrailPoint(
								mPoints.get(i).getX(),
								mPoints.get(i).getY(),
								mSmooth[i], 
								0, 
								""));
			}
		}
		return trail;
	}

	public double getElevationMin() {

		// An empty list returns Double.MAX_VALUE.
		double altitudeMin = Double.MAX_VALUE;
		for (int i = 0; i < mPoints.size(); i++)
			if (mPoints.get(i).getZ() < altitudeMin) altitudeMin = mPoints.get(i).getZ();
		return altitudeMin;
	}

	public double getElevationMax() {
		// Starts at 0, so an empty list, or a list whose altitudes are all below zero, yields 0.
		double altitudeMax = 0;
		for (int i = 0; i < mPoints.size(); i++)
			if (mPoints.get(i).getZ() > altitudeMax) altitudeMax = mPoints.get(i).getZ();
		return altitudeMax;
	}

	/**
	 * Sums every absolute step, so it equals add plus sub. For 100, 103, 101 the add is 3, the sub
	 * is 2 and the total is 5.
	 */
	public double getElevationTotal() {
		double res = 0;
		if (mSmooth != null)
			for (int i = 1; i < mSmooth.length; i++) {
				res += (double)Math.abs(mSmooth[i] - mSmooth[i-1]);
			}
		return res;
	}

	public double getElevationAdd() {
		double res = 0;
		if (mSmooth != null)
			for (int i = 1; i < mSmooth.length; i++) {
				if (mSmooth[i] > mSmooth[i-1]) res += (double)Math.abs(mSmooth[i] - mSmooth[i-1]);
			}
		return res;
	}

	public double getElevationSub() {
		double res = 0;
		if (mSmooth != null)
			for (int i = 1; i < mSmooth.length; i++) {
				if (mSmooth[i] < mSmooth[i-1]) res += (double)Math.abs(mSmooth[i] - mSmooth[i-1]);
			}
		return res;
	}

}
