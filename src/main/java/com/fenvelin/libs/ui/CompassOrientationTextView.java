/*
 * Shows a compass heading as centered text: whole degrees followed by a cardinal label built from
 * string resources. setOrientation formats the text and invalidates the view. onDraw then paints
 * the text twice, a thick white stroke with a blue fill on top, which gives outlined text.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.DPI;
import com.sity.R;

public class CompassOrientationTextView extends View {
	/**
	 * Last value given to setOrientation, in degrees; it is read only when the text is built.
	 */
	private float mOrientation = 0;
	private Paint painter = new Paint();
	private String mText = "";
	
	public CompassOrientationTextView(Context context) {
		super(context);
	}
	
	public CompassOrientationTextView(Context context, AttributeSet attr){
		super(context, attr);
	}
	
	public CompassOrientationTextView(Context context, AttributeSet attr, int defStyle){
		super(context, attr, defStyle);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		int width = this.getWidth();
		int height = this.getHeight();
		
		String text = this.getText().toString();
		
		// The font is loaded from assets on every draw.
		Typeface typeFace = Typeface.createFromAsset(FenvelinApplication.getApplication().getAssets(), "fonts/Futura-CondensedExtraBold.ttf");
		
		painter.reset();
		
		painter.setTextSize(DPI.toPixels(25f));
		painter.setColor(Color.WHITE);
		painter.setTypeface(typeFace);
		painter.setStyle(Style.STROKE);
		painter.setStrokeWidth(DPI.toPixels(6f));
		painter.setTextAlign(Align.CENTER);
		
		// Align CENTER centers the text horizontally on width/2; height/2 is the baseline, so the
		// glyphs sit above the vertical middle.
		canvas.drawText(text, width/2, height/2, painter);
		
		painter.reset();
		painter.setColor(Color.BLUE);
		painter.setTextAlign(Align.CENTER);
		painter.setTypeface(typeFace);
		painter.setTextSize(DPI.toPixels(25f));
		
		canvas.drawText(text, width/2, height/2, painter);
		
		
		super.onDraw(canvas);
	}

	private void setText(String text){
		mText = text;
	}
	
	protected String getText(){
		return mText;
	}
	
	public void setOrientation(float orientation){
		mOrientation = orientation;
		
		// Rounds to whole degrees; for example, 44.6 gives "45 °" followed by the north and east
		// strings.
		String textToWrite = String.format("%.0f \u00b0 %s", mOrientation, getCoordinateTextFromOrientation());
		
		setText(textToWrite);
		
		invalidate();
	}
	
	private String getCoordinateTextFromOrientation(){
		
		float angle = mOrientation;
		
		Resources res = FenvelinApplication.getGlobalResources();
		
		// Negative angles are shifted by 360; for example, -45 becomes 315, which falls in the
		// north-west band.
		if (angle < 0){
			angle = 180 + (180 + angle);
		}
		
		// Eight 45° sectors are centered on the compass points, and 337.5 to 360 wraps back to
		// north. Angles above 360 or below -360 match no band and give an empty string.
		if (angle >= 0 && angle < 22.5){
			return (res.getString(R.string.cardinal_north));
		} else if (angle >= 22.5 && angle < 67.5){
			return (res.getString(R.string.cardinal_north) + res.getString(R.string.cardinal_east));
		} else if (angle >= 67.5 && angle < 112.5){
			return (res.getString(R.string.cardinal_east));
		} else if (angle >= 112.5 && angle < 157.5){
			return (res.getString(R.string.cardinal_south) + res.getString(R.string.cardinal_east));
		} else if (angle >= 157.5 && angle < 202.5){
			return (res.getString(R.string.cardinal_south));
		} else if (angle >= 202.5 && angle < 247.5){
			return (res.getString(R.string.cardinal_south) + res.getString(R.string.cardinal_west));
		} else if (angle >= 247.5 && angle < 292.5){
			return (res.getString(R.string.cardinal_west));
		} else if (angle >= 292.5 && angle < 337.5){
			return (res.getString(R.string.cardinal_north) + res.getString(R.string.cardinal_west));
		} else if (angle >= 337.5 && angle <= 360){
			return (res.getString(R.string.cardinal_north));
		}
		
		return "";
	}

}
