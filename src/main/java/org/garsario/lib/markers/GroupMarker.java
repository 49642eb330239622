/*
 * Stands for several markers at once on the AR view. Adding or removing a member flags that member
 * as grouped, which makes Marker.draw and isNearCoords skip it. It also renames the group to "<n>
 * POIs" and moves the group to the mean position of its members. Drawing paints a stacked icon of
 * up to four member icons plus a title and subtitle. generateGroupIcon builds these lazily from
 * the two highest-priority members on the first visible drawCircle. drawTextBlock reads that text,
 * so it relies on drawCircle running first, which is the order Marker.draw uses.
 */
package org.garsario.lib.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;

import com.fenvelin.FenvelinApplication;
import com.sity.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.garsario.lib.gui.Label;
import org.garsario.lib.gui.Point2D;
import org.garsario.lib.gui.ScreenPainter;
import org.garsario.lib.gui.TextScreenObject;
import org.garsario.lib.util.MetricConverter;

public class GroupMarker extends Marker {

	public static final int OSM_URL_MAX_OBJECTS = 5;
	
	private String m_Subtitle;
	private TextScreenObject m_SecondBlockText;
	protected List<Marker> m_Markers;
	protected Bitmap m_GroupIcon;
	protected Label m_SecondMarkerLabel = new Label();

	public GroupMarker(double lat, double lon, double alt) {
		super("Plusieurs POIs", lat, lon, alt, "");
		m_Markers = new ArrayList<Marker>();
	}

	/**
	 * The given list is stored as passed. Its markers are not flagged as grouped, and the position
	 * stays at lat, lon and alt until the next add or remove.
	 */
	public GroupMarker(List<Marker> included, double lat, double lon, double alt) {
		super("Plusieurs POIs", lat, lon, alt, "");
		m_Markers = included;
	}
	
	public void addMarkerToGroup(Marker m) {
		m_Markers.add(m);
		m.setGrouped(true);
		// This count name is later replaced by the text generateGroupIcon writes into m_Title.
		setName(m_Markers.size() + " POIs");
		refreshCoordsFromGroupedMarkers();
	}

	public void removeMarkerFromGroup(Marker m) {
		m_Markers.remove(m);
		m.setGrouped(false);
		setName(m_Markers.size() + " POIs");
		refreshCoordsFromGroupedMarkers();
	}
	
	/**
	 * Plain arithmetic mean of the members' coordinates. For example, members at altitudes 100 and
	 * 300 put the group at 200.
	 */
	private void refreshCoordsFromGroupedMarkers() {
		double moyLatitude = 0d, moyLongitude = 0d, moyAltitude = 0d;
		for (Marker m : m_Markers) {
			moyLatitude += m.getLatitude();
			moyLongitude += m.getLongitude();
			moyAltitude += m.getAltitude();
		}
		moyLatitude /= m_Markers.size();
		moyLongitude /= m_Markers.size();
		moyAltitude /= m_Markers.size();

		m_GeoLoc.setLatitude(moyLatitude);
		m_GeoLoc.setLongitude(moyLongitude);
		m_GeoLoc.setAltitude(moyAltitude);
		Log.v("Augmented Reality","Moyenne for Altitude: " + moyAltitude);		
	}

	@Override
	public void update(Location curGPSFix) {
		super.update(curGPSFix);
	}
	
	@Override
	public void drawCircle(ScreenPainter dw) {
		Point2D pt = getUIPos();
		if (m_Visible) {
			float maxHeight = dw.getHeight();

			dw.setStrokeWidth(maxHeight/100);
			dw.setFill(true);
			if (isSelected())
				dw.setColor(Color.RED);
			else
				dw.setColor(Color.argb(255, 76, 155, 252));

			double radius = 2 * Math.atan2(10, m_Distance) / 0.440;
			radius *= maxHeight;
			radius = Math.max(Math.min(radius, maxHeight), maxHeight / 25);
			// The icon, and the title and subtitle set with it, are built once and then kept.
			// Adding or removing members later does not rebuild them here.
			if (m_GroupIcon == null)
				generateGroupIcon(dw);
			// The offsets and the 67x73 size match the bitmap made in generateGroupIcon, anchored
			// near the projected sign point.
			dw.paintBitmap(m_GroupIcon, m_SignPos3D.x - 50, m_SignPos3D.y - 20, 67, 73);
		}
	}

	@Override
	public void drawTextBlock(ScreenPainter dw) {
		// A tenth of the screen height plus 1. For example, with height 1080 this gives 109, and
		// the font size passed below is round(54.5)+1 = 56.
		float maxHeight = Math.round(dw.getHeight()/10f) + 1;

		Point2D pt = getUIPos();
		
		double d = m_Distance;
		
		String textStr = m_Title;

		m_BlockText = new TextScreenObject(textStr,
				Math.round(maxHeight/2)+1, 250, dw, m_Underline);

		m_SecondBlockText = new TextScreenObject(m_Subtitle,
				Math.round(maxHeight/2)+1, 250, dw, m_Underline);

		if (m_Visible) {

			m_BlockText.setBgColor(Color.argb(128, 0, 0, 0));
			m_BlockText.setBorderColor(Color.rgb(255, 255, 255));

			m_MarkerLabel.prepare(m_BlockText);
			m_SecondMarkerLabel.prepare(m_SecondBlockText);

			dw.setStrokeWidth(1);
			dw.setFill(true);
			// The title label is centred horizontally on the sign point and placed maxHeight below
			// it.
			dw.paintObj(m_MarkerLabel, m_SignPos3D.x - 
					m_MarkerLabel.getWidth()/2,
					m_SignPos3D.y + maxHeight,
					1);

			// The subtitle is drawn only when non-empty, centred and raised half its height plus
			// 30 px above the sign point.
			if (!m_Subtitle.equals(""))
			dw.paintObj(m_SecondMarkerLabel, m_SignPos3D.x - 
					m_SecondMarkerLabel.getWidth()/2,
					m_SignPos3D.y - (m_SecondMarkerLabel.getHeight()/2 + 30),
					1);
		}
	}

	
	
	/**
	 * A group has no icon resource of its own; generateGroupIcon composes one from the members'
	 * ids instead.
	 */
	@Override
	public int getIconId() {
		return -1;
	}

	/**
	 * Draws an outlined triangle with its apex at the projected place point, rotated to the
	 * point-to-sign angle plus 90 degrees.
	 */
	public void otherShape(ScreenPainter dw) {

		float currentAngle = Point2D.getAngle(m_PointPos3D.x, m_PointPos3D.y,
				m_SignPos3D.x, m_SignPos3D.y);

		float maxHeight = Math.round(dw.getHeight() / 10f) + 1;

		dw.setColor(getBaseColor());

		float width = maxHeight / 1.5f;
		float height = maxHeight / 1.5f;

		dw.setStrokeWidth(dw.getHeight()/100);
		dw.setFill(false);
		Path tri = new Path();
		float x = 0;
		float y = 0;
		tri.moveTo(x, y);
		tri.lineTo(x - width, y - height);
		tri.lineTo(x + width, y - height);
		tri.close();

		dw.paintPath(tri, m_PointPos3D.x, m_PointPos3D.y, width * 2,
				height * 2, currentAngle + 90, 1);

	}

	public List<Marker> getGroupedMarkers() {
		return m_Markers;
	}
	
	public void generateGroupIcon(ScreenPainter dw) {
		
		
		Context context = dw.getContext();
		
		Bitmap b = Bitmap.createBitmap(67, 73, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		
		ArrayList<Marker> sorted = new ArrayList<Marker>(getGroupedMarkers());
		// Sorting a copy leaves the order of m_Markers itself untouched.
		Collections.sort(sorted, new MarkerPriorityComparator());

		// The first icon drawn is at (10,10), and each later one shifts by -3,-3. With four
		// members, index 0 is drawn last and on top at (1,1) to (56,62), inside the 67x73 bitmap.
		int x = 10;
		int y = 10;
		
		Drawable di;
		
		int max = sorted.size();
		
		if (max > 4)  max = 4;

		// Stack up to four icons, the highest-priority one drawn last (on top)
		for (int i = max - 1; i >= 0; i--) {
			di = context.getResources().getDrawable(sorted.get(i).getIconId());
			// Each member's icon resource must be a BitmapDrawable for this cast.
			Bitmap bi = ((BitmapDrawable)di).getBitmap();
			c.drawBitmap(bi, null, new Rect(x, y, x + 55, y + 61), new Paint());
			x -= 3;
			y -= 3;
		}
		
		m_GroupIcon = b;
		
		// Reads the two highest-ranked members, so the group needs at least two.
		Marker poi1 = sorted.get(0);
		Marker poi2 = sorted.get(1);
		
		// If the top member is a city, the subtitle is its name and distance. Then, if the second
		// member is also a city, the title is that city's name, plus "<and> n POI" when there are
		// more than two members. For example, cities A and B plus one more member give subtitle "A
		// [dist]" and title "B <and> 3 POI". In every other case the title is "n POI", and when
		// the top member is not a city the subtitle is empty.
		if (poi1.getType().equals("city")) {
			m_Subtitle = poi1.getName() + " [" + MetricConverter.formatDist((float)poi1.getDistance()) + "]";
			if (poi2.getType().equals("city")) {
				m_Title = poi2.getName();
				if (sorted.size() > 2)
					m_Title += " " + FenvelinApplication.getApplication().getString(R.string.and) + " " + sorted.size() + " POI";
			} else
				m_Title = sorted.size() + " POI";
		} else {
			m_Title = sorted.size() + " POI";
			m_Subtitle = "";
		}
	}
	
	@Override
	public String getSubtitle() {
		return m_Subtitle;
	}
	
	public void setSubtitle(String subtitle) {
		m_Subtitle = subtitle;
	}
	
}
