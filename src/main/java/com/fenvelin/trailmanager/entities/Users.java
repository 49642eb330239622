/*
 * Maps the Users table with the user name as the only key.
 */
package com.fenvelin.trailmanager.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A member account, keyed by its user name (the Username column that Gpxm and QRScanning join on).
 */
@Entity
@Table(name = "Users")
public class Users implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Required and not generated: a Users object is identified only by the name given to its
     * constructor.
     */
    @Basic(optional = false)
    @Id
    @Column(name = "Username")
    private String username;

    /**
     * Used by JPA when loading rows.
     */
    public Users() {
    }

    public Users(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
