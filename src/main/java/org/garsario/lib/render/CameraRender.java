/*
 * Holds the screen size, a position and a world-to-camera matrix, and maps camera-space points to
 * pixels.
 */
package org.garsario.lib.render;

/**
 * The virtual camera of the AR view: where it stands (lco), how the world turns into camera space
 * (transform, a 3x3 matrix row by row, camera looking along -z with y up), and the pinhole
 * projection onto a screen of width x height pixels.
 */
public class CameraRender {

	/** Horizontal field of view of a usual phone camera, in degrees. */
	public static final float DEFAULT_VIEW_ANGLE = 45f;

	public int width;
	public int height;
	public Vector3D lco = new Vector3D();
	public float[] transform = {1, 0, 0, 0, 1, 0, 0, 0, 1};

	private float m_Dist;

	public CameraRender(int width, int height) {
		this.width = width;
		this.height = height;
		// Focal length in pixels is half the width over the tangent of half the view angle: a
		// width of 1080 gives 540 / 0.414, about 1304.
		m_Dist = (float) ((width / 2f) / Math.tan(Math.toRadians(DEFAULT_VIEW_ANGLE / 2)));
	}

	/**
	 * Projects a camera-space point onto the screen; prjPoint.z keeps the depth (below 0 in front).
	 */
	public void projectPoint(Vector3D orgPoint, Vector3D prjPoint, float addX, float addY) {
		// Divides by -z, the distance ahead: (1, 0, -10) on that screen lands at 1304 / 10 + 540,
		// about 670. Screen y is flipped because it grows downward.
		prjPoint.x = m_Dist * orgPoint.x / -orgPoint.z + width / 2f + addX;
		prjPoint.y = m_Dist * -orgPoint.y / -orgPoint.z + height / 2f + addY;
		prjPoint.z = orgPoint.z;
	}
}
