/*
 * Maps the Country table with only its ID key, so other entities can reference a country row.
 */
package com.fenvelin.trailmanager.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A country that GpxmData points to by its ID column.
 */
@Entity
@Table(name = "Country")
public class Country implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Not generated; set it before persisting.
     */
    @Basic(optional = false)
    @Id
    @Column(name = "ID")
    private Integer id;
}
