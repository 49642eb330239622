/*
 * Serializable value object for one trail point, so points can be written with Java serialization;
 * position and time are set only in the constructor, while accuracy is a public field that can be
 * changed later.
 */
package com.fenvelin.libs;

import java.io.Serializable;

/**
 * A recorded or smoothed point of a trail: x is the longitude, y the latitude (degrees), z the
 * altitude in metres, with the accuracy of the fix and its time.
 */
public class TrailPoint implements Serializable {

	/**
	 * Fixed version id, so stored points still read back while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private double x;
	private double y;
	private double z;
	public double accuracy;
	/**
	 * Kept as text; the recorder fills it with a UTC timestamp in "yyyy-MM-dd'T'HH:mm:ss'Z'" form.
	 */
	private String time;

	public TrailPoint(double x, double y, double z, double accuracy, String time) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.accuracy = accuracy;
		this.time = time;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public String getTime() {
		return time;
	}
}
