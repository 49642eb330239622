/*
 * Maps one row of list_vals: a single entry of a numbered value list, keyed by list id and entry
 * key, with a list alias and a label in French, English, Dutch and German. The named queries find
 * rows by a single column, fetch the largest list id, and group rows by id and alias to show which
 * lists exist. Entities compare and hash by key only.
 */
package com.fenvelin.sit.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * This class is only used for mapping to the database table list_vals. It maps 
 * the values of a list to different languages.
 * 
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@Entity
@Table(name = "list_vals")
@NamedQueries({
    // findHighestList returns a single MAX value rather than entities, and that value is null on
    // an empty table. findExistingLists returns Object[] pairs of id and alias, one for each
    // distinct combination, so a list whose rows carry two different aliases appears twice.
    @NamedQuery(name = "ListVals.findAll", query = "SELECT l FROM ListVals l"),
    @NamedQuery(name="ListVals.findHighestList", query = "SELECT MAX(l.listValsPK.listId) FROM ListVals l"),
    @NamedQuery(name = "ListVals.findExistingLists", query = "SELECT l.listValsPK.listId, l.listAlias FROM ListVals l GROUP BY l.listValsPK.listId, l.listAlias"),
    @NamedQuery(name = "ListVals.findByListId", query = "SELECT l FROM ListVals l WHERE l.listValsPK.listId = :listId"),
    @NamedQuery(name = "ListVals.findByListAlias", query = "SELECT l FROM ListVals l WHERE l.listAlias = :listAlias"),
    @NamedQuery(name = "ListVals.findByListKey", query = "SELECT l FROM ListVals l WHERE l.listValsPK.listKey = :listKey"),
    @NamedQuery(name = "ListVals.findByListValueFr", query = "SELECT l FROM ListVals l WHERE l.listValueFr = :listValueFr"),
    @NamedQuery(name = "ListVals.findByListValueEn", query = "SELECT l FROM ListVals l WHERE l.listValueEn = :listValueEn"),
    @NamedQuery(name = "ListVals.findByListValueNl", query = "SELECT l FROM ListVals l WHERE l.listValueNl = :listValueNl"),
    @NamedQuery(name = "ListVals.findByListValueDe", query = "SELECT l FROM ListVals l WHERE l.listValueDe = :listValueDe")})
public class ListVals implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // The alias sits on every row of a list rather than once per list, which is why
    // findExistingLists groups by both id and alias.
    @Column(name = "list_alias")
    private String listAlias;
    
    @Column(name = "list_value_de")
    private String listValueDe;
    
    @Column(name = "list_value_en")
    private String listValueEn;
    
    // The French label has its own suffixed column, unlike CriteriaPlaces, where French lives in
    // the unsuffixed base column.
    @Column(name = "list_value_fr")
    private String listValueFr;
    
    @Column(name = "list_value_nl")
    private String listValueNl;
    
    // Key of list id plus entry key; equals and hashCode rely on it alone.
    @EmbeddedId
    protected ListValsPK listValsPK;
    
    // constructors

    public ListVals() {
    }
    
    public ListVals(ListValsPK listValsPK) {
        this.listValsPK = listValsPK;
    }
    
    // Builds the key directly from the list id and entry key, while the alias and the labels start
    // as null.
    public ListVals(int listId, String listKey) {
        this.listValsPK = new ListValsPK(listId, listKey);
    }
    
    // getters and setters
    
    public ListValsPK getListValsPK() {
        return listValsPK;
    }

    public void setListValsPK(ListValsPK listValsPK) {
        this.listValsPK = listValsPK;
    }

    public String getListAlias() {
        return listAlias;
    }

    public void setListAlias(String listAlias) {
        this.listAlias = listAlias;
    }
    
    public String getListValueFr() {
        return listValueFr;
    }

    public void setListValueFr(String listValueFr) {
        this.listValueFr = listValueFr;
    }
    
    public String getListValueEn() {
        return listValueEn;
    }

    public void setListValueEn(String listValueEn) {
        this.listValueEn = listValueEn;
    }

    public String getListValueNl() {
        return listValueNl;
    }

    public void setListValueNl(String listValueNl) {
        this.listValueNl = listValueNl;
    }
    
    public String getListValueDe() {
        return listValueDe;
    }

    public void setListValueDe(String listValueDe) {
        this.listValueDe = listValueDe;
    }
    
    
    @Override
    public int hashCode() {
        int hash = 0;
        // Uses the key's hash, or 0 when the key is null, so it agrees with equals.
        hash += (listValsPK != null ? listValsPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ListVals)) {
            return false;
        }
        ListVals other = (ListVals) object;
        // Rows match when their keys are equal or both null; labels and alias are not compared.
        if ((this.listValsPK == null && other.listValsPK != null) || (this.listValsPK != null && !this.listValsPK.equals(other.listValsPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sit.entities.ListVals[ listValsPK=" + listValsPK + " ]";
    }

}
