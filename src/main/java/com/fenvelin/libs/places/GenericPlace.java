/*
 * Base for places shown as map markers: it supplies default-language overloads, empty defaults for
 * optional data, and an ordering. Subclasses provide the name, description, URL and distance, and
 * the title and subtitle derive from them.
 */
package com.fenvelin.libs.places;

import com.sity.R;

import java.util.Date;
import java.util.Locale;

public abstract class GenericPlace implements GeoMarker,
		Comparable<GenericPlace> {
	public abstract String getName(String language);

	/**
	 * Uses the device locale's language code, for example "fr".
	 */
	public String getName() {
		return getName(Locale.getDefault().getLanguage());
	}

	public abstract String getURL();

	public abstract String getDescription(String language);

	public String getDescription() {
		return getDescription(Locale.getDefault().getLanguage());
	}

	public abstract int getDistance();

	public boolean isFlagAllowed() {
		return true;
	}

	public boolean isDisplayableOnMaps() {
		return true;
	}

	public boolean hasDateInformation() {
		return false;
	}

	public Date getStartDate() {
		return null;
	}

	public Date getEndDate() {
		return null;
	}

	public String getAddress() {
		return "";
	}

	public String getPostalCode() {
		return "";
	}

	public String getCity() {
		return "";
	}

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	public String getSubtitle() {
		return getDescription();
	}

	/**
	 * Dated places come before undated ones and are ordered by start date. Undated places are
	 * ordered by ascending distance, so 120 comes before 450. getStartDate must be non-null
	 * whenever hasDateInformation is true.
	 */
	public int compareTo(GenericPlace another) {
		// place with dates win over any place without
		if (hasDateInformation()) {
			if (another.hasDateInformation()) {
				if (getStartDate().before(another.getStartDate())) {
					return -1;
				} else if (getStartDate().after(another.getStartDate())) {
					return 1;
				} else {
					return 0;
				}
			} else {
				return -1;
			}
		} else {
			if (another.hasDateInformation()) {
				return 1;
			} else {
				if (getDistance() < another.getDistance()) {
					return -1;
				} else if (getDistance() > another.getDistance()) {
					return 1;
				} else {
					return 0;
				}
			}
		}
	}

	/**
	 * -1 is the default for places without a rating.
	 */
	public double getRating() {
		return -1;
	}

	public int getRatingFullResource() {
		return R.drawable.ic_starfull;
	}

	public int getRatingHalfResource() {
		return R.drawable.ic_starhalf;
	}

	public int getRatingOffResource() {
		return R.drawable.ic_staroff;
	}
}
