/*
 * Maps a row of the criteria table as a JPA entity that Jackson can also read and write, skipping
 * unknown JSON properties and several internal columns. The key idCriteria has no generated value,
 * so callers assign it before persisting, and equality and hashing depend on it alone. Names are
 * held in four language columns, and getCriteriaName picks one by language code, with English as
 * the fallback. Links to place types go through a join table, while its CriteriaPlaces rows are
 * owned by the other side and follow every persistence operation done on the criterion.
 */
package com.fenvelin.sit.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * ignoreUnknown lets JSON that carries extra fields deserialize instead of failing.
 */
@Entity
@Table(name = "criteria")
@JsonIgnoreProperties(ignoreUnknown = true)
@NamedQueries({
    // Each named query filters on a single field by exact equality, bound through the parameter of
    // the same name. findAll has no filter.
    @NamedQuery(name = "Criteria.findAll", query = "SELECT c FROM Criteria c"),
    @NamedQuery(name = "Criteria.findByIdCriteria", query = "SELECT c FROM Criteria c WHERE c.idCriteria = :idCriteria"),
    @NamedQuery(name = "Criteria.findByAliasCriteria", query = "SELECT c FROM Criteria c WHERE c.aliasCriteria = :aliasCriteria"),
    @NamedQuery(name = "Criteria.findByCriteriaNameFr", query = "SELECT c FROM Criteria c WHERE c.criteriaNameFr = :criteriaNameFr"),
    @NamedQuery(name = "Criteria.findByCriteriaNameNl", query = "SELECT c FROM Criteria c WHERE c.criteriaNameNl = :criteriaNameNl"),
    @NamedQuery(name = "Criteria.findByCriteriaNameEn", query = "SELECT c FROM Criteria c WHERE c.criteriaNameEn = :criteriaNameEn"),
    @NamedQuery(name = "Criteria.findByCriteriaNameDe", query = "SELECT c FROM Criteria c WHERE c.criteriaNameDe = :criteriaNameDe"),
    @NamedQuery(name = "Criteria.findByCriteriaType", query = "SELECT c FROM Criteria c WHERE c.criteriaType = :criteriaType")})
public class Criteria implements Serializable {
    private static final long serialVersionUID = 1L;
    // There is no @GeneratedValue, so the id must be set before persist, for example through the
    // one-argument constructor.
    @Id
    @Basic(optional = false)
    @Column(name = "id_criteria")
    private Integer idCriteria;
    @Column(name = "criteria_name_fr")
    private String criteriaNameFr;
    @Column(name = "criteria_name_nl")
    private String criteriaNameNl;
    @Column(name = "criteria_name_en")
    private String criteriaNameEn;
    @Column(name = "criteria_name_de")
    private String criteriaNameDe;
    @Column(name = "criteria_type")
    private String criteriaType;
    // The column is called public, which is a Java keyword, hence the field name public1 and the
    // getPublic/setPublic accessors.
    @Column(name = "public")
    private Integer public1;
    @Column(name = "alias_criteria")
    private String aliasCriteria;
    // criteriaParams, readonly and hidden are marked @JsonIgnore and so stay out of JSON, though
    // their public accessors remain available to Java callers.
    @Column(name = "criteria_params")
    @JsonIgnore
    private String criteriaParams;
    @Column(name = "criteria_weight")
    private Integer criteriaWeight;
    @Column(name = "readonly")
    @JsonIgnore
    private Integer readonly;
    @Column(name = "hidden")
    @JsonIgnore
    private Integer hidden;
    // This is the owning side of the many-to-many link. Rows of places_type_criteria pair
    // id_criteria with id_place_type, and the collection is fetched lazily on first access.
    @JsonIgnore
    @JoinTable(name = "places_type_criteria", joinColumns = @JoinColumn(name = "id_criteria", referencedColumnName = "id_criteria"), inverseJoinColumns = @JoinColumn(name = "id_place_type", referencedColumnName = "id_place_type"))
    @ManyToMany(fetch = FetchType.LAZY)
    private Collection<PlacesTypes> PlacesTypesCollection;
    // mappedBy names the criteria field in CriteriaPlaces as the owner of the foreign key.
    // CascadeType.ALL means that persisting, merging or removing a Criteria does the same to every
    // CriteriaPlaces in this collection.
    @JsonIgnore
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "criteria", fetch = FetchType.LAZY)
    private Collection<CriteriaPlaces> criteriaPlacesCollection;

    // JPA needs this no-argument constructor to instantiate loaded rows.
    public Criteria() {
    }

    public Criteria(Integer idCriteria) {
        this.idCriteria = idCriteria;
    }

    public Integer getIdCriteria() {
        return idCriteria;
    }

    public void setIdCriteria(Integer idCriteria) {
        this.idCriteria = idCriteria;
    }

    public String getCriteriaNameFr() {
        return criteriaNameFr;
    }

    public void setCriteriaNameFr(String criteriaNameFr) {
        this.criteriaNameFr = criteriaNameFr;
    }

    public String getCriteriaNameNl() {
        return criteriaNameNl;
    }

    public void setCriteriaNameNl(String criteriaNameNl) {
        this.criteriaNameNl = criteriaNameNl;
    }

    public String getCriteriaNameEn() {
        return criteriaNameEn;
    }

    public void setCriteriaNameEn(String criteriaNameEn) {
        this.criteriaNameEn = criteriaNameEn;
    }

    public String getCriteriaNameDe() {
        return criteriaNameDe;
    }

    public void setCriteriaNameDe(String criteriaNameDe) {
        this.criteriaNameDe = criteriaNameDe;
    }

    public String getCriteriaType() {
        return criteriaType;
    }

    public void setCriteriaType(String criteriaType) {
        this.criteriaType = criteriaType;
    }
    public Collection<CriteriaPlaces> getCriteriaPlacesCollection() {
        return criteriaPlacesCollection;
    }

    public void setCriteriaPlacesCollection(Collection<CriteriaPlaces> criteriaPlacesCollection) {
        this.criteriaPlacesCollection = criteriaPlacesCollection;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the id's hash, or 0 while the id is null. For example, Integer 42 hashes to
        // 42, which keeps it consistent with equals.
        hash += (idCriteria != null ? idCriteria.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof Criteria) {
            Criteria other = (Criteria) object;
            // Trace: both ids null gives true; this null and other 5 gives false; this 5 and other
            // null gives false; 5 and 5 gives true. So two unsaved instances without ids compare
            // equal.
            if ((this.idCriteria != null || other.idCriteria == null) && (this.idCriteria == null || this.idCriteria.equals(other.idCriteria))) equal = true;
        }
        return equal;
    }
    @Override
    public String toString() {
        // The output holds only the qualified class name and the id, for example ending in
        // Criteria[ idCriteria=3 ].
        return "com.fenvelin.sit.entities.Criteria[ idCriteria=" + idCriteria + " ]";
    }
   
    /**
     * @return the PlacesTypesCollection
     */
    @JsonIgnore
    public Collection<PlacesTypes> getPlacesTypesCollection() {
        return PlacesTypesCollection;
    }

    /**
     * @param PlacesTypesCollection the PlacesTypesCollection to set
     */
    public void setPlacesTypesCollection(Collection<PlacesTypes> PlacesTypesCollection) {
        this.PlacesTypesCollection = PlacesTypesCollection;
    }
    
    public String getAliasCriteria() {
        return aliasCriteria;
    }

    public void setAliasCriteria(String aliasCriteria) {
        this.aliasCriteria = aliasCriteria;
    }
    public String getCriteriaParams() {
        return criteriaParams;
    }

    public void setCriteriaParams(String criteriaParams) {
        this.criteriaParams = criteriaParams;
    }    

    /**
     * @return the criteriaWeight
     */
    public Integer getCriteriaWeight() {
        return criteriaWeight;
    }

    /**
     * @param criteriaWeight the criteriaWeight to set
     */
    public void setCriteriaWeight(Integer criteriaWeight) {
        this.criteriaWeight = criteriaWeight;
    }    

    /**
     * @return the readonly
     */
    public Integer getReadonly() {
        return readonly;
    }

    /**
     * @param readonly the readonly to set
     */
    public void setReadonly(Integer readonly) {
        this.readonly = readonly;
    }

    /**
     * @return the hidden
     */
    public Integer getHidden() {
        return hidden;
    }

    /**
     * @param hidden the hidden to set
     */
    public void setHidden(Integer hidden) {
        this.hidden = hidden;
    }
    
    /**
     * Return the criteria name depending on the client language
     * @return the criteria name
     */
    @JsonIgnore
    public String getCriteriaName() {
        // Uses the JVM default locale's language, so Locale.GERMANY gives de and therefore the
        // German name.
        return getCriteriaName(Locale.getDefault().getLanguage());
    }
    
    /**
     * Return the criteria name depending on the given language
     * @param language the language code (fr, de, nl; anything else gives English)
     * @return the criteria name
     */    
    @JsonIgnore
    public String getCriteriaName(String language) {
        // Matching is exact and case-sensitive: fr, de and nl pick their own columns, while en, FR
        // or es fall through to English. A null language throws NullPointerException, and a null
        // column value is returned as null with no fallback to another language.
        return (language.equals("fr")) ? getCriteriaNameFr() : (language.equals("de") ? getCriteriaNameDe() : (language.equals("nl") ? getCriteriaNameNl() : getCriteriaNameEn()));
    }
    
    public Integer getPublic() {
        return public1;
    }

    /**
     * @param public1 the public1 to set
     */
    public void setPublic(Integer public1) {
        this.public1 = public1;
    }

}
