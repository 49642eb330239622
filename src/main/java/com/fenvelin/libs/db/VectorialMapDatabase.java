/*
 * Holds one lazily created connector to the vector network database, whose file is chosen from
 * settings. getInstance builds the path from the storage root, the app directory,
 * "moredata/networklayer" and getCurrentDatabaseName, then wraps it in a CyclingConnector.
 * Changing the settings later does not affect the existing instance.
 */
package com.fenvelin.libs.db;

import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.managers.ApplicationSettingsManager;

import java.io.File;

public class VectorialMapDatabase {
	
	protected static VectorialMapDatabase singleton;
	
	private IVectorialMapConnector connector;
	
	public static VectorialMapDatabase getInstance(){
		if(singleton == null){
			String path = StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "moredata" + File.separator + "networklayer" + File.separator;
			path += getCurrentDatabaseName();
			singleton = new VectorialMapDatabase(new CyclingConnector(path));
			
		}
		return singleton;
	}
	
	private VectorialMapDatabase(IVectorialMapConnector conn){
		this.connector = conn;
	}
	
	public IVectorialMapConnector getConnector(){
		return connector;
	}
	
	/**
	 * An explicit vector_database_name wins, e.g. "cities" gives "cities.sqlite". Otherwise the
	 * subscription type picks the file, with osm or isSityTour selecting the sitytour file and
	 * anything else the default.
	 */
	public static String getCurrentDatabaseName(){		
		String path = "";
		String databasename = ApplicationSettingsManager.getStringForSetting("vector_database_name");
		if (databasename != null && !databasename.equals("")){
			path += databasename;
			path += ".sqlite";
		}else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ignbe")){
			path += "network_layer_be.sqlite";
		}else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ignfr")){
			path += "network_layer_fr.sqlite";
		}else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("nl")){
			path += "network_layer_nl.sqlite";
		}else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("osm")
				|| ApplicationSettingsManager.isSityTour()){
			path += "network_layer_sitytour.sqlite";
		}else{
			path += "network_layer.sqlite";
		}
		return path;	
	}
}
