package com.fenvelin.sit.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;

/**
 * Wrapper around a list of places. It allows to filter past events that have
 * a criteria named "date_debut" and "date_fin".
 * 
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PlacesList {
	/**
	 * The two-argument-free constructor always makes a list, but the constructor and setPlaces
	 * taking a list store the given reference unchanged, so null can get in.
	 */
	private ArrayList<Places> places = null;

	public PlacesList() {
		this.places = new ArrayList<Places>();
	}
	
	public PlacesList(ArrayList<Places> places) {
		this.places = places;
	}
	
	public void addPlace(Places place) {
		this.getPlaces().add(place);
	}
	
	public void clearPlaces() {
		getPlaces().clear();
	}
	
	public ArrayList<Places> getPlaces() {
		return getPlaces(false);
	}
	
	/**
	 * With true, the call removes past events from the stored list itself, not from a copy, so
	 * every later call sees the filtered list.
	 */
	public ArrayList<Places> getPlaces(boolean exclude_past_events) {
		if (exclude_past_events) {
			this.clearPastEvents();
		}
		return places;
	}
	
	/**
	 * The index only moves on when nothing is removed, because removal shifts the next element
	 * into slot i.
	 */
	public void clearPastEvents() {
		int i = 0;
		while (i < places.size()) {
		    Places place = places.get(i);
		    Date date_debut = place.getCriteriaValueDate("date_debut");
		    Date date_fin = place.getCriteriaValueDate("date_fin");
		    Date reference_date = null;
	        
		    // the end date is preferred; without it the start date decides
		    if (date_fin != null) {
		    	reference_date = date_fin;
		    }
		    else if (date_debut != null){
		    	reference_date = date_debut;
		    }
		   
		    // Places with neither date are always kept. An event is dropped only once the current
		    // time is strictly after its reference date.
		    if (reference_date!=null && (new Date()).after(reference_date)) {
		        places.remove(i);
		    }
		    else {
		        ++i;
		    }
		}
	}

	public void setPlaces(ArrayList<Places> places) {
		this.places = places;
	}
	
}
