/*
 * Maps one row of the places table, with names, descriptions and details in four languages,
 * address parts, a place type, and a list of CriteriaPlaces entries that hold typed values
 * addressed by a criterion alias. The hasCriteria/getCriteriaValue* readers scan that list for the
 * first entry whose alias matches. The addCriteriaByAlias overloads append a new entry only when
 * the alias is not there yet. The GenericPlace overrides (name, description, dates, rating,
 * subtitle, city) are built from the columns and those entries. getHTML fills a raw HTML template
 * by replacing its DYNAMIC_ placeholders with escaped values and localized labels from app
 * resources.
 */
package com.fenvelin.sit.entities;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvelin.FenvelinApplication;
import com.fenvelin.debug.Debug;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.places.GenericPlace;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.sit.utils.Closing;
import com.sity.R;
import com.quatador.libs.util.FileUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
@Table(name = "places")
@JsonIgnoreProperties(ignoreUnknown = true)
@NamedQueries({
    // Each findBy query matches one column by exact equality, not by pattern. The two criteria
    // queries join Places to CriteriaPlaces and Criteria through their ids and filter on the alias
    // plus the string or numeric value. Without DISTINCT, a place appears once per matching
    // criteria row.
    @NamedQuery(name = "Places.findAll", query = "SELECT p FROM Places p"),
    @NamedQuery(name = "Places.findByIdPlace", query = "SELECT p FROM Places p WHERE p.idPlace = :idPlace"),
    @NamedQuery(name = "Places.findByPlaceNameFr", query = "SELECT p FROM Places p WHERE p.placeNameFr = :placeNameFr"),
    @NamedQuery(name = "Places.findByPlaceNameEn", query = "SELECT p FROM Places p WHERE p.placeNameEn = :placeNameEn"),
    @NamedQuery(name = "Places.findByPlaceNameDe", query = "SELECT p FROM Places p WHERE p.placeNameDe = :placeNameDe"),
    @NamedQuery(name = "Places.findByPlaceNameNl", query = "SELECT p FROM Places p WHERE p.placeNameNl = :placeNameNl"),
    @NamedQuery(name = "Places.findByPlaceDescFr", query = "SELECT p FROM Places p WHERE p.placeDescFr = :placeDescFr"),
    @NamedQuery(name = "Places.findByPlaceDescEn", query = "SELECT p FROM Places p WHERE p.placeDescEn = :placeDescEn"),
    @NamedQuery(name = "Places.findByPlaceDescDe", query = "SELECT p FROM Places p WHERE p.placeDescDe = :placeDescDe"),
    @NamedQuery(name = "Places.findByPlaceDescNl", query = "SELECT p FROM Places p WHERE p.placeDescNl = :placeDescNl"),
    @NamedQuery(name = "Places.findByCriteriaString", query = "SELECT p FROM Places p, CriteriaPlaces cp, Criteria c WHERE cp.places.idPlace = p.idPlace AND cp.criteria.idCriteria = c.idCriteria AND c.aliasCriteria=:aliasCriteria AND cp.valueString=:criteriavalueString"),
    @NamedQuery(name = "Places.findByCriteriaNumeric", query = "SELECT p FROM Places p, CriteriaPlaces cp, Criteria c WHERE cp.places.idPlace = p.idPlace AND cp.criteria.idCriteria = c.idCriteria AND c.aliasCriteria=:aliasCriteria AND cp.valueNumeric=:criteriavalueNumeric")
})

public class Places extends GenericPlace implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    // @Transient fields are not mapped to any column, so JPA never loads or stores them. They only
    // hold values set on this object at runtime.
    @Transient
    private String geom_wkt = null;

    // getHTML reads this through getLatitude and builds the static map only when both latitude and
    // longitude are non-null.
    @Transient
    private Double latitude = null;

    @Transient
    private Double longitude = null;

    // Not persisted. setDistance fills it for the current search, and getDistance returns it, with
    // 0 until set.
    @Transient
    private int distance = 0;
    
    // The four-language columns follow one suffix scheme: Fr, En, De, Nl. getName and
    // getDescription pick among them by a two-letter language code.
    @Column(name = "place_desc_de")
    private String placeDescDe;
    @Column(name = "place_desc_en")
    private String placeDescEn;
    @Column(name = "place_desc_fr")
    private String placeDescFr;
    @Column(name = "place_desc_nl")
    private String placeDescNl;
    @Column(name = "place_name_de")
    private String placeNameDe;
    @Column(name = "place_name_en")
    private String placeNameEn;
    @Column(name = "place_name_fr")
    private String placeNameFr;
    @Column(name = "place_name_nl")
    private String placeNameNl;
    // allocationSize 1 makes the provider take one sequence value per inserted row instead of
    // reserving a block. initialValue 10 applies when the provider creates seq_places itself.
    @Basic(optional = false)
    @Column(name = "id_place")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SequenceGeneratorPlaces")
    @SequenceGenerator(name = "SequenceGeneratorPlaces", sequenceName = "seq_places", allocationSize = 1, initialValue = 10)
    private Integer idPlace;
    // Lazy, and mapped by the idPlace field on Validation, so that side owns the foreign key. It
    // is excluded from JSON, so serializing a place does not touch this lazy collection.
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idPlace")
    private Collection<Validation> validationCollection;
    @Column(name = "cedex")
    private String cedex;
    @Column(name = "creation_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;
    // The type row supplies getType's alias and the category name shown in getHTML. Both read it
    // without a null check, so those calls need a type to be set.
    @JoinColumn(name = "id_place_type", referencedColumnName = "id_place_type")
    @ManyToOne
    private PlacesTypes idPlaceType;
    // CascadeType.ALL passes persist, merge, remove and refresh from the place to its criteria
    // rows. mappedBy "places" means CriteriaPlaces holds the foreign key. Read it through
    // getCriteriaPlacesCollection, which never returns null.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "places")
    private Collection<CriteriaPlaces> criteriaPlacesCollection;
    @Column(name = "place_details_de")
    private String placeDetailsDe;
    @Column(name = "place_details_en")
    private String placeDetailsEn;
    @Column(name = "place_details_fr")
    private String placeDetailsFr;
    @Column(name = "place_details_nl")
    private String placeDetailsNl;
    @Column(name = "street")
    private String street;
    @Column(name = "cp")
    private String cp;
    @Column(name = "country")
    private String country;
    @Column(name = "localite")
    private String localite;
    @Column(name = "admin_area_1")
    private String adminArea1;
    @Column(name = "admin_area_2")
    private String adminArea2;
    @Column(name = "commune")
    private String commune;
    // Joined on this place's own id_place column and marked not insertable and not updatable, so
    // JPA reads the matching VStatus row but never writes that key from here.
    @JoinColumn(insertable = false, name = "id_place", referencedColumnName = "id_place", updatable = false)
    @OneToOne
    private VStatus vastatus;
    // Excluded from JSON and defaulting to an empty string, so a place built in code persists ""
    // here unless setFilters changes it.
    @JsonIgnore
    @Column(name = "filters")
    private String filters = "";
    @Column(name = "modif_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifDate;

    // Starts all eight name and description fields as empty strings. The id-only constructor below
    // leaves them null, which is why getName wraps each read in nullToBlank.
    public Places() {
        this.placeDescDe = "";
        this.placeDescEn = "";
        this.placeDescFr = "";
        this.placeDescNl = "";
        this.placeNameDe = "";
        this.placeNameEn = "";
        this.placeNameFr = "";
        this.placeNameNl = "";
    }

    // Only the id is set. Names, descriptions and every other field stay null until set or loaded.
    public Places(Integer idPlace) {
        this.idPlace = idPlace;
    }

    public Integer getIdPlace() {
        return idPlace;
    }

    public void setIdPlace(Integer idPlace) {
        this.idPlace = idPlace;
    }
    
    public String getPlaceNameFr() {
        return placeNameFr;
    }

    public void setPlaceNameFr(String placeNameFr) {
        this.placeNameFr = placeNameFr;
    }

    public String getPlaceNameEn() {
        return placeNameEn;
    }

    public void setPlaceNameEn(String placeNameEn) {
        this.placeNameEn = placeNameEn;
    }

    public String getPlaceNameDe() {
        return placeNameDe;
    }

    public void setPlaceNameDe(String placeNameDe) {
        this.placeNameDe = placeNameDe;
    }

    public String getPlaceNameNl() {
        return placeNameNl;
    }

    public void setPlaceNameNl(String placeNameNl) {
        this.placeNameNl = placeNameNl;
    }

    public String getPlaceDescFr() {
        return placeDescFr;
    }

    public void setPlaceDescFr(String placeDescFr) {
        this.placeDescFr = placeDescFr;
    }

    public String getPlaceDescEn() {
        return placeDescEn;
    }

    public void setPlaceDescEn(String placeDescEn) {
        this.placeDescEn = placeDescEn;
    }

    public String getPlaceDescDe() {
        return placeDescDe;
    }

    public void setPlaceDescDe(String placeDescDe) {
        this.placeDescDe = placeDescDe;
    }

    public String getPlaceDescNl() {
        return placeDescNl;
    }

    public void setPlaceDescNl(String placeDescNl) {
        this.placeDescNl = placeDescNl;
    }

    public PlacesTypes getIdPlaceType() {
        return idPlaceType;
    }

    public void setIdPlaceType(PlacesTypes idPlaceType) {
        this.idPlaceType = idPlaceType;
    }

    // Built from idPlace alone, so it agrees with equals. Every place with a null id hashes to 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idPlace != null ? idPlace.hashCode() : 0);
        return hash;
    }

    // Two places are equal when their ids are equal. Two unsaved places, both with a null id, also
    // count as equal: for this.idPlace null and other.idPlace null, neither condition holds and
    // the method returns true.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Places)) {
            return false;
        }
        Places other = (Places) object;
        if ((this.idPlace == null && other.idPlace != null) || (this.idPlace != null && !this.idPlace.equals(other.idPlace))) {
            return false;
        }
        return true;
    }

    // Shows only the id, for example "com.fenvelin.sit.entities.Places[ idPlace=42 ]" for id 42.
    @Override
    public String toString() {
        return "com.fenvelin.sit.entities.Places[ idPlace=" + idPlace + " ]";
    }

    /**
     * @return the street
     */
    public String getStreet() {
        return street;
    }

    /**
     * @param street the street to set
     */
    public void setStreet(String street) {
        this.street = street;
    }

    /**
     * @return the cp
     */
    public String getCp() {
        return cp;
    }

    /**
     * @param cp the cp to set
     */
    public void setCp(String cp) {
        this.cp = cp;
    }

    public Collection<Validation> getValidationCollection() {
        return validationCollection;
    }

    public void setValidationCollection(final Collection<Validation> validationCollection) {
        this.validationCollection = validationCollection;
    }

    /**
     * @return the vastatus
     */
    @JsonIgnore
    public VStatus getVstatus() {
        // On first call with no joined status, creates an empty VStatus and keeps it in the field,
        // so later calls get that same object instead of null. It is excluded from JSON.
        if (vastatus == null) {
            vastatus = new VStatus();
        }
        return vastatus;
    }

    /**
     * @param vstatus the vastatus to set
     */
    public void setVstatus(VStatus vstatus) {
        this.vastatus = vstatus;
    }

    /**
     * @return the criteriaPlacesCollection
     */
    public Collection<CriteriaPlaces> getCriteriaPlacesCollection() {
        // Creates an empty ArrayList on first use when none was loaded or set. Every criteria
        // reader and writer in this class goes through here, so they work on a place built in code
        // without a null check.
        if (this.criteriaPlacesCollection == null) {
            this.criteriaPlacesCollection = new ArrayList<>();
        }
        return criteriaPlacesCollection;
    }

    /**
     * @param criteriaPlacesCollection the criteriaPlacesCollection to set
     */
    public void setCriteriaPlacesCollection(Collection<CriteriaPlaces> criteriaPlacesCollection) {
        this.criteriaPlacesCollection = criteriaPlacesCollection;
    }

    public String getGeom_wkt() {
        return geom_wkt;
    }

    @Override
    public Double getLatitude() {
        // Returns the field unchanged, null when no coordinate was set.
        return (latitude != null) ? latitude : null;
    }

    @Override
    public Double getLongitude() {
        return (longitude != null) ? longitude : null;
    }

    public void setGeom_wkt(String geom_wkt) {
        this.geom_wkt = geom_wkt;
    }

    /**
     * @return the placeDetailsFr
     */
    public String getPlaceDetailsFr() {
        return placeDetailsFr;
    }

    /**
     * @param placeDetailsFr the placeDetailsFr to set
     */
    public void setPlaceDetailsFr(String placeDetailsFr) {
        this.placeDetailsFr = placeDetailsFr;
    }

    /**
     * @return the placeDetailsEn
     */
    public String getPlaceDetailsEn() {
        return placeDetailsEn;
    }

    /**
     * @param placeDetailsEn the placeDetailsEn to set
     */
    public void setPlaceDetailsEn(String placeDetailsEn) {
        this.placeDetailsEn = placeDetailsEn;
    }

    /**
     * @return the placeDetailsDe
     */
    public String getPlaceDetailsDe() {
        return placeDetailsDe;
    }

    /**
     * @param placeDetailsDe the placeDetailsDe to set
     */
    public void setPlaceDetailsDe(String placeDetailsDe) {
        this.placeDetailsDe = placeDetailsDe;
    }

    /**
     * @return the placeDetailsNl
     */
    public String getPlaceDetailsNl() {
        return placeDetailsNl;
    }

    /**
     * @param placeDetailsNl the placeDetailsNl to set
     */
    public void setPlaceDetailsNl(String placeDetailsNl) {
        this.placeDetailsNl = placeDetailsNl;
    }

    // Linear scan, comparing each entry's alias with equals. Entries with a null criteria or a
    // null alias are skipped. A null aliasCriteria never matches, so the result is false.
    public boolean hasCriteria(String aliasCriteria) {
        Collection<CriteriaPlaces> criteriaplaces = this.getCriteriaPlacesCollection();
        for (CriteriaPlaces cp : criteriaplaces) {
            if (cp.getCriteria() != null && cp.getCriteria().getAliasCriteria() != null && cp.getCriteria().getAliasCriteria().equals(aliasCriteria)) {
                return true;
            }
        }
        return false;
    }

    // Returns the string of the first entry with this alias. A null result can mean either no such
    // entry or an entry whose string is null. Use hasCriteria to tell the two apart.
    public String getCriteriaValueString(String aliasCriteria) {
        Collection<CriteriaPlaces> criteriaplaces = this.getCriteriaPlacesCollection();
        for (CriteriaPlaces cp : criteriaplaces) {
            if (cp.getCriteria() != null && cp.getCriteria().getAliasCriteria() != null && cp.getCriteria().getAliasCriteria().equals(aliasCriteria)) {
                return cp.getValueString();
            }
        }
        return null;
    }

    // Returns the whole first matching entry, so callers can reach its numeric, date or multiple
    // values, or null when the alias is absent.
    public CriteriaPlaces getCriteriaValue(String aliasCriteria) {
        Collection<CriteriaPlaces> criteriaplaces = this.getCriteriaPlacesCollection();
        for (CriteriaPlaces cp : criteriaplaces) {
            if (cp.getCriteria() != null && cp.getCriteria().getAliasCriteria() != null && cp.getCriteria().getAliasCriteria().equals(aliasCriteria)) {
                return cp;
            }
        }
        return null;
    }

    // Stops at the first matching entry even when its numeric value is null, and returns null
    // then. intValueExact accepts a scale-only fraction, so 3.00 gives 3. A value such as 2.5, or
    // one outside int range, throws ArithmeticException.
    public Integer getCriteriaValueInteger(String aliasCriteria) {
        Integer value_integer = null;

        Collection<CriteriaPlaces> criteriaplaces = this.getCriteriaPlacesCollection();
        for (CriteriaPlaces cp : criteriaplaces) {
            if (cp.getCriteria() != null && cp.getCriteria().getAliasCriteria() != null && cp.getCriteria().getAliasCriteria().equals(aliasCriteria)) {
                BigDecimal value_bigdecimal = cp.getValueNumeric();
                if (value_bigdecimal != null) {
                    value_integer = value_bigdecimal.intValueExact();
                }
                break;
            }
        }

        return value_integer;
    }

    // Returns the date of the first entry with this alias, or null. getStartDate and getEndDate
    // use it for the date_debut and date_fin aliases.
    public Date getCriteriaValueDate(String aliasCriteria) {
        Collection<CriteriaPlaces> criteriaplaces = this.getCriteriaPlacesCollection();
        for (CriteriaPlaces cp : criteriaplaces) {
            if (cp.getCriteria() != null && cp.getCriteria().getAliasCriteria() != null && cp.getCriteria().getAliasCriteria().equals(aliasCriteria)) {
                return cp.getValueDate();
            }
        }
        return null;
    }

    // Ignores null or empty values. An alias already present is never overwritten, so the first
    // value added wins. The new Criteria carries only the alias, with no id.
    public void addCriteriaByAlias(String aliasCriteria, String value) {
        if (value == null || value.equals("")) {
            return;
        }
        if (hasCriteria(aliasCriteria)) {
              return;
        }
        Criteria criteria = new Criteria();
        criteria.setAliasCriteria(aliasCriteria);

        CriteriaPlaces cp = new CriteriaPlaces();
        cp.setCriteria(criteria);
        cp.setValueString(value);

        this.getCriteriaPlacesCollection().add(cp);
    }

    // Returns early only when all four values are null or empty, so one filled language is enough.
    // Non-null values are trimmed. French goes into the plain valueString that the single-language
    // readers return. For example, fr null with en " Open " stores valueStringEn "Open" and leaves
    // valueString unset.
    public void addCriteriaByAlias(String aliasCriteria, String value_fr, String value_en, String value_nl, String value_de) {
        if ((value_fr == null || value_fr.equals("")) && (value_en == null || value_en.equals("")) && (value_nl == null || value_nl.equals("")) && (value_de == null || value_de.equals(""))) {
            return;
        }
        if (hasCriteria(aliasCriteria)) {
            return;
        }

        Criteria criteria = new Criteria();
        criteria.setAliasCriteria(aliasCriteria);

        CriteriaPlaces cp = new CriteriaPlaces();
        cp.setCriteria(criteria);
        if (value_fr != null) {
            cp.setValueString(value_fr.trim());
        }
        if (value_en != null) {
            cp.setValueStringEn(value_en.trim());
        }
        if (value_nl != null) {
            cp.setValueStringNl(value_nl.trim());
        }
        if (value_de != null) {
            cp.setValueStringDe(value_de.trim());
        }

        this.getCriteriaPlacesCollection().add(cp);
    }

    // Skips a null date and keeps any existing entry for the alias.
    public void addCriteriaByAlias(String aliasCriteria, Date value) {
        if (value == null) {
            return;
        }
        if (hasCriteria(aliasCriteria)) {
            return;
        }

        Criteria criteria = new Criteria();
        criteria.setAliasCriteria(aliasCriteria);

        CriteriaPlaces cp = new CriteriaPlaces();
        cp.setCriteria(criteria);
        cp.setValueDate(value);

        this.getCriteriaPlacesCollection().add(cp);
    }

    // new BigDecimal(int) is exact, so getCriteriaValueInteger returns the same number later.
    public void addCriteriaByAlias(String aliasCriteria, Integer value) {
        if (value == null) {
            return;
        }
        if (hasCriteria(aliasCriteria)) {
            return;
        }

        Criteria criteria = new Criteria();
        criteria.setAliasCriteria(aliasCriteria);

        CriteriaPlaces cp = new CriteriaPlaces();
        cp.setCriteria(criteria);
        cp.setValueNumeric(new BigDecimal(value));

        this.getCriteriaPlacesCollection().add(cp);
    }

    // new BigDecimal(double) keeps the exact binary value of the double. For example, 0.1 is
    // stored as 0.1000000000000000055511151231257827021181583404541015625, and
    // getCriteriaValueInteger would throw on it. 2.0 stays integral.
    public void addCriteriaByAlias(String aliasCriteria, Double value) {
        if (value == null) {
            return;
        }
        if (hasCriteria(aliasCriteria)) {
            return;
        }

        Criteria criteria = new Criteria();
        criteria.setAliasCriteria(aliasCriteria);

        CriteriaPlaces cp = new CriteriaPlaces();
        cp.setCriteria(criteria);
        cp.setValueNumeric(new BigDecimal(value));

        this.getCriteriaPlacesCollection().add(cp);
    }

    // Unlike the other overloads, a null value still adds an entry, with a null numeric. true is
    // stored as 1 and false as 0. getHTML shows a boolean criterion only when the number is
    // exactly 1.
    public void addCriteriaByAlias(String aliasCriteria, Boolean value) {
        if (hasCriteria(aliasCriteria)) {
            return;
        }

        Criteria criteria = new Criteria();
        criteria.setAliasCriteria(aliasCriteria);

        CriteriaPlaces cp = new CriteriaPlaces();
        cp.setCriteria(criteria);
        if (value == null) {
            cp.setValueNumeric(null);
        } else if (value == true) {
            cp.setValueNumeric(new BigDecimal(1));
        } else {
            cp.setValueNumeric(new BigDecimal(0));
        }

        this.getCriteriaPlacesCollection().add(cp);
    }

    // A null or empty list adds nothing. Null items are skipped and the rest are trimmed, each
    // into its own multiple value. A list holding only nulls still adds an entry with no values.
    public void addCriteriaByAlias(String aliasCriteria, ArrayList<String> values) {
        if ((values == null) || (values.size() <= 0)) {
            return;
        }
        if (hasCriteria(aliasCriteria)) {
            return;
        }

        Criteria criteria = new Criteria();
        criteria.setAliasCriteria(aliasCriteria);

        CriteriaPlaces cp = new CriteriaPlaces();
        cp.setCriteria(criteria);

        Collection<CriteriaMultipleValues> cmvalues = cp.getCriteriaMultipleValuesCollection();
        for (String value : values) {
            if (value !=null) {
                CriteriaMultipleValues cmvalue = new CriteriaMultipleValues();
                cmvalue.setValueString(value.trim());
                cmvalues.add(cmvalue);
            }
        }

        this.getCriteriaPlacesCollection().add(cp);
    }

    // Each Closing becomes one multiple value: the French reason goes into valueString, the other
    // languages into their own fields, and the interval into valueDateInterval.
    // getCriteriaValueMultipleClosing reads them back in that mapping.
    public void addMultipleClosingCriteriaByAlias(String aliasCriteria, ArrayList<Closing> values) {
        if ((values == null) || (values.size() <= 0)) {
            return;
        }
        if (hasCriteria(aliasCriteria)) {
            return;
        }

        Criteria criteria = new Criteria();
        criteria.setAliasCriteria(aliasCriteria);

        CriteriaPlaces cp = new CriteriaPlaces();
        cp.setCriteria(criteria);

        Collection<CriteriaMultipleValues> cmvalues = cp.getCriteriaMultipleValuesCollection();
        for (Closing value : values) {
            CriteriaMultipleValues cmvalue = new CriteriaMultipleValues();
            cmvalue.setValueString(value.getClosing_reason_fr());
            cmvalue.setValueStringEn(value.getClosing_reason_en());
            cmvalue.setValueStringNl(value.getClosing_reason_nl());
            cmvalue.setValueStringDe(value.getClosing_reason_de());
            cmvalue.setValueDateInterval(value.getClosing_interval());
            cmvalues.add(cmvalue);
        }

        this.getCriteriaPlacesCollection().add(cp);
    }
    
    // Returns null when the alias is absent, and a possibly empty list when it is present. Values
    // with a null string are left out. getHTML relies on both cases for the pictures alias.
    public ArrayList<String> getCriteriaValueMultipleString(String aliasCriteria) {
        Collection<CriteriaPlaces> criteriaplaces = this.getCriteriaPlacesCollection();
        for (CriteriaPlaces cp : criteriaplaces) {
            if (cp.getCriteria() != null && cp.getCriteria().getAliasCriteria() != null && cp.getCriteria().getAliasCriteria().equals(aliasCriteria)) {
                Collection<CriteriaMultipleValues> cmvalues = cp.getCriteriaMultipleValuesCollection();
                ArrayList<String> list = new ArrayList<>();
                for (CriteriaMultipleValues cmvalue : cmvalues) {
                    if (cmvalue.getValueString() != null) {
                        list.add(cmvalue.getValueString());
                    }
                }
                return list;
            }
        }
        return null;
    }
    
    // Rebuilds one Closing per multiple value, mirroring addMultipleClosingCriteriaByAlias field
    // by field. Unlike the string reader, it keeps values whose strings are null. It returns null
    // when the alias is absent.
    public ArrayList<Closing> getCriteriaValueMultipleClosing(String aliasCriteria) {
        Collection<CriteriaPlaces> criteriaplaces = this.getCriteriaPlacesCollection();
        for (CriteriaPlaces cp : criteriaplaces) {
            if (cp.getCriteria() != null && cp.getCriteria().getAliasCriteria() != null && cp.getCriteria().getAliasCriteria().equals(aliasCriteria)) {
                Collection<CriteriaMultipleValues> cmvalues = cp.getCriteriaMultipleValuesCollection();
                ArrayList<Closing> list = new ArrayList<>();
                for (CriteriaMultipleValues cmvalue : cmvalues) {
                    Closing closing = new Closing();
                    closing.setClosing_interval(cmvalue.getValueDateInterval());
                    closing.setClosing_reason_fr(cmvalue.getValueString());
                    closing.setClosing_reason_en(cmvalue.getValueStringEn());
                    closing.setClosing_reason_nl(cmvalue.getValueStringNl());
                    closing.setClosing_reason_de(cmvalue.getValueStringDe());
                    list.add(closing);
                }
                return list;
            }
        }
        return null;
    }
    
    /**
     * @return the cedex
     */
    public String getCedex() {
        return cedex;
    }

    /**
     * @param cedex the cedex to set
     */
    public void setCedex(String cedex) {
        this.cedex = cedex;
    }

    /**
     * @return the creationDate
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * @param creationDate the creationDate to set
     */
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * @return the modifDate
     */
    public Date getModifDate() {
        return modifDate;
    }

    /**
     * @param modifDate the modifDate to set
     */
    public void setModifDate(Date modifDate) {
        this.modifDate = modifDate;
    }
    
    // Place
    @Override
    @JsonIgnore
    public int getDistance() {
        // The transient search distance, 0 until setDistance runs.
        return distance;
    }

    @Override
    @JsonIgnore
    public String getType() {
        // Returns the alias of the linked PlacesTypes, which must be set.
        return this.getIdPlaceType().getAliasPlaceType();
    }

    // language must be non-null. Codes other than fr, de and nl select English. When the chosen
    // name is blank, the method falls back to English and then to French. For example, "de" with a
    // blank German name and English "Castle" gives "Castle". In debug builds with the showSITID
    // preference on, the id is prefixed, as in "42 Castle".
    @Override
    @JsonIgnore
    public String getName(String language) {
        String name;
        if (language.equals("fr")) {
            name = StringUtils.nullToBlank(this.getPlaceNameFr());
        } else if (language.equals("de")) {
            name = StringUtils.nullToBlank(this.getPlaceNameDe());
        } else if (language.equals("nl")) {
            name = StringUtils.nullToBlank(this.getPlaceNameNl());
        } else {
            name = StringUtils.nullToBlank(this.getPlaceNameEn());
        }
        if (name.equals("")) {
            name = StringUtils.nullToBlank(this.getPlaceNameEn());
        }
        if (name.equals("")) {
            name = StringUtils.nullToBlank(this.getPlaceNameFr());
        }
        if (Debug.isDebug() && PreferencesManager.getInstance().getBooleanForPreference("showSITID", false)) {
            name = this.getIdPlace()+" "+name;
        }
        return name;
    }

    @Override
    @JsonIgnore
    public String getURL() {
        // The place's link comes from the website criterion. When that is absent, the result is
        // passed through nullToBlank.
        String url = StringUtils.nullToBlank(this.getCriteriaValueString("website"));
        return url;
    }

    @Override
    @JsonIgnore
    public String getDescription(String language) {
        // Same language choice as getName but with no fallback, so a missing translation returns
        // that field as it is, possibly null or empty.
        return language.equals("fr") ? this.getPlaceDescFr() : (language.equals("de") ? this.getPlaceDescDe() : (language.equals("nl") ? this.getPlaceDescNl() : this.getPlaceDescEn()));
    }

    @Override
    @JsonIgnore
    public String getID() {
        // String concatenation turns a null id into the text "null".
        return ("" + this.getIdPlace());
    }

    public void setDistance(final int distance) {
        this.distance = distance;
    }

    @Override
    @JsonIgnore
    public boolean hasDateInformation() {
         // True when the date_debut or date_fin criterion holds a date. getSubtitle switches to
         // the date form on it.
         return ((this.getStartDate() != null) || (this.getEndDate() != null));
    }
    
    @Override
    @JsonIgnore
    public Date getStartDate() {
        return this.getCriteriaValueDate("date_debut");
    }
    
    @Override
    @JsonIgnore
    public Date getEndDate() {
        return this.getCriteriaValueDate("date_fin");
    }
    
    @Override
    @JsonIgnore
    public String getAddress() {
        // The street column is the whole address. Postal code and city are separate getters.
        return this.getStreet();
    }
    
    @Override
    @JsonIgnore
    public String getPostalCode() {
        // Same value as getCp.
        return this.getCp();
    }
    
    @Override
    @JsonIgnore
    public String getCity() {
        // With localite null, this shows the commune, or "" when both are null. With localite set
        // and commune null, this shows the localite. For example, localite "A"
        // and commune "B" gives "A (B)".
        return (localite == null) ? ((commune == null) ? "" : commune) : ((commune == null || commune.equals(localite)) ? localite : localite + " (" + commune + ")");
    }

    /**
     * @return the country
     */
    public String getCountry() {
        return country;
    }

    /**
     * @param country the country to set
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * @return the adminArea1
     */
    public String getAdminArea1() {
        return adminArea1;
    }

    /**
     * @param adminArea1 the adminArea1 to set
     */
    public void setAdminArea1(String adminArea1) {
        this.adminArea1 = adminArea1;
    }

    /**
     * @return the adminArea2
     */
    public String getAdminArea2() {
        return adminArea2;
    }

    /**
     * @param adminArea2 the adminArea2 to set
     */
    public void setAdminArea2(String adminArea2) {
        this.adminArea2 = adminArea2;
    }

    /**
     * @return the commune
     */
    public String getCommune() {
        return commune;
    }

    /**
     * @param commune the commune to set
     */
    public void setCommune(String commune) {
        this.commune = commune;
    }

    /**
     * @return the localite
     */
    public String getLocalite() {
        return localite;
    }

    /**
     * @param localite the localite to set
     */
    public void setLocalite(String localite) {
        this.localite = localite;
    }
    
    // Loads the raw template and replaces each DYNAMIC_ placeholder with generated markup. Values
    // from the place are escaped with escapeHtml before any tags are added. Newlines are turned
    // into <br> only after escaping, so those tags survive. Labels come from the app's string
    // resources and are inserted unescaped.
    public String getHTML() {
        String html = FileUtils.getStringFrowRessource(R.raw.template_sit_poi);

        // replace, unlike replaceAll, inserts each value as plain text, so a '$' or '\' that the
        // HTML escaping keeps stays as it is.
        html = html.replace("DYNAMIC_NAME", escapeHtml(StringUtils.nullToBlank(this.getName())));

        // getDescription(false) leaves the contact text out because DYNAMIC_CONTACT shows it
        // separately. Escaping runs before the newline replacement, so the inserted <br> tags are
        // not encoded.
        html = html.replace("DYNAMIC_DESC", escapeHtml(StringUtils.nullToBlank(this.getDescription(false))).replaceAll("\n", "<br>"));

        // Reads the category name through the place type without a null check, so a type must be
        // set.
        html = html.replace("DYNAMIC_CATEGORY", escapeHtml(StringUtils.nullToBlank(this.getIdPlaceType().getPlaceTypeName())));
        
        // A present but empty pictures entry counts the same as none.
        ArrayList<String> pictures_urls = this.getCriteriaValueMultipleString("pictures");
        boolean no_picture = true;
        if ((pictures_urls != null) && (pictures_urls.size() > 0)) {
            no_picture = false;
        }

        // Without pictures, a fixed file name fills DYNAMIC_FIRST_PICTURE. Otherwise the first
        // URL, escaped, is used inside the template's attribute.
        String first_picture_url = "replacement.jpg";
        if (!no_picture) {
            first_picture_url = escapeHtml(pictures_urls.get(0));
        }
        html = html.replace("DYNAMIC_FIRST_PICTURE", first_picture_url);
        
        // One column div per picture, each linking to its own escaped URL. With no pictures, the
        // gallery placeholder is replaced by an empty string.
        String gallery_html = "";
        if (!no_picture) {
            gallery_html += "<div>";
                int npictures = pictures_urls.size();
                for (int ipicture=0; ipicture<npictures; ipicture++) {
                    String picture_url = escapeHtml(pictures_urls.get(ipicture));
                    gallery_html += "<div class=\"col-sm-4\">\n"+
                    "        <a class=\"\" href=\""+picture_url+"\" >\n"+
                    "         <img src=\""+picture_url+"\" target=\"_blank\" alt=\"...\"  class=\"img-responsive img-gal\" >\n"+
                    "        </a>\n"+
                    "       </div>";
                }
            
            gallery_html += "</div>";
        }
        html = html.replace("DYNAMIC_PICTURES_GALLERY", gallery_html);

        String criteria_html = "";

        // getCity already merges localite and commune. Every value is escaped here because it goes
        // into HTML text and into href attributes below.
        String address = escapeHtml(StringUtils.nullToBlank(this.getAddress()));
        String postalcode = escapeHtml(StringUtils.nullToBlank(this.getCp()));
        String localite = escapeHtml(StringUtils.nullToBlank(this.getCity()));
        String phone = escapeHtml(StringUtils.nullToBlank(this.getCriteriaValueString("tel")));
        String gsm = escapeHtml(StringUtils.nullToBlank(this.getCriteriaValueString("gsm")));
        String fax = escapeHtml(StringUtils.nullToBlank(this.getCriteriaValueString("fax")));
        String email = escapeHtml(StringUtils.nullToBlank(this.getCriteriaValueString("email")));
        String website = escapeHtml(StringUtils.nullToBlank(this.getCriteriaValueString("website")));
        String lien_reservation = escapeHtml(StringUtils.nullToBlank(this.getCriteriaValueString("lien_reservation")));
        String nom_proprietaire = escapeHtml(StringUtils.nullToBlank(this.getCriteriaValueString("nom_proprietaire")));

        // Lines are added in a fixed order: owner, street, postal code plus city, phone, mobile,
        // fax, email, website, booking link. Each empty field is skipped without leaving a blank
        // line.
        String contacthtml = "";

        if (!nom_proprietaire.equals("")) {
            contacthtml += nom_proprietaire;
            contacthtml += "<br/>";
        }

        if (!address.equals("")) {
            contacthtml += address;
            contacthtml += "<br/>";
        }

        // Postal code and city share one line, closed by a single break when either is present.
        // For example, postal code "6460" with no city gives "6460 <br/>".
        boolean needscarriagereturn = false;
        if (!postalcode.equals("")) {
            contacthtml += postalcode;
            contacthtml += " ";
            needscarriagereturn = true;
        }
        if (!localite.equals("")) {
            contacthtml += localite;
            needscarriagereturn = true;
        }
        if (needscarriagereturn) {
            contacthtml += "<br/>";
        }

        // Phone and mobile become tel: links whose text is the same escaped number.
        if (!phone.equals("")) {
            contacthtml += "<b>";
            contacthtml += FenvelinApplication.getApplication().getString(R.string.phone);
            contacthtml += " : ";
            contacthtml += "</b><a href=\"tel:" + phone + "\">";
            contacthtml += phone;
            contacthtml += "</a><br/>";
        }
        if (!gsm.equals("")) {
            contacthtml += "<b>";
            contacthtml += FenvelinApplication.getApplication().getString(R.string.gsm);
            contacthtml += " : ";
            contacthtml += "</b><a href=\"tel:" + gsm + "\">";
            contacthtml += gsm;
            contacthtml += "</a><br/>";
        }
        // Fax is shown as plain text with no link.
        if (!fax.equals("")) {
            contacthtml += "<b>";
            contacthtml += "Fax : ";
            contacthtml += "</b>";
            contacthtml += fax;
            contacthtml += "<br/>";
        }
        if (!email.equals("")) {
            contacthtml += "<b>";
            contacthtml += "E-mail :</b> <a href=\"mailto:";
            contacthtml += email;
            contacthtml += "\">";
            contacthtml += email;
            contacthtml += "</a><br/>";
        }
        if (!website.equals("")) {
            contacthtml += "<b>";
            contacthtml += FenvelinApplication.getApplication().getString(R.string.website);
            contacthtml += " :</b> <a href=\"";
            contacthtml += website;
            contacthtml += "\">";
            contacthtml += website;
            contacthtml += "</a><br/>";
        }
        // The booking link shows the localized click_here label instead of the raw URL.
        if (!lien_reservation.equals("")) {
            contacthtml += "<b>";
            contacthtml += FenvelinApplication.getApplication().getString(R.string.booking);
            contacthtml += " :</b> <a href=\"";
            contacthtml += lien_reservation;
            contacthtml += "\">";
            contacthtml += FenvelinApplication.getApplication().getString(R.string.click_here);
            contacthtml += "</a><br/>";
        }
        // A non-empty contact block gets one extra break so the next section is spaced from it.
        if (!contacthtml.equals("")) {
            contacthtml += "<br/>";
        }

        html = html.replace("DYNAMIC_CONTACT", contacthtml);

        // escapeHtml passes null through, so this check still sees a missing tarifs criterion and
        // shows "---" instead.
        String prices = escapeHtml(this.getCriteriaValueString("tarifs"));
        if (prices == null) {
            prices = "---";
        }

        // The newline replacement runs over the whole block after the heading is added, so line
        // breaks inside the prices text become <br>.
        String priceshtml = "<center><h3>" + FenvelinApplication.getApplication().getString(R.string.prices) + "</h3><p align=\"justify\">" + prices + "</p></center>";
        priceshtml = priceshtml.replaceAll("\n", "<br>");
        html = html.replace("DYNAMIC_PRICES", priceshtml);

        String opening_html = "";
        // Each of the three parts appears only when its criterion exists, in the order opening
        // hours, yearly closing, weekly closing. If none exists, the section shows "---".
        String ouverture = escapeHtml(this.getCriteriaValueString("ouverture"));
        String fermeture_annuelle = escapeHtml(this.getCriteriaValueString("fermeture_annuelle"));
        String fermeture_hebdo = escapeHtml(this.getCriteriaValueString("fermeture_hebdo"));
        if (ouverture != null) {
            opening_html += "<br><b>" + FenvelinApplication.getApplication().getString(R.string.opening_ouverture) + "</b><br><br>" + ouverture + "<br><br>";
        }
        if (fermeture_annuelle != null) {
            opening_html += "<b>" + FenvelinApplication.getApplication().getString(R.string.opening_fermeture_annuelle) + "</b><br><br>" + fermeture_annuelle + "<br><br>";
        }
        if (fermeture_hebdo != null) {
            opening_html += "<b>" + FenvelinApplication.getApplication().getString(R.string.opening_fermeture_hebdo) + "</b><br><br>" + fermeture_hebdo;
        }
        if (opening_html.equals("")) {
            opening_html = "---";
        }

        opening_html = "<center><h3>" + FenvelinApplication.getApplication().getString(R.string.opening) + "</h3><p align=\"justify\">" + opening_html + "</p></center>";
        opening_html = opening_html.replaceAll("\n", "<br>");
        html = html.replace("DYNAMIC_OPENING", opening_html);

        // Row template shared by the category, rating and criteria rows: a label cell five columns
        // wide and a value cell seven wide.
        String beginning = "<li class=\"list-group-item\"><div class=\"row\"><div class=\"col-xs-5\"><b>";
        String center = "</b></div><div class=\"col-xs-7\">";
        String end = "</div></div></li>";

        // The category row always comes first, before any rating or criteria row.
        criteria_html += beginning;
        criteria_html += FenvelinApplication.getApplication().getString(R.string.category);
        criteria_html += center;
        criteria_html += escapeHtml(this.getIdPlaceType().getPlaceTypeName());
        criteria_html += end;

        // The rating row is added only when classement_valeur holds a number. intValueExact throws
        // if that number has a fractional part.
        Integer rating = this.getCriteriaValueInteger("classement_valeur");

        if (rating != null) {
            String classement_unite = StringUtils.nullToBlank(this.getCriteriaValueString("classement_unite"));

            String ratingtype = null;
            // Only reached when classement_valeur is set. A missing classement_unite is read
            // as "". An unknown unit leaves ratingtype
            // null and builds the URL "rating/null.png".
            if (classement_unite.startsWith("étoile")) {
                ratingtype = "etoiles";
            } else if (classement_unite.startsWith("épi")) {
                ratingtype = "epis";
            } else if (classement_unite.startsWith("clé")) {
                ratingtype = "clefs";
            } else if (classement_unite.startsWith("soleil")) {
                ratingtype = "soleils";
            } else if (classement_unite.startsWith("chêne")) {
                ratingtype = "chenes";
            }

            String ratingstring = "";
            // A positive rating repeats the unit's image, so 3 gives three img tags pointing at
            // rating/etoiles.png when the unit starts with "étoile". A rating of 0 is written as
            // text instead, for example "0 étoiles".
            if ((rating != null) && (rating != 0)) {
                String symbolurl = "rating/" + ratingtype + ".png";

                for (int i = 0; i < rating; i++) {
                    ratingstring += "<img src=\"" + symbolurl + "\"/>";
                }
            } else {
                ratingstring = rating + " " + escapeHtml(classement_unite);
            }

            criteria_html += beginning;
            criteria_html += FenvelinApplication.getApplication().getString(R.string.rating);
            criteria_html += center;
            criteria_html += ratingstring;
            criteria_html += end;
        }

        // Sorting a copy leaves the entity's own collection order untouched. Collections.sort uses
        // the natural ordering of CriteriaPlaces.
        Collection<CriteriaPlaces> criteriaplacescollection = this.getCriteriaPlacesCollection();

        ArrayList<CriteriaPlaces> criteriaplaces = new ArrayList(criteriaplacescollection);
        java.util.Collections.sort(criteriaplaces);

        for (CriteriaPlaces cp : criteriaplaces) {
            Criteria c = cp.getCriteria();
            // && binds tighter than ||, so a criterion is shown when it is public (value 1), or
            // when the debug build has showAllSITCriteria on. It also needs a non-null alias.
            if ((c.getAliasCriteria() != null) && ((c.getPublic() != null && c.getPublic() == 1) || Debug.isDebug() && PreferencesManager.getInstance().getBooleanForPreference("showAllSITCriteria", false))) {
                // The criterion type picks the cell format. Types not listed below add no row.
                if (c.getCriteriaType().equals("boolean")) {
                    // Only a stored 1 shows the tick image. 0 or null adds no row.
                    if ((cp.getValueNumeric() != null) && (cp.getValueNumeric().intValueExact() == 1)) {
                        criteria_html += beginning;
                        criteria_html += escapeHtml(c.getCriteriaName());
                        criteria_html += center;
                        criteria_html += "<img src=\"v.png\">";
                        criteria_html += end;
                    }
                } else if (c.getCriteriaType().equals("int")) {
                    // intValueExact prints the whole number and throws on a fractional value.
                    if (cp.getValueNumeric() != null) {
                        criteria_html += beginning;
                        criteria_html += escapeHtml(c.getCriteriaName());
                        criteria_html += center;
                        criteria_html += cp.getValueNumeric().intValueExact();
                        criteria_html += end;
                    }
                } else if (c.getCriteriaType().equals("text") || c.getCriteriaType().equals("long_text") || c.getCriteriaType().equals("text_ml") || c.getCriteriaType().equals("long_text_ml")) {
                    if (cp.getValueString() != null) {
                        criteria_html += beginning;
                        criteria_html += escapeHtml(c.getCriteriaName());
                        criteria_html += center;
                        criteria_html += escapeHtml(cp.getValueString()).replaceAll("\n", "<br>");
                        criteria_html += end;
                    }
                } else if (c.getCriteriaType().equals("multiple_text")) {
                    // Joins the non-null values with newlines, escapes them, then turns the
                    // newlines into <br>. The row is added even when no value has text, leaving an
                    // empty cell.
                    String value_string = "";
                    Collection<CriteriaMultipleValues> cmvalues = cp.getCriteriaMultipleValuesCollection();
                    ArrayList<String> list = new ArrayList<>();
                    for (CriteriaMultipleValues cmvalue : cmvalues) {
                        if (cmvalue.getValueString() != null) {
                            if (!value_string.equals("")) {
                                value_string += "\n";
                            }
                            value_string += cmvalue.getValueString();
                        }
                    }

                    criteria_html += beginning;
                    criteria_html += escapeHtml(c.getCriteriaName());
                    criteria_html += center;
                    criteria_html += escapeHtml(value_string).replaceAll("\n", "<br>");
                    criteria_html += end;
                } else if (c.getCriteriaType().equals("date")) {
                    // SimpleDateFormat uses the default time zone. It is created per row because
                    // the class is not thread-safe and is not shared.
                    if (cp.getValueDate() != null) {
                        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

                        criteria_html += beginning;
                        criteria_html += escapeHtml(c.getCriteriaName());
                        criteria_html += center;
                        criteria_html += formatter.format(cp.getValueDate());
                        criteria_html += end;
                    }
                }
            }
        }

        html = html.replace("DYNAMIC_CRITERIA", criteria_html);

        // The map image is added only when both coordinates are set. They are written with
        // Double's default text form, both as the centre and as a single marker, at zoom 14 and
        // 320 by 320 pixels.
        String html_static_map = "";
        if ((this.getLatitude() != null) && (this.getLongitude() != null)) {
            String url_static_map = "https://open.mapquestapi.com/staticmap/v4/getmap?key=YOUR_MAPQUEST_KEY&center=" + this.getLatitude() + "," + this.getLongitude() + "&zoom=14&size=320,320&type=map&imagetype=jpeg&pois=green_1," + this.getLatitude() + "," + this.getLongitude() + "&scalebar=false";
            html_static_map = "<div><img src=\"" + url_static_map + "\" alt=\"\"></div>";
        }
        html = html.replaceAll("DYNAMIC_MINIMAP", html_static_map);

        // The label images appear only when approuve_massif is exactly 1. Then the sit_source
        // value selects the image set: "cgt" gets two images, any other non-null source gets one,
        // and no source gets no label.
        Integer approuve_massif = this.getCriteriaValueInteger("approuve_massif");
        if ((approuve_massif != null) && (approuve_massif == 1)) {
            String source_sit = this.getCriteriaValueString("sit_source");

            if (source_sit == null) {
                html = html.replaceAll("DYNAMIC_LABEL", "");
            } else if (source_sit.equals("cgt")) {
                html = html.replaceAll("DYNAMIC_LABEL", "<br><img src=\"approuve_massif_chimay1.jpg\" class=\"img-thumbnail\">&nbsp;&nbsp;<img src=\"approuve_massif_chimay2.jpg\" class=\"img-thumbnail\"><br>&nbsp;");
            } else {
                html = html.replaceAll("DYNAMIC_LABEL", "<br><img src=\"approuve_massif_sthubert.jpg\" class=\"img-thumbnail\"><br>&nbsp;");
            }
        } else {
            html = html.replaceAll("DYNAMIC_LABEL", "");
        }

        // Section headings come last, filled with localized strings.
        html = html.replaceAll("DYNAMIC_TITLE_DESCRIPTION", FenvelinApplication.getApplication().getString(R.string.description));
        html = html.replaceAll("DYNAMIC_TITLE_CONTACT", FenvelinApplication.getApplication().getString(R.string.contact));
        html = html.replaceAll("DYNAMIC_TITLE_PRICES_OPENING", FenvelinApplication.getApplication().getString(R.string.prices) + " / " + FenvelinApplication.getApplication().getString(R.string.opening));
        html = html.replaceAll("DYNAMIC_TITLE_CRITERIA", FenvelinApplication.getApplication().getString(R.string.criteria));
        html = html.replaceAll("DYNAMIC_TITLE_PHOTOS", FenvelinApplication.getApplication().getString(R.string.photos));

        return html;

    }
    
    // Passes null through instead of returning an empty string, so callers can still null-check
    // after escaping, as the prices and opening sections do. TextUtils.htmlEncode encodes <, >, &,
    // ' and ".
    private static String escapeHtml(String text) {
        return (text == null) ? null : TextUtils.htmlEncode(text);
    }

    @Override
    public String getDescription() {
        // The no-argument form includes the contact text, unlike getHTML, which calls
        // getDescription(false).
        return getDescription(true);
    }

    public String getDescription(boolean include_contact_info) {
        // Uses the device locale's language code, so a device set to Dutch reads the Nl
        // description, and an unlisted language reads English.
        String description = StringUtils.nullToBlank(this.getDescription(Locale.getDefault().getLanguage()));
        
        String contactinfo = "";
        
        if (include_contact_info) {
            contactinfo = StringUtils.nullToBlank(this.getContactInfo());
        }
        
        String detailed_description;
                // With both parts present, a blank line separates them, for example "Old
                // mill\n\nStreet 1\n...". With one part present, that part alone is returned, and
                // with neither, an empty string.
                if (!contactinfo.equals("") && (!description.equals(""))) {
                    detailed_description = description+"\n\n"+contactinfo;
                } else if (!description.equals("")) {
                    detailed_description = description;
                } else {
                    detailed_description = contactinfo;
                }
        
        return detailed_description;
    }
    
    // Plain-text counterpart of the contact block in getHTML, without the owner name and booking
    // link. Each present line ends with "\n", so a non-empty result ends with a newline.
    public String getContactInfo() {
        String address = StringUtils.nullToBlank(this.getAddress());
        String postalcode = StringUtils.nullToBlank(this.getCp());
        String localite = StringUtils.nullToBlank(this.getCity());
        String phone = StringUtils.nullToBlank(this.getCriteriaValueString("tel"));
        String gsm = StringUtils.nullToBlank(this.getCriteriaValueString("gsm"));
        String fax = StringUtils.nullToBlank(this.getCriteriaValueString("fax"));
        String email = StringUtils.nullToBlank(this.getCriteriaValueString("email"));
        String website = StringUtils.nullToBlank(this.getCriteriaValueString("website"));
        
        String contactinfo = "";
        
        if (!address.equals("")) {
            contactinfo += address;
            contactinfo += "\n";
        }

        // As in getHTML, postal code and city share one line ended by a single newline when either
        // is present.
        boolean needscarriagereturn = false;
        if (!postalcode.equals("")) {
            contactinfo += postalcode;
            contactinfo += " ";
            needscarriagereturn = true;
        }
        if (!localite.equals("")) {
            contactinfo += localite;
            needscarriagereturn = true;
        }
        if (needscarriagereturn) {
            contactinfo += "\n";
        }

        if (!phone.equals("")) {
            contactinfo += FenvelinApplication.getApplication().getString(R.string.phone);
            contactinfo += " : ";
            contactinfo += phone;
            contactinfo += "\n";
        }
        if (!gsm.equals("")) {
            contactinfo += FenvelinApplication.getApplication().getString(R.string.gsm);
            contactinfo += " : ";
            contactinfo += gsm;
            contactinfo += "\n";
        }
        if (!fax.equals("")) {
            contactinfo += "Fax : ";
            contactinfo += fax;
            contactinfo += "\n";
        }
        if (!email.equals("")) {
            contactinfo += "E-mail : ";
            contactinfo += email;
            contactinfo += "\n";
        }
        if (!website.equals("")) {
            contactinfo += FenvelinApplication.getApplication().getString(R.string.website);
            contactinfo += " : ";
            contactinfo += website;
            contactinfo += "\n";
        }
        
        return contactinfo;
    }

    @Override
    public String getSubtitle() {
        String address;
        
        // The subtitle shows dates when there are any, otherwise the address. An event with only
        // an end date shows that date alone.
        if (this.hasDateInformation()) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            
            address = "";
            address += formatter.format(this.getStartDate() != null ? this.getStartDate() : this.getEndDate());
            // A range is printed only when a start date is set and differs from the end date.
            // Equal start and end dates print one date.
            if (this.getStartDate() != null && !this.getStartDate().equals(this.getEndDate())) {
                address += " - ";
                address += formatter.format(this.getEndDate());
            }
        } else {
            address = "";
            // Without dates, the street and " - " are added only when the street is non-empty,
            // followed by postal code and city.
            if ((this.getAddress() != null) && (!this.getAddress().equals(""))) {
                address += this.getAddress();
                address += " - ";
            }

            address += this.getPostalCode();
            address += " ";
            address += this.getCity();
        }
        return address;
    }

    @Override
    public double getRating() {
        // Returns -1 when classement_valeur is absent. Otherwise it returns the whole number, and
        // intValueExact throws on a fraction.
        Integer rating = this.getCriteriaValueInteger("classement_valeur");
        return (rating == null) ? -1 : rating.intValue();
    }
    
    @Override
    public int getRatingFullResource() {
        int ratingbackground = -1;

        String classement_unite = this.getCriteriaValueString("classement_unite");

        String ratingtype = null;
        // Uses the same unit prefixes as getHTML, so the two tables must change together. The
        // drawable is looked up by name, for example "rating_epis" for a unit starting with "épi".
        // A missing or unknown unit keeps -1.
        if (classement_unite != null) {
            if (classement_unite.startsWith("étoile")) {
                ratingtype = "etoiles";
            } else if (classement_unite.startsWith("épi")) {
                ratingtype = "epis";
            } else if (classement_unite.startsWith("clé")) {
                ratingtype = "clefs";
            } else if (classement_unite.startsWith("soleil")) {
                ratingtype = "soleils";
            } else if (classement_unite.startsWith("chêne")) {
                ratingtype = "chenes";
            }

            if (ratingtype != null) {
                ratingbackground = FenvelinApplication.getDrawableResourceIdentifier("rating_" + ratingtype);
            }
        }
            
        return ratingbackground;
    }

    @Override
    public int getRatingHalfResource() {
        // Half steps use the same value as the off resource, which is -1.
        return getRatingOffResource();
    }

    @Override
    public int getRatingOffResource() {
        return -1;
    }

    /**
     * @return the filters
     */
    public String getFilters() {
        return filters;
    }

    /**
     * @param filters the filters to set
     */
    public void setFilters(String filters) {
        this.filters = filters;
    }

    @Override
    public Places clone() throws CloneNotSupportedException {
        // The clone gets its own criteria list holding the same CriteriaPlaces objects. Adding to
        // or removing from one list leaves the other alone, but editing an element shows in both
        // places.
        Places clonedplace = (Places)super.clone();
        clonedplace.setCriteriaPlacesCollection(new ArrayList<>(this.criteriaPlacesCollection));
        return clonedplace;
    }
}
