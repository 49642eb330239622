/*
 * Composite key for criteria_places, embedded in CriteriaPlaces, pairing a criterion id with a
 * place id; both are required columns, and equality compares the two ints.
 */
package com.fenvelin.sit.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Primary key for the criteria/places junction table.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@Embeddable
public class CriteriaPlacesPK implements Serializable {
    /**
     * These are primitive ints, so an unset key reads as 0 and not null.
     */
    @Basic(optional = false)
    @Column(name = "id_criteria")
    private int idCriteria;
    @Basic(optional = false)
    @Column(name = "id_place")
    private int idPlace;
    
    // constructors

    public CriteriaPlacesPK() {
    }
    
    public CriteriaPlacesPK(int idCriteria, int idPlace) {
        this.idCriteria = idCriteria;
        this.idPlace = idPlace;
    }
    
    // getters and setters

    public int getIdCriteria() {
        return idCriteria;
    }

    public void setIdCriteria(int idCriteria) {
        this.idCriteria = idCriteria;
    }

    public int getIdPlace() {
        return idPlace;
    }

    public void setIdPlace(int idPlace) {
        this.idPlace = idPlace;
    }

    @Override
    public int hashCode() {
        // The hash is the sum of the two ids, so (3, 5) and (5, 3) both hash to 8. equals still
        // tells them apart because it compares each field separately.
        int hash = 0;
        hash += (int) idCriteria;
        hash += (int) idPlace;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof CriteriaPlacesPK)) {
            return false;
        }
        CriteriaPlacesPK other = (CriteriaPlacesPK) object;
        // Both ids must match, so a default-constructed key equals any other key left at 0, 0.
        if (this.idCriteria != other.idCriteria) {
            return false;
        }
        if (this.idPlace != other.idPlace) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sit.entities.CriteriaPlacesPK[ idCriteria=" + idCriteria + ", idPlace=" + idPlace + " ]";
    }
    
}
