/*
 * Reads cycling-network geometries from a Spatialite database with SQL and turns them into
 * VectorLine and VectorPoint objects for a map. The query methods each start a new thread, decode
 * the first WKB column with JTS, and pass the resulting list, or the caught exception, to
 * sendMessage. sendMessage wraps the payload in a VectorialMapAnswer and pushes it through the
 * handler to warnListeners. Running statements are kept in a shared list so that cancel() can stop
 * them from another thread. An answer built with a listener goes to that listener alone; otherwise
 * it goes to every registered listener.
 */
package com.fenvelin.libs.db;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenvelin.libs.maps.Bounds;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.parser.GeoPointer;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKBReader;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;

public class CyclingConnector implements  IVectorialMapConnector {
	
	
	/**
	 * Pairs an answer's payload with the listener meant to get it; a null listener means every
	 * registered listener gets it.
	 */
	public static class VectorialMapAnswer {
		
		public IVectorialMapListener listener;
		public Object data;
		
		public VectorialMapAnswer(IVectorialMapListener l, Object d) {
			this.listener = l;
			this.data = d;
		}
		
	};

	
	/**
	 * Null when the SQLiteConn constructor threw; askDbIsValid reports that case as false.
	 */
	private SQLiteConn mDB;
	
	/**
	 * Each statement is added before executeQuery and removed after its rows are read, so cancel()
	 * reaches only queries still in progress.
	 */
	private final ArrayList<Statement> cancellableStatements = new ArrayList<Statement>();
	
	/**
	 * Receivers of any answer whose VectorialMapAnswer carries no listener of its own.
	 */
	private final ArrayList<IVectorialMapListener> listeners = new ArrayList<IVectorialMapListener>();

	
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds the
	 * connector, and that thread must have one. dispatchMessage runs handleMessage at once on the
	 * calling thread, so listeners are called on the worker thread that produced the answer.
	 */
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			VectorialMapAnswer vma = ((VectorialMapAnswer)msg.obj);
			warnListeners(msg.what, vma);	
		}
		
	};
	
	/**
	 * Any failure opening the database is printed and leaves mDB null instead of propagating.
	 */
	public CyclingConnector(String dbPath) {
		try {
			this.mDB = new SQLiteConn(dbPath);
		} 
		catch (Exception e) {
			e.printStackTrace();
			this.mDB = null;
		}

	}

	@Override
	public void addListener(IVectorialMapListener l) {
		this.listeners.add(l);
	}

	@Override
	public void removeListener(IVectorialMapListener l) {
		this.listeners.remove(l);
	}

	/**
	 * Casts data to VectorialMapAnswer, which both sendMessage methods build. Each callback
	 * receives the listener itself, the request code and the unwrapped payload. Depending on the
	 * request, that payload is a list of VectorObject, an Exception or a Boolean.
	 */
	@Override
	public void warnListeners(int code, Object data) {
		VectorialMapAnswer answer = (VectorialMapAnswer) data;
		if (answer.listener == null) {
			for (IVectorialMapListener ivml : this.listeners) {
				ivml.onVectorialMapAnswerReceived(ivml, code, answer.data);
			}
		} else
			answer.listener.onVectorialMapAnswerReceived(answer.listener, code, answer.data);
	}

	/**
	 * Loads up to 300 rows of fietstrajecten with no spatial filter and answers under
	 * REQUEST_ALL_OBJECTS.
	 */
	@Override
	public void askAllObjects() {
		
		Runnable r = new Runnable() {

			@Override
			public void run() {
				
				try {
					mDB.CreateConnection();
					
					// Column 1 holds the WKB, which the loop reads as geometry. The ID is read from
					// column 2.
					PreparedStatement pst = mDB.getConnection().prepareStatement("SELECT AsBinary(GEOMETRY), * FROM fietstrajecten LIMIT 300;");
					cancellableStatements.add(pst);
					
					ResultSet rs = pst.executeQuery();
					Log.d("Database", "Receiving result from SQL (" + rs.getFetchSize() + "), populating...");
					
					WKBReader reader = new WKBReader();
					
					ArrayList<VectorObject> objects = new ArrayList<VectorObject>();
				
					while (rs.next()) {
						Geometry geom = reader.read(rs.getBytes(1));
						// Exact class checks: a Point becomes a VectorPoint with legend "?", a
						// MultiLineString becomes a VectorLine, and any other geometry type is
						// dropped.
						if (geom.getClass() == Point.class) {
							VectorPoint obj = new VectorPoint();
							obj.ID = rs.getLong(2);
							obj.legend = "?";
							// GeoPointer receives the y coordinate before x.
							obj.point = new GeoPointer(geom.getCoordinate().y, geom.getCoordinate().x);
							objects.add(obj);
						} else if (geom.getClass() == MultiLineString.class) {
							VectorLine obj = new VectorLine();
							obj.ID = rs.getInt(2);
							
							// A MultiLineString with three member lines adds three coordinate
							// arrays to the same VectorLine.
							for (int i = 0; i < geom.getNumGeometries(); i++) {
								obj.addPointsOfLineFromArray(geom.getGeometryN(i).getCoordinates());
							}
							objects.add(obj);
						}
					}
					
					cancellableStatements.remove(pst);
					
					// The listener runs inside this call, before the connection below is closed.
					sendMessage(REQUEST_ALL_OBJECTS, objects);
					
					mDB.CloseConnection();
					
				}
				catch (Exception e) {
					e.printStackTrace();
					// Any exception, including a WKB ParseException, is delivered as the payload
					// under the same code, so listeners must check the payload type.
					sendMessage(REQUEST_ALL_OBJECTS, e);
				}
				
			}
			
		};
		// Returns at once; the answer arrives later from the new thread.
		new Thread(r).start();
		
	}

	/**
	 * Answers REQUEST_OBJETS_IN_BBOX with clipped lines and points from the enabled layers that
	 * meet bbox, sending to every registered listener.
	 */
	@Override
	public void askObjects(final Bounds bbox) {
		
		Runnable r = new Runnable() {

			@SuppressLint("DefaultLocale")
			@Override
			public void run() {
				
				try {
					mDB.CreateConnection();
					
					ArrayList<VectorObject> objects = new ArrayList<VectorObject>();
					
					String layers = LayersManager.getInstance().layersAsString();
					// The layers string is spliced directly into the IN clause of both queries.
					// When it is the literal 'none', an empty list is sent and no query runs.
					if (layers.equals("'none'")) {//empty result
						sendMessage(REQUEST_OBJETS_IN_BBOX, objects);
						return;
					}
					
					// Builds a closed WKT ring from the box corners in the order (xmin ymin),
					// (xmax ymin), (xmax ymax), (xmin ymax) and back to (xmin ymin), in SRID 4326.
					// Locale.ENGLISH keeps the decimal separator a dot. With xmin=4, ymin=50,
					// xmax=5, ymax=51, each %f prints six decimals: 4.000000 50.000000,5.000000
					// 50.000000 and so on.
					String geomBase = String.format(Locale.ENGLISH, "GeomFromText('POLYGON((%f %f,%f %f,%f %f,%f %f,%f %f))',4326)",
							bbox.xmin,bbox.ymin,bbox.xmax,bbox.ymin,bbox.xmax,bbox.ymax,bbox.xmin,bbox.ymax,bbox.xmin,bbox.ymin);
					// The R-tree subquery narrows export_lines to rows whose index box meets bbox.
					// The join to network_styles on type and context adds the style columns read
					// by name below. Intersection clips each line to the polygon, and ST_Multi
					// makes the result a multi geometry, so a single line still parses as
					// MultiLineString. At most 300 rows come back.
					String sql = String.format(Locale.ENGLISH, "SELECT AsBinary(ST_Multi(Intersection(Geometry,%s))) AS geo, * FROM export_lines, network_styles b WHERE export_lines.ROWID IN "+
							"(SELECT pkid FROM idx_export_lines_Geometry WHERE pkid MATCH RTreeIntersects(%f,%f,%f,%f)) AND b.type = export_lines.type AND b.context = export_lines.context AND export_lines.context IN (%s) LIMIT 300;",
							geomBase,bbox.xmin,bbox.ymin,bbox.xmax,bbox.ymax,layers);
					PreparedStatement pst = mDB.getConnection().prepareStatement(sql);
					
					Log.v("Spatialite", sql);
					
					cancellableStatements.add(pst);
					
					ResultSet rs = pst.executeQuery();
					Log.d("Database", "Receiving result from SQL (" + rs.getFetchSize() + "), populating...");
					
					WKBReader reader = new WKBReader();
					Geometry geom;
					while (rs.next()) {
						// A NULL geo column is skipped before parsing, and only MultiLineString
						// results are kept.
						if (rs.getBytes(1) != null) {
							geom = reader.read(rs.getBytes(1));
							if (geom.getClass() == MultiLineString.class) {
								VectorLine obj = new VectorLine();
								// Columns come from the joined row: geoid is the ID, context is
								// stored as table, and kind is stored as style.
								obj.ID = rs.getLong("geoid");
								obj.title = StringUtils.nullToBlank(rs.getString("title"));
								obj.table = rs.getString("context");
								obj.fillColor = rs.getString("fill_color");
								obj.outlineColor = rs.getString("outline_color");
								obj.style = rs.getString("kind");
								
								for (int i = 0; i < geom.getNumGeometries(); i++) {
									obj.addPointsOfLineFromArray(geom.getGeometryN(i).getCoordinates());
								}
								objects.add(obj);
							}
						}
					}
					
					cancellableStatements.remove(pst);
					
					//points !
					sql = "SELECT AsBinary(GEOMETRY), * FROM export_points, network_styles b WHERE export_points.ROWID IN ( " +
						"SELECT pkid FROM idx_export_points_Geometry WHERE pkid MATCH RTreeIntersects(" + bbox.xmin + "," + bbox.ymin + ","
						+ bbox.xmax + "," + bbox.ymax + ")) AND b.type = export_points.type AND b.context = export_points.context AND export_points.context IN ("+ layers+") LIMIT 300;";
					// Points are not clipped: the stored geometry of up to 300 points whose R-tree
					// box meets bbox is returned. The bbox values are concatenated with Java's
					// default double text, so xmin=4 appears as 4.0.
					pst = mDB.getConnection().prepareStatement(sql);
					
					Log.v("Spatialite", sql);
					
					cancellableStatements.add(pst);
					rs = pst.executeQuery();
					Log.d("Database", "Receiving result from SQL (" + rs.getFetchSize() + "), populating...");
					reader = new WKBReader();
					while (rs.next()) {
						geom = reader.read(rs.getBytes(1));
						// Only geometries whose class is exactly Point become VectorPoint objects.
						if (geom.getClass() == Point.class) {
							VectorPoint obj = new VectorPoint();
							obj.ID = rs.getLong("geoid");
							obj.title = StringUtils.nullToBlank(rs.getString("title"));
							obj.table = rs.getString("context");
							obj.fillColor = rs.getString("fill_color");
							obj.outlineColor = rs.getString("outline_color");
							// num is parsed as a float and truncated toward zero, so "12.0" gives
							// "12" and "3.7" gives "3". A missing or non-numeric num throws, and
							// the whole request is answered with that exception.
							obj.legend = new Integer((int)Float.parseFloat(rs.getString("num"))).toString();
							obj.point = new GeoPointer(geom.getCoordinate().y, geom.getCoordinate().x);
							objects.add(obj);
							
						}
					}
					
					
					cancellableStatements.remove(pst);
					
					// One list carries both kinds, lines first and then points, so a listener gets
					// at most 600 objects.
					sendMessage(REQUEST_OBJETS_IN_BBOX, objects);
					
				}
				catch (Exception e) {
					// A failure after the lines were read discards them, and the listener receives
					// only the exception.
					e.printStackTrace();
					sendMessage(REQUEST_OBJETS_IN_BBOX, e);
					// Only an exception whose class is exactly SQLException, not a subclass, has
					// its SQL state logged.
					if (e.getClass() == SQLException.class)
						Log.w("Spatialite", "SQL State: " + ((SQLException)e).getSQLState());
				}
				finally {
					// Runs on every exit, including the early return for 'none'. The null check
					// matters when the constructor failed: CreateConnection then throws, that
					// exception is reported, and this block must not throw again.
					if (mDB != null)
						mDB.CloseConnection();
				}
				
			}
			
		};
		new Thread(r).start();
		
	}
	
	@Override
	public void askObjects(final Bounds bbox, final String sqlFilter) {
		
		throw new UnsupportedOperationException();
		
	}

	/**
	 * Answers synchronously on the caller's thread without touching the database. The Boolean is
	 * false only when opening the database failed in the constructor.
	 */
	@Override
	public void askDbIsValid() {
		
		if (this.mDB == null) {
			sendMessage(REQUEST_DB_IS_VALID, new Boolean(false));
			return;
		}
		else {
			sendMessage(REQUEST_DB_IS_VALID, new Boolean(true));
			return;
		}
		
	}
	
	/**
	 * Builds an answer with no target listener, so warnListeners broadcasts it. The message is
	 * dispatched immediately, not queued.
	 */
	public void sendMessage(int code, Object data) {
		
		Message msg = new Message();
		msg.what = code;
		msg.obj = new VectorialMapAnswer(null, data);
		this.handler.dispatchMessage(msg);
		
	}
	
	/**
	 * Targets only l; a null l falls back to every registered listener.
	 */
	public void sendMessage(IVectorialMapListener l, int code, Object data) {
		
		Message msg = new Message();
		msg.what = code;
		msg.obj = new VectorialMapAnswer(l, data);
		this.handler.dispatchMessage(msg);
		
	}
	
	/**
	 * Runs on its own thread so the caller is not blocked. Cancel is attempted on each running
	 * statement, and any exception from it is ignored. If a cancelled query then throws in its
	 * worker, that worker reports the exception to listeners.
	 */
	@Override
	public void cancel() {
		
		Runnable r = new Runnable() {

			@Override
			public void run() {
				
				for (int i = 0; i < cancellableStatements.size(); i++) {
					try {
						cancellableStatements.get(i).cancel();//cancel the SQL query
					} catch (Exception e) { }
				}
				
			}
			
		};
		new Thread(r).start();
		
	}

	/**
	 * Runs the same queries and conversion as askObjects(bbox). Every answer goes only to l,
	 * including the empty one for 'none' and any exception. The SQL text is not logged.
	 */
	@Override
	public void askObjects(final IVectorialMapListener l, final Bounds bbox) {
		
		Runnable r = new Runnable() {

			@SuppressLint("DefaultLocale")
			@Override
			public void run() {
				
				try {
					mDB.CreateConnection();
					ArrayList<VectorObject> objects = new ArrayList<VectorObject>();
					
					String layers = LayersManager.getInstance().layersAsString();
					if (layers.equals("'none'")) {//empty result
						sendMessage(l, REQUEST_OBJETS_IN_BBOX, objects);
						return;
					}
					
					String geomBase = String.format(Locale.ENGLISH, "GeomFromText('POLYGON((%f %f,%f %f,%f %f,%f %f,%f %f))',4326)",
							bbox.xmin,bbox.ymin,bbox.xmax,bbox.ymin,bbox.xmax,bbox.ymax,bbox.xmin,bbox.ymax,bbox.xmin,bbox.ymin);
					String sql = String.format(Locale.ENGLISH, "SELECT AsBinary(ST_Multi(Intersection(Geometry,%s))) AS geo, * FROM export_lines, network_styles b WHERE export_lines.ROWID IN "+
							"(SELECT pkid FROM idx_export_lines_Geometry WHERE pkid MATCH RTreeIntersects(%f,%f,%f,%f)) AND b.type = export_lines.type AND b.context = export_lines.context AND export_lines.context IN (%s) LIMIT 300;",
							geomBase,bbox.xmin,bbox.ymin,bbox.xmax,bbox.ymax,layers);
					PreparedStatement pst = mDB.getConnection().prepareStatement(sql);
					
					cancellableStatements.add(pst);
					
					ResultSet rs = pst.executeQuery();
					Log.d("Database", "Receiving result from SQL (" + rs.getFetchSize() + "), populating...");
					
					WKBReader reader = new WKBReader();
					Geometry geom;
					while (rs.next()) {
						if (rs.getBytes(1) != null) {
							geom = reader.read(rs.getBytes(1));
							if (geom.getClass() == MultiLineString.class) {
								VectorLine obj = new VectorLine();
								obj.ID = rs.getLong("geoid");
								obj.title = StringUtils.nullToBlank(rs.getString("title"));
								obj.table = rs.getString("context");
								obj.fillColor = rs.getString("fill_color");
								obj.outlineColor = rs.getString("outline_color");
								obj.style = rs.getString("kind");
								
								for (int i = 0; i < geom.getNumGeometries(); i++) {
									obj.addPointsOfLineFromArray(geom.getGeometryN(i).getCoordinates());
								}
								objects.add(obj);
							}
						}
					}
					
					cancellableStatements.remove(pst);
					
					//points !
					sql = "SELECT AsBinary(GEOMETRY), * FROM export_points, network_styles b WHERE export_points.ROWID IN ( " +
						"SELECT pkid FROM idx_export_points_Geometry WHERE pkid MATCH RTreeIntersects(" + bbox.xmin + "," + bbox.ymin + ","
						+ bbox.xmax + "," + bbox.ymax + ")) AND b.type = export_points.type AND b.context = export_points.context AND export_points.context IN ("+ layers+") LIMIT 300;";
					pst = mDB.getConnection().prepareStatement(sql);
					cancellableStatements.add(pst);
					rs = pst.executeQuery();
					reader = new WKBReader();
					while (rs.next()) {
						geom = reader.read(rs.getBytes(1));
						if (geom.getClass() == Point.class) {
							VectorPoint obj = new VectorPoint();
							obj.ID = rs.getLong("geoid");
							obj.title = StringUtils.nullToBlank(rs.getString("title"));
							obj.table = rs.getString("context");
							obj.fillColor = rs.getString("fill_color");
							obj.outlineColor = rs.getString("outline_color");
							obj.legend = new Integer((int)Float.parseFloat(rs.getString("num"))).toString();
							obj.point = new GeoPointer(geom.getCoordinate().y, geom.getCoordinate().x);
							objects.add(obj);
							
						}
					}
					
					
					cancellableStatements.remove(pst);
					
					sendMessage(l, REQUEST_OBJETS_IN_BBOX, objects);
					
				}
				catch (Exception e) {
					e.printStackTrace();
					sendMessage(l, REQUEST_OBJETS_IN_BBOX, e);
					if (e.getClass() == SQLException.class)
						Log.w("Spatialite", "SQL State: " + ((SQLException)e).getSQLState());
				}
				finally {
					if (mDB != null)
						mDB.CloseConnection();
				}
				
			}
			
		};
		new Thread(r).start();
		
	}

}
