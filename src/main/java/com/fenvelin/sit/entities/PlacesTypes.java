/*
 * Maps a row of places_types to a JPA entity that Jackson can also serialize, holding an alias and
 * one name per language (fr, nl, en, de). The named queries look rows up by id, by alias or by any
 * one of the four names. Both collections are inverse sides owned by Places and Criteria and are
 * left out of JSON. getPlaceTypeName picks the name for a language code and falls back to English,
 * and equality rests only on the generated id.
 */
package com.fenvelin.sit.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Unknown JSON properties are skipped on deserialization instead of failing it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "places_types")
@NamedQueries({
    // Each lookup compares with plain equality, so a name or alias must match the whole stored
    // value, not a prefix or pattern.
    @NamedQuery(name = "PlacesTypes.findAll", query = "SELECT e FROM PlacesTypes e"),
    @NamedQuery(name = "PlacesTypes.findByIdPlaceType", query = "SELECT e FROM PlacesTypes e WHERE e.idPlaceType = :idPlaceType"),
    @NamedQuery(name = "PlacesTypes.findByAliasPlaceType", query = "SELECT e FROM PlacesTypes e WHERE e.aliasPlaceType = :aliasPlaceType"),
    @NamedQuery(name = "PlacesTypes.findByPlaceTypeNamefr", query = "SELECT e FROM PlacesTypes e WHERE e.placeTypeNamefr = :placeTypeNamefr"),
    @NamedQuery(name = "PlacesTypes.findByPlaceTypeNamenl", query = "SELECT e FROM PlacesTypes e WHERE e.placeTypeNamenl = :placeTypeNamenl"),
    @NamedQuery(name = "PlacesTypes.findByPlaceTypeNameen", query = "SELECT e FROM PlacesTypes e WHERE e.placeTypeNameen = :placeTypeNameen"),
    @NamedQuery(name = "PlacesTypes.findByPlaceTypeNamede", query = "SELECT e FROM PlacesTypes e WHERE e.placeTypeNamede = :placeTypeNamede")})
public class PlacesTypes implements Serializable {

    private static final long serialVersionUID = 1L;

    // The database assigns the id on insert, so a new instance holds null here until it is
    // persisted and flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id_place_type")
    private Integer idPlaceType;

    @Column(name = "alias_place_type")
    private String aliasPlaceType;

    @Column(name = "place_type_namefr")
    private String placeTypeNamefr;

    @Column(name = "place_type_namenl")
    private String placeTypeNamenl;

    @Column(name = "place_type_nameen")
    private String placeTypeNameen;

    @Column(name = "place_type_namede")
    private String placeTypeNamede;

    // Inverse side: the foreign key is held through the idPlaceType field of Places, so changing
    // this collection alone writes nothing to the database.
    @OneToMany(mappedBy = "idPlaceType")
    @JsonIgnore
    private Collection<Places> placesCollection;

    // Also inverse, owned by the PlacesTypesCollection field of Criteria, and loaded only on first
    // access.
    @ManyToMany(mappedBy = "PlacesTypesCollection",fetch=FetchType.LAZY)
    @JsonIgnore
    private Collection<Criteria> criteriaCollection;

    public PlacesTypes() {
    }

    // Sets only the id; every other field stays null.
    public PlacesTypes(Integer idPlaceType) {
        this.idPlaceType = idPlaceType;
    }

    public Integer getIdPlaceType() {
        return idPlaceType;
    }

    public void setIdPlaceType(Integer idPlaceType) {
        this.idPlaceType = idPlaceType;
    }

    public String getPlaceTypeNamefr() {
        return placeTypeNamefr;
    }

    public void setPlaceTypeNamefr(String placeTypeNamefr) {
        this.placeTypeNamefr = placeTypeNamefr;
    }

    public String getPlaceTypeNamenl() {
        return placeTypeNamenl;
    }

    public void setPlaceTypeNamenl(String placeTypeNamenl) {
        this.placeTypeNamenl = placeTypeNamenl;
    }

    public String getPlaceTypeNameen() {
        return placeTypeNameen;
    }

    public void setPlaceTypeNameen(String placeTypeNameen) {
        this.placeTypeNameen = placeTypeNameen;
    }

    public String getPlaceTypeNamede() {
        return placeTypeNamede;
    }

    public void setPlaceTypeNamede(String placeTypeNamede) {
        this.placeTypeNamede = placeTypeNamede;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, and the hash changes once the id is generated, so an unsaved
        // instance put in a hash set before persisting may not be found there afterwards.
        int hash = 0;
        hash += (idPlaceType != null ? idPlaceType.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        boolean result = false;
        if (object instanceof PlacesTypes) {
            PlacesTypes other = (PlacesTypes) object;
            // With this id null, the first clause also needs the other id null, so two unsaved
            // instances are equal; with this id set, the second clause compares ids, so 3 against
            // 3 is true and 3 against null is false.
            if ((this.idPlaceType != null || other.idPlaceType == null) && (this.idPlaceType == null || this.idPlaceType.equals(other.idPlaceType))) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sit.entities.PlacesTypes[ idPlaceType=" + idPlaceType + " ]";
    }

    /**
     * @return the placesCollection
     */
    public Collection<Places> getPlacesCollection() {
        // Can return null when the collection was never set or loaded, unlike
        // getCriteriaCollection.
        return placesCollection;
    }

    /**
     * @param placesCollection the placesCollection to set
     */
    public void setPlacesCollection(Collection<Places> placesCollection) {
        this.placesCollection = placesCollection;
    }

    /**
     * @return the criteriaCollection
     */
    public Collection<Criteria> getCriteriaCollection() {
        // An empty list is created and kept on first call, so callers can add to it without a null
        // check.
        if (criteriaCollection == null) {
            criteriaCollection = new ArrayList<>();
        }
        return criteriaCollection;
    }

    /**
     * @param criteriaCollection the criteriaCollection to set
     */
    public void setCriteriaCollection(Collection<Criteria> criteriaCollection) {
        this.criteriaCollection = criteriaCollection;
    }

    /**
     * @return the aliasPlaceType
     */
    public String getAliasPlaceType() {
        return aliasPlaceType;
    }

    /**
     * @param aliasPlaceType the aliasPlaceType to set
     */
    public void setAliasPlaceType(String aliasPlaceType) {
        this.aliasPlaceType = aliasPlaceType;
    }

    @JsonIgnore
    public String getPlaceTypeName(){
        // Uses the JVM default locale's language, for example "fr" under a French locale, so the
        // result follows the JVM settings.
        return getPlaceTypeName(Locale.getDefault().getLanguage());
    }
    @JsonIgnore
    public String getPlaceTypeName(String language){
        // Exact, case-sensitive match on the code: "fr", "de" and "nl" pick their names, and
        // anything else, such as "it" or "FR", yields the English name; a null language throws
        // NullPointerException.
        return  language.equals(("fr"))?
                    getPlaceTypeNamefr():
                    language.equals(("de"))?
                    getPlaceTypeNamede():
                    language.equals(("nl"))?
                    getPlaceTypeNamenl():
                    getPlaceTypeNameen();
    }
    
}
