/*
 * Builds GET and POST requests from the base address in the settings plus encoded query values.
 * Requests go through HttpUtils, and Jackson maps the JSON answers to entities. Places calls wrap
 * every failure in SityAPIException, while the others let exceptions through. QR downloads go
 * through checkExistingTransaction, getTimesLeft and initiateTransactionAndGetTransactionID;
 * completeTransactionSimple marks the transaction used.
 */
package com.fenvelin.libs.sityapi;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.util.AndroidUtils;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.sit.entities.Places;
import com.fenvelin.sit.entities.PlacesList;
import com.fenvelin.libs.timebomb.AppAvailabilityResponse;
import com.fenvelin.trailmanager.entities.MapTypes;
import com.fenvelin.trailmanager.entities.QRScanning;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static JSON client of the Sity REST API. The base address is the application setting
 * sityapi_url (host[:port]/path, "https://" is prepended); the incidents service is incidents_url.
 */
public class SityAPI {

	// Entities without ignoreUnknown (SityAPITrailDetails, QRScanning) must not fail on new keys.
	private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Read on each call, so a changed setting applies to the next request.
	 */
	private static String getBaseURL() {
		return "https://" + ApplicationSettingsManager.getStringForSetting("sityapi_url");
	}

	/**
	 * UTF-8 form encoding: a null value becomes an empty parameter, and a space becomes "+".
	 */
	private static String enc(String value) throws Exception {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	/**
	 * The device's language code, such as "fr", chooses the language of the answers.
	 */
	private static String lang() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Empty when no user name is stored.
	 */
	private static String username() {
		return FenvelinApplication.getPreferences().getString("username", "");
	}

	private static String device() {
		String id = AndroidUtils.getUDID();
		return id == null ? "" : id;
	}

	/**
	 * [3, 7, 12] gives "3,7,12", and an empty list gives "".
	 */
	private static String ids(ArrayList<Integer> ids) {
		StringBuilder sb = new StringBuilder();
		for (Integer id : ids) {
			if (sb.length() > 0) sb.append(',');
			sb.append(id);
		}
		return sb.toString();
	}

	/**
	 * Places of one type (all types when null) within radius metres of the point.
	 */
	public static PlacesList getPlaces(String type, double lat, double lng, int radius) throws SityAPIException {
		try {
			// Doubles are appended with Double.toString, so the decimal point does not depend on
			// the locale.
			String json = HttpUtils.getStringFromURL(getBaseURL() + "/places?type=" + enc(type) + "&lat=" + lat + "&lng=" + lng + "&radius=" + radius + "&lang=" + lang());
			return mapper.readValue(json, PlacesList.class);
		} catch (Exception e) {
			throw new SityAPIException("error obtaining places", e);
		}
	}

	public static Places getPlace(int placeId) throws SityAPIException {
		try {
			String json = HttpUtils.getStringFromURL(getBaseURL() + "/places/" + placeId + "?lang=" + lang());
			return mapper.readValue(json, Places.class);
		} catch (Exception e) {
			throw new SityAPIException("error obtaining place " + placeId, e);
		}
	}

	/**
	 * Network and parsing exceptions reach the caller unwrapped.
	 */
	public static SityAPITrailDetails getTrailDetails(int trailId) throws Exception {
		String json = HttpUtils.getStringFromURL(getBaseURL() + "/trails/" + trailId + "?lang=" + lang());
		return mapper.readValue(json, SityAPITrailDetails.class);
	}

	/**
	 * @param timeoutseconds connect and read timeout of the request
	 */
	public static MapTypes getMapType(String name, int timeoutseconds) throws Exception {
		String json = HttpUtils.getStringFromURL(getBaseURL() + "/maptypes/" + enc(name), timeoutseconds);
		return mapper.readValue(json, MapTypes.class);
	}

	/**
	 * Asks whether this application (setting app_identifier, and its version) may still be used.
	 */
	public static AppAvailabilityResponse getAppAvailability() throws Exception {
		// The installed versionName, read from the package manager.
		String version = FenvelinApplication.getApplication().getPackageManager().getPackageInfo(FenvelinApplication.getApplication().getPackageName(), 0).versionName;
		String json = HttpUtils.getStringFromURL(getBaseURL() + "/availability?app=" + enc(ApplicationSettingsManager.getStringForSetting("app_identifier")) + "&version=" + enc(version));
		return mapper.readValue(json, AppAvailabilityResponse.class);
	}

	/**
	 * Base address of the incidents service, without a trailing slash.
	 */
	public static String getIncidentsBaseURL() {
		return "https://" + ApplicationSettingsManager.getStringForSetting("incidents_url");
	}

	/**
	 * The subset of ids whose trails match the filter query (a form query string such as
	 * sit_type_velo_loisir=on), at most limit of them.
	 * @param local true when the ids are those of the trails stored on the phone
	 */
	public static ArrayList<Integer> getFilteredTrailsIDs(boolean local, int limit, ArrayList<Integer> ids, String query) throws Exception {
		// The booleans print as "true" or "false".
		String url = getBaseURL() + "/trails/filter?local=" + local + "&limit=" + limit + "&ids=" + ids(ids);
		// The query is appended as is, so it must already be form-encoded.
		if (query != null && query.length() > 0) url += "&" + query;
		String json = HttpUtils.getStringFromURL(url);
		// A TypeReference keeps the element type that a plain class literal would lose.
		return mapper.readValue(json, new TypeReference<ArrayList<Integer>>() {});
	}

	public static ArrayList<Integer> getFilteredLocalTrailsIDs(ArrayList<Integer> ids, String query) throws Exception {
		// The limit equals the number of ids, so it never cuts a local match.
		return getFilteredTrailsIDs(true, ids.size(), ids, query);
	}

	/**
	 * The open QR transaction of this device and user for the trail, or null when there is none.
	 */
	public static QRScanning checkExistingTransaction(int trailId) throws Exception {
		String json = HttpUtils.getStringFromURL(getBaseURL() + "/transactions?trail=" + trailId + "&device=" + enc(device()) + "&username=" + enc(username()));
		// An empty body means no open transaction.
		if (json == null || json.trim().length() == 0) return null;
		return mapper.readValue(json, QRScanning.class);
	}

	public static int getTimesLeft(String serialQr, int trailId) throws Exception {
		// The trimmed body must be a bare integer; otherwise NumberFormatException is thrown.
		return Integer.parseInt(HttpUtils.getStringFromURL(getBaseURL() + "/qrcodes/" + enc(serialQr) + "/timesleft?trail=" + trailId).trim());
	}

	public static int initiateTransactionAndGetTransactionID(String serialQr, int trailId) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("serial", serialQr);
		params.put("trail", String.valueOf(trailId));
		params.put("device", device());
		params.put("username", username());
		String answer = HttpUtils.getStringFromURLPOST(getBaseURL() + "/transactions", params);
		// A null answer is turned into an exception rather than passed to parseInt.
		if (answer == null) throw new SityAPIException("error initiating transaction");
		return Integer.parseInt(answer.trim());
	}

	/**
	 * Marks the transaction used. Runs on a timer thread before the download is finalised, so it
	 * never throws.
	 */
	public static void completeTransactionSimple(int trailId, int idTransaction) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("trail", String.valueOf(trailId));
			HttpUtils.getStringFromURLPOST(getBaseURL() + "/transactions/" + idTransaction + "/complete", params);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
