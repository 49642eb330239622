/*
 * Implements GProjection over a GoogleMap. Conversions pass between the library's GLatLng and
 * Google's LatLng through GoogleConverter and use the map's projection as it is at call time.
 * metersPerPixel uses the fragment's view size to measure ground distance across the screen.
 */
package com.fenvelin.libs.maps.impl.google;

import android.graphics.Point;

import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GProjection;
import com.fenvelin.libs.maps.impl.google.util.GoogleConverter;
import com.fenvelin.libs.util.GeoUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

public class GoogleProjection implements GProjection
{
	private GoogleMap mMap;
	private MapFragment mFragment;
	
	public GoogleProjection(GoogleMap map, MapFragment fragment)
	{
		mMap = map;
		mFragment = fragment;
	}
	
	@Override
	public GLatLng fromScreenLocation(Point pt)
	{
		LatLng latLng = mMap.getProjection().fromScreenLocation(pt);
		return GoogleConverter.GLatLngFromLatLng(latLng);
	}

	@Override
	public Point toScreenLocation(GLatLng pos)
	{
		LatLng latLng = GoogleConverter.LatLngFromGLatLng(pos);
		return mMap.getProjection().toScreenLocation(latLng);
	}

	@Override
	public int pixelsPerMeter()
	{
		
		return 0;
	}

	@Override
	public float metersPerPixel()
	{
		// Both points lie on the horizontal centre line at the left and right edges, so the result
		// is the scale at mid-height. For example, a 1080-pixel-wide view spanning 2160 m gives
		// 2.0 metres per pixel. The fragment's view must already exist.
		Point leftCorner = new Point(0,mFragment.getView().getHeight()/2);
		Point rightCorner = new Point(mFragment.getView().getWidth(),mFragment.getView().getHeight()/2);
		
		int distanceInPixels = mFragment.getView().getWidth();
		
		GLatLng leftPos = fromScreenLocation(leftCorner);
		GLatLng rightPos = fromScreenLocation(rightCorner);
		
		double distanceInMeters = GeoUtils.distanceBetween(leftPos.getLatitude(), leftPos.getLongitude(), rightPos.getLatitude(), rightPos.getLongitude());
		
		double ratio = distanceInMeters/distanceInPixels;
		return (float) ratio;
	}

}
