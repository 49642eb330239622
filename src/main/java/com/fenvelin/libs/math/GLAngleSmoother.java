package com.fenvelin.libs.math;

/**
 * Moves a smoothed compass heading in degrees toward the latest true heading by at most a fixed
 * step per call.
 */
public class GLAngleSmoother  {
	
	//SINGLETON
	private static GLAngleSmoother singletonAngleSmoother = null;
	
	// DATA
	private double _smoothOrientation;
	private double _trueOrientation;
	
	public static GLAngleSmoother getInstance () {
		if (singletonAngleSmoother ==null) singletonAngleSmoother = new GLAngleSmoother();
		return singletonAngleSmoother;
	}
	
	private GLAngleSmoother() {
	}
	
	public void makeSmooth() {
		makeSmooth(2.0f);
	}
	
	public void makeSmooth(float adaptabilityFactor) {
			
		double trOr = _trueOrientation;
		double smOr = _smoothOrientation;		
		
		double defPlus = trOr - smOr;
		defPlus = Math.abs(defPlus); // distance from trueOr to smoothOr in the positive rotation direction.
		
		double defMinus = 0;
		double orLoop;
		// Shifts the smoothed value by one turn so the distance can be measured the other way
		// around the circle.
		if (smOr < 180)
			orLoop = smOr + 360;
		else
			orLoop = smOr - 360;
		defMinus = trOr - orLoop;
		defMinus = Math.abs(defMinus); // distance from trueOr to smoothOr in the negative rotation direction.
		
		// If either distance is exactly zero the smoothed value is left unchanged.
		if (defMinus == 0 || defPlus == 0)
			return;
		
		if (defMinus < defPlus) {
			// When the remaining gap is smaller than one step, the value snaps to the target
			// instead of overshooting.
			if (defMinus < adaptabilityFactor)
				_smoothOrientation = trOr;
			else {
				if (smOr < trOr) {
					this._smoothOrientation -= adaptabilityFactor;
				}
				else {
					this._smoothOrientation += adaptabilityFactor;
				}
			}
		}
		else {
			if (defPlus < adaptabilityFactor)
				_smoothOrientation = trOr;
			else {
				if (smOr < trOr)
					this._smoothOrientation += adaptabilityFactor;
				else
					this._smoothOrientation -= adaptabilityFactor;
			}
		}
		
		// Wraps back into 0 to 360 after a step; 360 itself is kept as is.
		if (_smoothOrientation < 0) this._smoothOrientation += 360;
		if (_smoothOrientation > 360) this._smoothOrientation -= 360;
	}
	
	public void fixOrientation() {
		_smoothOrientation = _trueOrientation;
	}

	/**
	 * Get the current orientation value, filtered by the smoothing algorithm
	 * @return the smoothed orientation
	 */
	public double getSmoothOrientation() {
		return _smoothOrientation;
	}
	
	/**
	 * Get the last given orientation value, which is not filtered
	 * @return the unfiltered orientation
	 */
	public double getTrueOrientation() {
		return _trueOrientation;
	}
	
	/**
	 * Set the new orientation value (the target of the smoothing algorithm).
	 * @param trueOrientation the unfiltered orientation
	 */
	public void setTrueOrientation(double trueOrientation) {
		_trueOrientation = trueOrientation;
	}

}
