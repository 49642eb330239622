/*
 * Loads place categories once from the places_types.json asset into a map keyed by identifier,
 * then applies the chosen one to the provider factory. setCurrentPlacesType selects a category and
 * configures the current provider with its main provider, type and radius flag.
 * switchToAlternativeProvider then reconfigures the same factory with the alternative pair. The
 * current category and the alternative flag are shared state read by the query methods, so
 * setCurrentPlacesType must run before switching.
 */
package com.fenvelin.libs.places;

import com.fenvelin.libs.places.providers.GenericPlaceProvider;
import com.fenvelin.libs.places.providers.PlaceProviderException;
import com.fenvelin.libs.util.GLog;
import com.quatador.libs.util.FileUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacesTypesManager {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static PlacesTypesManager instance = null;

	private HashMap<String, PlacesType> places_types;
	private PlacesType currentPlacesType = null;
	private boolean alternativeproviderenabled;

	public static PlacesTypesManager getInstance() {
		if (instance == null)
			instance = new PlacesTypesManager();
		return instance;
	}

	/**
	 * Entries without an identifier are skipped, and a later duplicate replaces the earlier one.
	 * Any read or parse failure is only printed, leaving the map with whatever had loaded before
	 * it.
	 */
	public PlacesTypesManager() {
		GLog.i("placesprovider", "loading places types");
		places_types = new HashMap<String, PlacesType>();

		try {
			String json = FileUtils
					.getStringFromAsset("places_types.json");
			JSONObject root = new JSONObject(json);
			JSONArray results = root.getJSONArray("places_types");

			for (int i = 0; i < results.length(); i++) {
				JSONObject ob = results.getJSONObject(i);
				if (!ob.isNull("identifier")) {
					PlacesType type = new PlacesType();
					type.setIdentifier(ob.getString("identifier"));
					if(!ob.isNull("main_provider")) type.setMain_provider(ob
							.getString("main_provider"));
					if(!ob.isNull("main_type")) type.setMain_type(ob.getString("main_type"));
					if(!ob.isNull("alternative_provider")) type
							.setAlternative_provider(ob
									.getString("alternative_provider"));
					if(!ob.isNull("alternative_type")) type.setAlternative_type(ob
							.getString("alternative_type"));
					if(!ob.isNull("warning_redirect")) type.setWarning_redirect(ob
							.getBoolean("warning_redirect"));
					// The file stores ignore_radius, so the value is inverted.
					if(!ob.isNull("ignore_radius")) type.setUses_radius(ob
							.getBoolean("ignore_radius")==false);

					places_types.put(type.getIdentifier(), type);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public PlacesType getPlacesType(String identifier) {
		return places_types.get(identifier);
	}

	public PlacesType getCurrentPlacesType() {
		return currentPlacesType;
	}

	/**
	 * Clears the alternative flag first, so each selection starts on the main provider. An unknown
	 * identifier throws after currentPlacesType has already become null.
	 */
	public void setCurrentPlacesType(String identifier)
			throws PlacesTypesException, PlaceProviderException {
		GLog.i("placestypemanager", "setting place type to " + identifier);
		alternativeproviderenabled = false;
		currentPlacesType = getPlacesType(identifier);
		if (currentPlacesType == null)
			throw new PlacesTypesException("Invalid place type identifier");
		GLog.i("placestypemanager", "provider : "
				+ currentPlacesType.getMain_provider() + " type : "
				+ currentPlacesType.getMain_type());
		// The provider is selected first so that getInstanceWithCurrentProvider hands the type and
		// radius to the new provider.
		GenericPlaceProvider.ProviderFactory
				.setCurrentPlaceProvider(currentPlacesType.getMain_provider());
		GenericPlaceProvider.ProviderFactory.getInstanceWithCurrentProvider()
				.setCurrentPlaceType(currentPlacesType.getMain_type());
		GenericPlaceProvider.ProviderFactory.getInstanceWithCurrentProvider()
				.setUses_radius(currentPlacesType.isUses_radius());
	}

	public boolean isAlternativeProviderAvailable() {
		return currentPlacesType != null
				&& currentPlacesType.getAlternative_provider() != null;
	}

	public boolean needsRedirectionWarning() {
		return currentPlacesType != null && currentPlacesType.isWarning_redirect();
	}

	public boolean isAlternativeProviderEnabled() {
		return alternativeproviderenabled;
	}

	/**
	 * Needs an earlier successful setCurrentPlacesType, because the log line reads the identifier
	 * before the availability check. It does nothing when no alternative provider is set.
	 */
	public void switchToAlternativeProvider() throws PlaceProviderException {
		GLog.i("placestypemanager", "switching to alternative type for "
				+ currentPlacesType.getIdentifier());
		if (isAlternativeProviderAvailable()) {
			alternativeproviderenabled = true;
			GLog.i("placestypemanager",
					"provider : " + currentPlacesType.getAlternative_provider()
							+ " type : "
							+ currentPlacesType.getAlternative_type());
			GenericPlaceProvider.ProviderFactory
					.setCurrentPlaceProvider(currentPlacesType
							.getAlternative_provider());
			GenericPlaceProvider.ProviderFactory
					.getInstanceWithCurrentProvider().setCurrentPlaceType(
							currentPlacesType.getAlternative_type());
			GenericPlaceProvider.ProviderFactory
					.getInstanceWithCurrentProvider().setUses_radius(
							currentPlacesType.isUses_radius());
		}
	}

}
