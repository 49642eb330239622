/*
 * Declares a builder that creates a JPA EntityManagerFactory from a property map, plus three
 * property keys for the unit's name, version and provider.
 */
package org.osgi.service.jpa;

import java.util.Map;

import javax.persistence.EntityManagerFactory;

public interface EntityManagerFactoryBuilder {
	public static final String	JPA_UNIT_NAME		= "osgi.unit.name";
	public static final String	JPA_UNIT_VERSION	= "osgi.unit.version";
	public static final String	JPA_UNIT_PROVIDER	= "osgi.unit.provider";

	public EntityManagerFactory createEntityManagerFactory(Map<String, Object> properties);
}
