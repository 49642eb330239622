/*
 * Supplies places from the SityAPI service and picks one of two icon sets based on the
 * app_identifier setting. getPlaces asks the API for places, computes each place's distance from
 * the query point, sorts them and caches the last query, so an identical repeat call skips the
 * network. When uses_radius is false, the radius is left out of both the request and the cache
 * key. getPlace fetches a single place by id with no caching. A SityAPIException from either call
 * is rethrown as PlaceProviderException.
 */
package com.fenvelin.libs.places.providers;

import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.places.GenericPlace;
import com.fenvelin.libs.sityapi.SityAPI;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.sit.entities.Places;
import com.fenvelin.sit.entities.PlacesList;
import com.sity.R;

import java.util.ArrayList;
import java.util.Collections;

public class SITPlaceProvider extends GenericPlaceProvider {
		/**
		 * Last successful query and its sorted result. These fields are written together only
		 * after the API call and the distance pass succeed.
		 */
		private ArrayList<GenericPlace> lastplaces;
		private double lastlatitude;
		private double lastlongitude;
		private int lastradius;
		private String lasttype;
		
		@Override
		public int getSymbolResource(String place_type) {
			int resid = -1;
			// The setting is compared with "veloloisirprovence" to pick the dedicated icon set;
			// any other value uses the generic set.
			if (ApplicationSettingsManager.getStringForSetting("app_identifier").equals("veloloisirprovence")) {
				if (place_type.equals("restaurants")){
					resid=R.drawable.vlprestaurants;
				}else if (place_type.equals("hotels")){
					resid=R.drawable.vlphotels;
				}else if (place_type.equals("gites")){
					resid=R.drawable.vlpgites;
				}else if (place_type.equals("chambres_hotes")){
					resid=R.drawable.vlpchambreshotes;
				}else if (place_type.equals("hebergements_collectifs")){
					resid=R.drawable.vlpgitesetape;
				}else if (place_type.equals("campings")){
					resid=R.drawable.vlpcampings;
				}else if (place_type.equals("villages_vacances")){
					resid=R.drawable.vlpvv;
				}else if (place_type.equals("loisirs")){
					resid=R.drawable.vlploisirs;
				}else if (place_type.equals("evenements")){
					resid=R.drawable.vlpagenda;
				}else if (place_type.equals("terroir_artisanat")){
					resid=R.drawable.vlpterroir;
				}else if (place_type.equals("caves")){
					resid=R.drawable.vlpcaves;
				}else if (place_type.equals("organismes_touristiques")){
					resid=R.drawable.vlpot;
				}else if (place_type.equals("location_velos")){
					resid=R.drawable.vlplocationvelos;
				}else if (place_type.equals("agences_voyages")){
					resid=R.drawable.vlpagencesvoyages;
				}else if (place_type.equals("accompagnateurs_velos")){
					resid=R.drawable.vlpguidesvelo;
				}else if (place_type.equals("toilettes")){
					resid=R.drawable.vlpwc;
				}else if (place_type.equals("aires_pique_nique")){
					resid=R.drawable.vlppicnic;
				}else if (place_type.equals("aires_jeux")){
					resid=R.drawable.vlpairesjeux;
				}else if (place_type.equals("points_eau_potable")){
					resid=R.drawable.vlpeaupotable;
				}else if (place_type.equals("parkings_velos")){
					resid=R.drawable.vlppvelos;
				}else if (place_type.equals("parkings_voitures")){
					resid=R.drawable.vlpparking;
				}else if (place_type.equals("aires_camping_cars")){
					resid=R.drawable.vlpcampingcar;
				}else if (place_type.equals("panneaux_information")){
					resid=R.drawable.vlppanneaux;
				}else if (place_type.equals("stades_city_parks")){
					resid=R.drawable.vlpstades;
				}else if (place_type.equals("communes")){
					resid=R.drawable.vlpcommunes;
				}else if (place_type.equals("bornes_recharge_electrique")){
					resid=R.drawable.vlprechargeelectrique;
				}else if (place_type.equals("bornes_wifi")){
					resid=R.drawable.vlpwifi;
				}

			}else {
				// The "wiki" type returns at once, before the shared return, and only in the
				// generic icon set. In the other set it falls through to -1.
				if (place_type.equals("wiki")) {
					return R.drawable.ic_pin_wiki;
				}else if (place_type.equals("restaurants")){
					resid=R.drawable.restaurant;
				}else if (place_type.equals("hotels")){
					resid=R.drawable.hotelh;
				}else if (place_type.equals("gites")){
					resid=R.drawable.hostel;
				}else if (place_type.equals("chambres_hotes")){
					resid=R.drawable.hotel;
				}else if (place_type.equals("hebergements_collectifs")){
					resid=R.drawable.youthhostel;
				}else if (place_type.equals("campings")){
					resid=R.drawable.camping;
				}else if (place_type.equals("villages_vacances")){
					resid=R.drawable.resort;
				}else if (place_type.equals("loisirs")){
					resid=R.drawable.museum;
				}else if (place_type.equals("evenements")){
					resid=R.drawable.calendar;
				}else if (place_type.equals("terroir_artisanat")){
					resid=R.drawable.convenience;
				}else if (place_type.equals("organismes_touristiques")){
					resid=R.drawable.info;
				}else if (place_type.equals("visitespassion")){
					resid=R.drawable.ic_pin_mark_visitespassion_v2;
				}
			}
			// -1 means there is no symbol for this type; getSymbolBitmap then returns null.
			return resid;
		}
		
		@Override
		public ArrayList<GenericPlace> getPlaces(String type,double latitude, double longitude, int radius) throws PlaceProviderException {
			GLog.i("placesprovider","getPlaces("+type+","+latitude+","+longitude+","+radius+")");
			
			// With uses_radius off, the radius is ignored in the comparison, so the same point and
			// type with any radius is served from the cache. lasttype is null until the first
			// success, which stops the zero-initialised coordinates from matching.
			if (latitude==lastlatitude && longitude==lastlongitude && lasttype!=null && type.equals(lasttype) && (radius==lastradius || !isUses_radius())) {
				GLog.i("placesprovider","using places cache");
				return new ArrayList<GenericPlace>(lastplaces);
			}else {
				GLog.i("placesprovider","obtaining places");
				try {
					PlacesList obj;
					if (isUses_radius()){
						obj = SityAPI.getPlaces(type, latitude, longitude, radius);
					}else {
						// Without a radius, the request is sent with the fixed value 999999999
						// instead of the caller's radius.
						obj = SityAPI.getPlaces(type, latitude, longitude, 999999999);
					}
					ArrayList<Places> places_from_api = obj.getPlaces(true);
					for (Places place: places_from_api) {
						// Distance is measured from the place to the query point and truncated to
						// whole units by the int cast. Places without coordinates get -1.
						if (place.getLatitude()!=null && place.getLongitude()!=null) {
							place.setDistance((int) GeoUtils.distanceBetween(place.getLatitude(), place.getLongitude(), latitude,longitude));
						}else {
							place.setDistance(-1);
						}
					}
					// A fresh list of the API's places is made before sorting. Separate copies go
					// to the cache and to the caller, so neither can change the other.
					ArrayList<GenericPlace> result = new ArrayList<GenericPlace>(places_from_api);
					Collections.sort(result);
					lastlatitude = latitude;
					lastlongitude = longitude;
					lastradius = radius;
					lasttype = type;
					lastplaces = new ArrayList<GenericPlace>(result);
					return new ArrayList<GenericPlace>(result);
				} catch (SityAPIException e) {
					throw new PlaceProviderException("error obtaining places");
				}

			}
		}
		
		/**
		 * Always calls the API; unlike getPlaces, the result is not cached.
		 */
		public Places getPlace(int place_id) throws PlaceProviderException {
			try {
				Places place = SityAPI.getPlace(place_id);
				
				return place;
			}catch (SityAPIException e) {
				throw new PlaceProviderException("error obtaining places");
			}
		}

}
