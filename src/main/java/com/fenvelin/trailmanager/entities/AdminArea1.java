/*
 * JPA entity for the Admin_Area_1 table. It holds a generated integer id, plus a name and a short
 * name stored as large objects. It also lists the GpxmData rows that point at it through their
 * admin1 field. Two named queries load all rows or one row by id, and Jackson ignores unknown JSON
 * properties when reading it.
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
 * Administrative divisions level 1.
 * 
 */
@Entity
@Table(name = "Admin_Area_1")
@NamedQueries({
    // findById needs its :id parameter bound before execution.
    @NamedQuery(name = "AdminArea1.findAll", query = "SELECT a FROM AdminArea1 a"),
    @NamedQuery(name = "AdminArea1.findById", query = "SELECT a FROM AdminArea1 a WHERE a.id = :id")})
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdminArea1 implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // %------------------------ Entity class constructor(s) ------------------------%
    public AdminArea1() {
    }

    // Sets only the key, so name, shortName and the collection stay null until set.
    public AdminArea1(Integer id) {
        this.id = id;
    }
    
    // %------------------------ Entity class attributes ------------------------%
    @Basic(optional = false)
    @Column(name = "ID")
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    // @Lob maps the name to a large-object column rather than a length-limited one.
    @Lob
    @Column(name = "Name")
    private String name;
    @Lob
    @Column(name = "Short_Name")
    private String shortName;
    
    // Inverse side of the relation: GpxmData's admin1 field owns the foreign key.
    // @JsonBackReference leaves this collection out of JSON output.
    @JsonBackReference
    @OneToMany(mappedBy = "admin1")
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

    // With IDENTITY the database assigns the id on insert; whatever value is held here is what
    // equals and hashCode compare.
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
        // The hash depends only on id, so every entity with a null id hashes to 0, matching
        // equals.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof AdminArea1)) {
            return false;
        }
        AdminArea1 other = (AdminArea1) object;
        // Equal when both ids are null or both hold the same value; names are ignored, so two new
        // entities with null ids compare equal.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the class name and id; for example, id 7 gives
        // "com.fenvelin.trailmanager.entities.AdminArea1[ id=7 ]".
        return "com.fenvelin.trailmanager.entities.AdminArea1[ id=" + id + " ]";
    }

}
