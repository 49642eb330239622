/*
 * JPA entity for the Admin_Area_2 table. It holds a generated integer id, plus a name and a short
 * name stored as large objects. It also lists the GpxmData rows that refer to it through their
 * admin2 field. Named queries fetch every row or a single row by id, and unknown JSON properties
 * are ignored when Jackson reads it.
 */
package com.fenvelin.trailmanager.entities;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Administrative divisions level 2.
 * 
 */
@Entity
@Table(name = "Admin_Area_2")
@NamedQueries({
    // findById needs its :id parameter bound before the query runs.
    @NamedQuery(name = "AdminArea2.findAll", query = "SELECT a FROM AdminArea2 a"),
    @NamedQuery(name = "AdminArea2.findById", query = "SELECT a FROM AdminArea2 a WHERE a.id = :id")})
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdminArea2 implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // %------------------------ Entity class constructor(s) ------------------------%
    public AdminArea2() {
    }

    // Fills in only the key; the remaining fields stay null until their setters are called.
    public AdminArea2(Integer id) {
        this.id = id;
    }
    
    // %------------------------ Entity class attributes ------------------------%
    @Basic(optional = false)
    @Column(name = "ID")
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    // @Lob stores the name in a large-object column instead of a bounded string column.
    @Lob
    @Column(name = "Name")
    private String name;
    @Lob
    @Column(name = "Short_Name")
    private String shortName;
    
    // GpxmData's admin2 field owns the foreign key, so this side only mirrors it.
    // @JsonBackReference keeps the collection out of serialized JSON.
    @JsonBackReference
    @OneToMany(mappedBy = "admin2")
    private Collection<GpxmData> gpxmDataCollection;
    
    
    // %------------------------ API getters and setters (Java Bean Accessors) ------------------------%

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    // The database assigns the id on insert under IDENTITY; the held value is what equals and
    // hashCode use.
    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
    
    public Collection<GpxmData> getGpxmDataCollection() {
        return gpxmDataCollection;
    }

    public void setGpxmDataCollection(Collection<GpxmData> gpxmDataCollection) {
        this.gpxmDataCollection = gpxmDataCollection;
    }

    
    // %------------------------ Object utility/convenience methods ------------------------%
    @Override
    public int hashCode() {
        // Only id feeds the hash, so an unsaved entity with a null id hashes to 0, consistent with
        // equals.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof AdminArea2)) {
            return false;
        }
        AdminArea2 other = (AdminArea2) object;
        // Two instances match when both ids are null or the ids are equal; name and shortName play
        // no part.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints just the class name and id; for example, id 3 yields
        // "com.fenvelin.trailmanager.entities.AdminArea2[ id=3 ]".
        return "com.fenvelin.trailmanager.entities.AdminArea2[ id=" + id + " ]";
    }

}
