/*
 * Builds a fixed set of vector network layers on first use and answers lookups over them. It keeps
 * only the layers whose ID appears in the "available_networks" setting. getInstance creates the
 * single instance lazily, and the constructor fills mLayers once, so a later change to the setting
 * does not change which layers exist. getEnabledLayers filters the layers by their enabled flag.
 * layersAsString turns the tables of the enabled layers into a quoted, comma-separated list, and
 * getLayerForTable maps a table name back to its layer.
 */
package com.fenvelin.libs.db;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.sity.R;
import com.fenvelin.libs.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * the LayersManager manages the vector network layers (see LayerInfo)
 * and the list of their tables used in the db requests.
 * this manager is not thread-safe.
 */
public class LayersManager {
	ArrayList<LayerInfo> mLayers;
	private static LayersManager __singleton;
	
	public static LayersManager getInstance(){
		if(__singleton == null){
			__singleton = new LayersManager();
		}
		return __singleton;
	}
	
	private LayersManager(){
		instantiate();
	}
	
	private void instantiate(){
		mLayers = new ArrayList<LayerInfo>();
		
		LayerInfo li = new LayerInfo();
		li.setFullName("Grandes Randonnées");
		li.setLocalizedText(FenvelinApplication.getGlobalResources().getString(R.string.vector_layer_name_big_trails));
		li.setTables(ArrayUtils.buildArray("gr_be", "grnl_be"));
		// The layer is added only when its ID is listed in the setting; otherwise it is dropped
		// for the life of the instance, and the same check repeats for each layer below.
		if(isLayerSupported(li.getLayerID())){
			mLayers.add(li);
		}
					
		li = new LayerInfo();
		li.setFullName("Voies lentes");
		li.setLocalizedText(FenvelinApplication.getGlobalResources().getString(R.string.vector_layer_name_slow_ways));
		li.setTables(ArrayUtils.buildArray("vlaams_be","ravel_be","paysfamenne_be","lf_be"));
		if(isLayerSupported(li.getLayerID())){
			mLayers.add(li);
		}
			
		li = new LayerInfo();
		li.setFullName("Pistes de Ski");
		li.setLocalizedText(FenvelinApplication.getGlobalResources().getString(R.string.vector_layer_name_ski_trails));
		li.setTables(ArrayUtils.buildArray("pistes_fr"));
		if(isLayerSupported(li.getLayerID())){
			mLayers.add(li);
		}
		
		li = new LayerInfo();
		li.setFullName("Vélo");
		li.setLocalizedText(FenvelinApplication.getGlobalResources().getString(R.string.cyclingnetwork));
		li.setTables(ArrayUtils.buildArray("fiets_nl", "lf_nl"));
		if(isLayerSupported(li.getLayerID())){
			mLayers.add(li);
		}
		
		li = new LayerInfo();
		li.setFullName("liaisonsadherents");
		li.setLocalizedText(FenvelinApplication.getGlobalResources().getString(R.string.vlp_liaisons_adherents));
		li.setTables(ArrayUtils.buildArray("liaisons_adherents"));		
		if(isLayerSupported(li.getLayerID())){
			mLayers.add(li);
		}
	}
	
	/**
	 * Scans in insertion order and returns the first layer whose tables include the name, or null
	 * when none does; disabled layers are searched too.
	 */
	public LayerInfo getLayerForTable(String table){
		Iterator<LayerInfo> iterator = mLayers.iterator();
		while(iterator.hasNext()){
			LayerInfo info = iterator.next();
			if(info.hasTable(table))
				return info;
		}
		return null;
	}
	
	/**
	 * Example: enabled layers with tables [a, b] and [c] give "'a','b','c'", because a comma
	 * follows each table except the last table of the last layer.
	 */
	public String layersAsString(){
		String content = "";
		ArrayList<LayerInfo> layers = getEnabledLayers();
		for(int i=0;i<layers.size();i++){
			LayerInfo li = layers.get(i);
			for(int j=0;j<li.getTables().size();j++){
				String table = li.getTables().get(j);
				content += "'"+table+"'";
				if(j < li.getTables().size() - 1
						|| i < layers.size() - 1)
					content += ",";
			}
		}
		
		// With no enabled tables the result is "'none'" rather than an empty string.
		if(content.equals("")) content = "'none'";
		
		return content;
	}

	/**
	 * Returns the manager's own list, so changes made by a caller alter the manager's state.
	 */
	public ArrayList<LayerInfo> getLayers() {
		return mLayers;
	}
	
	public ArrayList<LayerInfo> getEnabledLayers(){
		ArrayList<LayerInfo> enabledLayers = new ArrayList<LayerInfo>(mLayers.size());
		for(LayerInfo li : mLayers){
			if(li.isEnabled())
				enabledLayers.add(li);
		}
		return enabledLayers;
	}
	
	/**
	 * Splits the setting on ';' and compares exactly, with no trimming and case-sensitive; e.g.
	 * "gr;vl" supports "gr" and "vl" but not " vl".
	 */
	public boolean isLayerSupported(String layerID){
		String layers = ApplicationSettingsManager.getStringForSetting("available_networks");
		String[] listOfLayers = layers.split(";");
		for(String layer : listOfLayers){
			if(layer.equals(layerID)){
				return true;
			}
		}
		return false;
	}
}
