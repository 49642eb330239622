/*
 * Maps one row of criteria_multiple_values, a single value belonging to a CriteriaPlaces entry
 * that it references through the two-column key id_place plus id_criteria. A value can be held as
 * plain text, as text in three suffixed languages, as HTML in the same four variants, as a number,
 * as a timestamp or as a DateInterval, together with a lang column. The database generates the
 * key, and equality and hashing use that key alone. Jackson leaves out the parent link and several
 * columns, so a value serialized on its own does not recurse into its CriteriaPlaces.
 */
package com.fenvelin.sit.entities;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvelin.sit.utils.DateInterval;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Extra JSON properties are ignored rather than rejected when reading.
 */
@Entity
@Table(name = "criteria_multiple_values")
@JsonIgnoreProperties(ignoreUnknown = true)
@NamedQueries({
    // Each named query matches one column by exact equality. valueDateInterval has no query.
    @NamedQuery(name = "CriteriaMultipleValues.findAll", query = "SELECT c FROM CriteriaMultipleValues c"),
    @NamedQuery(name = "CriteriaMultipleValues.findByIdMultipleValue", query = "SELECT c FROM CriteriaMultipleValues c WHERE c.idMultipleValue = :idMultipleValue"),
    @NamedQuery(name = "CriteriaMultipleValues.findByValueString", query = "SELECT c FROM CriteriaMultipleValues c WHERE c.valueString = :valueString"),
    @NamedQuery(name = "CriteriaMultipleValues.findByValueStringEn", query = "SELECT c FROM CriteriaMultipleValues c WHERE c.valueStringEn = :valueStringEn"),
    @NamedQuery(name = "CriteriaMultipleValues.findByValueStringNl", query = "SELECT c FROM CriteriaMultipleValues c WHERE c.valueStringNl = :valueStringNl"),
    @NamedQuery(name = "CriteriaMultipleValues.findByValueStringDe", query = "SELECT c FROM CriteriaMultipleValues c WHERE c.valueStringDe = :valueStringDe"),
    @NamedQuery(name = "CriteriaMultipleValues.findByValueHtmlstring", query = "SELECT c FROM CriteriaMultipleValues c WHERE c.valueHtmlstring = :valueHtmlstring"),
    @NamedQuery(name = "CriteriaMultipleValues.findByValueHtmlstringEn", query = "SELECT c FROM CriteriaMultipleValues c WHERE c.valueHtmlstringEn = :valueHtmlstringEn"),
    @NamedQuery(name = "CriteriaMultipleValues.findByValueHtmlstringNl", query = "SELECT c FROM CriteriaMultipleValues c WHERE c.valueHtmlstringNl = :valueHtmlstringNl"),
    @NamedQuery(name = "CriteriaMultipleValues.findByValueHtmlstringDe", query = "SELECT c FROM CriteriaMultipleValues c WHERE c.valueHtmlstringDe = :valueHtmlstringDe"),
    @NamedQuery(name = "CriteriaMultipleValues.findByValueNumeric", query = "SELECT c FROM CriteriaMultipleValues c WHERE c.valueNumeric = :valueNumeric"),
    @NamedQuery(name = "CriteriaMultipleValues.findByValueDate", query = "SELECT c FROM CriteriaMultipleValues c WHERE c.valueDate = :valueDate"),
    @NamedQuery(name = "CriteriaMultipleValues.findByLang", query = "SELECT c FROM CriteriaMultipleValues c WHERE c.lang = :lang")})
public class CriteriaMultipleValues implements Serializable {
    private static final long serialVersionUID = 1L;
    // IDENTITY leaves the id null until the row is inserted, so two new unsaved instances compare
    // equal under the equals method below.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id_multiple_value")
    private Integer idMultipleValue;
    // valueString has no language suffix, unlike the En, Nl and De variants beside it. This class
    // has no method that chooses between them by language.
    @Column(name = "value_string")
    private String valueString;
    @Column(name = "value_string_en")
    private String valueStringEn;
    @Column(name = "value_string_nl")
    private String valueStringNl;
    @Column(name = "value_string_de")
    private String valueStringDe;
    // The unsuffixed, En and Nl HTML columns are marked @JsonIgnore and stay out of JSON.
    @Column(name = "value_htmlstring")
    @JsonIgnore
    private String valueHtmlstring;
    @Column(name = "value_htmlstring_en")
    @JsonIgnore
    private String valueHtmlstringEn;
    @Column(name = "value_htmlstring_nl")
    @JsonIgnore
    private String valueHtmlstringNl;
    // Unlike the other three HTML columns, this one carries no @JsonIgnore, so it does appear in
    // JSON.
    @Column(name = "value_htmlstring_de")
    private String valueHtmlstringDe;
    // BigDecimal keeps the column's exact decimal value, with no floating-point rounding.
    @Column(name = "value_numeric")
    private BigDecimal valueNumeric;
    // TIMESTAMP keeps both the date and the time of day, so findByValueDate matches only an
    // identical instant.
    @Column(name = "value_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date valueDate;
    // @Lob stores the DateInterval in a large-object column rather than as ordinary columns, so
    // none of the named queries above can filter on it.
    @Column(name = "value_dateinterval")
    @Lob
    private DateInterval valueDateInterval;    
    // lang is persisted but left out of JSON.
    @Column(name = "lang")
    @JsonIgnore
    private String lang;
    // There are two join columns because CriteriaPlaces is keyed on id_place and id_criteria
    // together. optional = false means a value needs its parent set before it can be persisted.
    // @JsonBackReference makes Jackson skip this link when writing, which breaks the parent-child
    // cycle.
    @JoinColumns({
        @JoinColumn(name = "id_place", referencedColumnName = "id_place"),
        @JoinColumn(name = "id_criteria", referencedColumnName = "id_criteria")})
    @ManyToOne(optional = false)
    @JsonBackReference
    private CriteriaPlaces criteriaPlaces;

    // JPA needs this no-argument constructor.
    public CriteriaMultipleValues() {
    }

    // Sets only the id; every value column and the required parent stay null.
    public CriteriaMultipleValues(Integer idMultipleValue) {
        this.idMultipleValue = idMultipleValue;
    }

    public Integer getIdMultipleValue() {
        return idMultipleValue;
    }

    public void setIdMultipleValue(Integer idMultipleValue) {
        this.idMultipleValue = idMultipleValue;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public String getValueStringEn() {
        return valueStringEn;
    }

    public void setValueStringEn(String valueStringEn) {
        this.valueStringEn = valueStringEn;
    }

    public String getValueStringNl() {
        return valueStringNl;
    }

    public void setValueStringNl(String valueStringNl) {
        this.valueStringNl = valueStringNl;
    }

    public String getValueStringDe() {
        return valueStringDe;
    }

    public void setValueStringDe(String valueStringDe) {
        this.valueStringDe = valueStringDe;
    }

    public String getValueHtmlstring() {
        return valueHtmlstring;
    }

    public void setValueHtmlstring(String valueHtmlstring) {
        this.valueHtmlstring = valueHtmlstring;
    }

    public String getValueHtmlstringEn() {
        return valueHtmlstringEn;
    }

    public void setValueHtmlstringEn(String valueHtmlstringEn) {
        this.valueHtmlstringEn = valueHtmlstringEn;
    }

    public String getValueHtmlstringNl() {
        return valueHtmlstringNl;
    }

    public void setValueHtmlstringNl(String valueHtmlstringNl) {
        this.valueHtmlstringNl = valueHtmlstringNl;
    }

    public String getValueHtmlstringDe() {
        return valueHtmlstringDe;
    }

    public void setValueHtmlstringDe(String valueHtmlstringDe) {
        this.valueHtmlstringDe = valueHtmlstringDe;
    }

    public BigDecimal getValueNumeric() {
        return valueNumeric;
    }

    public void setValueNumeric(BigDecimal valueNumeric) {
        this.valueNumeric = valueNumeric;
    }

    public Date getValueDate() {
        return valueDate;
    }

    public void setValueDate(Date valueDate) {
        this.valueDate = valueDate;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public CriteriaPlaces getCriteriaPlaces() {
        return criteriaPlaces;
    }

    public void setCriteriaPlaces(CriteriaPlaces criteriaPlaces) {
        this.criteriaPlaces = criteriaPlaces;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the id's hash, or 0 when the id is null; for example, id 12 hashes to 12.
        // Because the id is assigned on insert, an instance's hash changes at that point.
        hash += (idMultipleValue != null ? idMultipleValue.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof CriteriaMultipleValues) {
            CriteriaMultipleValues other = (CriteriaMultipleValues) object;
            // Trace: null and null gives true; null and 8 gives false; 8 and null gives false; 8
            // and 8 gives true. No value column takes part in the comparison.
            if ((this.idMultipleValue != null || other.idMultipleValue == null) && (this.idMultipleValue == null || this.idMultipleValue.equals(other.idMultipleValue))) equal = true;
        }
        return equal;
    }

    @Override
    public String toString() {
        // Shows only the id after the package-qualified class name, for example
        // CriteriaMultipleValues[ idMultipleValue=12 ].
        return "com.fenvelin.sit.entities.CriteriaMultipleValues[ idMultipleValue=" + idMultipleValue + " ]";
    }

    public DateInterval getValueDateInterval() {
        return valueDateInterval;
    }

    public void setValueDateInterval(DateInterval valueDateInterval) {
        this.valueDateInterval = valueDateInterval;
    }

}
