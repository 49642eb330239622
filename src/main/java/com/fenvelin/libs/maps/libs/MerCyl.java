/*
 * Converts between integer geo units and Mercator pixel coordinates at one zoom level, with
 * 256-pixel tiles; getInstance shares one object whose level each call resets.
 */
package com.fenvelin.libs.maps.libs;

import android.graphics.Point;

public class MerCyl{

	  private static MerCyl instance = null;
	  public static MerCyl getInstance(int level){   
		    if(instance == null)	instance = new MerCyl(level);
		    else						instance.setLevel(level);
		    return instance;
		 }      
	
	public int Level = -1;
	public void setLevel(int new_Level){
		// Level starts at -1, so the first call always computes; at level 0, demi is 128, r2p
		// about 40.74 pixels per radian and PixelSize about 156543 meters.
		if(Level != new_Level){
			Level = new_Level;
			demi = 128 << Level;
			r2p = demi / Math.PI;
			PixelSize = 6378137.0 / r2p;
		}
	}
	
	int demi;
	double PI2 = Math.PI / 2;
	double PI4 = Math.PI / 4;
	double r2p, PixelSize;

	public MerCyl(int level){
		setLevel(level);
	}

	/**
	 * Level must stay within 0..24 so the shift count is not negative.
	 */
	public Point GeoPix(GeoUnit geo){
        return new Point((geo.Longitude >> (24-Level)) + demi,
                demi - (int)(r2p * Math.log( Math.tan( PI4 + 0.5 * geo.getLatRad() ))));
	}

	public GeoUnit PixGeo(Point pix){
        // 6.835652755764316E08 = 2^31 / PI (radians to integer geo units)
        return new GeoUnit( (int)(( 2 * Math.atan(Math.exp( (demi - pix.y) / r2p)) - PI2) * 6.835652755764316E08),
	 					 (pix.x - demi) << (24-Level));
	}

	public double[] GetPixMtr(){
		return new double[]{
				PixelSize, -PixelSize, -demi * PixelSize, demi * PixelSize
		};
	}
	public static Point PixTile(Point pix){
        return new Point(pix.x >> 8, pix.y >> 8);
	}


}
