/*
 * Maps one row of the validation table, linked to its place through the id_place foreign key.
 */
package com.fenvelin.sit.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A validation record of a place; idPlace owns the link that Places.validationCollection maps.
 */
@Entity
@Table(name = "validation")
public class Validation implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * No generator is declared, so the id must be set before the record is persisted.
     */
    @Basic(optional = false)
    @Id
    @Column(name = "id_validation")
    private Integer idValidation;
    @JoinColumn(name = "id_place", referencedColumnName = "id_place")
    @ManyToOne
    private Places idPlace;
}
