/*
 * Plain holder for one place category as read from configuration: a main provider and type, an
 * optional alternative pair, and two flags.
 */
package com.fenvelin.libs.places;

public class PlacesType {

	private String identifier;
	private String main_provider;
	private String main_type;
	private String alternative_provider;
	private String alternative_type;
	/**
	 * False unless the configuration enables it; PlacesTypesManager.needsRedirectionWarning reads
	 * it.
	 */
	private boolean warning_redirect = false;
	/**
	 * Defaults to true. The configuration stores the inverse as ignore_radius, so ignore_radius
	 * true sets this to false.
	 */
	private boolean uses_radius = true;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getMain_provider() {
		return main_provider;
	}

	public void setMain_provider(String main_provider) {
		this.main_provider = main_provider;
	}

	public String getMain_type() {
		return main_type;
	}

	public void setMain_type(String main_type) {
		this.main_type = main_type;
	}

	/**
	 * Null means there is no alternative, which isAlternativeProviderAvailable checks.
	 */
	public String getAlternative_provider() {
		return alternative_provider;
	}

	public void setAlternative_provider(String alternative_provider) {
		this.alternative_provider = alternative_provider;
	}

	public String getAlternative_type() {
		return alternative_type;
	}

	public void setAlternative_type(String alternative_type) {
		this.alternative_type = alternative_type;
	}

	public boolean isWarning_redirect() {
		return warning_redirect;
	}

	public void setWarning_redirect(boolean warning_redirect) {
		this.warning_redirect = warning_redirect;
	}

	public boolean isUses_radius() {
		return uses_radius;
	}

	public void setUses_radius(boolean uses_radius) {
		this.uses_radius = uses_radius;
	}
}
