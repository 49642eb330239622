/*
 * Draws a point feature as a circle of radius 12 filled with fillColor and ringed with
 * outlineColor, then writes the legend in white, centred on it. The geographic point is projected
 * into canvas coordinates through TileDrawer using the canvas size, and colours are hex strings
 * without '#'.
 */
package com.fenvelin.libs.db;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import com.fenvelin.displayables.drawing.TileDrawer;
import com.fenvelin.libs.maps.Bounds;
import com.fenvelin.parser.GeoPointer;

public class VectorPoint extends VectorObject {
	
	public GeoPointer point;
	public String legend;
	public String outlineColor;
	public String fillColor;
	
	@Override
	public void draw(Bounds bbox, Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		Paint paint = new Paint();
		// One Paint is reused, so the order of steps matters: setAlpha(200) follows setColor for
		// the ring, and the later setColor(WHITE) makes the text opaque again.
		paint.reset();
		Point pt = TileDrawer.obtainPointInsideBBOX(bbox, point.getLatitude(), point.getLongitude(), width, height);
		paint.setStrokeWidth(2.0f);
		paint.setColor(Color.parseColor("#" + fillColor));
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		canvas.drawCircle(pt.x, pt.y, 12, paint);
		paint.setColor(Color.parseColor("#" + outlineColor));
		paint.setAlpha(200);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(pt.x, pt.y, 12, paint);
		
		paint.setTextAlign(Paint.Align.CENTER); 
		paint.setStrokeWidth(1.5f);
		paint.setColor(Color.WHITE);
		paint.setTextSize(11.0f);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		// Adding 3.5 px lowers the baseline so the 11 px text sits roughly centred in the circle.
		canvas.drawText(legend, pt.x, pt.y+3.5f, paint);
	}

}
