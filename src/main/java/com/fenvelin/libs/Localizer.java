/*
 * Turns a free-text place query into a list of Toponym results from up to three geocoding sources:
 * the Android Geocoder, the Géoportail OpenLS service and the OpenStreetMap Nominatim search.
 * findLocation gathers results from all three, merges them and sorts them by importance. Each
 * source method returns null on failure or when it finds nothing. The app_identifier setting turns
 * each source on or off, so only some of them answer for a given setting.
 */
package com.fenvelin.libs;

import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.util.HttpUtils;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Localizer {
	

	public static ArrayList<Toponym> findLocation(String req) {
		// The configured suffix is appended for the Geocoder and Nominatim queries, but Géoportail
		// receives the raw text.
		String request = req+ApplicationSettingsManager.getStringForSetting("search_addition_string");
		ArrayList<Toponym> toponyms = new ArrayList<Toponym>();



		ArrayList<Toponym> googletoponyms = findGoogleLocation(request);
		if (googletoponyms != null) {
			toponyms.addAll(googletoponyms);
		}

		ArrayList<Toponym> geoportailtoponyms = findGeoportailLocation(req);
		if (geoportailtoponyms != null) {
			toponyms.addAll(geoportailtoponyms);
		}

		ArrayList<Toponym> osmtoponyms = findOSMLocation(request);
		if (osmtoponyms != null) {
			toponyms.addAll(osmtoponyms);
		}

		// Sorts by ascending importance; entries with equal importance keep their merge order
		// because Collections.sort is stable. An empty merge returns null rather than an empty
		// list.
		if (toponyms.size() > 0) {
			Collections.sort(toponyms, new Comparator<Toponym>() {
				@Override
				public int compare(Toponym o1, Toponym o2) {
					return (o1.getImportance() == o2.getImportance() ? 0 : (o1.getImportance() < o2.getImportance() ? -1 : 1));
				}
			});
		}
		else {
			toponyms = null;
		}

		return toponyms;
		
	}
	
	/**
	 * Provider 1 selects Géoportail alone; any other value uses the Geocoder.
	 */
	public static ArrayList<Toponym> findLocation(String request, int provider) {
		
		if (provider == 1) {
			return findGeoportailLocation(request);
		}
		return findGoogleLocation(request);
	}

	public static ArrayList<Toponym> findGoogleLocation(String request) {
		// Google MAp
		if(!ApplicationSettingsManager.getStringForSetting("app_identifier").equals("Android")){
			return null;
		}

		ArrayList<Toponym> list = null;
		try {
			// Asks for at most 100 matches; any exception during lookup or building makes the
			// whole method return null.
			List<Address> addresses = new Geocoder(FenvelinApplication.getApplication()).getFromLocationName(request, 100);
			if (addresses != null) {
				list = new ArrayList<Toponym>();

				for (int i = 0; i < addresses.size(); i++) {
					Toponym toponym = new Toponym();
					// Builds a label from the parts that are present. Feature "Gare", locality
					// "Lyon", no sub-area and country "France" give "Gare - Lyon (France)".
					String tempAdress = "";
					if (addresses.get(i).getFeatureName() != null) {
						tempAdress += addresses.get(i).getFeatureName();
						if (addresses.get(i).getLocality() != null || addresses.get(i).getSubAdminArea() != null) {
							tempAdress += " - ";
						}
					}
					if (addresses.get(i).getLocality() != null) {
						tempAdress += addresses.get(i).getLocality();
						if (addresses.get(i).getSubAdminArea() != null) {
							tempAdress += " - ";
						}
					}
					if (addresses.get(i).getSubAdminArea() != null)
						tempAdress += addresses.get(i).getSubAdminArea();
					if (addresses.get(i).getCountryName() != null)
						tempAdress += " ("+ addresses.get(i).getCountryName()+")";

					toponym.setName(tempAdress);
					toponym.setLatitude(addresses.get(i).getLatitude());
					toponym.setLongitude(addresses.get(i).getLongitude());
					// The Geocoder gives no ranking, so every entry gets -1.
					toponym.setImportance(-1);

					list.add(toponym);
				}
			}

		} catch (Exception e) {
			list = null;
			e.printStackTrace();
		}
		return list;
	}
	
	public static ArrayList<Toponym> findGeoportailLocation(String request) {
		if(!ApplicationSettingsManager.getStringForSetting("app_identifier").equals("Android")){
			return null;
		}

		ArrayList<Toponym> toponyms = new ArrayList<Toponym>();
		try {

			SharedPreferences settings = FenvelinApplication.getPreferences();

			// The service key from preferences forms part of the request path.
			String geoportailkey = settings.getString("geoportailkey", "");

			String stringurl = "https://gpp3-wxs.ign.fr/"+geoportailkey+"/geoportail/ols?";

			// An OpenLS GeocodeRequest with the query HTML-escaped, so characters such as < or &
			// in the query cannot break the XML.
			String postrequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XLS xmlns:xls=\"http://www.opengis.net/xls\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns=\"http://www.opengis.net/xls\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" version=\"1.2\" xsi:schemaLocation=\"http://www.opengis.net/xls http://schemas.opengis.net/ols/1.2/olsAll.xsd\"><RequestHeader/><Request requestID=\"1\" version=\"1.2\" methodName=\"LocationUtilityService\"><GeocodeRequest returnFreeForm=\"false\"><Address countryCode=\"PositionOfInterest\"><freeFormAddress>"+TextUtils.htmlEncode(String.valueOf(request))+"</freeFormAddress></Address></GeocodeRequest></Request></XLS>";

			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(stringurl);
			post.setHeader("User-Agent", "TRAILAPP");
			StringEntity entity = new StringEntity(postrequest, "UTF-8");
			entity.setContentType("application/xml");
			post.setEntity(entity);

			HttpResponse response = client.execute(post);
			String responsestring = EntityUtils.toString(response.getEntity());

			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			StringReader reader = new StringReader(responsestring);
			InputSource inputSource = new InputSource(reader);
			Document doc = builder.parse(inputSource);
			NodeList nodes = doc.getElementsByTagName("GeocodedAddress");
			for (int i = 0; i < nodes.getLength(); i++) {
				Toponym toponym = new Toponym();
				Element element = (Element) nodes.item(i);

				NodeList position = element.getElementsByTagName("gml:pos");
				String positionstring = getCharacterDataFromElement((Element) position.item(0));
				// gml:pos holds latitude then longitude separated by one space, for example "45.76
				// 4.83".
				String[] coords = positionstring.split(" ");

				toponym.setLatitude(Double.parseDouble(coords[0]));
				toponym.setLongitude(Double.parseDouble(coords[1]));

				String placestring = "";
				String depstring = "";
				String communestring = "";
				String typestring = "";

				NodeList place = element.getElementsByTagName("Place");

				int nelem = place.getLength();
				// Each Place child is identified by its type attribute. Unmatched types are
				// ignored, and types that never appear stay empty strings.
				for (int ielem = 0; ielem < nelem; ielem++) {
					Element placeelement = (Element) place.item(ielem);
					String type = placeelement.getAttribute("type");

					if (type.equals("Municipality")) {
						placestring = getCharacterDataFromElement(placeelement);
					}
					else if (type.equals("Departement")) {
						depstring = getCharacterDataFromElement(placeelement);
					}
					else if (type.equals("Commune")) {
						communestring = getCharacterDataFromElement(placeelement);
					}
					else if (type.equals("Nature")) {
						typestring = getCharacterDataFromElement(placeelement);
					}
					else if (type.equals("Importance")) {
						String characterDataFromElement = getCharacterDataFromElement(placeelement);
						int importance = -1;
						// A non-numeric Importance leaves the value at -1.
						try {
							importance = Integer.parseInt(characterDataFromElement);
						}
						catch (Exception e) {

						}

						toponym.setImportance(importance);
					}
				}

				// Municipality "Lyon", departement "69", no commune and nature "Ville" give "Lyon
				// (69 -  - Ville)".
				toponym.setName(placestring+" ("+depstring+" - "+communestring+" - "+typestring+")");

				toponyms.add(toponym);
			}

			if (toponyms.size() > 0)
				return toponyms;

			return null;

		} catch (Exception e) {
			// Any network or parse failure, including a result without a gml:pos element, returns
			// null.
			return null;
		}
	}
	
	public static ArrayList<Toponym> findOSMLocation(String request) {
		// OSM
		if(!ApplicationSettingsManager.getStringForSetting("app_identifier").equals("Android")){

			ArrayList<Toponym> list = null;
			try {
				list = new ArrayList<Toponym>();

				String formattedrequest = URLEncoder.encode(request, "UTF-8");

				// Results are capped at 20 and come back as XML place elements carrying their data
				// in attributes.
				String stringurl = "https://nominatim.openstreetmap.org/search?q="+formattedrequest+"&format=xml&limit=20";

				HttpURLConnection cnx = (HttpURLConnection) new URL(stringurl).openConnection();
				cnx.connect();
				byte[] dat = HttpUtils.download(cnx);

				String responsestring = new String(dat, "UTF-8");


				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

				StringReader reader = new StringReader(responsestring);
				InputSource inputSource = new InputSource(reader);

				Document doc = (Document) builder.parse(inputSource);


				NodeList nodes = doc.getElementsByTagName("place");
				for (int i = 0; i < nodes.getLength(); i++) {
					Toponym toponym = new Toponym();

					Element element = (Element) nodes.item(i);

					toponym.setName(element.getAttribute("display_name"));

					toponym.setLatitude(Double.parseDouble(element.getAttribute("lat")));
					toponym.setLongitude(Double.parseDouble(element.getAttribute("lon")));

					// boundingbox holds four comma-separated numbers; the third and fourth are
					// passed to BBOX before the first and second.
					String[] coords = element.getAttribute("boundingbox").split(",");
					BBOX bbox = new BBOX(Double.parseDouble(coords[2]), Double.parseDouble(coords[3]), Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
					toponym.setBbox(bbox);
					toponym.setImportance(-1);
					list.add(toponym);
				}
			} catch (Exception e) {
				list = null;
				return null;
			}
			if (list.size() > 0)
				return list;

			return null;
		}

		return null;


	}
	
	/**
	 * Returns the text of the element's first child, or "?" when that child is missing or is not
	 * character data, such as a nested element.
	 */
	public static String getCharacterDataFromElement(Element e) {
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "?";
	}

}
