/*
 * Defines the common contract for place sources: each subclass maps place type strings to drawable
 * resources and fetches places around a coordinate. The nested ProviderFactory keeps one provider
 * per name and a separately cached current provider. setCurrentPlaceProvider must be called to
 * choose that provider before getInstanceWithCurrentProvider is used. The convenience methods read
 * the shared reference location, convert its microdegree coordinates to degrees and delegate to
 * getPlaces. They take the radius from user preferences, falling back to an application setting
 * and then to 5000.
 */
package com.fenvelin.libs.places.providers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.ReferenceLocation;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.maps.compatibility.GeoPoint;
import com.fenvelin.libs.places.GenericPlace;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class GenericPlaceProvider {
	protected String currentPlaceType = null;
	protected boolean uses_radius=true;
	
	public static class ProviderFactory{
		/**
		 * Created lazily on first lookup. It holds one provider per name for the life of the
		 * process, so each provider's cache fields survive switching between providers.
		 */
		private static HashMap<String,GenericPlaceProvider> instances;
		private static String currentPlaceProvider=null;
		private static GenericPlaceProvider currentInstance=null;
		
		/**
		 * Throws if no provider name has been set. Otherwise it builds or reuses the instance once
		 * and keeps returning it until the name changes.
		 */
		public static GenericPlaceProvider getInstanceWithCurrentProvider() throws PlaceProviderException {
			if (currentInstance==null) {
				if (getCurrentPlaceProvider()==null) {
					throw new PlaceProviderException("Provider not defined in static variable");
				}
				currentInstance = getInstance(getCurrentPlaceProvider());
			}
			return currentInstance;
		}
		
		public static GenericPlaceProvider getInstance(String provider) throws PlaceProviderException {
			
			if (instances==null) {
				instances = new HashMap<String,GenericPlaceProvider>();
			}
			GenericPlaceProvider place_provider = instances.get(provider);
			if (place_provider==null) {
				GLog.i("placesprovider", "obtaining new provider for "+provider);
				// Only "Wikipedia", "SIT" and "GPlace" are recognised; any other name throws and
				// nothing is stored in the map.
				if (provider.equals("Wikipedia")) {
					place_provider = new WikiPlaceProvider();
				}
				else if (provider.equals("SIT")) {
					place_provider = new SITPlaceProvider();
				}else if (provider.equals("GPlace")) {
					place_provider = new GPlaceProvider();
				}else {
					throw new PlaceProviderException("Unknown provider");
				}
				
				if (place_provider!=null) {
					instances.put(provider, place_provider);
				}
			}

			return place_provider;
		}

		public static String getCurrentPlaceProvider() {
			return currentPlaceProvider;
		}

		public static void setCurrentPlaceProvider(String currentPlaceProvider) {
			ProviderFactory.currentPlaceProvider = currentPlaceProvider;
			// reset the instance so it will be updated on demand
			currentInstance = null;
		}
		
	}
	
	/**
	 * Uses currentPlaceType, which stays null until setCurrentPlaceType is called.
	 */
	public int getSymbolResourceForCurrentPlaceType() {
		return getSymbolResource(currentPlaceType);
	}
	
	
	public abstract int getSymbolResource(String place_type);
	
	/**
	 * 
	 * @param place_type
	 * @return symbol bitmap scaled to 32x37 times the display density, or null if the type has no symbol
	 */
	public Bitmap getSymbolBitmap(String place_type) {
		int resid = getSymbolResource(place_type);
		if (resid==-1) {
			return null;
		}else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap symbolbitmap = BitmapFactory.decodeResource(
					FenvelinApplication.getApplication().getResources(),
					resid, options);
			// These assignments happen after decoding, so the scaling below ignores the drawable's
			// real size and always starts from 32 by 37. With a density of 1.5 the result is 48 by
			// 55, because 55.5 is truncated.
			options.outWidth = 32;
			options.outHeight = 37;
			
			if (symbolbitmap!=null){
				int imageHeight = options.outHeight;
				int imageWidth = options.outWidth;
				
				final float SCALE = FenvelinApplication.getGlobalResources().getDisplayMetrics().density;

				symbolbitmap = Bitmap.createScaledBitmap(symbolbitmap, 
						(int)(imageWidth*SCALE), (int)(imageHeight*SCALE), true);
			}
			return symbolbitmap;
		}
	}

	public abstract ArrayList<GenericPlace> getPlaces(String type,double latitude, double longitude, int radius) throws PlaceProviderException;
	
	public ArrayList<GenericPlace> getPlacesFromReferenceLocation() throws PlaceProviderException{
		return getPlacesFromReferenceLocation(PreferencesManager.getInstance().getIntForPreference("places_search_radius", ApplicationSettingsManager.getIntForSetting("default_places_radius", 5000)));
	}
	
	public ArrayList<GenericPlace> getPlacesFromReferenceLocation(int radius) throws PlaceProviderException{
		
		GeoPoint referencelocation = ReferenceLocation.getReferenceLocation();
		// getLatitudeE6 gives integer microdegrees, so 48856614 becomes 48.856614.
		double lat = referencelocation.getLatitudeE6()/1E6;
		double lng = referencelocation.getLongitudeE6()/1E6;
		// The type passed on is null.
		return getPlaces(null, lat, lng, radius);
	}
	
	/**
	 * Needs setCurrentPlaceType first; otherwise a null type is passed through to getPlaces.
	 */
	public ArrayList<GenericPlace> getPlacesFromReferenceLocationWithCurrentType() throws PlaceProviderException{
		return getPlacesFromReferenceLocation(getCurrentPlaceType());
	}
	
	public ArrayList<GenericPlace> getPlacesFromReferenceLocation(String type) throws PlaceProviderException{
		return getPlacesFromReferenceLocation(type,PreferencesManager.getInstance().getIntForPreference("places_search_radius", ApplicationSettingsManager.getIntForSetting("default_places_radius", 5000)));
	}
	
	public ArrayList<GenericPlace> getPlacesFromReferenceLocation(String type,int radius) throws PlaceProviderException{
		GeoPoint referencelocation = ReferenceLocation.getReferenceLocation();
		double lat = referencelocation.getLatitudeE6()/1E6;
		double lng = referencelocation.getLongitudeE6()/1E6;
		return getPlaces(type, lat, lng, radius);
	}

	public String getCurrentPlaceType() {
		return currentPlaceType;
	}

	public void setCurrentPlaceType(String currentPlaceType) {
		this.currentPlaceType = currentPlaceType;
	}

	public boolean isUses_radius() {
		return uses_radius;
	}

	public void setUses_radius(boolean uses_radius) {
		this.uses_radius = uses_radius;
	}
	
}
