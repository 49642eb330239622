/*
 * Draws a point of interest as an icon bitmap near its sign position, with a label below it that
 * holds its title and formatted distance. An alternative outlined triangle points from the point
 * position toward the sign position. Priority comes from the same type mapping that the comparator
 * uses for this class, so sorting and getPriority agree.
 */
package org.garsario.lib.markers;

import android.graphics.Color;
import android.graphics.Path;
import android.location.Location;

import org.garsario.lib.gui.Point2D;
import org.garsario.lib.gui.ScreenPainter;
import org.garsario.lib.gui.TextScreenObject;
import org.garsario.lib.util.MetricConverter;

public class POIMarker extends Marker {
	public static final int OSM_URL_MAX_OBJECTS = 5;
	
	

	public POIMarker(String title, double latitude, double longitude, double altitude, String URL) 
	{
		super(title, latitude, longitude, altitude, URL);
	}
	
	/**
	 * The type is mapped through FilterMarker, so two markers of the same type always share a
	 * priority.
	 */
	public int getPriority() {
            return FilterMarker.priorityForType(m_Type);
	}

	/***
	 * Update position and altitude
	 */
	 @Override
	 public void update(Location curGPSFix)
	 {
		 super.update(curGPSFix);
	 }

	
	/***
	 * Draw marker icon
	 * @param dw drawing target
	 */

	@Override
	public void drawCircle(ScreenPainter dw) {
            double defaultSize = 0.44;                                                          //Default image size/meters
            // Called before m_Visible and m_SignPos3D are read below.
            getUIPos();
            // Draw point
            if(m_Visible) {
                float maxHeight = dw.getHeight();

                dw.setStrokeWidth((float)maxHeight / 100);
                dw.setFill(true);

                // A selected marker is filled red. Any other marker gets a fixed opaque blue.
                if(isSelected())
                    dw.setColor(Color.RED);
                else
                    dw.setColor(Color.argb(255, 76, 155, 252));

                double currentDistance = 10.0;                                              //Distance to marker in fixed 10meter steps
                double newImgY = 2 * Math.atan2(currentDistance, m_Distance) / defaultSize * maxHeight;
                newImgY = Math.min(newImgY, maxHeight);                                     //At most the image has the device height as size
                newImgY = Math.max(newImgY, maxHeight/25);                                  //At least the image has 4% of the height as size                                             
                // The icon is painted at a fixed 55 by 61 size, offset 50 left of and 20 above the
                // sign position.
                dw.paintBitmapId(getIconId(), m_SignPos3D.x-50, m_SignPos3D.y-20, 
                                55.0f, 61.0f);


            }
	}
	/***
	 * Draw text block
	 * @param dw drawing target
	 */
	@Override
	public void drawTextBlock(ScreenPainter dw)
	{

            // Draw text block
            float maxHeight = Math.round(dw.getHeight() / 10) + 1;

            //Location display
            getUIPos();
            // The label is anchored on the sign position read after getUIPos().
            float startX = m_SignPos3D.x;
            float startY = m_SignPos3D.y;
            double currentDistance = m_Distance;
            // For example, the title "Peak" at 2345 units becomes "Peak (2.3km)", because
            // formatDist divides by 1000 and keeps one truncated decimal.
            String textStr = m_Title + " ("+MetricConverter.formatDist((float)currentDistance)+")";

            //Text block
            m_BlockText = new TextScreenObject(textStr, 
                                        Math.round(maxHeight / 2) + 1, 250,
                                        dw, m_Underline);
            // The text object is rebuilt on every call, even when the marker is hidden. Only the
            // painting is skipped.
            if(m_Visible) {

                // Draw text block color
                if(m_Distance < 100)
                {
                    m_BlockText.setBgColor(Color.argb(128, 52, 52, 52));
                    m_BlockText.setBorderColor(Color.rgb(255, 104, 91));
                }
                else
                {
                    m_BlockText.setBgColor(Color.argb(128, 0, 0, 0));
                    m_BlockText.setBorderColor(Color.rgb(255, 255, 255));
                }

                // Display on canvas
                m_MarkerLabel.prepare(m_BlockText);
                
                dw.setStrokeWidth(1);
                dw.setFill(true);
                
                // Centred horizontally on the sign x and shifted down by maxHeight, so the label
                // sits below the sign.
                dw.paintObj(m_MarkerLabel, 
                        startX - ((float)m_MarkerLabel.getWidth()/2), 
                        startY + maxHeight, 
                        1.0f);
            }
	}
	
	/**
	 * Paints an outlined triangle in the base color. It is built with its apex at the origin and
	 * its base at y = -margin, then rotated by the point-to-sign angle plus 90.
	 */
	public void otherShape(ScreenPainter dw) {

            float currentAngle = Point2D.getAngle(m_PointPos3D.x, m_PointPos3D.y, 
                                            m_SignPos3D.x, m_SignPos3D.y);

            float maxHeight = Math.round(dw.getHeight() / 10) + 1;

            // Draw triangle sign
            dw.setColor(getBaseColor());

            // A height of 800 gives a maxHeight of 81, so the margin is 54 and the triangle is 108
            // wide.
            float margin = maxHeight/1.5f;

            // The stroke here is a hundredth of the full height, not of maxHeight. A height of 800
            // gives a stroke of 8.
            dw.setStrokeWidth((float)dw.getHeight() / 100);
            dw.setFill(false);

                Path arrow = new Path();
                float origin_x = 0;
                float origin_y = 0;

                arrow.moveTo(origin_x, origin_y);
                arrow.lineTo(origin_x - margin, origin_y - margin);
                arrow.lineTo(origin_x + margin, origin_y - margin);
                arrow.close();


            dw.paintPath(arrow, 
                            m_PointPos3D.x, 
                            m_PointPos3D.y, 
                            margin*2.0f, 
                            margin*2.0f, 
                            currentAngle + 90, 
                            1.0f);

	}
	

}
