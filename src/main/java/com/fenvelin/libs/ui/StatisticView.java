/*
 * Plots one or more numeric series inside a framed chart with axes, arrowheads, tick labels and
 * axis titles, along with optional shaded X ranges and a red vertical marker. Callers fill
 * LineStatInfo or ShapeStatInfo objects with (x, y) pairs and pass them to addStatInfo, which
 * sorts the points by X and stores the series under its color; areas and markers are added through
 * their own methods. A layout listener set up in init fixes the frame corners in pixels. Each
 * onDraw calls calcPointsPos, which recomputes the data ranges over every series and maps each
 * point into the frame, then draws the areas, the series, the axes and the labels, in that order.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.fenvelin.FenvelinApplication;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class StatisticView extends View {

	/**
	 * These values are held in markerType and also used as line-marker orientations; onDraw draws
	 * something only for MARKER_X.
	 */
	public static final int MARKER_NONE = 0;
	public static final int MARKER_X = 1;
	public static final int MARKER_Y = 2;
	
	private boolean drawPoints;
	
	/**
	 * Series are keyed by their draw color, so adding a second series with the same color replaces
	 * the first one.
	 */
	private Hashtable<Integer,LineStatInfo> mLines = new Hashtable<Integer,LineStatInfo>();
	/**
	 * Areas are drawn in insertion order, beneath the series.
	 */
	private ArrayList<ColorimetricArea> mAreas = new ArrayList<ColorimetricArea>();
	/**
	 * Frame corners in pixels; they stay at (0,0) until the first layout callback sets them.
	 */
	private PointF topLeft = new PointF(),bottomLeft = new PointF(),bottomRight = new PointF();
	private double graphicWidth,graphicHeight;
	
	private String labelY = "Measure Y";
	private String labelX = "Measure X";
	
	//correspond à l'écart calculé
	private double ecartX,ecartY;	
	
	//correspond à la stat's max. si on met 0 pour une stat min, on aura toujours 0 car la stat min est plus petite que 0.
	private double statXMax,statXMin = Double.MAX_VALUE,
				   statYMax,statYMin = Double.MAX_VALUE;
	//correspond à une droite ou un rectangle pour montrer un point choisi sur la carte.
	private int markerType = MARKER_NONE;
	/**
	 * X data value of the current marker, mapped to pixels on the same scale as the points.
	 */
	private double markerPos;
	
	/**
	 * Base type accepted by addMarker and removeMarker; it carries no data of its own.
	 */
	public abstract static class StatisticMarker {
	}
	
	/**
	 * The only marker type addMarker acts on, and it reads only pos.x, so pos must be set before
	 * the marker is added.
	 */
	public static class StatisticPointMarker extends StatisticMarker {
		private PointF pos;
		private float width;
		private int color;
		
		public void setPos(PointF pos) {
			this.pos = pos;
		}
		
		public void setColor(int color) {
			this.color = color;
		}
		
		public void setEmphasizedWidth(float width) {
			this.width = width;
		}
	}
	
	public static class StatisticLineMarker extends StatisticMarker {
		private double coord;
		private int type = MARKER_X;
		private int color;
		
		public void setCoord(double coord) {
			this.coord = coord;
		}
		
		public void setColor(int color) {
			this.color = color;
		}
		
		/**
		 * Only MARKER_X or MARKER_Y is accepted; the orientation defaults to MARKER_X.
		 */
		public void setOrientation(int type) {
			if(type!=MARKER_X && type!=MARKER_Y) {
				throw new IllegalArgumentException("Le type doit être MARKER_X ou MARKER_Y.");
			}
			this.type = type;
		}
	}
	
	/**
	 * An X range in data units, shaded over the full frame height; addColorimetricArea checks its
	 * bounds.
	 */
	public static class ColorimetricArea {
		private double startX,endX;
		private int color;
		
		public void setStart(double startX) {
			this.startX = startX;
		}
		
		public void setEnd(double endX) {
			this.endX = endX;
		}
		
		public void setColor(int color) {
			this.color = color;
		}
	}
	
	/**
	 * Points are held in a table keyed by X; sortedX and sortedY stay null until addStatInfo calls
	 * sort.
	 */
	public static class LineStatInfo {
		private List<Double> sortedX;
		private List<Double> sortedY;
		private Hashtable<Double,Double> hash = new Hashtable<Double,Double>();
		private float mWidth = 2.0f;
		
		/**
		 * Setting the same x again replaces the earlier y, so a series has at most one point per X
		 * value.
		 */
		public void set(double x, double y) {
			hash.put(x, y);
		}
		
		public void setWidth(float width) {
			this.mWidth = width;
		}
		
		/**
		 * Sorts the points by X and keeps the matching Y values in the same order.
		 */
		private void sort() {
			Double[] sorted = new Double[hash.size()];
			Enumeration<Double> en = hash.keys();
			int i = 0;
			while(en.hasMoreElements()){
				sorted[i] = en.nextElement();
				i++;
			}
			Arrays.sort(sorted);
			List<Double> ret = Arrays.asList(sorted);
			sortedX = ret;
			
			// A second pass sorts the keys again and looks up each Y, so sortedY.get(i) belongs to
			// sortedX.get(i); for example, set(3,9) then set(1,4) gives X [1,3] and Y [4,9].
			sorted = new Double[hash.size()];
			en = hash.keys();
			i = 0;
			while(en.hasMoreElements()){
				sorted[i] = en.nextElement();
				i++;
			}
			Arrays.sort(sorted);
			List<Double> ret1 = new ArrayList<Double>();
			for(i = 0;i<sorted.length;i++){
				ret1.add(hash.get(sorted[i]));
			}
			sortedY = ret1;
		}
		
		public List<Double> getSortedX() {
			return sortedX;
		}
		
		public List<Double> getSortedY() {
			return sortedY;
		}
		
		/**
		 * True when the series has no points.
		 */
		public boolean isClean() {
			return hash.size()<=0;
		}
	}
	
	/**
	 * Drawn as a line plus an area closed down to the X axis, filled in the series color with
	 * fillTransparency (0 to 255, default 100) as its alpha.
	 */
	public static class ShapeStatInfo extends LineStatInfo {
		private List<Double> sortedX;
		private List<Double> sortedY;
		private Hashtable<Double,Double> hash = new Hashtable<Double,Double>();
		private float mWidth = 2.0f;
		private int fillTransparency = 100;
		
		@Override
		public void setWidth(float width) {
			super.setWidth(width);
		}
		
		public void setFillTransparency(int transparency) {
			if(transparency<0 || transparency>255) {
				throw new IllegalArgumentException("Transparency must be set between 0 and 255.");
			}
			this.fillTransparency = transparency;
		}
	}
	
	public StatisticView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public StatisticView(Context context) {
        super(context);
        init();
    }
    
    public StatisticView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        init();
    }	
    
    private void init() {
    	// Screen density, so that the margins are in dp.
    	final float SCALE = FenvelinApplication.getGlobalResources().getDisplayMetrics().density;
    	
    	ViewTreeObserver vto = this.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    public void onGlobalLayout() { 
		    	// Margins are 30dp left, 15dp top, 35dp bottom and 5dp right; at density 2 in a
		    	// 400x300 px view this gives topLeft (60,30), bottomLeft (60,230), bottomRight
		    	// (390,230), a width of 330 and a height of 200.
		    	topLeft = new PointF(30f*SCALE,15f*SCALE);
		    	bottomLeft = new PointF(30f*SCALE,getHeight()-35f*SCALE);
		    	bottomRight = new PointF(getWidth()-5f*SCALE,getHeight()-35f*SCALE);
		    	graphicWidth = bottomRight.x-bottomLeft.x;
		    	graphicHeight = bottomLeft.y-topLeft.y;
		    	// Redraws after every layout so the points are mapped into the new frame.
		    	invalidate();
		    }
		}); 
    }
    
    public void setLabelX(String labelX) {
		this.labelX = labelX;
	}
    
    public void setLabelY(String labelY) {
		this.labelY = labelY;
	}
    
    /**
     * Add a statistic info to the stats.
     * @param lsi The LineStatInfo object to add.
     * @param color The color of the stat line.
     */
    public void addStatInfo(LineStatInfo lsi, int color) {
    	//on valide les données
		lsi.sort();
    	// sort() must run before these checks because it builds the lists they read; a series with
    	// no points is rejected here.
    	if(lsi.getSortedX().size()<=0) throw new IllegalArgumentException("A statistic line must at least have 1 point !");
    	if(lsi.getSortedX()==null || lsi.getSortedY()==null) throw new IllegalArgumentException("A statistic line cannot be clean !");
		mLines.put(color, lsi);
		invalidate();
    }
    
    public void removeStatInfo(int color) {
    	// Removes the series stored under that color; a color that isn't present changes nothing.
    	mLines.remove(color);
    	invalidate();
    }
    
    /**
     * Adds a colorimetric area to the line.
     * @param asi The ColorimetricArea object to add.
     */
    public void addColorimetricArea(ColorimetricArea asi) {
    	Double start,end;
    	// NaN or infinite bounds are rejected, and so is a start after the end; equal bounds are
    	// accepted and give a zero-width area.
    	start = new Double(asi.startX);
    	if(start.isNaN() || start.isInfinite()) {
    		throw new IllegalArgumentException("A statistic area must have a Start X Position !");
    	}
    	end = new Double(asi.endX);
    	if(end.isNaN() || end.isInfinite()) {
    		throw new IllegalArgumentException("A statistic area must have an End X Position !");
    	}
    	if(start>end) {
    		throw new IllegalArgumentException("The Start X Position must be BEFORE the End X Position.");
    	}
    	mAreas.add(asi);
    	invalidate();
    }
    
    /**
     * Both of these clear every area without calling invalidate, so the change shows at the next
     * redraw.
     */
    public void removeColorimetricArea() {
    	mAreas.clear();
    }
    
    public void clearColorimetricAreas() {
    	mAreas.clear();
    }
    
    public void setMustDrawPoints(boolean bool) {
    	drawPoints = bool;
    }
    
    public boolean getMustDrawPoint() {
    	return drawPoints;
    }
    
    public void addMarker(StatisticMarker mark) {
    	// Exact class match: only a StatisticPointMarker sets the marker; any other marker leaves
    	// the state as it is.
    	if(mark.getClass()==StatisticPointMarker.class) {
    		markerType = MARKER_X;
    		markerPos = ((StatisticPointMarker) mark).pos.x;
    	}//TODO autres marker (droite + rectangle)
    }
    
    public void removeMarker(StatisticMarker mark) {
    	// Clears the marker whichever marker is passed.
    	markerType = MARKER_NONE;
    }
    
    private ArrayList<ArrayList<PointF>> calcPointsPos(){
    	// The ranges are reset on every call, so removed series no longer widen them.
    	statYMin = Double.MAX_VALUE;
    	statYMax = 0;
    	statXMin = Double.MAX_VALUE;
    	statXMax = 0;
    	
    	final float SCALE = FenvelinApplication.getGlobalResources().getDisplayMetrics().density;
    	
    	ArrayList<ArrayList<PointF>> graphicLines = new ArrayList<ArrayList<PointF>>();
        // The 15dp cut puts the highest Y 15dp below the top of the frame and the largest X 15dp
        // before its right end.
        double height = graphicHeight-15f*SCALE; //reduced to avoid lines out of frame !!
        double width = graphicWidth-15f*SCALE; //same for width !!
        
        Enumeration<LineStatInfo> en = mLines.elements();
		while(en.hasMoreElements()){
			LineStatInfo pts = en.nextElement();
			// The Y range scans every value, while X uses only the first and last entries because
			// sortedX is ascending.
			for(int i = 0;i<pts.getSortedY().size();i++){
				if(pts.getSortedY().get(i)<statYMin)
					statYMin = pts.getSortedY().get(i);
				if(pts.getSortedY().get(i)>statYMax) 
					statYMax = pts.getSortedY().get(i);
			}			
			if(pts.getSortedX().get(0)<statXMin)
				statXMin = pts.getSortedX().get(0);
			if(pts.getSortedX().get(pts.getSortedX().size()-1)>statXMax) 
				statXMax = pts.getSortedX().get(pts.getSortedX().size()-1);
		}
		// With no series, all four bounds are forced to 0, so the edge labels read 0.
		if(mLines.size()==0){
			statYMin = 0;
			statYMax = 0;
			statXMin = 0;
			statXMax = 0;
		}
		ecartY = statYMax-statYMin;
		ecartX = statXMax-statXMin;

		en = mLines.elements();
		int j = 0;
		while(en.hasMoreElements()){
			LineStatInfo pts = en.nextElement();
			ArrayList<PointF> ptsF = new ArrayList<PointF>();
			for(int i = 0;i<pts.getSortedX().size();i++){
				// X is offset by statXMin so the lowest X sits on the left axis; with a single
				// point or one X value ecartX is 0 and every point sits on the left axis.
				double x = ecartX==0 ? 0 : (double) (((double)pts.getSortedX().get(i)-statXMin)/(double)ecartX);
				// Y is measured upward from the X axis; with statYMin 0, statYMax 100 and y 25,
				// the point sits 0.25 x height above bottomLeft.y, that is, at a smaller pixel y.
				double y = ecartY==0 ? 0 : (double) (((double)pts.getSortedY().get(i)-statYMin)/(double)ecartY);
				y *= height;
				y = bottomLeft.y-y;
				x *= width;
				x = x+bottomLeft.x;
				ptsF.add(new PointF((float)x,(float)y));
			}
			graphicLines.add(ptsF);
			j++;
		}
		return graphicLines;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	double d = ecartX/5;
    	double d1 = ecartY/3;
    	final float SCALE = FenvelinApplication.getGlobalResources().getDisplayMetrics().density;
    	// Uses the same reduced size as calcPointsPos, so areas, ticks and the marker line up with
    	// the points.
    	double height = graphicHeight-15f*SCALE;
        double width = graphicWidth-15f*SCALE;
    	
    	// One formatter is reused, and its fraction digits are reset before each group of labels.
    	DecimalFormat df = new DecimalFormat();
    	df.setMinimumFractionDigits(1);
    	df.setMaximumFractionDigits(1);
    	
    	ArrayList<ArrayList<PointF>> lines = calcPointsPos();
		
    	int j = 0;
    	
    	// Areas are drawn before the series so the lines paint over them; their X mapping matches
    	// calcPointsPos.
    	for(j= 0;j<mAreas.size();j++) {
    		paint.setStyle(Style.FILL);
    		paint.setColor(mAreas.get(j).color);
    		double startX = mAreas.get(j).startX;
    		double endX = mAreas.get(j).endX;
    		RectF rect = new RectF();
    		rect.top = topLeft.y;
    		rect.bottom = bottomLeft.y;
    		double x = (startX-statXMin)/ecartX;
    		x *= width;
    		x = x+bottomLeft.x;
    		rect.left = (float)x;
    		x = (endX-statXMin)/ecartX;
    		x *= width;
    		x = x+bottomLeft.x;
    		rect.right = (float)x;
    		canvas.drawRect(rect, paint);
    	}
    	
    	// The color keys are walked in step with the point lists built from mLines.elements();
    	// each color is both the paint color and the key used to look up the series.
    	Enumeration<Integer> en = mLines.keys();
    	
    	for(j= 0;j<lines.size();j++){
    		paint.setStyle(Style.FILL);
    		paint.setColor(en.nextElement());
    		
    		// Exact class match: a LineStatInfo is drawn as a stroked polyline and a ShapeStatInfo
    		// also gets a fill; any other subclass draws nothing.
    		if(mLines.get(paint.getColor()).getClass()==LineStatInfo.class){
    			paint.setStrokeWidth(((LineStatInfo)mLines.get(paint.getColor())).mWidth);
        		Path p = new Path();
        		p.moveTo(lines.get(j).get(0).x, lines.get(j).get(0).y);
        		for(int i = 0;i<lines.get(j).size();i++){
        			// With drawPoints on, each point also gets a filled dot of radius 5 px, drawn
        			// before the style switches to stroke.
        			if(drawPoints) canvas.drawCircle(lines.get(j).get(i).x, lines.get(j).get(i).y, 5, paint);
        			p.lineTo(lines.get(j).get(i).x, lines.get(j).get(i).y);	
        		}
        		paint.setStyle(Style.STROKE);
        		canvas.drawPath(p, paint);
    		}else if(mLines.get(paint.getColor()).getClass()==ShapeStatInfo.class){
    			paint.setStrokeWidth(((LineStatInfo)mLines.get(paint.getColor())).mWidth);
    			//Draw line
        		Path p = new Path();
        		p.moveTo(lines.get(j).get(0).x, lines.get(j).get(0).y);
        		for(int i = 0;i<lines.get(j).size();i++){
        			if(drawPoints) canvas.drawCircle(lines.get(j).get(i).x, lines.get(j).get(i).y, 5, paint);
        			p.lineTo(lines.get(j).get(i).x, lines.get(j).get(i).y);	
        		}
        		paint.setStyle(Style.STROKE);
        		canvas.drawPath(p, paint);
        		
    			// The fill path is drawn with half the series line width.
    			paint.setStrokeWidth(((LineStatInfo)mLines.get(paint.getColor())).mWidth/2);
        		//draw shape
        		Path p1 = new Path();
        		p1.moveTo(lines.get(j).get(0).x, lines.get(j).get(0).y);
        		for(int i = 0;i<lines.get(j).size();i++){
        			p1.lineTo(lines.get(j).get(i).x, lines.get(j).get(i).y);	
        		}
    			// The shape closes by dropping to the X axis under the last point and then running
    			// to the frame origin, not to the point below the first X.
    			p1.lineTo(lines.get(j).get(lines.get(j).size()-1).x, bottomRight.y);
    			p1.lineTo(bottomLeft.x, bottomLeft.y);
        		paint.setStyle(Style.FILL);
        		ShapeStatInfo ssi = (ShapeStatInfo)((ShapeStatInfo)mLines.get(paint.getColor()));
        		// The alpha is set after the color, so the fill keeps the series RGB at the chosen
        		// transparency.
        		paint.setAlpha(ssi.fillTransparency);
        		canvas.drawPath(p1, paint);
    		}
    	}
    	
    	paint.setColor(Color.BLACK);
    	paint.setStrokeWidth(2.0f*SCALE);
    	canvas.drawLine(bottomLeft.x, bottomLeft.y, topLeft.x, topLeft.y, paint);
    	canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y, paint);
    	
    	paint.setStyle(Style.FILL);
    	paint.setTextSize(11f*SCALE);
    	
    	paint.setStrokeWidth(1.0f*SCALE);
    	// Four inner X labels sit at 1/5 to 4/5 of the width, each centered on its position; with
    	// X from 0 to 50 they read 10.0, 20.0, 30.0 and 40.0.
    	for(int i = 1;i<5;i++){
    		double x = (double) ((double)i*1/5);
			x *= width;
			x = x+bottomLeft.x;
			float dec = paint.measureText(df.format(((statXMax-statXMin)/5)*i+statXMin));
			canvas.drawText(""+df.format(((statXMax-statXMin)/5)*i+statXMin),(float) (x-(dec/2f)),bottomLeft.y+15f*SCALE,paint);
    	}
    	// Inner Y labels at 1/3 and 2/3 appear only when the reduced height exceeds 200 px; they
    	// are whole numbers, right-aligned 5dp left of the axis.
    	if(height>200f){
    		for(int i = 1;i<3;i++){
        		df.setMinimumFractionDigits(0);
        		df.setMaximumFractionDigits(0);
        		double y = (double) ((double)i*1/3);
    			y *= height;
    			y = bottomLeft.y-y;
    			double text = (statYMax-statYMin)/3;
    			text *= i;
    			text += statYMin;
    			float dec = paint.measureText(df.format(text));
    			canvas.drawText(""+df.format(text), bottomLeft.x-5f*SCALE-dec,(float)y,paint);
        	}
    	}else{
    		df.setMinimumFractionDigits(1);
    	}
   
    	
    	df.setMaximumFractionDigits(1);
    	
    	paint.setStrokeWidth(2.0f*SCALE);
    	Path p = new Path();
    	paint.setStyle(Style.FILL);
    	// Triangle arrowheads, 4dp in size, at the top of the Y axis and the right end of the X
    	// axis.
    	p.moveTo(topLeft.x, topLeft.y-4.0f*SCALE);
    	p.lineTo(topLeft.x+4.0f*SCALE, topLeft.y+4.0f*SCALE);
    	p.lineTo(topLeft.x-4.0f*SCALE, topLeft.y+4.0f*SCALE);
    	p.lineTo(topLeft.x, topLeft.y-4.0f*SCALE);
    	canvas.drawPath(p,paint);
    	
    	Path p1 = new Path();
    	paint.setStyle(Style.FILL);
    	p1.moveTo(bottomRight.x+4.0f*SCALE, bottomRight.y);
    	p1.lineTo(bottomRight.x-4.0f*SCALE, bottomRight.y-4.0f*SCALE);
    	p1.lineTo(bottomRight.x-4.0f*SCALE, bottomRight.y+4.0f*SCALE);
    	p1.lineTo(bottomRight.x+4.0f*SCALE, bottomRight.y);
    	canvas.drawPath(p1,paint);
    	
    	paint.setTextSize(13.0f*SCALE);
    	// labelY starts 15 px right of the Y axis top; labelX is right-aligned 15 px before the X
    	// axis end, 30dp below the axis.
    	canvas.drawText(labelY,topLeft.x+15.0f,topLeft.y, paint);
    	float dec = paint.measureText(labelX);
    	canvas.drawText(labelX,bottomRight.x-15f-dec,bottomRight.y+30.0f*SCALE, paint);
    	//////////////////////VALEURS/////////////////////////////////
    	paint.setTextSize(11.0f*SCALE);
    	df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(0);
    	// The Y extremes are shown as whole numbers beside the axis ends, and the X extremes below
    	// the axis with one decimal.
    	dec = paint.measureText(df.format(statYMax));
		canvas.drawText(""+df.format(statYMax),topLeft.x-5f-dec,topLeft.y+15.0f*SCALE, paint);
		dec = paint.measureText(df.format(statYMin));
		canvas.drawText(""+df.format(statYMin),bottomLeft.x-5f-dec,bottomLeft.y, paint);
		
    	paint.setTextSize(11.0f*SCALE);
		df.setMinimumFractionDigits(1);
		df.setMaximumFractionDigits(1);
		dec = paint.measureText(df.format(statXMax));
		canvas.drawText(""+df.format(statXMax),bottomRight.x-20f-dec/2,bottomRight.y+15.0f*SCALE, paint);
		dec = paint.measureText(df.format(statXMin));
		canvas.drawText(""+df.format(statXMin),bottomLeft.x-dec/2,bottomLeft.y+15.0f*SCALE, paint);
		
		// The marker uses the same X mapping as the points and is a 5 px red line spanning the
		// full frame height.
		if(markerType!=MARKER_NONE) {
			if(markerType==MARKER_X){
				double x = (double) (((double)markerPos-statXMin)/(double)ecartX);
				x *= width;
				x = x+bottomLeft.x;
				paint.setStrokeWidth(5.0f);
				paint.setColor(Color.RED);
				canvas.drawLine((float)x, topLeft.y, (float)x, bottomLeft.y, paint);
			}
		}
    }
}
