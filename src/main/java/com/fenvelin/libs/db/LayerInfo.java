/*
 * Describes one map layer by full name, display text and table list. Whether the layer is shown is
 * stored as a boolean preference keyed on the layer ID.
 */
package com.fenvelin.libs.db;

import com.fenvelin.libs.managers.PreferencesManager;

import java.util.ArrayList;

public class LayerInfo {
	
	private String mFullName;
	private String mLocalizedText;
	private ArrayList<String> mTables;
	
	
	
	public String getFullName() {
		return mFullName;
	}
	public void setFullName(String fullName) {
		this.mFullName = fullName;
	}
	
	public String getLocalizedText() {
		return mLocalizedText;
	}
	public void setLocalizedText(String localizedText) {
		this.mLocalizedText = localizedText;
	}
	
	/**
	 * Removes every space and semicolon from the full name, so "Bike Routes;North" gives
	 * "BikeRoutesNorth". The full name must be set first.
	 */
	public String getLayerID() {
		return getFullName().replace(" ", "").replace(";", "");
	}
	
	
	public ArrayList<String> getTables() {
		return mTables;
	}
	public void setTables(ArrayList<String> tables) {
		this.mTables = tables;
	}
	
	/**
	 * An unset preference reads as false, so a layer with no saved choice starts hidden.
	 */
	public boolean isEnabled() {
		String key = "showMapNetwork_" + this.getLayerID();
		return PreferencesManager.getInstance().getBooleanForPreference(key, false);
	}
	
	public void setEnabled(boolean enabled) {
		String key = "showMapNetwork_" + this.getLayerID();
		PreferencesManager.getInstance().putBooleanForPreference(key, enabled);
	}
	
	/**
	 * Exact, case-sensitive match against each table name; setTables must have been called first.
	 */
	public boolean hasTable(String table) {
		for (int i = 0; i < this.getTables().size(); i++) {
			String compareTable = this.getTables().get(i);
			if (compareTable.equals(table))
				return true;
		}
		return false;
	}

}
