/*
 * Draws a marker as a thick outlined arrow at its point position, turned toward its sign position,
 * followed by its text block. Updating only defers to the Marker base. It is marked deprecated.
 */
package org.garsario.lib.markers;

import android.graphics.Path;
import android.location.Location;

import org.garsario.lib.gui.Point2D;
import org.garsario.lib.gui.ScreenPainter;

@Deprecated
public class NavigationMarker extends Marker {
		
	public static final int MAX_OBJECTS = 10;
	
	public NavigationMarker(String title, double latitude, double longitude, double altitude, String URL) 
	{
		super(title, latitude, longitude, altitude, URL);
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
	 * Draw an arrow over the next waypoint
	 * @param dw drawing target
	 */
	@Override
	public void draw(ScreenPainter dw)
	{
		drawArrow(dw);
		drawTextBlock(dw);
	}
	
	public void drawArrow(ScreenPainter dw) 
	{
		
            // Draw navigation sign
            if(m_Visible) {
                // The angle of the line from the point position to the sign position. Adding 90
                // below turns the arrow, which points up when unrotated, to face along that line.
                float currentAngle = Point2D.getAngle(m_PointPos3D.x, m_PointPos3D.y, 
                                                m_SignPos3D.x, m_SignPos3D.y);
                                                
                // About a tenth of the painter height plus one. For example, a height of 800 gives
                // 80 + 1 = 81, a stroke of 8.1 and a margin of 54.
                float maxHeight = Math.round(dw.getHeight() / 10) + 1;
                
                // Draw the navigation arrow
                dw.setStrokeWidth((float)maxHeight / 10);
                dw.setFill(false);
                
                    // The outline is built around the origin so paintPath can translate it to the
                    // point position and rotate it there. A stem 2/3 margin wide runs from y =
                    // margin to 0, and a head twice margin wide meets at a tip at y = -margin.
                    Path arrow = new Path();
                    float origin_x = 0;
                    float origin_y = 0;
                    float margin = maxHeight/1.5f;
                    
                    arrow.moveTo(origin_x - (margin/3.0f), origin_y + margin);
                    arrow.lineTo(origin_x + (margin/3.0f), origin_y + margin);
                    arrow.lineTo(origin_x + (margin/3.0f), origin_y);
                    arrow.lineTo(origin_x + margin, origin_y);
                    arrow.lineTo(origin_x, origin_y - margin);
                    arrow.lineTo(origin_x - margin, origin_y);
                    arrow.lineTo(origin_x - (margin/3.0f), origin_y);
                    arrow.close();

                    
                    // Painted in a square box of twice the margin, which is 108 for the margin of
                    // 54 above.
                    dw.paintPath(arrow, 
                            m_PointPos3D.x, 
                            m_PointPos3D.y, 
                            margin*2.0f, 
                            margin*2.0f, 
                            currentAngle + 90, 
                            1.0f);
        }       

	}
	
}
