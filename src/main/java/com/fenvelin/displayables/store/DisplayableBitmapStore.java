/*
 * Builds small bitmaps for the map: a GPS cursor disc with an optional heading triangle, a
 * fixed-size arrow in user-chosen trail colours, and map tiles delegated to a new TileDrawer per
 * call. Each method creates its own bitmap, canvas and paint, reading its sizes and colours from
 * preferences at call time.
 */
package com.fenvelin.displayables.store;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.displayables.drawing.TileDrawer;
import com.fenvelin.libs.DPI;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.maps.Bounds;

public class DisplayableBitmapStore {
	
	
	public static Bitmap drawGPSCursor(boolean showOrientation){
		
		// The size preference is a string, default "22", scaled by 0.6 and rounded: 22 gives 13,
		// so the circle radius is DPI.toPixels(11). A non-numeric value makes parseInt throw.
		int sizeFromPreferences = Integer.parseInt(PreferencesManager.getInstance().getStringForPreference("gps_cursor_size", "22"));
		sizeFromPreferences = Math.round(((float)sizeFromPreferences) * 0.6f);
		int size = sizeFromPreferences;
		
		
		Bitmap myBitmap = Bitmap.createBitmap(DPI.toPixels(50), DPI.toPixels(75), Bitmap.Config.ARGB_8888);
		int width = DPI.toPixels(50);
	    int height = DPI.toPixels(75);
	    
	    Canvas canvas = new Canvas();
		canvas.setBitmap(myBitmap);
		
		Paint painter = new Paint();
		
		float SCALE = FenvelinApplication.getGlobalResources().getDisplayMetrics().density;
		float RAYON_POINTE = DPI.toPixels(12);
		float RAYON_CURSEUR = DPI.toPixels(size-2);
		float orientation = 0;
		// The centre sits half the width from the left and from the bottom: in the 50 by 75 bitmap
		// that is (25, 50), leaving room above for the triangle.
		float xcurseur = width/2f;
		float ycurseur = height-xcurseur;
		// Corners lie DPI.toPixels(12) from the centre at 180, 60 and -60 degrees; with sin for x
		// and cos for y, 180 points straight up and the other two sit below on each side.
		// orientation is fixed at 0.
		double anglepointhaut = -orientation+180;
		double xhaut = xcurseur + (Math.sin((Math.PI/180.0)*anglepointhaut) * RAYON_POINTE) + DPI.toPixels(0.5);
		double yhaut = ycurseur + (Math.cos((Math.PI/180.0)*anglepointhaut) * RAYON_POINTE) + DPI.toPixels(0.5);
		double anglepointbasdroit = (-120-orientation+180);
		double xbasdroit = xcurseur + (Math.sin((Math.PI/180.0)*anglepointbasdroit) * RAYON_POINTE) + DPI.toPixels(0.5);
		double ybasdroit = ycurseur + (Math.cos((Math.PI/180.0)*anglepointbasdroit) * RAYON_POINTE) + DPI.toPixels(0.5);
		double anglepointbasgauche = (-240-orientation+180);
		double xbasgauche = xcurseur + (Math.sin((Math.PI/180.0)*anglepointbasgauche) * RAYON_POINTE) + DPI.toPixels(0.5);
		double ybasgauche = ycurseur + (Math.cos((Math.PI/180.0)*anglepointbasgauche) * RAYON_POINTE) + DPI.toPixels(0.5);
		// Every corner is pushed up by the same 15 plus the circle radius (26 for the default
		// size), lifting the triangle clear of the circle without changing its shape.
		xhaut = xhaut + (Math.sin((Math.PI/180.0)*anglepointhaut) * (DPI.toPixels(15) +RAYON_CURSEUR)) + DPI.toPixels(0.5);
		yhaut = yhaut + (Math.cos((Math.PI/180.0)*anglepointhaut) * (DPI.toPixels(15) +RAYON_CURSEUR)) + DPI.toPixels(0.5);
		xbasdroit = xbasdroit + (Math.sin((Math.PI/180.0)*anglepointhaut) * (DPI.toPixels(15) +RAYON_CURSEUR)) + DPI.toPixels(0.5);
		ybasdroit = ybasdroit + (Math.cos((Math.PI/180.0)*anglepointhaut) * (DPI.toPixels(15) +RAYON_CURSEUR)) + DPI.toPixels(0.5);
		xbasgauche = xbasgauche + (Math.sin((Math.PI/180.0)*anglepointhaut) * (DPI.toPixels(15) +RAYON_CURSEUR)) + DPI.toPixels(0.5);
		ybasgauche = ybasgauche + (Math.cos((Math.PI/180.0)*anglepointhaut) * (DPI.toPixels(15) +RAYON_CURSEUR)) + DPI.toPixels(0.5);

		
		painter.reset();
		Path destination = new Path();
		destination.setLastPoint((float) xbasgauche, (float) ybasgauche);
		destination.lineTo((float) xhaut, (float) yhaut);
		destination.lineTo((float) xbasdroit,(float) ybasdroit);
		destination.close();
		

		painter.reset();
		painter.setStyle(Paint.Style.FILL);
		if(showOrientation){
			int color1 = Color.rgb(119,204,255);
			painter.setColor(color1);
		} else {
			int color2 = Color.GRAY;
			painter.setColor(color2);
		}
		painter.setShadowLayer(7,2,2, Color.BLACK);
		painter.setAntiAlias(true);
		
    			// Fill is light blue with orientation and grey without; in transparent mode the
    			// filled disc is skipped, leaving only outlines.
    			boolean transparent = FenvelinApplication.getPreferences().getBoolean("gps_cursor_transparent", false);
    			if(!transparent) canvas.drawCircle(xcurseur, ycurseur, RAYON_CURSEUR, painter);
		
		if(showOrientation) canvas.drawPath(destination,painter);
		
		// White outlines follow the fills so they sit on top, 4 times the display density wide
		// around the circle and 3 for the triangle.
		painter.reset();
		painter.setStrokeWidth(4*SCALE);
		painter.setStyle(Paint.Style.STROKE);
		painter.setColor(Color.WHITE);
		painter.setAntiAlias(true);
		canvas.drawCircle(xcurseur, ycurseur, RAYON_CURSEUR, painter);
		painter.setStrokeWidth(3*SCALE);
		if(showOrientation) canvas.drawPath(destination,painter);
		
		// A last, thinner circle outline is always drawn; only in transparent mode does it get the
		// shadow the skipped disc would have carried.
		if(FenvelinApplication.getPreferences().getBoolean("gps_cursor_transparent", false)) painter.setShadowLayer(7,2,2, Color.BLACK); 
		canvas.drawCircle(xcurseur, ycurseur, RAYON_CURSEUR, painter);			

		
		return myBitmap;
	}	
	
	/**
	 * Draws an upward triangle of radius 15 px around (20, 20) in a 40 by 40 px bitmap, not scaled
	 * by DPI.
	 */
	public static Bitmap drawArrow(){
		
		int color1 = PreferencesManager.getInstance().getIntForPreference("opened_trail_center_color", Color.RED);
		int color2 = PreferencesManager.getInstance().getIntForPreference("opened_trail_contour_color", Color.WHITE);
	    
		
		Bitmap myBitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas();
		canvas.setBitmap(myBitmap);
		
		Paint painter = new Paint();

		float SCALE = FenvelinApplication.getGlobalResources().getDisplayMetrics().density;
		float RAYON_POINTE = 15;
		float orientation = 0;
		float xcurseur = 20;
		float ycurseur = 20;
		double anglepointhaut = -orientation+180;
		double xhaut = xcurseur + (Math.sin((Math.PI/180.0)*anglepointhaut) * RAYON_POINTE) + DPI.toPixels(0.5);
		double yhaut = ycurseur + (Math.cos((Math.PI/180.0)*anglepointhaut) * RAYON_POINTE) + DPI.toPixels(0.5);
		double anglepointbasdroit = (-120-orientation+180);
		double xbasdroit = xcurseur + (Math.sin((Math.PI/180.0)*anglepointbasdroit) * RAYON_POINTE) + DPI.toPixels(0.5);
		double ybasdroit = ycurseur + (Math.cos((Math.PI/180.0)*anglepointbasdroit) * RAYON_POINTE) + DPI.toPixels(0.5);
		double anglepointbasgauche = (-240-orientation+180);
		double xbasgauche = xcurseur + (Math.sin((Math.PI/180.0)*anglepointbasgauche) * RAYON_POINTE) + DPI.toPixels(0.5);
		double ybasgauche = ycurseur + (Math.cos((Math.PI/180.0)*anglepointbasgauche) * RAYON_POINTE) + DPI.toPixels(0.5);
		
		
		
		painter.reset();
		Path destination = new Path();
		destination.setLastPoint((float) xbasgauche, (float) ybasgauche);
		destination.lineTo((float) xhaut, (float) yhaut);
		destination.lineTo((float) xbasdroit,(float) ybasdroit);
		destination.close();
		

		// The stroke is centred on the path, so stroking first and filling after covers its inner
		// half and leaves only an outer rim of the contour colour.
		painter.reset();
		painter.setStrokeWidth(4*SCALE);
		painter.setStyle(Paint.Style.STROKE);
		painter.setColor(color2);
		painter.setAntiAlias(true);
		canvas.drawPath(destination,painter);

		painter.reset();
		painter.setStyle(Paint.Style.FILL);
		painter.setColor(color1);
		painter.setAntiAlias(true);
		canvas.drawPath(destination,painter);
		
		return myBitmap;
	}	

	/**
	 * A fresh drawer per tile gives each call its own latch and object list; drawNetwork blocks
	 * this thread until the database answers.
	 */
	public static Bitmap drawVectorLayerTile(Bounds bbox, int x, int y, int z) {
		TileDrawer drawer = new TileDrawer(256,256);
		Bitmap bitmap = drawer.drawNetwork(bbox, x,y,z);
		return bitmap;
	}
	
	/**
	 * Debug tiles hold only a red frame and the (x,y,z) label.
	 */
	public static Bitmap drawDebugLayerTile(Bounds bbox, int x, int y, int z) {
		TileDrawer drawer = new TileDrawer(256,256);
		Bitmap bitmap = drawer.drawDebug(bbox, x,y,z);
		return bitmap;
	}
}
