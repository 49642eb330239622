package com.fenvelin.libs.math;

import java.util.ArrayList;
import java.util.Arrays;

public class Lowess {
	

	/**
	 * LOWESS performs a lowess regression for the points 
	 * (x,y), and returns its result in ys.
	 * 
	 * <p>
	 * The <code>x</code> values <em>must</em> be in increasing order
	 * and there must be at least one value in <code>x</code>
	 * (i.e., <code>x.size()</code> &gt 0).
	 * 
	 * @param x abscissas, in increasing order
	 * @param y ordinates, same size as x
	 * @param f smoothing span, as a fraction of the number of points
	 * @param nsteps number of robustness iterations
	 * @param ys receives the fitted values
	 */
	public static void lowess(ArrayList<Double> x, ArrayList<Double> y, Double f, int nsteps, ArrayList<Double> ys)
	{
		ArrayList<Double> rw = new ArrayList<Double>();
		ArrayList<Double> res = new ArrayList<Double>();

		lowess(x, y, f.doubleValue(), nsteps, 0.0, ys, rw, res);
	}
		
	/**
	 * lowess performs a lowess regression for the points 
	 * (x, y), and returns its result in ys.
	 * 
	 * <p>
	 * The <code>x</code> values <em> must </em> be in increasing order
	 * and there must be at least one value in <code>x</code>
	 * (that is <code>x.size()</code> &gt 0).
	 * 
	 * @param x abscissas, in increasing order
	 * @param y ordinates, same size as x
	 * @param f smoothing span, as a fraction of the number of points
	 * @param nsteps number of robustness iterations
	 * @param delta points closer than this to the last fitted point are interpolated
	 * @param ys receives the fitted values
	 * @param rw contains the robustness weights on exit
	 * @param res contains the residuals at exit
	 */
	public static void lowess(ArrayList<Double> x, ArrayList<Double> y, double f, int nsteps, double delta, ArrayList<Double> ys, ArrayList<Double> rw, ArrayList<Double> res)
	{
		int n = x.size();

		if ( n == 0 || y.size() != n ) return;
		ys.ensureCapacity(n);
		rw.ensureCapacity(n);
		res.ensureCapacity(n);

		if ( n == 1 ) {
			ys.add(y.get(0));
		} else {
			// Arrays are sized n so the helper can write by index; results are appended to the
			// lists afterwards, after any existing contents.
			Double[] ys_temp = ys.toArray(new Double[n]);
			Double[] rw_temp = rw.toArray(new Double[n]);
			Double[] res_temp = res.toArray(new Double[n]);
			lowess( n, x.toArray(new Double[n]), y.toArray(new Double[n]), f, nsteps, delta, ys_temp, rw_temp, res_temp );
			for ( int i = 0 ; i < n ; i++ ) {
				ys.add(ys_temp[i]);
				rw.add(rw_temp[i]);
				res.add(res_temp[i]);
			}
		}
	}

	private static void lowess(int n, Double[] x, Double[] y, double f, int nsteps, double delta, Double[] ys, Double[] rw, Double[] res)
	{
		double cmad;
		double c9;
		double c1;
		double cut;
		double alpha;
		double[] ys1 = new double[1];
		boolean[] ok = new boolean[1]; ok[0] = false;
		
		int i;
		int     iter;
		int     j;
		int     last;
		int     m1;
		int     m2;
		int     nleft;
		int     nright;
		int     ns;
		//     at least two, at most n points
		ns = Math.max( Math.min( (int)(f*(double) n), n ), 2 );
	
		// robustness iterations
		iter = 1;
		double delta1, delta2;
		// Runs nsteps + 1 passes; the first is unweighted, later ones use robustness weights from
		// the previous residuals.
		while ( iter <= nsteps+1 ) {
			nleft = 0;
			nright = ns-1;
			last = -1;		// index of prev estimated point;
			i = 0;		// index of current point
	
			do {
				// Slides the window right while the point just past it is closer to x[i] than the
				// window's left end.
				while ( nright < n-1 ) {
					// move nleft, nright to right if radius decreases
	
					delta1 = x[i] - x[nleft];
					delta2 = x[nright+1] - x[i];
					// if d[nleft,i] <= d[i,nright+1] ---> stop moving
					if ( delta1 <= delta2 ) {
						break;
					}
		
					nleft++;
					nright++;
					continue;
				}
		
				// fitted value at x[i]
				lowest( n, x, y, x[i], ys1, nleft, nright, res, iter > 1, rw, ok );
				if ( ok[0] ) {
					ys[i] = ys1[0];
				} else {
					ys[i] = y[i];
				}
		
				// linear interpolation for the points skipped since the last estimate
				if ( last < i-1 ) {
					// Only prints a message; the following read of x[last] with last negative
					// would throw.
					if (last < 0)
						System.out.println("Lowess: out of range.\n");

					delta1 = x[i] - x[last];
					for ( j = last+1 ; j < i ; j++ ) {
						alpha = (x[j] - x[last])/delta1;
						ys[j] = ys[i]*alpha + (1.0 - alpha)*ys[last];
					}
				}
				last = i;				// last point actually estimated
				cut = x[last] + delta;	// points up to here are interpolated
				// Skips points within delta of the last fit so they are later interpolated, and
				// copies fits to tied x values.
				for ( i=last+1 ; i < n ; i++) {  // find next now
					if ( x[i] > cut)
						break; // distance too far
					if ( x[i] == x[last] ) {
						ys[i] = ys[last];
						last = i;
					}
				}
				// Steps back one point so the next fit lies at the delta boundary and gaps stay
				// bounded.
				i = Math.max(last+1, i-1);	// back 1 point so interpolating within delta
			} while ( last < n-1 );
	
			// residuals
			for ( i = 0 ; i < n ; i++ ) res[i] = y[i] - ys[i];
	
			// The last pass keeps its residuals but computes no new weights.
			if ( iter > nsteps ) {
				break;
			}
	
			// compute robustness weights except last time
			for ( i = 0 ; i < n ; i++ ) rw[i] = Math.abs( (double)res[i] );
			// rw is sorted in place to find the median and is then overwritten with per-point
			// weights.
			Arrays.<Double>sort(rw);
			m1 = 1 + n/2;
			m2 = n - m1;
			// Six times the median absolute residual, taken as the mean of the two middle sorted
			// values; the bisquare weight drops to 0 at this scale.
			cmad = 3.0*(rw[m1-1] + rw[m2]); // 6 median abs resid
			c9 = 0.999 * cmad;
			c1 = 0.001 * cmad;
			for ( i = 0 ; i < n ; i++ ) {
				double r = Math.abs((double)res[i]);
				if (r <= c1)
					rw[i] = 1.0; // near 0, avoid underflow
				else if (r > c9)
					rw[i] = 0.0; // near 1, avoid underflow
				else
					rw[i] = (1.0 -(r/cmad*(r/cmad))) * (1.0 -(r/cmad *(r/cmad)));
			}
		
			iter++;
		}
	}

	private static void lowest(int n, Double[] x, Double[] y, double xs, double[] ys, int nleft, int nright, Double[] w,
							boolean userw, Double[] rw, boolean[] ok )
	{
		double range;
		double h;
		double h9;
		double h1;
		double a;
		double b;
		double c;
		double r;
		int j;

		range = x[n-1] - x[0];
		// Window radius is the farther of the window's two ends from xs.
		h = Math.max( xs - x[nleft].doubleValue(), x[nright].doubleValue() - xs );
		h9 = 0.999*h;
		h1 = 0.001*h;

		a = 0.0;
		j = nleft;
		// Scans past nright while weights stay nonzero, so ties at the window edge are included.
		while ( j < n ) {
			w[j] = 0.0;
			r = Math.abs( x[j] - xs );
			if (r <= h9) {
				if (r > h1)
		 			w[j] = (1.0 -(r/h * (r/h) * (r/h)))*  (1.0 -(r/h * (r/h) * (r/h)))*  (1.0 -(r/h * (r/h) * (r/h)));
				else
					w[j] = 1.0;

				if (userw)
					w[j] = rw[j]*w[j];
				a += w[j];
			} else if ( x[j] > xs ) {
				break;					// get out at first zero wt
			}

			j++;
		}
		int nrt = j-1;					// rightmost pt (may be greater than nright because of ties)

		// All-zero weights mark the fit as failed, and the caller then uses the raw y value.
		if ( a <= 0.0 ) {
			ok[0] = false;
		} else {
			ok[0] = true;
			for ( j=nleft ; j<=nrt ; j++ ) {	// normalize weights
				w[j] = w[j]/a;
			}
			if ( h > 0.0 ) {
				a = 0.0;
				for ( j=nleft ; j<=nrt ; j++ ) {	// weighted center of x values
					a += w[j] * x[j];
				}
				b = xs - a;
				c = 0.0;
				for ( j=nleft ; j<=nrt ; j++ ) {
					c += w[j]*(x[j]-a)*(x[j]-a);
				}
				// A slope is fitted only when the weighted spread of x exceeds 0.1 percent of the
				// full x range; otherwise a weighted mean is used.
				if (Math.sqrt(c) > 0.001*range) {
					b = b/c;	// points are spread out enough to compute slope
					for ( j=nleft ; j<=nrt ; j++ ) {
						w[j] = w[j]*(1.0 +(x[j]-a)*b);
					}
				}
			}
			// weighted average of y's
			ys[0] = 0.0;
			for ( j=nleft ; j<=nrt ; j++ ) {
				ys[0] += w[j]*y[j];
			}
		}
	}
}
