// Stand-in for the two outside place services the app calls by literal host (see StandInServer):
// GeoNames' nearby Wikipedia articles (ws.geonames.net) and Google Places search and details
// (maps.googleapis.com). Both answer from the stand-in's own place file (stubs/data/places.json) in
// the services' JSON shape (GeoNames: title, summary, feature, countryCode, elevation from the
// stand-in's elevation model, lat, lng, wikipediaUrl, lang, distance).
package com.sity.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class PlacesServices {

	static final String GEONAMES = "ws.geonames.net", GOOGLE = "maps.googleapis.com";

	/** The Google place types of each place type alias of the place file. */
	private static final String[][] GOOGLE_TYPES = { { "restaurants", "restaurant", "food" }, { "hotels", "lodging" },
			{ "campings", "campground", "lodging" }, { "visitespassion", "museum" }, { "evenements" } };

	private final ObjectMapper json;
	private final JsonNode places;

	PlacesServices(ObjectMapper json, JsonNode places) {
		this.json = json;
		this.places = places;
	}

	/** The answer when the request is for one of these services, else null. */
	Backend.Response handle(Backend.Request r) throws Exception {
		String host = r.host.replaceAll(":\\d+$", "");
		if (host.equals(GEONAMES) && r.path.equals("/findNearbyWikipediaJSON"))
			return wikipedia(r);
		if (host.equals(GOOGLE) && r.path.equals("/maps/api/place/search/json"))
			return googleSearch(r);
		if (host.equals(GOOGLE) && r.path.equals("/maps/api/place/details/json"))
			return googleDetails(r);
		return null;
	}

	/** Places within radius km (GeoNames' default 10), nearest first, at most maxRows. */
	private Backend.Response wikipedia(Backend.Request r) throws Exception {
		// GeoNames' web services refuse a request without a username. This stub never reads one
		// and answers anyway.
		double lat = Double.parseDouble(r.p("lat")), lng = Double.parseDouble(r.p("lng"));
		double radius = r.p("radius").isEmpty() ? 10 : Double.parseDouble(r.p("radius"));
		int max = r.p("maxRows").isEmpty() ? 5 : Integer.parseInt(r.p("maxRows"));
		String lang = r.p("lang").isEmpty() ? "en" : r.p("lang");
		ArrayNode out = json.createArrayNode();
		for (JsonNode p : near(lat, lng, radius * 1000, null)) {
			if (out.size() >= max)
				break;
			String title = localized(p, "placeName", lang);
			double plat = p.path("latitude").asDouble(), plng = p.path("longitude").asDouble();
			// GeoNames' Wikipedia feature type: the events are "event", the other places buildings ("landmark")
			String feature = p.path("idPlaceType").path("aliasPlaceType").asText().equals("evenements") ? "event" : "landmark";
			ObjectNode o = out.addObject().put("title", title).put("summary", localized(p, "placeDesc", lang))
					.put("feature", feature).put("countryCode", p.path("country").asText())
					.put("elevation", ElevationFiles.height(plat, plng))
					.put("wikipediaUrl", lang + ".wikipedia.org/wiki/" + title.replace(' ', '_')).put("lang", lang)
					.put("lat", plat).put("lng", plng);
			o.put("distance", String.format(java.util.Locale.ROOT, "%.4f", distance(lat, lng, p) / 1000));
		}
		ObjectNode o = json.createObjectNode();
		o.set("geonames", out);
		return json(o);
	}

	/** Places of one of the asked types (location=lat,lng, radius m, types=a|b), nearest first. */
	private Backend.Response googleSearch(Backend.Request r) throws Exception {
		// Google Places answers REQUEST_DENIED without a valid key. This stub ignores the key
		// parameter.
		String[] at = r.p("location").split(",");
		double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
		List<String> asked = Arrays.asList(r.p("types").split("\\|"));
		ArrayNode results = json.createArrayNode();
		// Google returns at most 20 results a page, with a next_page_token for more. This stub
		// returns every match in one answer.
		for (JsonNode p : near(lat, lng, Double.parseDouble(r.p("radius")), asked)) {
			ObjectNode o = results.addObject();
			o.putObject("geometry").putObject("location").put("lat", p.path("latitude").asDouble()).put("lng", p.path("longitude").asDouble());
			o.put("place_id", placeId(p)).put("name", localized(p, "placeName", r.p("language"))).put("vicinity", vicinity(p));
			ArrayNode types = o.putArray("types");
			for (String t : googleTypes(p))
				types.add(t);
		}
		ObjectNode o = json.createObjectNode().put("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
		o.set("results", results);
		return json(o);
	}

	private Backend.Response googleDetails(Backend.Request r) throws Exception {
		for (JsonNode p : places) {
			if (!placeId(p).equals(r.p("placeid")))
				continue;
			// Only formatted_address, url and, when the place has a tel criterion,
			// international_phone_number are filled. Google's details answer also carries fields
			// such as name and geometry.
			ObjectNode o = json.createObjectNode().put("status", "OK");
			ObjectNode res = o.putObject("result").put("formatted_address", vicinity(p) + ", " + p.path("country").asText())
					.put("url", "https://" + GOOGLE + "/maps/place/?q=place_id:" + placeId(p));
			for (JsonNode c : p.path("criteriaPlacesCollection"))
				if (c.path("criteria").path("aliasCriteria").asText().equals("tel"))
					res.put("international_phone_number", c.path("valueString").asText());
			return json(o);
		}
		return json(json.createObjectNode().put("status", "NOT_FOUND"));
	}

	/** The places within radius metres, of one of the Google types when types is given, nearest first. */
	private List<JsonNode> near(final double lat, final double lng, double radius, List<String> types) {
		List<JsonNode> out = new ArrayList<JsonNode>();
		for (JsonNode p : places) {
			boolean typeOk = types == null;
			for (String t : googleTypes(p))
				typeOk |= types != null && types.contains(t);
			if (typeOk && distance(lat, lng, p) <= radius)
				out.add(p);
		}
		out.sort(Comparator.comparingDouble(p -> distance(lat, lng, p)));
		return out;
	}

	private static double distance(double lat, double lng, JsonNode p) {
		return Backend.distance(lat, lng, p.path("latitude").asDouble(), p.path("longitude").asDouble());
	}

	private static List<String> googleTypes(JsonNode p) {
		String alias = p.path("idPlaceType").path("aliasPlaceType").asText();
		for (String[] t : GOOGLE_TYPES)
			if (t[0].equals(alias))
				return Arrays.asList(t).subList(1, t.length);
		return new ArrayList<String>();
	}

	private static String placeId(JsonNode p) {
		return "standin-" + p.path("idPlace").asText();
	}

	/** A text field of the place in the language (placeNameEn...), else in French. */
	private static String localized(JsonNode p, String field, String lang) {
		String l = lang.length() < 2 ? "Fr" : Character.toUpperCase(lang.charAt(0)) + lang.substring(1, 2);
		String v = p.path(field + l).asText();
		return v.isEmpty() ? p.path(field + "Fr").asText() : v;
	}

	private static String vicinity(JsonNode p) {
		String street = p.path("street").asText();
		return (street.isEmpty() ? "" : street + ", ") + p.path("localite").asText();
	}

	private Backend.Response json(JsonNode node) throws Exception {
		return new Backend.Response(200, "application/json; charset=utf-8", json.writeValueAsString(node).getBytes(StandardCharsets.UTF_8));
	}
}
