// Stand-in for the two hosts of the map's network layer (see StandInServer): the content versions
// (www.tourdata.example/tours/ContextInfo) and the vector database (files.example/databases/<name>.sqlite),
// a SpatiaLite database built at the first request, through the stand-in of jsqlite, from the plain data file
// stubs/data/networks.json: the lines and junctions of each network table ("context") with their R*Tree
// indexes, and the styles that draw them.
package com.sity.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

class NetworkDatabase {

	private final JsonNode data;
	private final File dir;
	private byte[] database;

	NetworkDatabase(JsonNode data, File dir) {
		this.data = data;
		this.dir = dir;
	}

	/** The answer when the request is for these hosts, else null. */
	Backend.Response handle(Backend.Request r) throws Exception {
		String name = data.path("database").asText();
		if (r.path.startsWith("/tours/ContextInfo") && r.p("action").matches("getContentVersion|getDBVersion")) {
			if (!r.p("context").equals(name))
				return new Backend.Response(404, "text/plain", new byte[0]);
			return new Backend.Response(200, "text/plain", data.path("version").asText().getBytes(StandardCharsets.UTF_8));
		}
		if (r.path.equals("/databases/" + name + ".sqlite"))
			return new Backend.Response(200, "application/x-sqlite3", database(name));
		return null;
	}

	private synchronized byte[] database(String name) throws Exception {
		if (database == null) {
			File f = new File(dir, name + ".sqlite");
			f.delete();
			Class.forName("jsqlite.JDBCDriver");
			try (Connection c = DriverManager.getConnection("jdbc:jsqlite:" + f.getPath()); Statement s = c.createStatement()) {
				s.executeUpdate("CREATE TABLE network_styles (context TEXT, type INTEGER, kind TEXT, fill_color TEXT, outline_color TEXT)");
				PreparedStatement style = c.prepareStatement("INSERT INTO network_styles VALUES (?, ?, ?, ?, ?)");
				for (JsonNode n : data.path("styles")) {
					style.setString(1, n.path("context").asText());
					style.setInt(2, n.path("type").asInt());
					style.setString(3, n.path("kind").asText());
					style.setString(4, n.path("fill_color").asText());
					style.setString(5, n.path("outline_color").asText());
					style.executeUpdate();
				}
				s.executeUpdate("CREATE TABLE export_lines (geoid INTEGER PRIMARY KEY, context TEXT, type INTEGER, title TEXT, num TEXT, Geometry BLOB)");
				s.executeUpdate("CREATE TABLE export_points (geoid INTEGER PRIMARY KEY, context TEXT, type INTEGER, title TEXT, num TEXT, Geometry BLOB)");
				for (String table : new String[] { "export_lines", "export_points" }) {
					// a spatial index as SpatiaLite makes it: an R*Tree of each row's bounding box
					s.executeUpdate("CREATE VIRTUAL TABLE idx_" + table + "_Geometry USING rtree(pkid, xmin, xmax, ymin, ymax)");
					PreparedStatement row = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?, ?, ?, ?, GeomFromText(?, 4326))");
					PreparedStatement index = c.prepareStatement("INSERT INTO idx_" + table + "_Geometry VALUES (?, ?, ?, ?, ?)");
					for (JsonNode n : data.path(table.substring(7))) {
						row.setLong(1, n.path("geoid").asLong());
						row.setString(2, n.path("context").asText());
						row.setInt(3, n.path("type").asInt());
						row.setString(4, n.path("title").asText());
						row.setString(5, n.path("num").asText(null));
						row.setString(6, n.path("wkt").asText());
						row.executeUpdate();
						Envelope e = new WKTReader().read(n.path("wkt").asText()).getEnvelopeInternal();
						index.setLong(1, n.path("geoid").asLong());
						index.setDouble(2, e.getMinX());
						index.setDouble(3, e.getMaxX());
						index.setDouble(4, e.getMinY());
						index.setDouble(5, e.getMaxY());
						index.executeUpdate();
					}
				}
			}
			database = Files.readAllBytes(f.toPath());
		}
		return database;
	}
}
