/*
 * Renders a polyline map feature in three calls. compute projects the stored geographic parts into
 * canvas points through TileDrawer, then builds one Path per part plus a caption path limited to
 * the on-canvas points. draw strokes those paths with a wide translucent outline under a narrower
 * fill colour. drawCaptions writes the title along the first caption path long enough to hold it.
 * compute appends to pointsOfLine, paths and captionPaths without clearing them, so calling it
 * again adds duplicate paths.
 */
package com.fenvelin.libs.db;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Typeface;

import com.fenvelin.displayables.drawing.TileDrawer;
import com.fenvelin.libs.DPI;
import com.fenvelin.libs.maps.Bounds;
import com.fenvelin.parser.GeoPointer;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.Collections;

public class VectorLine extends VectorObject {
	
	public static String STYLE_PLAIN = "plain";
	public static String STYLE_DASHED = "dashed";
	public static String STYLE_DOTTED = "dotted";
	
	public String outlineColor;
	public String fillColor;
	public String style;
	
	/**
	 * Each inner list is one part of a possibly multi-part line, stored as latitude and longitude
	 * pairs.
	 */
	public ArrayList<ArrayList<GeoPointer>> coordinatesOfLine = new ArrayList<ArrayList<GeoPointer>>();
	
	public ArrayList<ArrayList<Point>> pointsOfLine = new ArrayList<ArrayList<Point>>();
	public ArrayList<Path> paths = new ArrayList<Path>();
	public ArrayList<Path> captionPaths = new ArrayList<Path>();
	
	public VectorLine()
	{
	
	}
	
	public void addPointsOfLineFromArray(Coordinate[] tempPoints) 
	{
		ArrayList<GeoPointer> geos = new ArrayList<GeoPointer>(tempPoints.length);
		for(int i = 0; i < tempPoints.length; i++){
			geos.add(new GeoPointer(tempPoints[i].y, tempPoints[i].x)); // warning : inverted x and y by design of Coordinate
		}
		coordinatesOfLine.add(geos);
	}
	
	/**
	 * Clears only the geographic parts; the computed points and paths stay.
	 */
	public void clearPointsOfLine() 
	{
		coordinatesOfLine.clear();
	}
	
	@Override
	public synchronized void draw(Bounds bbox, Canvas canvas)
	{
		@SuppressWarnings("unused")
		int width = canvas.getWidth();
		@SuppressWarnings("unused")
		int height = canvas.getHeight();
		
		Paint paint = new Paint();
		
		// The Paint is set up once, at i == 0, and reused for every path; setAlpha after setColor
		// gives the outline 153/255, about 60 percent opacity, and the fill pass below 178/255,
		// about 70 percent.
		for(int i = 0; i < paths.size(); i++){
			if(i == 0){
				// Colours are stored as hex digits without '#', e.g. "FF0000" becomes "#FF0000".
				paint.setColor(Color.parseColor("#" + outlineColor));
				paint.setStrokeWidth(6.5f);
				paint.setStyle(Paint.Style.STROKE);
				paint.setAlpha(153);
				paint.setAntiAlias(true);				
			}
			canvas.drawPath(paths.get(i), paint);
		}
		
		for(int i = 0; i < paths.size(); i++){
			if(i == 0){
				paint.setColor(Color.parseColor("#" + fillColor));
				paint.setStrokeWidth(3.0f);
				paint.setStyle(Paint.Style.STROKE);
				paint.setAlpha(178);
				paint.setAntiAlias(true);				
			}
			canvas.drawPath(paths.get(i), paint);
		}

	}
	
	public synchronized void compute(Bounds bbox, Canvas canvas){
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		
		for(int i = 0; i < coordinatesOfLine.size(); i++)
		{
			ArrayList<Point> points = null;
			Point curPt = null;
			ArrayList<GeoPointer> currentLine = coordinatesOfLine.get(i);
			// Each point is added one step late as oldPt, and the final point is appended together
			// with the previous one. A part of n ≥ 2 points yields all n points, while a
			// single-point part yields nothing.
			for(int j = 0; j < currentLine.size(); j++)
			{
				Point oldPt = curPt;
				curPt = TileDrawer.obtainPointInsideBBOX(bbox, currentLine.get(j).getLatitude(), currentLine.get(j).getLongitude(), width, height);
				if(oldPt != null){
					if(points == null) points = new ArrayList<Point>();
					points.add(oldPt);
					if(j == currentLine.size() - 1){
						points.add(curPt);
						pointsOfLine.add(points);
						points = null;
					}
				}
			}
		}
		
		for(int i = 0; i < pointsOfLine.size(); i++){
			ArrayList<Point> pts = pointsOfLine.get(i);
			Path p = new Path();
			Path p2 = new Path();
			boolean captionPathBegan = false;
			// Every stored list has at least two points, so index 0 and the last index are valid.
			float x1 = pointsOfLine.get(i).get(0).x;
			float x2 = pointsOfLine.get(i).get(pointsOfLine.get(i).size()-1).x;
			// Lines drawn right to left are reversed so caption text reads left to right instead
			// of upside down; the copy leaves pointsOfLine as it is.
			if(x1 > x2){
				pts = new ArrayList<Point>(pts);
				Collections.reverse(pts);
			}
			for(int j = 0; j < pts.size(); j++){
				if(j == 0){
					p.moveTo(pts.get(j).x, pts.get(j).y);
				}else
				{
					p.lineTo(pts.get(j).x, pts.get(j).y);
				}
				// Only points inside the canvas go into the caption path; visible points on either
				// side of an off-canvas stretch are joined directly.
				if(isOnTile(canvas, pts.get(j))){
					if(!captionPathBegan){
						p2.moveTo(pts.get(j).x, pts.get(j).y);
						captionPathBegan = true;
					}else
					{
						p2.lineTo(pts.get(j).x, pts.get(j).y);
					}
				}
			}
			paths.add(p);
			captionPaths.add(p2);
		}

	}
	
	public synchronized void drawCaptions(Bounds bbox, Canvas canvas)
	{
		Paint strokePaint = new Paint(); 
		strokePaint.setAntiAlias(true); 
		strokePaint.setColor(Color.BLACK); 
		strokePaint.setTextAlign(Paint.Align.CENTER); 
		strokePaint.setTextSize(12.0f); 
		strokePaint.setTypeface(Typeface.DEFAULT_BOLD); 
		strokePaint.setStyle(Paint.Style.STROKE); 
		strokePaint.setStrokeWidth(2.0f); 
		
		Paint textPaint = new Paint(); 
		textPaint.setAntiAlias(true); 
		textPaint.setColor(Color.WHITE); 
		textPaint.setTextAlign(Paint.Align.CENTER); 
		textPaint.setTextSize(12.0f);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		boolean isDone = false;
		
		// Only the first path whose caption length exceeds the bold 12 px title width is labelled.
		// The black stroke pass is drawn before the white fill to outline the letters, both offset
		// vertically by 2 dp.
		for(int i = 0; i < paths.size(); i++){
			PathMeasure pathMeasure = new PathMeasure(captionPaths.get(i), false);
			float textMeasure = strokePaint.measureText(title);
			if(pathMeasure.getLength() > textMeasure && !isDone){
				canvas.drawTextOnPath(title, captionPaths.get(i), 0, DPI.toPixels(2f), strokePaint);
				canvas.drawTextOnPath(title, captionPaths.get(i), 0, DPI.toPixels(2f), textPaint);
				isDone = true;
			}
		}
		
	}
	
	/**
	 * Bounds are inclusive, so a point with x equal to the width counts as inside.
	 */
	private boolean isOnTile(Canvas c, Point pos){
		int width = c.getWidth();
		int height = c.getHeight();
		
		if(pos.x >= 0 && pos.x <= width
				&& pos.y >= 0 && pos.y <= height){
			return true;
		}else
		{
			return false;
		}
	}

}
