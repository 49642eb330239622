/*
 * Maps a row of the Langue table, keyed by the composite LanguePK that combines an integer id and
 * a lang string, with name and description stored as large text. The many-to-one link to Gpxm
 * reuses the key's id column read-only, so the key decides which parent a row belongs to. Equality
 * and hashing depend only on the key. When serializing, Jackson writes an integer object identity
 * for each instance and a reference on repeat visits, and it skips the parent link.
 */
package com.fenvelin.trailmanager.entities;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@JsonIdentityInfo(
  generator = ObjectIdGenerators.IntSequenceGenerator.class)
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "Langue")
@NamedQueries({
    @NamedQuery(name = "Langue.findAll", query = "SELECT l FROM Langue l"),
    @NamedQuery(name = "Langue.findById", query = "SELECT l FROM Langue l WHERE l.languePK.id = :id"),
    @NamedQuery(name = "Langue.findByLang", query = "SELECT l FROM Langue l WHERE l.languePK.lang = :lang")})
public class Langue implements Serializable {

    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected LanguePK languePK;
    @Column(name = "Name")
    @Lob
    private String name;
    @Column(name = "Description")
    @Lob
    private String description;
    // The join column is the same id column as the key's, so it is marked non-insertable and
    // non-updatable. setGpxm changes only the in-memory object, never the stored link.
    // @JsonBackReference leaves the parent out of serialized JSON.
    @JsonBackReference
    @ManyToOne
    @JoinColumn(name = "id", insertable=false, updatable=false) 
    private Gpxm gpxm;

    public Langue() {
    }

    public Langue(LanguePK languePK) {
        this.languePK = languePK;
    }

    public Langue(int id, String lang) {
        this.languePK = new LanguePK(id, lang);
    }

    public LanguePK getLanguePK() {
        return languePK;
    }

    public void setLanguePK(LanguePK languePK) {
        this.languePK = languePK;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Uses only the key, or 0 when the key is null, which keeps it consistent with equals for
        // hash-based collections.
        hash += (languePK != null ? languePK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Langue)) {
            return false;
        }
        Langue other = (Langue) object;
        // Delegates to LanguePK.equals. Two instances whose keys are both null fall through and
        // compare equal, and a null argument already fails the instanceof test.
        if ((this.languePK == null && other.languePK != null) || (this.languePK != null && !this.languePK.equals(other.languePK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.trailmanager.entities.Langue[ languePK=" + languePK + " ]";
    }

    public Gpxm getGpxm() {
        return gpxm;
    }

    public void setGpxm(Gpxm gpxm) {
        this.gpxm = gpxm;
    }
    
}
