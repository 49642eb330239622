/*
 * Reads one row per place id with two decision codes and a lazy link to the Places row with the
 * same id. Both decision getters turn a null column into "w", so callers never receive null from
 * them.
 */
package com.fenvelin.sit.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * C'est la vue v_status sur la table places.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "v_status")
@NamedQueries({
    @NamedQuery(name = "VStatus.findAll", query = "SELECT v FROM VStatus v")
    , @NamedQuery(name = "VStatus.findByIdPlace", query = "SELECT v FROM VStatus v WHERE v.idPlace = :idPlace")
    , @NamedQuery(name = "VStatus.findByDecisionNgi", query = "SELECT v FROM VStatus v WHERE v.decisionNgi = :decisionNgi")
    , @NamedQuery(name = "VStatus.findByDecisionHisto", query = "SELECT v FROM VStatus v WHERE v.decisionHisto = :decisionHisto")})
public class VStatus implements Serializable {
    private static final long serialVersionUID = 1L;
    // Primary key of the row and the only field through which id_place is written; thePlace reads
    // the same column.
    @Basic(optional = false)
    @Column(name = "id_place")
    @Id
    private Integer idPlace;
    @Column(name = "decision_ngi")
    private String decisionNgi;
    @Column(name = "decision_histo")
    private String decisionHisto;
    // Joined on id_place as well, with insertable and updatable false so the column is not mapped
    // twice for writing; the place loads on first access.
    @JoinColumn(name = "id_place", insertable = false, updatable = false)
    @OneToOne(fetch = FetchType.LAZY)
    private Places thePlace;

    public Integer getIdPlace() {
        return idPlace;
    }

    public void setIdPlace(Integer idPlace) {
        this.idPlace = idPlace;
    }

    public String getDecisionNgi() {
        // The setters store the raw value, so setting null still reads back as "w".
        return decisionNgi==null?"w":decisionNgi;
    }

    public void setDecisionNgi(String decisionNgi) {
        this.decisionNgi = decisionNgi;
    }

    public String getDecisionHisto() {
        return decisionHisto==null?"w":decisionHisto;
    }

    public void setDecisionHisto(String decisionHisto) {
        this.decisionHisto = decisionHisto;
    }

    public Places getThePlace() {
        return thePlace;
    }

    public void setThePlace(Places thePlace) {
        this.thePlace = thePlace;
    }

}
