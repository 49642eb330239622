/*
 * Maps one row of table GPXM_DATA, which holds creation and modification stamps, a Spacialized
 * value and links to country, two administrative-area levels and a Ville for one Gpxm. It shares
 * its primary key with Gpxm: gpxm1 joins on this row's own ID column and cannot insert or update
 * it, so the row belongs to the Gpxm whose ID equals this id. The separate GPXM integer column is
 * stored on its own, apart from that link. Equality and hashing use only id.
 */
package com.fenvelin.trailmanager.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Unlike Gpxm, no Jackson object identity is declared here. Unknown JSON properties are ignored on
 * input.
 */
@Entity
@JsonIgnoreProperties(ignoreUnknown=true)
@Table(name = "GPXM_DATA")
@NamedQueries({
    // Dates are matched as exact strings, not as date ranges. findByGpxm compares the plain GPXM
    // integer column, not the gpxm1 association.
    @NamedQuery(name = "GpxmData.findAll", query = "SELECT g FROM GpxmData g"),
    @NamedQuery(name = "GpxmData.findById", query = "SELECT g FROM GpxmData g WHERE g.id = :id"),
    @NamedQuery(name = "GpxmData.findByDateCreation", query = "SELECT g FROM GpxmData g WHERE g.dateCreation = :dateCreation"),
    @NamedQuery(name = "GpxmData.findByDateModification", query = "SELECT g FROM GpxmData g WHERE g.dateModification = :dateModification"),
    @NamedQuery(name = "GpxmData.findByGpxm", query = "SELECT g FROM GpxmData g WHERE g.gpxm = :gpxm"),
    @NamedQuery(name = "GpxmData.findBySpacialized", query = "SELECT g FROM GpxmData g WHERE g.spacialized = :spacialized")})
public class GpxmData implements Serializable {
    private static final long serialVersionUID = 1L;
    // These ManyToOne links use the JPA default eager fetch, so the place rows load with this row.
    // Each one joins on the ID column of its target table, and any of them may be null.
    @JoinColumn(name = "Admin1", referencedColumnName = "ID")
    @ManyToOne
    private AdminArea1 admin1;
    @JoinColumn(name = "Admin2", referencedColumnName = "ID")
    @ManyToOne
    private AdminArea2 admin2;
    @JoinColumn(name = "Country", referencedColumnName = "ID")
    @ManyToOne
    private Country country;
    // Both date columns are held as raw strings, so their format is whatever the writer stored,
    // and they are not parsed or validated.
    @Column(name = "DateCreation")
    private String dateCreation;
    @Column(name = "DateModification")
    private String dateModification;
    // An integer column that is left out of JSON; it is written independently and is not kept in
    // step with gpxm1.
    @JsonIgnore
    @Column(name = "GPXM")
    private Integer gpxm;
    // Read-only owning side of the shared key, since insertable and updatable are false. The ID
    // column value comes from the id field, so assigning gpxm1 alone does not change which Gpxm
    // this row belongs to.
    @JsonIgnore
    @JoinColumn(name = "ID", referencedColumnName = "ID", insertable = false, updatable = false)
    @OneToOne(optional = false)
    private Gpxm gpxm1;
    @Column(name = "Spacialized")
    private Integer spacialized;
    @JoinColumn(name = "Ville", referencedColumnName = "ID")
    @ManyToOne
    private Ville ville;
    // The key must be assigned by the caller and match the owning Gpxm id, because gpxm1 resolves
    // through this same column.
    @Basic(optional = false)
    @Id
    @Column(name = "ID")
    private Integer id;

    public GpxmData() {
    }

    public GpxmData(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDateCreation() {
        return dateCreation;
    }

    public void setDateCreation(String dateCreation) {
        this.dateCreation = dateCreation;
    }

    public String getDateModification() {
        return dateModification;
    }

    public void setDateModification(String dateModification) {
        this.dateModification = dateModification;
    }

    public Integer getGpxm() {
        return gpxm;
    }

    public void setGpxm(Integer gpxm) {
        this.gpxm = gpxm;
    }

    public Integer getSpacialized() {
        return spacialized;
    }

    public void setSpacialized(Integer spacialized) {
        this.spacialized = spacialized;
    }

    public Ville getVille() {
        return ville;
    }

    public void setVille(Ville ville) {
        this.ville = ville;
    }

    // Resolves the Gpxm sharing this row's id; optional=false declares that such a Gpxm always
    // exists.
    public Gpxm getGpxm1() {
        return gpxm1;
    }

    public void setGpxm1(Gpxm gpxm1) {
        this.gpxm1 = gpxm1;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public AdminArea2 getAdmin2() {
        return admin2;
    }

    public void setAdmin2(AdminArea2 admin2) {
        this.admin2 = admin2;
    }

    public AdminArea1 getAdmin1() {
        return admin1;
    }

    public void setAdmin1(AdminArea1 admin1) {
        this.admin1 = admin1;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Hashes only the id, giving 0 when it is null, which matches the id-only equals below.
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GpxmData)) {
            return false;
        }
        GpxmData other = (GpxmData) object;
        // The same id-only rule as in Gpxm: ids 3 and 3 are equal, null and 3 are not, and two
        // null ids are equal.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.trailmanager.entities.GpxmData[ id=" + id + " ]";
    }

}
