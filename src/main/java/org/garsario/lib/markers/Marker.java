/*
 * Base class for a point of interest shown in the AR view. It holds a PhysicalPlace position, a
 * type, a title, a URL and display state. Each frame, update turns the viewer's GPS fix into a
 * vector from the viewer to the place. prepareForPaint projects that vector, and a point one unit
 * above it, through the camera into m_PointPos3D and m_SignPos3D, then sets visibility. draw
 * paints a circle and a "title [distance]" label unless the marker is grouped. Ordering is by the
 * externally set distance, while equality and getID go by title and coordinates.
 */
package org.garsario.lib.markers;

import android.graphics.Color;
import android.location.Location;

import com.fenvelin.libs.places.GeoMarker;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.garsario.lib.ARWrapper;
import org.garsario.lib.MixState;
import org.garsario.lib.gui.Label;
import org.garsario.lib.gui.Point2D;
import org.garsario.lib.gui.ScreenPainter;
import org.garsario.lib.gui.TextScreenObject;
import org.garsario.lib.reality.PhysicalPlace;
import org.garsario.lib.render.CameraRender;
import org.garsario.lib.render.Vector3D;
import org.garsario.lib.util.IconStore;
import org.garsario.lib.util.MetricConverter;

public abstract class Marker implements Comparable<Marker>, GeoMarker, Serializable {

	public final static String TAG = Marker.class.getName();
	
	public static final int MAX_MARKERS = 100;

	protected static final int MARKER_BORDER_COLOR = Color.argb(200, 100, 100, 100);
	protected static final int MARKER_BACKGROUND_COLOR = Color.argb(255, 76, 155, 252);
	protected static final int MARKER_SELECTED_BACKGROUND_COLOR = Color.RED;

	protected static final float PADDING_DEFAULT = 10f;
	protected static final float MARKER_BORDER_WIDTH = 1.5f;
	
	protected boolean m_Underline = false;
	
	public static void clearReferences() {
	}
	
	protected String m_Title;
	
	private boolean m_Grouped = false;
	
	private boolean m_Drawed;
	
	/**
	 * Screen projection of the place itself, filled by calculateUIPositions.
	 */
	public Vector3D m_PointPos3D = new Vector3D();
	
	/**
	 * Screen projection of the point one unit above the place; labels and icons anchor here.
	 */
	protected Vector3D m_SignPos3D = new Vector3D();

	/**
	 * Compared with the current bearing in isNearCoords to decide whether a tap hits this marker.
	 */
	private float m_Angle = 0;

	protected double m_Distance;

	protected boolean m_Visible;

	private boolean m_Selected;
	
	public Point2D m_UIPos = new Point2D();

	protected Point2D m_TruePos = new Point2D();

	protected Vector3D m_3DPos = new Vector3D();
	/**
	 * Zero offset, so prepareForPaint projects m_3DPos unchanged.
	 */
	private Vector3D origin = new Vector3D(0, 0, 0);
	private Vector3D upV = new Vector3D(0, 1, 0);
	private Point2D pPt = new Point2D();

	protected String m_Type;

	protected TextScreenObject m_BlockText;

	protected Label m_MarkerLabel = new Label();

	private String m_ID;

	protected PhysicalPlace m_GeoLoc;

	private boolean m_Enabled = false;

	private String m_URL;

	public Marker(String tit, double lat, double lon, double alt, String lnk) {
		m_Title = tit;
		m_GeoLoc = new PhysicalPlace(lat, lon, alt);
		if (lnk != null && lnk.length() > 0) {
			// The stored URL is the decoded link with a "webpage:" prefix. A null or empty link
			// leaves m_URL null.
			m_URL = "webpage:" + (URLDecoder.decode(lnk));
			m_Underline = false;
		}
	}

	/**
	 * Altitude 0 and no link; the GeoMarker's type and URL are not copied here.
	 */
	public Marker(GeoMarker geo) {
		this(geo.getName(), geo.getLatitude(), geo.getLongitude(), 0, "");
	}

	@Override
	public String getURL() {
		return m_URL;
	}
	
	public void setURL(String url) {
		m_URL = url;
	}

	@Override
	public Double getLatitude() {
		return m_GeoLoc.getLatitude();
	}

	@Override
	public Double getLongitude() {
		return m_GeoLoc.getLongitude();
	}

	public double getAltitude() {
		return m_GeoLoc.getAltitude();
	}

	public boolean isSelected() {
		return m_Selected;
	}
	
	public void setSelected(boolean select) {
		m_Selected = select;
	}

	public Vector3D getLocationVector() {
		return m_3DPos;
	}

	/**
	 * Both points are moved into camera space by subtracting the camera location and applying its
	 * transform, then projected with the same screen offset. The place point goes into
	 * m_PointPos3D and the point one unit up goes into m_SignPos3D.
	 */
	public void calculateUIPositions(Vector3D originalPoint, CameraRender viewCam,
			float addX, float addY) {
		Vector3D tmpa = new Vector3D(originalPoint);
		Vector3D tmpc = new Vector3D(upV);
		tmpa.add(m_3DPos);
		tmpc.add(m_3DPos);

		tmpa.sub(viewCam.lco);
		tmpc.sub(viewCam.lco);

		tmpa.prod(viewCam.transform);
		tmpc.prod(viewCam.transform);

		Vector3D tmpb = new Vector3D();

		viewCam.projectPoint(tmpa, tmpb, addX, addY);
		m_PointPos3D.set(tmpb);

		viewCam.projectPoint(tmpc, tmpb, addX, addY);
		m_SignPos3D.set(tmpb);

		float currentAngle = Point2D.getAngle(m_PointPos3D.x, m_PointPos3D.y,
				m_SignPos3D.x, m_SignPos3D.y);

		m_TruePos.x = m_PointPos3D.x;
		m_TruePos.y = m_PointPos3D.y;

		// m_TruePos is the place point rotated by -(90 + angle between the two projected points),
		// in radians.
		m_TruePos.rotate(Math.toRadians(-(90 + currentAngle)));

		m_UIPos.x = m_SignPos3D.x;
		m_UIPos.y = m_SignPos3D.y;

		ArrayList<Point2D> pList = new ArrayList<Point2D>();
		Point2D pt = getTruePos();
	}

	/**
	 * Only projected depth decides visibility: any z below -1 marks the marker visible, whatever
	 * its x and y.
	 */
	private void calcV(CameraRender viewCam) {
		m_Visible = false;

		if (m_PointPos3D.z < -1) {
			m_Visible = true;

			if (Point2D.pointInside(m_PointPos3D.x, m_PointPos3D.y, 0, 0,
					viewCam.width, viewCam.height)) {

			}
		}
	}

	public void update(Location curGPSFix) {
		// The -9999 placeholder altitude is replaced by the current GPS altitude. importGeoMarker, and
		// the download of a place without an elevation, pass -9999, so those markers take the
		// viewer's height.
		if (m_GeoLoc.getAltitude() <= -9999) {
			m_GeoLoc.moveTo(m_GeoLoc.getLatitude(), m_GeoLoc.getLongitude(),
					curGPSFix.getAltitude());
		}

		// Recomputed on each fix, relative to the viewer. The altitude replacement above is
		// stored, so only the first fix's altitude is used.
		PhysicalPlace.LocationToVector(curGPSFix, m_GeoLoc, m_3DPos);
	}

	/**
	 * Positions must be computed first because calcV reads m_PointPos3D.
	 */
	public void prepareForPaint(CameraRender viewCam, float addX, float addY) {
		calculateUIPositions(origin, viewCam, addX, addY);
		calcV(viewCam);
	}

	public Point2D getUIPos() {
		return m_UIPos;
	}

	public Point2D getTruePos() {
		return m_TruePos;
	}

	/**
	 * Inactive or grouped markers never match. Otherwise the tap must fall within x (UI-90, UI+50)
	 * and y (UI-50, UI+90). The bearing must also be within 35 degrees of m_Angle, checking across
	 * 0/360: for example, bearing 350 and angle 5 give 345, and |345-360| = 15 counts as near.
	 */
	public boolean isNearCoords(float x, float y, float angle) {

		if (!isActive() || isGrouped())
			return false;

		float currentAngle = Point2D.getAngle(m_PointPos3D.x, m_PointPos3D.y,
				m_SignPos3D.x, m_SignPos3D.y);

		float defX = Math.abs(angle - m_Angle);
		
		return (x > m_UIPos.x - 90 && x < m_UIPos.x + 50
				&& y > m_UIPos.y - 50 && y < m_UIPos.y + 90 && (Math.abs(defX) < 35 || Math.abs(defX-360) < 35));
	}

	public void draw(ScreenPainter dw) {

		if (!isGrouped()) {
			drawCircle(dw);
			drawTextBlock(dw);
		}
	}
	
	public void drawCircle(ScreenPainter dw) {
		Point2D pt = getUIPos();
		if (m_Visible) {
			float maxHeight = dw.getHeight();

			dw.setStrokeWidth(maxHeight/100);
			dw.setFill(false);

			// Apparent size from the angle a 10-unit object subtends. At distance 1000, atan2 ≈
			// 0.01 gives ≈ 0.045 × height, just above the h/25 floor. At distance 10 it gives ≈
			// 3.57 × height, clamped to the full height.
			double radius = 2 * Math.atan2(10, m_Distance) / 0.440;
			radius *= maxHeight;
			radius = Math.max(Math.min(radius, maxHeight), maxHeight / 25);

			dw.paintCircle(pt.x, pt.y, (float)radius);	
		}
	}

	public void drawTextBlock(ScreenPainter dw) {
		
		float maxHeight = Math.round(dw.getHeight()/10f) + 1;

		Point2D pt = getUIPos();

		double d = m_Distance;
		
		String textStr = m_Title + " [" + MetricConverter.formatDist((float)d) + "]";

		m_BlockText = new TextScreenObject(textStr,
				Math.round(maxHeight/2)+1, 250, dw, m_Underline);

		if (m_Visible) {
			m_MarkerLabel.prepare(m_BlockText);

			dw.setStrokeWidth(1);
			dw.setFill(true);
			// The label is centred under the UI position and offset down by maxHeight.
			dw.paintObj(m_MarkerLabel, pt.x - 
					m_MarkerLabel.getWidth()/2,
					pt.y + maxHeight,
					1);
		}
	}

	public boolean checkClick(float x, float y, ARWrapper ctx, MixState state) {
		return isNearCoords(x, y, state.getCurBearing());
	}

	public double getDistance() {
		return m_Distance;
	}

	public void setDistance(double distance) {
		m_Distance = distance;
	}

	@Override
	public String getID() {
		// Built from title and coordinates. A marker imported with altitude -9999 changes its ID
		// once update fills in the GPS altitude.
		return m_Title + " {" + m_GeoLoc.getLatitude() + " ; "
				+ m_GeoLoc.getLongitude() + " ; " + m_GeoLoc.getAltitude()
				+ "}";
	}

	@Override
	public String toString() {
		return getID();
	}
	
	public void setID(String iD) {
		m_ID = iD;
	}

	@Override
	public int compareTo(Marker another) {
		// Ascending distance, so Collections.sort puts the nearest marker first.
		Marker rightPm = (Marker) another;

		return Double.compare(this.getDistance(), rightPm.getDistance());
	}

	@Override
	public boolean equals(Object marker) {
		// Equal when title and all three coordinates match; an argument that is not a Marker
		// causes a ClassCastException.
		return this.toString().equals(((Marker) marker).toString());
	}

	public boolean isActive() {
		return m_Enabled;
	}

	public void setActive(boolean active) {
		m_Enabled = active;
	}

	public int getBaseColor() {
		return Color.RED;
	}

	public int getBorderColor() {
		return MARKER_BORDER_COLOR;
	}

	@Override
	public String getType() {
		return m_Type;
	}
	
	public void setType(String type) {
		m_Type = type;
	}
	
	@Override
	public String getName(String iso) {
		return getName();
	}

	@Override
	public String getName() {
		return m_Title;
	}

	public int getIconId() {
		return IconStore.getIconIdFromName(m_Type);
	}

	public boolean isVisible() {
		return m_Visible;
	}

	public void setVisible(boolean visible) {
		m_Visible = visible;
	}

	public void setName(String newname) {
		m_Title = newname;
	}

	public void setGrouped(boolean group) {
		m_Grouped = group;
	}
	
	public boolean isGrouped() {
		return m_Grouped;
	}

	public void setAngle(float angle) {
		m_Angle = angle;
	}
	
	public float getAngle() {
		return m_Angle;
	}
	
	/**
	 * setURL stores the GeoMarker's URL without the "webpage:" prefix that the constructor would
	 * add.
	 */
	public static Marker importGeoMarker(GeoMarker geo) {
		POIMarker poi = new POIMarker(geo.getName(), geo.getLatitude(), geo.getLongitude(), -9999, "");
		poi.setType(geo.getType());
		poi.setURL(geo.getURL());
		
		return poi;
	}

	@Override
	public String getDescription(String iso) {
		return "";
	}
	
	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getTitle() {
		return getName();
	}

	/**
	 * Returns the empty description here; GroupMarker overrides it with its own subtitle.
	 */
	@Override
	public String getSubtitle() {
		return getDescription();
	}
}
