/*
 * Draws a distance scale: a bracket whose two legs stand 5dp in from each side, with a distance
 * label inside its top left. The caller stores a distance in metres through setMileage, and each
 * draw turns it into text with computeMileage. That text uses the device locale's number format,
 * in metres up to 1000 and in kilometres above that. pixelsForMeasure gives the pixel span between
 * the bracket legs, which is the length the distance is meant to match.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.DPI;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ScaleBarView extends View {

	private double mMileage = 0.0;
	
	public ScaleBarView(Context context) {
		super(context);
	}
	
	public ScaleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScaleBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint painter = new Paint();
		// In the layout editor nothing is drawn at all, not even by super.onDraw.
		if(!isInEditMode()){
			// The path is an upside-down U: two legs run from 20dp above the bottom up to 5dp
			// below the top, joined across the top.
			Path p = new Path();
			p.moveTo(DPI.toPixels(5f),getHeight()-DPI.toPixels(20f));
			p.lineTo(DPI.toPixels(5f),DPI.toPixels(5f));
			p.lineTo(getWidth()-DPI.toPixels(5f),DPI.toPixels(5f));
			p.lineTo(getWidth()-DPI.toPixels(5f),getHeight()-DPI.toPixels(20f));
			// The path is stroked twice, 4dp white and then 2dp black, which leaves a 1dp white
			// edge on each side of the black line.
			painter.setStrokeWidth(DPI.toPixels(4.0f));
			painter.setStyle(Style.STROKE);
			painter.setColor(Color.WHITE);
			canvas.drawPath(p, painter);
			painter.reset();
			painter.setStrokeWidth(DPI.toPixels(2.0f));
			painter.setStyle(Style.STROKE);
			painter.setColor(Color.BLACK);
			canvas.drawPath(p, painter);
			painter.reset();
			painter.setColor(Color.WHITE);
			painter.setTextSize(DPI.toPixels(13f));
			painter.setTypeface(Typeface.DEFAULT_BOLD);
			// The text gets the same treatment: a 2dp white stroked outline first, then the filled
			// black text at the same point.
			painter.setStyle(Style.STROKE);
			painter.setStrokeWidth(DPI.toPixels(2f));
			canvas.drawText(computeMileage(),DPI.toPixels(12f),DPI.toPixels(22f),painter);
			painter.reset();
			painter.setTypeface(Typeface.DEFAULT_BOLD);
			painter.setColor(Color.BLACK);
			painter.setTextSize(DPI.toPixels(13f));
			canvas.drawText(computeMileage(),DPI.toPixels(12f),DPI.toPixels(22f),painter);
			super.onDraw(canvas);
		}		
	}

	/**
	 * Sets the mileage used to compute the bar
	 * @param mileage
	 */
	public void setMileage(double mileage) {
		this.mMileage = mileage;
	}
	
	/**
	 * Get the mileage used to compute the bar
	 * @return
	 */
	public double getMileage() {
		return mMileage;
	}	
	
	/**
	 * Computes the exact number of pixels that this control should represent : 5 pixels from the left to the right
	 * @return int
	 */
	public int pixelsForMeasure() {
		// This is the span between the two legs, 5dp in from each edge; if 5dp is 10 px, a 200 px
		// wide view gives 180.
		int trueWidth = (this.getWidth()-DPI.toPixels(5f)-DPI.toPixels(5f));
		return trueWidth;
	}
	
	private String computeMileage() {
    	String s;
    	NumberFormat nf;
    	DecimalFormat df;
    	// A value of exactly 1000 still shows in metres with no decimals; 1500 becomes 1.5 km. (up
    	// to two decimals, separator per locale).
    	if(mMileage<=1000){
    		nf = NumberFormat.getNumberInstance(FenvelinApplication.getGlobalResources().getConfiguration().locale);
    		df = (DecimalFormat)nf;
    		df.setMaximumFractionDigits(0);
    		s = df.format(mMileage)+" m.";
    	}else{
    		nf = NumberFormat.getNumberInstance(FenvelinApplication.getGlobalResources().getConfiguration().locale);
    		df = (DecimalFormat)nf;
    		df.setMaximumFractionDigits(2);
    		s = df.format((mMileage/1000))+" km.";
    	}
    	return s; 				    	
    }
}
