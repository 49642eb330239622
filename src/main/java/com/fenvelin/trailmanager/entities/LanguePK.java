/*
 * Composite key embedded in Langue, compared by value, so two keys with the same id and language
 * match.
 */
package com.fenvelin.trailmanager.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Embedded composite key of Langue: the trail id and the language code.
 */
@Embeddable
public class LanguePK implements Serializable {

    @Basic(optional = false)
    @Column(name = "id")
    private int id;
    @Basic(optional = false)
    @Column(name = "lang")
    private String lang;

    /**
     * Needed by JPA, which creates the key before filling its fields.
     */
    public LanguePK() {
    }

    public LanguePK(int id, String lang) {
        this.id = id;
        this.lang = lang;
    }

    public int getId() {
        return id;
    }

    public String getLang() {
        return lang;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: id 7 with "fr" gives 7 + 3276 = 3283, and a null lang adds 0.
        return id + (lang != null ? lang.hashCode() : 0);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof LanguePK)) {
            return false;
        }
        LanguePK other = (LanguePK) object;
        return this.id == other.id && (this.lang == null ? other.lang == null : this.lang.equals(other.lang));
    }
}
