/*
 * Holder that pairs a trail's Rando details with its Places data, each read and written through
 * its own getter and setter with no checks.
 */
package com.fenvelin.libs.sityapi;

import com.fenvelin.sit.entities.Places;
import com.fenvelin.trailmanager.pgentities.Rando;

public class SityAPITrailDetails {
	private Rando traildetails;

	public Rando getTrailDetails() {
		return traildetails;
	}

	public void setTrailDetails(Rando traildetails) {
		this.traildetails = traildetails;
	}

	public Places getSitData() {
		return sitdata;
	}

	public void setSitData(Places sitdata) {
		this.sitdata = sitdata;
	}
	private Places sitdata;
}
