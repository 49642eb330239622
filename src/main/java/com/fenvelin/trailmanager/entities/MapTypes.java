/*
 * JPA entity mapped to the mapTypes table, where each row describes one map type: its name, URL,
 * type, zoom range, subscription details and visibility flags. Jackson can also read and write it
 * as JSON. The key idType has no generator annotation, so callers must set it, either through
 * MapTypes(Integer) or setIdType, before persisting. The named queries each look up rows by one
 * field. Equality and hashing depend only on idType, so two instances with the same id count as
 * the same map type whatever their other fields hold.
 */
package com.fenvelin.trailmanager.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * When JSON is read into this class, properties that have no matching field are skipped instead of
 * making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "mapTypes")
@NamedQueries({
    // These JPQL strings refer to Java field names, not column names, so renaming a field such as
    // mapneedSubscription means changing the matching query text too. Each query compares its
    // field with = against a single named parameter.
    @NamedQuery(name = "MapTypes.findAll", query = "SELECT m FROM MapTypes m"),
    @NamedQuery(name = "MapTypes.findByIdType", query = "SELECT m FROM MapTypes m WHERE m.idType = :idType"),
    @NamedQuery(name = "MapTypes.findByMapName", query = "SELECT m FROM MapTypes m WHERE m.mapName = :mapName"),
    @NamedQuery(name = "MapTypes.findByMapneedSubscription", query = "SELECT m FROM MapTypes m WHERE m.mapneedSubscription = :mapneedSubscription"),
    @NamedQuery(name = "MapTypes.findByMapMinzoom", query = "SELECT m FROM MapTypes m WHERE m.mapMinzoom = :mapMinzoom"),
    @NamedQuery(name = "MapTypes.findByMapMaxzoom", query = "SELECT m FROM MapTypes m WHERE m.mapMaxzoom = :mapMaxzoom"),
    @NamedQuery(name = "MapTypes.findByIspublic", query = "SELECT m FROM MapTypes m WHERE m.ispublic = :ispublic"),
    @NamedQuery(name = "MapTypes.findBySeeinAbo", query = "SELECT m FROM MapTypes m WHERE m.seeinAbo = :seeinAbo")})

public class MapTypes implements Serializable {
	private static final long serialVersionUID = 1L;
	// Primary key, declared non-optional and with no generated value, so it must be assigned
	// before the entity is stored.
	@Basic(optional = false)
	@Column(name = "id_type")
	@Id
	private Integer idType;
	// @Lob maps this string, like the other @Lob strings here, to a large-object column rather
	// than a length-limited one.
	@Column(name = "map_name")
	@Lob
	private String mapName;
	@Column(name = "map_url")
	@Lob
	private String mapUrl;
	@Column(name = "map_type")
	@Lob
	private String mapType;
	// Held as an Integer, not a Boolean, so findByMapneedSubscription must be bound with an
	// Integer value. The same holds for ispublic, while seeinAbo takes a Boolean.
	@Column(name = "map_needSubscription")
	private Integer mapneedSubscription;
	@Column(name = "map_dicokey")
	@Lob
	private String mapDicokey;
	@Column(name = "map_subscription_name")
	@Lob
	private String mapSubscriptionName;
	// No code here relates mapMinzoom to mapMaxzoom. The setters store any value, including null
	// or a minimum above the maximum.
	@Column(name = "map_minzoom")
	private Integer mapMinzoom;
	@Column(name = "map_maxzoom")
	private Integer mapMaxzoom;
	@Column(name = "subscription_url")
	@Lob
	private String subscriptionUrl;
	@Column(name = "ispublic")
	private Integer ispublic;
	@Column(name = "token_url")
	@Lob
	private String tokenUrl;
	@Column(name = "map_subscribe_link")
	@Lob
	private String mapSubscribeLink;
	@Column(name = "seeinAbo")
	private Boolean seeinAbo;

	// The no-argument constructor lets JPA and Jackson create an empty instance and then fill its
	// fields.
	public MapTypes() {
	}

	// Sets only the key. Every other field stays null until its setter is called.
	public MapTypes(Integer idType) {
		this.idType = idType;
	}

	public Integer getIdType() {
		return idType;
	}

	public void setIdType(Integer idType) {
		this.idType = idType;
	}

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public String getMapUrl() {
		return mapUrl;
	}

	public void setMapUrl(String mapUrl) {
		this.mapUrl = mapUrl;
	}

	public String getMapType() {
		return mapType;
	}

	public void setMapType(String mapType) {
		this.mapType = mapType;
	}

	public Integer getMapneedSubscription() {
		return mapneedSubscription;
	}

	public void setMapneedSubscription(Integer mapneedSubscription) {
		this.mapneedSubscription = mapneedSubscription;
	}

	public String getMapDicokey() {
		return mapDicokey;
	}

	public void setMapDicokey(String mapDicokey) {
		this.mapDicokey = mapDicokey;
	}

	public String getMapSubscriptionName() {
		return mapSubscriptionName;
	}

	public void setMapSubscriptionName(String mapSubscriptionName) {
		this.mapSubscriptionName = mapSubscriptionName;
	}

	public Integer getMapMinzoom() {
		return mapMinzoom;
	}

	public void setMapMinzoom(Integer mapMinzoom) {
		this.mapMinzoom = mapMinzoom;
	}

	public Integer getMapMaxzoom() {
		return mapMaxzoom;
	}

	public void setMapMaxzoom(Integer mapMaxzoom) {
		this.mapMaxzoom = mapMaxzoom;
	}

	public String getSubscriptionUrl() {
		return subscriptionUrl;
	}

	public void setSubscriptionUrl(String subscriptionUrl) {
		this.subscriptionUrl = subscriptionUrl;
	}

	public Integer getIspublic() {
		return ispublic;
	}

	public void setIspublic(Integer ispublic) {
		this.ispublic = ispublic;
	}

	public String getTokenUrl() {
		return tokenUrl;
	}

	public void setTokenUrl(String tokenUrl) {
		this.tokenUrl = tokenUrl;
	}

	public String getMapSubscribeLink() {
		return mapSubscribeLink;
	}

	public void setMapSubscribeLink(String mapSubscribeLink) {
		this.mapSubscribeLink = mapSubscribeLink;
	}

	public Boolean getSeeinAbo() {
		return seeinAbo;
	}

	public void setSeeinAbo(Boolean seeinAbo) {
		this.seeinAbo = seeinAbo;
	}

	// The hash is idType's own hash, or 0 when idType is null. For example, idType 7 gives 7,
	// because Integer.hashCode returns the value itself.
	@Override
	public int hashCode() {
		int hash = 0;
		hash += (idType != null ? idType.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof MapTypes)) {
			return false;
		}
		MapTypes other = (MapTypes) object;
		// Only idType is compared. Two instances whose idType are both null also fall through to
		// true.
		if ((this.idType == null && other.idType != null) || (this.idType != null && !this.idType.equals(other.idType))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Only the key is printed. For example, idType 3 yields a string ending in "[ idType=3 ]".
		return "com.fenvelin.mapsmanager.entities.MapTypes[ idType=" + idType + " ]";
	}

}
