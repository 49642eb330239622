/*
 * Opens a JDBC connection to a jsqlite database file and runs statements on it. The static
 * CONNECTIONS table serves as a per-path busy marker. CreateConnection waits until no entry exists
 * for the path, then opens the connection and registers it; CloseConnection closes it and removes
 * the entry so the next waiter can proceed. doUp, doSelect and AddLine close the connection after
 * running, while the WithoutDisconnect variants keep it open until CloseConnection is called. Each
 * query method fails with code 1404 unless CreateConnection ran first.
 */
package com.fenvelin.libs.db;

import android.util.Log;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

public class SQLiteConn {
	
	private Connection conn;
	private String hst;
	private int port;
	private String database;
	private String username;
	private String password;
	
	/**
	 * Keyed by database path; a present key means some instance holds that file open.
	 */
	static Hashtable<String, Connection> CONNECTIONS = new Hashtable<String, Connection>();
	
	private class ConnectionParams{
		boolean blocking;
		Connection connection;
	}
	
	public Connection getConnection()
	{
		return conn;
	}
	
	
	public SQLiteConn (String db)
	{
		database=db;
		hst="localhost";
		port=0;
	}
	
	public void CreateSConnection() throws GeoException
	{
		CreateConnection();
	}
	
	/**
	 * No notify is issued, so the loop rechecks every 100 ms and ignores interruptions. A missing
	 * file raises code 0, and any driver or connection error becomes code 1401.
	 */
	public synchronized void CreateConnection() throws GeoException{
		// waits until the database is released by its current user
		while(CONNECTIONS.containsKey(database)){
			try{
				wait(100);
			}catch(InterruptedException ex){
			}
		}
    	File file = new File(database);
    	if(!file.exists()){
    		throw new GeoException(0,"File not found!");
    	}
    	Connection conn_tmp;
    	try {
			Class.forName("jsqlite.JDBCDriver");
		    String url = "jdbc:jsqlite:"+database;
		    Log.i("Database", "database url: "+url);
		    conn_tmp = DriverManager.getConnection(url);
		    conn = conn_tmp;
		    Log.d("Threading", "'"+database+"' is now marked as BUSY.");
		    SQLiteConn.CONNECTIONS.put(database,conn);
    	}catch(Exception ex){
			throw new GeoException(1401,"Connection Error :"+ex.toString());
		}
	}
	
	/**
	 * Any failure, including an existing sequence, is swallowed, so "seq_" plus the table name is
	 * returned either way; doUp also closes the connection.
	 */
	public synchronized String CreateSequence(String tablename){
		
		try{
			String requete= "CREATE SEQUENCE \"seq_"+tablename+"\" START 1;";

			doUp(requete);
			
		}catch(Exception e){
			// errors are ignored
		}
		return "seq_" + tablename;
	}
	
	public synchronized void doUp(String query)throws GeoException
	{
		if (conn==null)
		{
			throw new GeoException(1404,"The connection is not opened");
		}
		try
		{
			// Reopens through CreateConnection when closed, which may block until another holder
			// frees the file.
			if(conn.isClosed()) CreateConnection();
	 		PreparedStatement stmt = conn.prepareStatement(query);
			@SuppressWarnings("unused")
			int nb = stmt.executeUpdate();
			CloseConnection();
		}
		catch(Exception e)
		{
			throw new GeoException(1402,e.getMessage());
		}
	}
	
	/**
	 * Same as doUp but keeps the connection and its busy marker, so several statements can run in
	 * one transaction.
	 */
	public synchronized void doUpWithoutDisconnect(String query)throws GeoException
	{
		if (conn==null)
		{
			throw new GeoException(1404,"The connection is not opened");
		}
		try
		{
			if(conn.isClosed()) CreateConnection();
	 		PreparedStatement stmt = conn.prepareStatement(query);
			@SuppressWarnings("unused")
			int nb = stmt.executeUpdate();
		}
		catch(Exception e)
		{
			throw new GeoException(1402,e.getMessage());
		}
	}
		
	
	public synchronized ResultSet doSelect(String query)throws GeoException
	{
		if (conn==null)
		{
			throw (new GeoException(1404,"The connection is not opened"));
		}
		try
		{
			if(conn.isClosed()) CreateConnection();
	 		PreparedStatement stmt = conn.prepareStatement(query);
			ResultSet rs = stmt.executeQuery();
			CloseConnection();
	   		return rs;
		}
		catch(Exception e)
		{
			throw new GeoException(1403, e.toString());
		}
	}
	
	public synchronized ResultSet doSelectWithoutDisconnect(String query)throws GeoException
	{
		if (conn==null)
		{
			throw (new GeoException(1404,"The connection is not opened"));
		}
		try
		{
			if(conn.isClosed()) CreateConnection();
	 		PreparedStatement stmt = conn.prepareStatement(query);
			ResultSet rs = stmt.executeQuery();
			
	   		return rs;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new GeoException(1403, e.getMessage());
		}
	}

	public synchronized void CloseConnection()
	{
		try 
		{ 
			if(conn!=null)
			{
				conn.close();
				// The busy marker is removed only after close succeeds.
				SQLiteConn.CONNECTIONS.remove(database);
				Log.d("Threading", "'"+database+"' is now marked as FREE.");
			}
    	}
    	catch (Exception ex) 
    	{
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * Inserts a row setting only id_Element through an updatable result set, then closes the
	 * connection; the table name is quoted as an identifier.
	 */
	public void AddLine(String tablename, int id) throws GeoException
	{
		if (conn==null)
		{
			throw new GeoException(1404,"The connection is not opened");
		}
		try
		{
			if(conn.isClosed()) CreateConnection();
			String req= "SELECT * FROM \""+tablename+"\"";
	 		PreparedStatement stmt = conn.prepareStatement(req, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
	 		ResultSet rs = stmt.executeQuery();
	 		rs.moveToInsertRow();
	 		rs.updateInt("id_Element", id);
	 		rs.insertRow();
	 		CloseConnection();
		}
		catch(Exception e)
		{
			throw new GeoException(1403, e.getMessage());
		}
	}

	/**
	 * Assumes a transaction is already open: it commits that transaction and immediately begins
	 * another on the same open connection.
	 */
	public void commitAndRecreateTransaction() throws Exception {
		doUpWithoutDisconnect("COMMIT TRANSACTION;");
		doUpWithoutDisconnect("BEGIN TRANSACTION;");
	}
}
