/*
 * A three-state linear Kalman filter. buildKF fills the model matrices for a given step. Each new
 * measurement is handled by predict() followed by correct(z). X and P carry the state between
 * calls, and setX seeds the estimate.
 */
package com.fenvelin.libs.math;

import Jama.Matrix;

/**
 * Linear Kalman filter over Jama matrices. buildKF makes the constant-acceleration model used for
 * altitudes: the state is (value, rate, rate of rate), only the value is measured.
 */
public class KalmanFilter {

	/** state transition */
	public Matrix F;
	/** measurement matrix */
	public Matrix H;
	/** process noise covariance */
	public Matrix Q;
	/** measurement noise covariance */
	public Matrix R;
	/** estimate error covariance */
	public Matrix P;
	/** state estimate */
	private Matrix X;

	/**
	 * @param dt step between two predictions
	 * @param processNoiseVariance variance of the (white) change of the acceleration
	 * @param measurementNoiseVariance variance of a measured value
	 */
	public static KalmanFilter buildKF(double dt, double processNoiseVariance, double measurementNoiseVariance) {
		KalmanFilter kf = new KalmanFilter();
		// The powers of dt feed both F and Q.
		double dt2 = dt * dt, dt3 = dt2 * dt, dt4 = dt3 * dt, dt5 = dt4 * dt;
		// value += rate·dt + rate'·dt²/2, and rate += rate'·dt.
		kf.F = new Matrix(new double[][] { { 1, dt, dt2 / 2 }, { 0, 1, dt }, { 0, 0, 1 } });
		kf.H = new Matrix(new double[][] { { 1, 0, 0 } });
		// The discrete white-jerk process noise for a constant-acceleration model, scaled by the
		// given variance.
		kf.Q = new Matrix(new double[][] {
				{ dt5 / 20, dt4 / 8, dt3 / 6 },
				{ dt4 / 8, dt3 / 3, dt2 / 2 },
				{ dt3 / 6, dt2 / 2, dt } }).times(processNoiseVariance);
		kf.R = new Matrix(new double[][] { { measurementNoiseVariance } });
		// Starts with variance 1 on each state component.
		kf.P = Matrix.identity(3, 3);
		// The estimate starts at zero unless setX is called before the first correct.
		kf.X = new Matrix(3, 1);
		return kf;
	}

	public void setX(Matrix x) {
		X = x;
	}

	public Matrix getX() {
		return X;
	}

	public void predict() {
		X = F.times(X);
		P = F.times(P).times(F.transpose()).plus(Q);
	}

	public void correct(Matrix z) {
		// s is 1 × 1 because only one value is measured, so the inverse is its reciprocal.
		Matrix s = H.times(P).times(H.transpose()).plus(R);
		Matrix k = P.times(H.transpose()).times(s.inverse());
		X = X.plus(k.times(z.minus(H.times(X))));
		// The covariance shrinks by (I − K·H) after each measurement.
		P = Matrix.identity(3, 3).minus(k.times(H)).times(P);
	}
}
