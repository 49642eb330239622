/*
 * Maps one row of the log table: an operation string, the user name it is recorded under, and a
 * timestamp, identified by a database-generated integer id. Named queries look entries up by any
 * single column. equals and hashCode go by the id only, so two entries with no id yet count as
 * equal.
 */
package com.fenvelin.sit.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * This class maps an entry of the database table log.
 * 
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@Entity
@Table(name = "log")
@NamedQueries({
    @NamedQuery(name = "Log.findAll", query = "SELECT l FROM Log l"),
    @NamedQuery(name = "Log.findByIdOperation", query = "SELECT l FROM Log l WHERE l.idOperation = :idOperation"),
    @NamedQuery(name = "Log.findByUsernameOperation", query = "SELECT l FROM Log l WHERE l.usernameOperation = :usernameOperation"),
    @NamedQuery(name = "Log.findByDateOperation", query = "SELECT l FROM Log l WHERE l.dateOperation = :dateOperation"),
    @NamedQuery(name = "Log.findByOperation", query = "SELECT l FROM Log l WHERE l.operation = :operation")})
public class Log implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // TIMESTAMP keeps both the date and the time of day, so findByDateOperation matches only the
    // exact instant.
    @Column(name = "date_operation")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateOperation;
    
    @Column(name = "operation")
    private String operation;
    
    @Column(name = "username_operation")
    private String usernameOperation;
    
    // IDENTITY lets the database assign the id on insert, so a new Log built with the no-argument
    // constructor has a null id until it is inserted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id_operation")
    private Integer idOperation;

    public Log() {
    }

    // Sets only the id, and the other fields stay null.
    public Log(Integer idOperation) {
        this.idOperation = idOperation;
    }
    
    public Integer getIdOperation() {
        return idOperation;
    }

    public void setIdOperation(Integer idOperation) {
        this.idOperation = idOperation;
    }

    public String getUsernameOperation() {
        return usernameOperation;
    }

    public void setUsernameOperation(String usernameOperation) {
        this.usernameOperation = usernameOperation;
    }

    public Date getDateOperation() {
        return dateOperation;
    }

    public void setDateOperation(Date dateOperation) {
        this.dateOperation = dateOperation;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The id is a boxed Integer whose hash is its int value, or 0 when null, so id 42 hashes
        // to 42.
        hash += (idOperation != null ? idOperation.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Log)) {
            return false;
        }
        Log other = (Log) object;
        // Entries are equal when their ids match or both are null; operation, user and date are
        // ignored.
        if ((this.idOperation == null && other.idOperation != null) || (this.idOperation != null && !this.idOperation.equals(other.idOperation))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the id, so an entry that has not been inserted prints idOperation=null.
        return "com.fenvelin.sit.entities.Log[ idOperation=" + idOperation + " ]";
    }

}
