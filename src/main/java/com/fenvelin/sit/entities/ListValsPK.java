/*
 * Composite key for list_vals, embedded in ListVals, pairing an int list id with a string entry
 * key.
 */
package com.fenvelin.sit.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Primary key for the list_vals table.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@Embeddable
public class ListValsPK implements Serializable {
    @Basic(optional = false)
    @Column(name = "list_id")
    private int listId;
    /**
     * Required column, and the same key string may recur across lists since only the pair
     * identifies a row.
     */
    @Basic(optional = false)
    @Column(name = "list_key")
    private String listKey;
    
    // constructors

    public ListValsPK() {
    }
    
    public ListValsPK(int listId, String listKey) {
        this.listId = listId;
        this.listKey = listKey;
    }

    public int getListId() {
        return listId;
    }

    public void setListId(int listId) {
        this.listId = listId;
    }

    public String getListKey() {
        return listKey;
    }

    public void setListKey(String listKey) {
        this.listKey = listKey;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Adds the list id to the key's hash, treating a null key as 0. For example, list 2 with
        // key "a" hashes to 2 + 97 = 99.
        hash += (int) listId;
        hash += (listKey != null ? listKey.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ListValsPK)) {
            return false;
        }
        ListValsPK other = (ListValsPK) object;
        // Ids compare as ints and keys by String.equals, so matching is case-sensitive and two
        // null keys count as equal.
        if (this.listId != other.listId) {
            return false;
        }
        if ((this.listKey == null && other.listKey != null) || (this.listKey != null && !this.listKey.equals(other.listKey))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sit.entities.ListValsPK[ listId=" + listId + ", listKey=" + listKey + " ]";
    }

}
