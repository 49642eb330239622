// Stand-in for the app's own backend (see StandInServer): computes every answer from the trail files
// (stubs/data/trails/<id>.gpx), the JSON files beside them and what clients sent since the start.
package com.sity.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

class Backend {

	static class Request {
		String method, path, host, contentType, cookie;
		Map<String, String> params;
		byte[] body;

		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}
	}

	static class Response {
		int status;
		String contentType, setCookie;
		byte[] body;

		Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	/** A trail: its GPX file and its entry in trails.json, with what is computed from its points. */
	static class Trail {
		int id;
		ObjectNode meta;
		Document gpx;
		List<double[]> points = new ArrayList<double[]>(); // lat, lon, ele
		Map<String, String> names = new HashMap<String, String>(); // by language, "" without one
		String desc = "", author = "";
		Date time = new Date(0);
		int distance, gain, loss, minEle = Integer.MAX_VALUE, maxEle = Integer.MIN_VALUE;

		String name(String lang) {
			String n = names.get(lang);
			return n != null ? n : names.getOrDefault("", "");
		}

		String visibility() {
			return meta.path("visibility").asText("public");
		}

		String username() {
			return meta.path("username").asText();
		}

		int votes() {
			return meta.path("votes").size();
		}

		double average() {
			double sum = 0;
			for (JsonNode v : meta.path("votes"))
				sum += v.asDouble();
			return votes() == 0 ? 0 : sum / votes();
		}
	}

	private static final String XML = "text/xml; charset=utf-8", TEXT = "text/plain; charset=utf-8",
			JSON = "application/json; charset=utf-8", PNG = "image/png";

	private final ObjectMapper json = new ObjectMapper();
	private final File data;
	private final Map<String, ObjectNode> users = new java.util.concurrent.ConcurrentHashMap<String, ObjectNode>();
	private final Map<Integer, Trail> trails = new TreeMap<Integer, Trail>();
	private final int maxRadius;
	private final JsonNode places, maptypes, categories;
	private final ArrayNode qrcodes;
	private final PlacesServices placesServices;
	private final NetworkDatabase networks;
	private final ObjectNode availability;
	private final List<ObjectNode> transactions = new ArrayList<ObjectNode>();
	private final Map<String, Integer> media = new HashMap<String, Integer>();
	/** What clients reported (issues, area download and tile count statistics), kept for inspection. */
	final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	/** The trails sent by users. */
	final List<Map<String, String>> uploads = new ArrayList<Map<String, String>>();

	Backend(File data) throws Exception {
		this.data = data;
		for (JsonNode u : read("users.json").path("users"))
			users.put(u.path("username").asText(), (ObjectNode) u);
		JsonNode t = read("trails.json");
		maxRadius = t.path("maxRadius").asInt();
		Iterator<Map.Entry<String, JsonNode>> it = t.path("trails").fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> e = it.next();
			Trail trail = loadTrail(Integer.parseInt(e.getKey()), (ObjectNode) e.getValue());
			trails.put(trail.id, trail);
		}
		places = read("places.json").path("places");
		placesServices = new PlacesServices(json, places);
		networks = new NetworkDatabase(read("networks.json"), StandInServer.outDir());
		maptypes = read("maptypes.json").path("maptypes");
		qrcodes = (ArrayNode) read("qrcodes.json").path("qrcodes");
		categories = read("categories.json").path("categories");
		availability = (ObjectNode) read("availability.json");
	}

	private JsonNode read(String name) throws Exception {
		return json.readTree(new File(data, name));
	}

	private Trail loadTrail(int id, ObjectNode meta) throws Exception {
		Trail t = new Trail();
		t.id = id;
		t.meta = meta;
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		t.gpx = f.newDocumentBuilder().parse(new File(data, "trails/" + id + ".gpx"));
		Element metadata = first(t.gpx.getDocumentElement(), "metadata");
		for (Node n = metadata.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			if (e.getLocalName().equals("name"))
				t.names.put(e.getAttributeNS(XMLConstants.XML_NS_URI, "lang"), e.getTextContent().trim());
			else if (e.getLocalName().equals("desc"))
				t.desc = e.getTextContent().trim();
			else if (e.getLocalName().equals("author"))
				t.author = e.getTextContent().trim();
			else if (e.getLocalName().equals("time"))
				t.time = Date.from(java.time.OffsetDateTime.parse(e.getTextContent().trim()).toInstant());
		}
		NodeList pts = t.gpx.getElementsByTagNameNS("*", "trkpt");
		for (int i = 0; i < pts.getLength(); i++) {
			Element p = (Element) pts.item(i);
			Element ele = first(p, "ele");
			double[] pt = { Double.parseDouble(p.getAttribute("lat")), Double.parseDouble(p.getAttribute("lon")),
					ele == null ? 0 : Double.parseDouble(ele.getTextContent().trim()) };
			if (!t.points.isEmpty()) {
				double[] prev = t.points.get(t.points.size() - 1);
				t.distance += distance(prev[0], prev[1], pt[0], pt[1]);
				t.gain += Math.max(0, pt[2] - prev[2]);
				t.loss += Math.max(0, prev[2] - pt[2]);
			}
			t.minEle = Math.min(t.minEle, (int) pt[2]);
			t.maxEle = Math.max(t.maxEle, (int) pt[2]);
			t.points.add(pt);
		}
		return t;
	}

	private static Element first(Element parent, String localName) {
		NodeList l = parent.getElementsByTagNameNS("*", localName);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	/** Metres between two points (haversine). */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	Response handle(Request r) throws Exception {
		String p = r.path, lp = p.toLowerCase(Locale.ROOT);
		Response placesService = placesServices.handle(r);
		if (placesService != null)
			return placesService;
		Response network = networks.handle(r);
		if (network != null)
			return network;
		if (lp.startsWith("/fenvelinws/")) {
			switch (lp.substring(12)) {
			case "searchtrails.ashx": return searchTrails(r);
			case "downloadtrack.ashx": return downloadTrack(r);
			case "checkuser.ashx": return text(checkUser(r));
			case "register.ashx": return text(register(r));
			case "mapssubscriptionsws.ashx": return mapsSubscriptions(r);
			case "mapsaccess.ashx":
				if (r.p("action").equals("getServer"))
					return text("https://" + r.host + "/MapsWS/MapsAccess.ashx");
				return status(400, "Unknown action");
			case "areadownloadstatsws.ashx": return report(r, "addDownload");
			case "traildetails.ashx": return trailModifDate(r);
			case "downloadmedia.ashx": return balise(r);
			case "uploadtrail.ashx": return uploadTrail(r);
			}
		}
		// The maps service (delivered by MapsAccess getServer) gives tokens and tiles to subscribers
		// only, and no maps subscription is ever granted here.
		if (lp.equals("/mapsws/mapsaccess.ashx"))
			return status(403, "-1 No subscription");
		if (p.startsWith("/SityAPI/"))
			return sityApi(r, p.substring(8));
		if (p.startsWith("/incidents/"))
			return incidents(r, p.substring(10));
		if (p.equals("/standin/availability") && r.method.equals("POST") && r.p("state").matches("none|optional|mandatory")) {
			availability.put("state", r.p("state"));
			return text("OK");
		}
		if (p.equals("/standin/qrcodes") && r.method.equals("POST"))
			return addQrCode(r.p("serial"), toInt(r.p("trail")), toInt(r.p("uses")));
		if (p.equals("/help_android/files.txt"))
			return text(helpFiles());
		if (p.matches("/tours/minimap-\\d+\\.png"))
			return minimap(trails.get(Integer.parseInt(p.replaceAll("\\D", ""))));
		if (p.equals("/FenvelinTrails/ProfileServlet"))
			return profile(trails.get(toInt(r.p("trailid"))), toInt(r.p("width")), toInt(r.p("height")));
		if (p.startsWith("/tours/RatingInfo")) {
			Trail t = trails.get(toInt(r.p("trail_id")));
			return t == null ? status(404, "") : text(t.votes() + ";" + String.format(Locale.ROOT, "%.1f", t.average()));
		}
		if (p.startsWith("/tours/CheckUser")) {
			if (!users.containsKey(r.p("user")))
				return status(404, "");
			ObjectNode o = json.createObjectNode();
			o.putObject("reponse").put("avatar_url", "https://" + r.host + "/avatars/" + r.p("user") + ".png");
			return json(o);
		}
		if (p.equals("/tours/vote.html"))
			return vote(r);
		if (p.startsWith("/tours/TrailMedias"))
			return pictures(r);
		if (p.matches("/avatars/[^/]+\\.png"))
			return avatar(p.substring(9, p.length() - 4));
		if (p.matches("/getmap_topo/[^/]+/\\d+/\\d+/\\d+\\.png")) {
			String[] s = p.replace(".png", "").split("/");
			return tile(toInt(s[3]), toInt(s[4]), toInt(s[5]));
		}
		if (p.startsWith("/dtm/"))
			return ElevationFiles.handle(p);
		// Help files (static_url) and the web pages the settings point at.
		return staticFile(p.equals("/") ? "/index.html" : p);
	}

	// ---------------------------------------------------------------- FenvelinWS

	private boolean validUser(String username, String password) {
		ObjectNode u = users.get(username);
		return u != null && u.path("password").asText().equals(password);
	}

	/** Users logged in on the vote page, by session cookie. */
	private final Map<String, String> sessions = new java.util.concurrent.ConcurrentHashMap<String, String>();

	/**
	 * The vote page: a login (GET with login and password) opens a session and shows the rating form;
	 * a vote (POST in that session) is added to the trail's votes.
	 */
	private Response vote(Request r) {
		String session = r.cookie == null ? "" : r.cookie.replaceAll(".*\\bsession=([^;]*).*", "$1");
		if (r.method.equals("GET") && validUser(r.p("login"), r.p("password"))) {
			session = java.util.UUID.randomUUID().toString();
			sessions.put(session, r.p("login"));
		}
		if (!sessions.containsKey(session))
			return html(null, "<form method=\"get\"><input name=\"login\"><input name=\"password\" type=\"password\"></form>");
		Trail t = trails.get(toInt(r.p("idrando")));
		int rate = toInt(r.p("rate"));
		if (r.method.equals("POST") && t != null && rate >= 1 && rate <= 5) {
			synchronized (t) {
				t.meta.withArray("votes").add(rate);
				t.meta.withArray("comments").addObject().put("user", sessions.get(session)).put("text", r.p("commentaire"));
			}
			return html(session, "<p>Merci !</p>");
		}
		StringBuilder form = new StringBuilder("<form method=\"post\"><select name=\"rate\">");
		for (int i = 1; i <= 5; i++)
			form.append("<option value=\"").append(i).append("\">").append(i).append("</option>");
		return html(session, form.append("</select><textarea name=\"commentaire\"></textarea></form>").toString());
	}

	private static Response html(String session, String body) {
		Response res = new Response(200, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
		if (session != null)
			res.setCookie = "session=" + session + "; Path=/tours";
		return res;
	}

	private Response searchTrails(Request r) {
		List<Trail> list = new ArrayList<Trail>();
		if (!r.p("byId").isEmpty()) {
			Trail t = trails.get(toInt(r.p("byId")));
			if (t != null && !t.visibility().equals("private"))
				list.add(t);
		} else if (!r.p("Radius").isEmpty()) {
			double radius = Double.parseDouble(r.p("Radius"));
			if (radius > maxRadius)
				return text("Database error : Ressources internes du processeur de requêtes insuffisantes. Réessayez plus tard.\n");
			double lat = Double.parseDouble(r.p("Lat")), lng = Double.parseDouble(r.p("Lng"));
			boolean demo = r.p("demodata").equals("true");
			for (Trail t : trails.values()) {
				double[] s = t.points.get(0);
				boolean near = distance(lat, lng, s[0], s[1]) <= radius;
				// Demo trails are shown wherever the user is when demo content is asked for.
				if (!t.visibility().equals("private") && (near || (demo && t.meta.path("demo").asBoolean())))
					list.add(t);
			}
		} else {
			String user = r.p("Username");
			boolean owner = validUser(user, r.p("Password"));
			for (Trail t : trails.values()) {
				if (!t.username().equals(user))
					continue;
				if (r.p("paid").equals("true") ? t.visibility().equals("paid")
						: r.p("public").equals("true") ? t.visibility().equals("public") : owner)
					list.add(t);
			}
		}
		String lang = r.p("Lang");
		SimpleDateFormat day = utc("yyyy-MM-dd");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<trails>\n");
		for (Trail t : list) {
			double[] s = t.points.get(0);
			sb.append(" <trail id=\"").append(t.id).append("\">");
			sb.append("<start lat=\"").append(s[0]).append("\" lon=\"").append(s[1]).append("\"/>");
			el(sb, "name", t.name(lang));
			el(sb, "title", t.desc);
			el(sb, "difficulty", t.meta.path("difficulty").asText());
			if (t.votes() > 0)
				el(sb, "rating", String.valueOf(Math.round(t.average())));
			el(sb, "distance", String.valueOf(t.distance));
			el(sb, "uphill", String.valueOf(t.gain));
			el(sb, "downhill", String.valueOf(t.loss));
			el(sb, "activity", t.meta.path("activity").asText());
			el(sb, "owner", t.author);
			el(sb, "username", t.username());
			el(sb, "created", day.format(t.time));
			el(sb, "tps", t.meta.path("duration").asText());
			sb.append("</trail>\n");
		}
		return new Response(200, XML, sb.append("</trails>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void el(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Public trails go to anyone, private ones to their owner, paid ones to their owner or with a
	 * QR transaction of that trail. The GPX gets the trail summary in its trk extensions.
	 */
	private Response downloadTrack(Request r) throws Exception {
		Trail t = trails.get(toInt(r.p("TrailID")));
		if (t == null)
			return status(404, "-1 Unknown trail");
		boolean owner = t.username().equals(r.p("Username")) && validUser(r.p("Username"), r.p("Password"));
		ObjectNode tr = transaction(toInt(r.p("id_transaction")));
		boolean allowed = t.visibility().equals("public") || owner
				|| (t.visibility().equals("paid") && tr != null && tr.path("trail").asInt() == t.id);
		if (!allowed)
			return status(403, "-1 Access denied");
		Document doc = (Document) t.gpx.cloneNode(true);
		Element trk = first(doc.getDocumentElement(), "trk");
		String ns = doc.getDocumentElement().getNamespaceURI();
		Element ext = doc.createElementNS(ns, "extensions");
		String[][] values = { { "activity", t.meta.path("activity").asText() }, { "distance", String.valueOf(t.distance) },
				{ "duration", t.meta.path("duration").asText() }, { "thg", String.valueOf(t.gain) }, { "thl", String.valueOf(t.loss) } };
		for (String[] v : values) {
			Element e = doc.createElementNS(ns, v[0]);
			e.setTextContent(v[1]);
			ext.appendChild(e);
		}
		trk.insertBefore(ext, first(trk, "trkseg"));
		StringWriter w = new StringWriter();
		javax.xml.transform.Transformer tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		tf.transform(new DOMSource(doc), new StreamResult(w));
		return new Response(200, XML, w.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A user whose account lists devices may log in from those devices only. */
	private String checkUser(Request r) {
		if (r.p("Username").isEmpty() || r.p("Password").isEmpty())
			return "-3 missing parameter";
		if (!validUser(r.p("Username"), r.p("Password")))
			return "-1 Unknown member";
		JsonNode devices = users.get(r.p("Username")).path("devices");
		for (JsonNode d : devices)
			if (d.asText().equals(r.p("DeviceId")))
				return "OK";
		return devices.size() == 0 ? "OK" : "-2 Unknown device";
	}

	/** A trail recorded on the phone, sent by a known user as multipart part "file": kept, answered OK. */
	private synchronized Response uploadTrail(Request r) {
		if (!validUser(r.p("Username"), r.p("Password")))
			return text("-1 Unknown member");
		int size = multipartFileSize(r, "file");
		if (size <= 0 || r.p("Name").isEmpty())
			return text("-3 missing parameter");
		Map<String, String> upload = new LinkedHashMap<String, String>(r.params);
		upload.put("size", String.valueOf(size));
		uploads.add(upload);
		return text("OK");
	}

	/** With an email, creates the account; without one, adds the device to an existing account. */
	private synchronized String register(Request r) {
		String user = r.p("Username");
		if (user.isEmpty() || r.p("Password").isEmpty())
			return "-3 missing parameter";
		ObjectNode u = users.get(user);
		if (r.params.containsKey("email")) {
			if (u != null)
				return "-4 This username is already used";
			if (!r.p("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return "-5 Invalid email address";
			u = json.createObjectNode().put("username", user).put("password", r.p("Password")).put("email", r.p("email"));
			u.putArray("devices");
			users.put(user, u);
		} else if (!validUser(user, r.p("Password"))) {
			return "-1 Unknown member";
		}
		String device = r.p("DeviceId");
		if (!device.isEmpty() && !device.equals("null"))
			((ArrayNode) u.path("devices")).add(device);
		return "OK";
	}

	/** The server is ready, but no maps subscription is ever granted or activated. */
	private Response mapsSubscriptions(Request r) {
		switch (r.p("action")) {
		case "checkServerStatus": return text("Ready");
		case "checkSubscriptionValidity": return text("-1 No subscription");
		case "activateSubscription": return text("Activation refused");
		case "updateTilesCountStats": return report(r, "updateTilesCountStats");
		}
		return status(400, "Unknown action");
	}

	private synchronized Response report(Request r, String action) {
		if (!r.p("action").equals(action))
			return status(400, "Unknown action");
		reports.add(new LinkedHashMap<String, String>(r.params));
		return text("OK");
	}

	private Response trailModifDate(Request r) {
		Trail t = trails.get(toInt(r.p("TrailID")));
		if (t == null || !r.p("action").equals("getModifDate"))
			return status(404, "");
		return text(utc("dd/MM/yyyy HH:mm").format(t.time));
	}

	// ---------------------------------------------------------------- Sity REST API

	private Response sityApi(Request r, String p) throws Exception {
		String[] s = p.substring(1).split("/");
		if (s[0].equals("places") && s.length == 1) {
			ArrayNode out = json.createArrayNode();
			double lat = Double.parseDouble(r.p("lat")), lng = Double.parseDouble(r.p("lng")), radius = Double.parseDouble(r.p("radius"));
			for (JsonNode pl : places) {
				boolean typeOk = r.p("type").isEmpty() || pl.path("idPlaceType").path("aliasPlaceType").asText().equals(r.p("type"));
				if (typeOk && distance(lat, lng, pl.path("latitude").asDouble(), pl.path("longitude").asDouble()) <= radius)
					out.add(pl);
			}
			ObjectNode o = json.createObjectNode();
			o.set("places", out);
			return json(o);
		}
		if (s[0].equals("places")) {
			for (JsonNode pl : places)
				if (pl.path("idPlace").asText().equals(s[1]))
					return json(pl);
			return status(404, "");
		}
		if (s[0].equals("trails") && s.length == 2 && s[1].equals("filter"))
			return filterTrails(r);
		if (s[0].equals("trails") && s.length == 2) {
			Trail t = trails.get(toInt(s[1]));
			return t == null ? status(404, "") : json(details(t, r.p("lang")));
		}
		if (s[0].equals("maptypes") && s.length == 2) {
			for (JsonNode m : maptypes)
				if (m.path("mapName").asText().equals(s[1])) {
					ObjectNode o = m.deepCopy();
					o.put("mapUrl", m.path("mapUrl").asText().replace("{host}", r.host));
					return json(o);
				}
			return status(404, "");
		}
		if (s[0].equals("availability"))
			return json(availability);
		if (s[0].equals("qrcodes") && s.length == 3 && s[2].equals("timesleft")) {
			JsonNode qr = qrcode(s[1], toInt(r.p("trail")));
			return qr == null ? status(404, "") : text(String.valueOf(timesLeft(qr)));
		}
		if (s[0].equals("transactions"))
			return transactions(r, s);
		return status(404, "");
	}

	private ObjectNode details(Trail t, String lang) {
		double[] start = t.points.get(0);
		ObjectNode rando = json.createObjectNode().put("id", t.id).put("user", t.username()).put("auteur", t.author)
				.put("statut", t.visibility().equals("private") ? 1 : 3).put("difficulte", t.meta.path("difficulty").asInt())
				.put("longueur", t.distance).put("distancereel", t.distance).put("duree", t.meta.path("duration").asInt())
				.put("denivelepositif", t.gain).put("denivelenegatif", t.loss).put("activite", t.meta.path("activity").asInt())
				.put("etoiles", Math.round(t.average())).put("altitudemax", t.maxEle).put("altitudemin", t.minEle)
				.put("balise", t.meta.path("balise").asInt()).put("latitude", start[0]).put("longitude", start[1]);
		ObjectNode o = json.createObjectNode();
		o.set("trailDetails", rando);
		if (t.meta.path("sit").isObject()) {
			ObjectNode sit = t.meta.path("sit").deepCopy();
			sit.put("placeNameFr", t.name("fr")).put("placeNameEn", t.name("en")).put("placeNameNl", t.name("nl"))
					.put("placeNameDe", t.name("de")).put("placeDescFr", t.desc).put("latitude", start[0]).put("longitude", start[1]);
			o.set("sitData", sit);
		} else {
			o.putNull("sitData");
		}
		return o;
	}

	/**
	 * Keeps the given ids (at most limit) whose trail has every criterion of the query: "on", "1"
	 * or "true" asks for a set criterion, any other value for that value.
	 */
	private Response filterTrails(Request r) {
		ArrayNode out = json.createArrayNode();
		int limit = r.p("limit").isEmpty() ? Integer.MAX_VALUE : toInt(r.p("limit"));
		for (String id : r.p("ids").split(",")) {
			Trail t = trails.get(toInt(id));
			if (t == null || out.size() >= limit)
				continue;
			boolean all = true;
			for (Map.Entry<String, String> q : r.params.entrySet())
				if (!q.getKey().matches("ids|limit|local|lang") && !hasCriterion(t, q.getKey(), q.getValue()))
					all = false;
			if (all)
				out.add(t.id);
		}
		return json(out);
	}

	private static boolean hasCriterion(Trail t, String alias, String value) {
		for (JsonNode c : t.meta.path("sit").path("criteriaPlacesCollection")) {
			if (!c.path("criteria").path("aliasCriteria").asText().equals(alias))
				continue;
			if (value.matches("on|1|true"))
				return c.path("valueNumeric").asDouble() != 0 || !c.path("valueString").asText().isEmpty();
			return value.equalsIgnoreCase(c.path("valueString").asText()) || value.equals(c.path("valueNumeric").asText());
		}
		return false;
	}

	/** A voucher added by a test: serial for trail, good for uses transactions. */
	private synchronized Response addQrCode(String serial, int trail, int uses) {
		qrcodes.addObject().put("serial", serial).put("trail", trail).put("uses", uses);
		return text("OK");
	}

	private synchronized JsonNode qrcode(String serial, int trail) {
		for (JsonNode q : qrcodes)
			if (q.path("serial").asText().equals(serial) && q.path("trail").asInt() == trail)
				return q;
		return null;
	}

	/** Uses of a QR code minus the transactions already opened with it. */
	private synchronized int timesLeft(JsonNode qr) {
		int used = 0;
		for (ObjectNode tr : transactions)
			if (tr.path("serial").asText().equals(qr.path("serial").asText()))
				used++;
		return Math.max(0, qr.path("uses").asInt() - used);
	}

	private synchronized ObjectNode transaction(int id) {
		for (ObjectNode tr : transactions)
			if (tr.path("idTransactionScan").asInt() == id)
				return tr;
		return null;
	}

	private synchronized Response transactions(Request r, String[] s) {
		if (s.length == 1 && r.method.equals("GET")) {
			// The caller's transaction for the trail, known by its device or its user name.
			for (ObjectNode tr : transactions)
				if (tr.path("trail").asInt() == toInt(r.p("trail")) && ((!r.p("device").isEmpty() && tr.path("device").asText().equals(r.p("device")))
						|| (!r.p("username").isEmpty() && tr.path("username").asText().equals(r.p("username")))))
					return json(json.createObjectNode().put("idTransactionScan", tr.path("idTransactionScan").asInt())
							.put("dateScan", tr.path("date").asLong()).put("deviceScan", tr.path("device").asText())
							.put("statusTransactionScan", tr.path("status").asText()));
			return status(200, "");
		}
		if (s.length == 1) {
			JsonNode qr = qrcode(r.p("serial"), toInt(r.p("trail")));
			if (qr == null)
				return status(404, "-1 Unknown QR code");
			if (timesLeft(qr) == 0)
				return status(403, "-2 QR code already used");
			ObjectNode tr = json.createObjectNode().put("idTransactionScan", transactions.size() + 1).put("serial", r.p("serial"))
					.put("trail", toInt(r.p("trail"))).put("device", r.p("device")).put("username", r.p("username"))
					.put("status", "initiated").put("date", System.currentTimeMillis());
			transactions.add(tr);
			return text(tr.path("idTransactionScan").asText());
		}
		ObjectNode tr = transaction(toInt(s[1]));
		if (s.length != 3 || !s[2].equals("complete") || tr == null || tr.path("trail").asInt() != toInt(r.p("trail")))
			return status(404, "");
		tr.put("status", "completed");
		return text("OK");
	}

	// ---------------------------------------------------------------- incidents service

	private synchronized Response incidents(Request r, String p) {
		if (p.equals("/categories")) {
			ObjectNode o = json.createObjectNode();
			o.putObject("data").set("categories", categories);
			return json(o);
		}
		if (p.equals("/media")) {
			int size = multipartFileSize(r, "userfile");
			if (size <= 0)
				return json(json.createObjectNode().put("status", "error").put("stacktrace", "no userfile part"));
			String token = "media-" + (media.size() + 1);
			media.put(token, size);
			ObjectNode o = json.createObjectNode().put("status", "ok");
			o.putObject("data").put("token", token);
			return json(o);
		}
		if (p.equals("/issue")) {
			String error = null;
			boolean knownType = false;
			for (JsonNode c : categories)
				knownType |= c.path("tracker_id").asText().equals(r.p("issueType"));
			if (!knownType)
				error = "unknown issueType " + r.p("issueType");
			else if (r.p("issueName").isEmpty())
				error = "issueName missing";
			for (Map.Entry<String, String> e : r.params.entrySet())
				if (e.getKey().startsWith("attachmentID") && !media.containsKey(e.getValue()))
					error = "unknown attachment " + e.getValue();
			if (error != null)
				return json(json.createObjectNode().put("status", "error").put("stacktrace", error));
			reports.add(new LinkedHashMap<String, String>(r.params));
			return json(json.createObjectNode().put("status", "ok"));
		}
		return status(404, "");
	}

	/** Size of the named file part of a multipart body, or -1. */
	private static int multipartFileSize(Request r, String part) {
		if (r.contentType == null || !r.contentType.contains("boundary="))
			return -1;
		String boundary = "--" + r.contentType.substring(r.contentType.indexOf("boundary=") + 9).replace("\"", "");
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		int at = body.indexOf("name=\"" + part + "\"");
		if (at < 0)
			return -1;
		int start = body.indexOf("\r\n\r\n", at) + 4;
		int end = body.indexOf("\r\n" + boundary, start);
		return start < 4 || end < 0 ? -1 : end - start;
	}

	// ---------------------------------------------------------------- static files and pictures

	private String helpFiles() {
		StringBuilder sb = new StringBuilder();
		File[] files = new File(data, "static/help_android").listFiles();
		java.util.Arrays.sort(files);
		for (File f : files)
			if (!f.getName().equals("version.txt"))
				sb.append(sb.length() > 0 ? ";" : "").append(f.getName());
		return sb.toString();
	}

	private Response staticFile(String p) throws Exception {
		File root = new File(data, "static").getCanonicalFile();
		File f = new File(root, p).getCanonicalFile();
		if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile())
			return status(404, "");
		String type = f.getName().endsWith(".html") ? "text/html; charset=utf-8" : TEXT;
		return new Response(200, type, Files.readAllBytes(f.toPath()));
	}

	private Response pictures(Request r) {
		Trail t = trails.get(toInt(r.p("id")));
		if (t == null)
			return status(404, "");
		JsonNode photos = t.meta.path("photos");
		if (r.p("action").equals("getPicturesURL")) {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= photos.size(); i++)
				sb.append("<image>").append(escape("https://" + r.host + "/tours/TrailMedias/?action=getPicture&id=" + t.id + "&n=" + i)).append("</image>");
			return photos.size() == 0 ? status(200, "") : new Response(200, XML, ("<images>" + sb + "</images>").getBytes(StandardCharsets.UTF_8));
		}
		int n = toInt(r.p("n"));
		if (!r.p("action").equals("getPicture") || n < 1 || n > photos.size())
			return status(404, "");
		final Color c = Color.decode(photos.get(n - 1).asText());
		final int w = r.p("size").isEmpty() ? 640 : Math.max(16, toInt(r.p("size"))), h = w * 3 / 4;
		return png(w, h, g -> {
			g.setColor(c.brighter());
			g.fillRect(0, 0, w, h / 2);
			g.setColor(c);
			g.fillPolygon(new int[] { 0, w / 3, w * 2 / 3, w, w, 0 }, new int[] { h, h / 3, h * 2 / 3, h / 2, h, h }, 6);
		});
	}

	private Response minimap(Trail t) {
		if (t == null)
			return status(404, "");
		final double[] box = { 90, 180, -90, -180 };
		for (double[] p : t.points) {
			box[0] = Math.min(box[0], p[0]); box[1] = Math.min(box[1], p[1]);
			box[2] = Math.max(box[2], p[0]); box[3] = Math.max(box[3], p[1]);
		}
		final Trail tr = t;
		return png(300, 300, g -> {
			g.setColor(new Color(0xdfe8d0));
			g.fillRect(0, 0, 300, 300);
			Path2D path = new Path2D.Double();
			for (double[] p : tr.points) {
				double x = 20 + 260 * (p[1] - box[1]) / Math.max(1e-9, box[3] - box[1]);
				double y = 280 - 260 * (p[0] - box[0]) / Math.max(1e-9, box[2] - box[0]);
				if (path.getCurrentPoint() == null) path.moveTo(x, y); else path.lineTo(x, y);
			}
			g.setColor(Color.RED);
			g.setStroke(new BasicStroke(3));
			g.draw(path);
		});
	}

	private Response profile(final Trail t, int w, int h) {
		if (t == null || w <= 0 || h <= 0)
			return status(404, "");
		final int W = w, H = h;
		return png(w, h, g -> {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, W, H);
			Path2D path = new Path2D.Double();
			path.moveTo(0, H);
			double along = 0;
			for (int i = 0; i < t.points.size(); i++) {
				double[] p = t.points.get(i);
				if (i > 0)
					along += distance(t.points.get(i - 1)[0], t.points.get(i - 1)[1], p[0], p[1]);
				path.lineTo(W * along / Math.max(1, t.distance), H - 10 - (H - 20) * (p[2] - t.minEle) / Math.max(1, t.maxEle - t.minEle));
			}
			path.lineTo(W, H);
			path.closePath();
			g.setColor(new Color(0x6a8f3c));
			g.fill(path);
		});
	}

	private Response balise(Request r) {
		Trail t = trails.get(toInt(r.p("TrailID")));
		final int b = t == null ? 0 : t.meta.path("balise").asInt();
		if (b == 0 || !r.p("Media").equals("balise.png"))
			return status(404, "");
		return png(64, 64, g -> {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 64, 64);
			g.setColor(Color.getHSBColor(b / 10f, 0.8f, 0.9f));
			g.fillRect(8, 20, 48, 24);
		});
	}

	private Response avatar(String user) {
		if (!users.containsKey(user))
			return status(404, "");
		final Color c = Color.getHSBColor((user.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
		return png(64, 64, g -> {
			g.setColor(c);
			g.fillOval(0, 0, 64, 64);
		});
	}

	/** A web-mercator tile showing the trails that cross it over a plain background. */
	private Response tile(final int z, final int x, final int y) {
		return png(256, 256, g -> {
			g.setColor(new Color(0xf2efe9));
			g.fillRect(0, 0, 256, 256);
			g.setColor(new Color(0xd0ccc0));
			g.drawRect(0, 0, 255, 255);
			g.setColor(Color.RED);
			g.setStroke(new BasicStroke(3));
			double n = 256 * Math.pow(2, z);
			for (Trail t : trails.values()) {
				Path2D path = new Path2D.Double();
				for (double[] p : t.points) {
					double px = (p[1] + 180) / 360 * n - x * 256;
					double lat = Math.toRadians(p[0]);
					double py = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n - y * 256;
					if (path.getCurrentPoint() == null) path.moveTo(px, py); else path.lineTo(px, py);
				}
				g.draw(path);
			}
		});
	}

	private static Response png(int w, int h, Consumer<Graphics2D> painter) {
		try {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			painter.accept(g);
			g.dispose();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(img, "png", bos);
			return new Response(200, PNG, bos.toByteArray());
		} catch (Exception e) {
			return status(500, e.toString());
		}
	}

	// ---------------------------------------------------------------- helpers

	private static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static Response text(String s) {
		return new Response(200, TEXT, s.getBytes(StandardCharsets.UTF_8));
	}

	private static Response status(int status, String s) {
		return new Response(status, TEXT, s.getBytes(StandardCharsets.UTF_8));
	}

	private Response json(JsonNode node) {
		try {
			return new Response(200, JSON, json.writeValueAsBytes(node));
		} catch (Exception e) {
			return status(500, e.toString());
		}
	}
}
