/*
 * A screen point with an in-place rotation, the direction between two points and a rectangle hit
 * test.
 */
package org.garsario.lib.gui;

/**
 * A point on the screen, in pixels (y grows downward).
 */
public class Point2D {

	public float x;
	public float y;

	public Point2D() {
	}

	/**
	 * Turns the point about (0,0) by the given angle in radians.
	 */
	public void rotate(double angle) {
		// With y pointing down, a positive angle turns clockwise on screen: (1,0) turned by π/2
		// becomes (0,1).
		float nx = (float) (Math.cos(angle) * x - Math.sin(angle) * y);
		float ny = (float) (Math.sin(angle) * x + Math.cos(angle) * y);
		x = nx;
		y = ny;
	}

	/**
	 * @return the direction from (x1,y1) to (x2,y2) in degrees; straight up the screen is -90
	 */
	public static float getAngle(float x1, float y1, float x2, float y2) {
		return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
	}

	public static boolean pointInside(float px, float py, float x, float y, float w, float h) {
		// Edges count as outside: a point exactly on x or on x + w is not inside.
		return px > x && px < x + w && py > y && py < y + h;
	}
}
