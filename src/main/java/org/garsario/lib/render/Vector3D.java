/*
 * A mutable vector with in-place arithmetic, a matrix product and compass bearings in the east,
 * up, south frame.
 */
package org.garsario.lib.render;

/**
 * A point or direction in the AR world: x points east, y up and z south (so -z is north),
 * in metres from the viewer. The camera looks along -z.
 */
public class Vector3D {

	public float x;
	public float y;
	public float z;

	public Vector3D() {
	}

	public Vector3D(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3D(Vector3D v) {
		set(v);
	}

	public void set(Vector3D v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}

	public void add(Vector3D v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public void sub(Vector3D v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	/**
	 * Multiplies this vector by a 3x3 matrix given row by row.
	 */
	public void prod(float[] m) {
		// Row-major: m[0..2] build the new x from the old x, y and z.
		float nx = m[0] * x + m[1] * y + m[2] * z;
		float ny = m[3] * x + m[4] * y + m[5] * z;
		float nz = m[6] * x + m[7] * y + m[8] * z;
		x = nx;
		y = ny;
		z = nz;
	}

	/**
	 * @return the compass bearing (0-360, 0 = north, 90 = east) of this point seen from origin
	 */
	public double getHorizontalAngle(Vector3D origin) {
		// North is -z, so atan2 takes the east part and then -z: (0,0,-5) gives 0 and (5,0,0)
		// gives 90.
		double angle = Math.toDegrees(Math.atan2(x - origin.x, -(z - origin.z)));
		return angle < 0 ? angle + 360 : angle;
	}

	/**
	 * @return whether the bearings of this point and other, seen from origin, differ by less than degrees
	 */
	public boolean isNearAngle(Vector3D origin, Vector3D other, float degrees) {
		double diff = Math.abs(getHorizontalAngle(origin) - other.getHorizontalAngle(origin));
		// Takes the shorter way round: bearings of 350 and 10 differ by 340, which counts as 20.
		return Math.min(diff, 360 - diff) < degrees;
	}
}
