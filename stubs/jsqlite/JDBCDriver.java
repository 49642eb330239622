// Stand-in for jsqlite's JDBC driver (SQLite with SpatiaLite, which no registry serves for a JVM), written
// from the app's calls (SQLiteConn, CyclingConnector): opens "jdbc:jsqlite:<file>" with the SQLite JDBC driver
// and adds the SpatiaLite SQL the network layer uses. Geometries are kept in SpatiaLite's blob format;
// GeomFromText, Intersection, ST_Multi and AsBinary work on them with JTS; the R*Tree search
// "pkid MATCH RTreeIntersects(xmin, ymin, xmax, ymax)" on a spatial index (an SQLite rtree of columns
// pkid, xmin, xmax, ymin, ymax) is asked as the same box overlap on those columns.
package jsqlite;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ByteOrderValues;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;
import com.vividsolutions.jts.io.WKTReader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import org.sqlite.Function;

public class JDBCDriver implements Driver {

	private static final String PREFIX = "jdbc:jsqlite:";
	/** SQLite's type code of a blob value */
	private static final int SQLITE_BLOB = 4;

	static {
		try {
			DriverManager.registerDriver(new JDBCDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		final Connection c = org.sqlite.JDBC.createConnection("jdbc:sqlite:" + url.substring(PREFIX.length()), info);
		// Only GeomFromText, Intersection, ST_Multi and AsBinary are registered, so any other
		// SpatiaLite SQL function fails on this connection as unknown, unlike a SpatiaLite-loaded
		// database, which provides hundreds of them.
		Function.create(c, "GeomFromText", new Spatial() {
			protected Geometry compute() throws Exception {
				return new WKTReader().read(value_text(0));
			}
		});
		Function.create(c, "Intersection", new Spatial() {
			protected Geometry compute() throws Exception {
				Geometry a = geometry(value_blob(0)), b = geometry(value_blob(1));
				return a == null || b == null ? null : a.intersection(b);
			}
		});
		Function.create(c, "ST_Multi", new Spatial() {
			protected Geometry compute() throws Exception {
				Geometry g = geometry(value_blob(0));
				if (g instanceof Point)
					return g.getFactory().createMultiPoint(new Point[] { (Point) g });
				if (g instanceof LineString)
					return g.getFactory().createMultiLineString(new LineString[] { (LineString) g });
				if (g instanceof Polygon)
					return g.getFactory().createMultiPolygon(new Polygon[] { (Polygon) g });
				return g;
			}
		});
		Function.create(c, "AsBinary", new Function() {
			protected void xFunc() throws SQLException {
				byte[] w = value_blob(0) == null ? null : wkb(value_blob(0));
				if (w == null)
					result();
				else
					result(w);
			}
		});
		// Only SQL passed to prepareStatement is rewritten; text given to createStatement or other
		// calls reaches SQLite unchanged and fails on RTreeIntersects, which SpatiaLite itself
		// resolves as an R*Tree query function.
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, m, args) -> {
			if (m.getName().equals("prepareStatement") && args != null && args[0] instanceof String)
				args[0] = ((String) args[0]).replaceAll("(?i)\\w+\\s+MATCH\\s+RTreeIntersects\\(([^,()]+),([^,()]+),([^,()]+),([^,()]+)\\)",
						"(xmin <= $3 AND xmax >= $1 AND ymin <= $4 AND ymax >= $2)");
			try {
				return m.invoke(c, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	/**
	 * A function giving a geometry as a blob, with the SRID of its text's second argument or of its
	 * first geometry; NULL for no or an empty geometry or for text that is no WKT, as SpatiaLite does.
	 */
	private abstract static class Spatial extends Function {
		protected abstract Geometry compute() throws Exception;

		protected void xFunc() throws SQLException {
			Geometry g;
			try {
				g = compute();
			} catch (com.vividsolutions.jts.io.ParseException e) {
				g = null;
			} catch (SQLException e) {
				throw e;
			} catch (Exception e) {
				throw new SQLException(e);
			}
			if (g == null || g.isEmpty())
				result();
			else
				result(blob(g, value_type(0) == SQLITE_BLOB ? srid(value_blob(0)) : args() > 1 ? value_int(1) : -1));
		}
	}

	// ---------------------------------------------------------------- SpatiaLite blob format

	/**
	 * A geometry as SpatiaLite keeps it: 0x00, the byte order (0x01 little-endian), SRID, MBR (min x,
	 * min y, max x, max y), 0x7C, then the WKB class type and body (XY) with each item of a collection
	 * marked 0x69 instead of its byte order, and 0xFE at the end.
	 */
	static byte[] blob(Geometry g, int srid) {
		// Coordinates are always written as XY, so any Z or M value is dropped, and mark only
		// walks 16-byte XY points; SpatiaLite blobs can also carry XYZ, XYM and XYZM geometries.
		byte[] w = new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(g);
		mark(w, 0, false, (byte) 0x69);
		com.vividsolutions.jts.geom.Envelope e = g.getEnvelopeInternal();
		ByteBuffer b = ByteBuffer.allocate(w.length + 39).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0).put((byte) 1).putInt(srid).putDouble(e.getMinX()).putDouble(e.getMinY()).putDouble(e.getMaxX()).putDouble(e.getMaxY());
		return b.put((byte) 0x7C).put(w, 1, w.length - 1).put((byte) 0xFE).array();
	}

	/** The WKB of a SpatiaLite blob, or null when it is none. */
	static byte[] wkb(byte[] blob) {
		if (blob.length < 44 || blob[0] != 0 || blob[38] != 0x7C || blob[blob.length - 1] != (byte) 0xFE)
			return null;
		byte[] w = new byte[blob.length - 38];
		w[0] = blob[1];
		System.arraycopy(blob, 39, w, 1, w.length - 1);
		mark(w, 0, false, blob[1]);
		return w;
	}

	static Geometry geometry(byte[] blob) throws SQLException {
		byte[] w = blob == null ? null : wkb(blob);
		try {
			return w == null ? null : new WKBReader().read(w);
		} catch (com.vividsolutions.jts.io.ParseException e) {
			throw new SQLException(e);
		}
	}

	static int srid(byte[] blob) {
		return ByteBuffer.wrap(blob, 2, 4).order(blob[1] == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getInt();
	}

	/**
	 * Walks the WKB geometry starting at the byte order byte at, sets the first byte of each item of a
	 * collection to marker, and returns the offset after the geometry.
	 */
	private static int mark(byte[] w, int at, boolean item, byte marker) {
		ByteBuffer b = ByteBuffer.wrap(w).order(w[0] == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		if (item)
			w[at] = marker;
		int type = b.getInt(at + 1), p = at + 5;
		switch (type) {
		case 1: return p + 16;
		case 2: return p + 4 + 16 * b.getInt(p);
		case 3:
			int rings = b.getInt(p);
			p += 4;
			for (int i = 0; i < rings; i++)
				p += 4 + 16 * b.getInt(p);
			return p;
		default:
			int n = b.getInt(p);
			p += 4;
			for (int i = 0; i < n; i++)
				p = mark(w, p, true, marker);
			return p;
		}
	}

	// ---------------------------------------------------------------- java.sql.Driver

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
