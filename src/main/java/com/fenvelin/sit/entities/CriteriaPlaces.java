/*
 * Maps one row of the criteria_places table: the value one place holds for one criterion,
 * identified by the embedded pair of criterion id and place id. A value lives in whichever typed
 * column suits the criterion, such as plain or per-language text, HTML text, a number, a
 * timestamp, a date interval or a set of multiple-value rows. The string getter reads the
 * criterion's type to choose between the base column and a language column. compareTo orders rows
 * by the linked criterion's weight and then its name, and equals and hashCode look only at the
 * key.
 */
package com.fenvelin.sit.entities;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvelin.sit.utils.DateInterval;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * This class implements the content of the criteria/places junction table in the
 * database. A criteria can have different values, depending on type.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@Entity
@Table(name = "criteria_places")
@NamedQueries({
    // Each query matches one column for equality, and the id queries reach into the embedded key
    // through criteriaPlacesPK because the ids have no fields of their own in this class.
    @NamedQuery(name = "CriteriaPlaces.findAll", query = "SELECT c FROM CriteriaPlaces c"),
    @NamedQuery(name = "CriteriaPlaces.findByIdCriteria", query = "SELECT c FROM CriteriaPlaces c WHERE c.criteriaPlacesPK.idCriteria = :idCriteria"),
    @NamedQuery(name = "CriteriaPlaces.findByIdPlace", query = "SELECT c FROM CriteriaPlaces c WHERE c.criteriaPlacesPK.idPlace = :idPlace"),
    @NamedQuery(name = "CriteriaPlaces.findByValueString", query = "SELECT c FROM CriteriaPlaces c WHERE c.valueString = :valueString"),
    @NamedQuery(name = "CriteriaPlaces.findByValueStringEn", query = "SELECT c FROM CriteriaPlaces c WHERE c.valueStringEn = :valueStringEn"),
    @NamedQuery(name = "CriteriaPlaces.findByValueStringNl", query = "SELECT c FROM CriteriaPlaces c WHERE c.valueStringNl = :valueStringNl"),
    @NamedQuery(name = "CriteriaPlaces.findByValueStringDe", query = "SELECT c FROM CriteriaPlaces c WHERE c.valueStringDe = :valueStringDe"),
    @NamedQuery(name = "CriteriaPlaces.findByValueHtmlstring", query = "SELECT c FROM CriteriaPlaces c WHERE c.valueHtmlstring = :valueHtmlstring"),
    @NamedQuery(name = "CriteriaPlaces.findByValueHtmlstringEn", query = "SELECT c FROM CriteriaPlaces c WHERE c.valueHtmlstringEn = :valueHtmlstringEn"),
    @NamedQuery(name = "CriteriaPlaces.findByValueHtmlstringNl", query = "SELECT c FROM CriteriaPlaces c WHERE c.valueHtmlstringNl = :valueHtmlstringNl"),
    @NamedQuery(name = "CriteriaPlaces.findByValueHtmlstringDe", query = "SELECT c FROM CriteriaPlaces c WHERE c.valueHtmlstringDe = :valueHtmlstringDe"),
    @NamedQuery(name = "CriteriaPlaces.findByValueNumeric", query = "SELECT c FROM CriteriaPlaces c WHERE c.valueNumeric = :valueNumeric"),
    @NamedQuery(name = "CriteriaPlaces.findByValueDate", query = "SELECT c FROM CriteriaPlaces c WHERE c.valueDate = :valueDate"),
    @NamedQuery(name = "CriteriaPlaces.findByLang", query = "SELECT c FROM CriteriaPlaces c WHERE c.lang = :lang")})
public class CriteriaPlaces implements Serializable, Comparable<CriteriaPlaces> {
    private static final long serialVersionUID = 1L;
    
    // This is a read-only view of the criterion, because id_criteria is written through
    // criteriaPlacesPK. Changing this reference alone does not change the stored link, so the key
    // must be set to match.
    @JoinColumn(name = "id_criteria", referencedColumnName = "id_criteria", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Criteria criteria;
    
    // The CriteriaMultipleValues side owns the foreign key (mappedBy), and CascadeType.ALL carries
    // persist, merge and remove from this row on to those values.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "criteriaPlaces")
    private Collection<CriteriaMultipleValues> criteriaMultipleValuesCollection;
    
    // Left out of JSON in both directions, like the four HTML columns below.
    @JsonIgnore
    @Column(name = "lang")
    private String lang;
    
    // Read-only for the same reason as criteria, with id_place written through the key.
    // @JsonBackReference makes Jackson skip this property when serializing, so output does not
    // walk back up to the place.
    @JsonBackReference
    @JoinColumn(name = "id_place", referencedColumnName = "id_place", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Places places;
    
    @Column(name = "value_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date valueDate;
    
    // Mapped as @Lob, so the whole interval is stored in one large-object column and not split
    // across columns of its own.
    @Column(name = "value_dateinterval")
    @Lob
    private DateInterval valueDateInterval;
    
    @JsonIgnore
    @Column(name = "value_htmlstring")
    private String valueHtmlstring;
    
    @JsonIgnore
    @Column(name = "value_htmlstring_de")
    private String valueHtmlstringDe;
    
    @JsonIgnore
    @Column(name = "value_htmlstring_en")
    private String valueHtmlstringEn;
    
    @JsonIgnore
    @Column(name = "value_htmlstring_nl")
    private String valueHtmlstringNl;
    
    @Column(name = "value_numeric")
    private BigDecimal valueNumeric;
    
    // Base text column: getValueString(String) returns it for "fr", and getValueString() returns
    // it directly for every criterion type except text_ml and long_text_ml.
    @Column(name = "value_string")
    private String valueString;
    
    @Column(name = "value_string_de")
    private String valueStringDe;
    
    @Column(name = "value_string_en")
    private String valueStringEn;
    
    @Column(name = "value_string_nl")
    private String valueStringNl;
    
    // Composite key of criterion id and place id; equals, hashCode and toString use only this
    // field.
    @EmbeddedId
    protected CriteriaPlacesPK criteriaPlacesPK;
    
    
    // constructors

    public CriteriaPlaces() {
    }
    
    public CriteriaPlaces(CriteriaPlacesPK criteriaPlacesPK) {
        this.criteriaPlacesPK = criteriaPlacesPK;
    }
    
    // Builds the key from the two ids while criteria and places stay null, so criteria must be set
    // before getValueString() or compareTo is called.
    public CriteriaPlaces(int idCriteria, int idPlace) {
        this.criteriaPlacesPK = new CriteriaPlacesPK(idCriteria, idPlace);
    }
    
    public CriteriaPlacesPK getCriteriaPlacesPK() {
        return criteriaPlacesPK;
    }

    public void setCriteriaPlacesPK(CriteriaPlacesPK criteriaPlacesPK) {
        this.criteriaPlacesPK = criteriaPlacesPK;
    }

    // The language code is matched exactly and case-sensitively. "de" gives valueStringDe and "nl"
    // gives valueStringNl, while "it" or "FR" both end up at valueStringEn. @JsonIgnore keeps this
    // overload off the JSON.
    @JsonIgnore
    public String getValueString(String language) {
    	// "fr" uses the base column, unknown languages fall back to English
    	return ((language.equals("fr"))? valueString : (language.equals("de")? valueStringDe : (language.equals("nl")? valueStringNl : valueStringEn))); 
    	}
    
    // For multilingual types the JVM default locale decides: with a default of Locale.GERMANY,
    // getLanguage() is "de" and valueStringDe comes back. Jackson serializes this getter as
    // valueString, so JSON output carries the localized text and not necessarily the base column.
    public String getValueString() {
    	if (getCriteria().getCriteriaType().equals("text_ml") || getCriteria().getCriteriaType().equals("long_text_ml")) {
    		return getValueString(Locale.getDefault().getLanguage());
    	} else {
            return valueString;
    	}
    }
    
    public void setValueString(String valueString) {
    	this.valueString = valueString;
    }
    
    public String getValueStringEn() {
        return valueStringEn;
    }
    
    public void setValueStringEn(String valuestringEn) {
        this.valueStringEn = valuestringEn;
    }

    public String getValueStringNl() {
        return valueStringNl;
    }

    public void setValueStringNl(String valuestringNl) {
        this.valueStringNl = valuestringNl;
    }

    public String getValueStringDe() {
        return valueStringDe;
    }
    
    public void setValueStringDe(String valuestringDe) {
        this.valueStringDe = valuestringDe;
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
    
    public void setValueHtmlstringEn(String valuehtmlstringEn) {
        this.valueHtmlstringEn = valuehtmlstringEn;
    }
    
    public String getValueHtmlstringNl() {
        return valueHtmlstringNl;
    }
    
    public void setValueHtmlstringNl(String valuehtmlstringNl) {
        this.valueHtmlstringNl = valuehtmlstringNl;
    }

  
    public String getValueHtmlstringDe() {
        return valueHtmlstringDe;
    }
    
    public void setValueHtmlstringDe(String valuehtmlstringDe) {
        this.valueHtmlstringDe = valuehtmlstringDe;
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

    public Collection<CriteriaMultipleValues> getCriteriaMultipleValuesCollection() {
    	// Creates an empty list on first access so callers can add values without a null check,
    	// and the list then stays in this field.
    	if (criteriaMultipleValuesCollection == null) {
    		criteriaMultipleValuesCollection = new ArrayList<CriteriaMultipleValues>();
    	}
        return criteriaMultipleValuesCollection;
    }
    
    public void setCriteriaMultipleValuesCollection(Collection<CriteriaMultipleValues> criteriaMultipleValuesCollection) {
        this.criteriaMultipleValuesCollection = criteriaMultipleValuesCollection;
    }

    
    public Places getPlaces() {
        return places;
    }

    public void setPlaces(Places places) {
        this.places = places;
    }
    
    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }
    
    @Override
    public int hashCode() {
        // The hash comes from the key alone, or 0 when the key is null, which matches equals.
        int hash = 0;
        hash += (criteriaPlacesPK != null ? criteriaPlacesPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof CriteriaPlaces)) {
            return false;
        }
        CriteriaPlaces other = (CriteriaPlaces) object;
        // Two rows are equal when their keys are equal or both keys are null; values and relations
        // are not compared.
        if ((this.criteriaPlacesPK == null && other.criteriaPlacesPK != null) || (this.criteriaPlacesPK != null && !this.criteriaPlacesPK.equals(other.criteriaPlacesPK))) {
            return false;
        }
        return true;
    }

	// Used for natural sort: higher weights first, criteria without weight last, ties by name
    @Override
	public int compareTo(CriteriaPlaces another) {
		// The default of 1 is kept when this weight is set and the other's weight is larger, which
		// puts this row after it.
		int result = 1;
    	Criteria criteria = this.getCriteria();
    	Criteria anothercriteria = another.getCriteria();
    	
    	// Example with weights 5 and 3: the other weight 3 is below 5, so this row gets -1 and
    	// comes first. With 5 and 5 the criterion names decide, and with null against 3 this row
    	// gets 1 and goes last.
    	if (criteria.getCriteriaWeight()==null) {
    		//if both are null, compare by name
    		if (anothercriteria.getCriteriaWeight() == null) {
    			result = criteria.getCriteriaName().compareTo(anothercriteria.getCriteriaName());
    		} else {
    			result = 1;
    		}
    	} else if (anothercriteria.getCriteriaWeight()==null) {
    		//this not null so is before
    		result = -1;
    	} else if (anothercriteria.getCriteriaWeight() < criteria.getCriteriaWeight()) {
            result = -1;
    	} else if (anothercriteria.getCriteriaWeight() <= criteria.getCriteriaWeight()) {
    		// Reached only when the weights are equal, since the strictly smaller case was taken
    		// just above.
    		result = criteria.getCriteriaName().compareTo(anothercriteria.getCriteriaName());
    	}
    	
        
    	return result;
    }

    
    @Override
    public String toString() {
        return "com.fenvelin.sit.entities.CriteriaPlaces[ criteriaPlacesPK=" + criteriaPlacesPK + " ]";
    }

	public DateInterval getValueDateInterval() {
		return valueDateInterval;
	}

	public void setValueDateInterval(DateInterval valueDateInterval) {
		this.valueDateInterval = valueDateInterval;
	}
	

}
