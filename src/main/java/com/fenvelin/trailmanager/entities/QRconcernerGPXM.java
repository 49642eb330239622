/*
 * Plain serializable bean that links one QRcodes to one Gpxm with a timesLeft counter. Its
 * identity is the composite QRconcernerGPXMPK, made of idGpxm and serialQr, which can be supplied
 * whole or built from its two parts. Jackson identity info writes an instance in full once and
 * refers to it by an integer id afterwards. Equality and hashing delegate to the key object, so
 * the qRcodes, gpxm and timesLeft fields are not compared.
 */
package com.fenvelin.trailmanager.entities;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class QRconcernerGPXM implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Composite key of this link. It is protected, unlike the other fields, and is the only state
     * used by equals and hashCode.
     */
    protected QRconcernerGPXMPK qRconcernerGPXMPK;
    private Integer timesLeft;
    private QRcodes qRcodes;
    private Gpxm gpxm;

    public QRconcernerGPXM() {
    }

    public QRconcernerGPXM(QRconcernerGPXMPK qRconcernerGPXMPK) {
        this.qRconcernerGPXMPK = qRconcernerGPXMPK;
    }

    /**
     * Builds a new key from the raw parts. The qRcodes and gpxm references stay null and are not
     * derived from these values.
     */
    public QRconcernerGPXM(int idGpxm, String serialQr) {
        this.qRconcernerGPXMPK = new QRconcernerGPXMPK(idGpxm, serialQr);
    }

    public QRconcernerGPXMPK getQRconcernerGPXMPK() {
        return qRconcernerGPXMPK;
    }

    public void setQRconcernerGPXMPK(QRconcernerGPXMPK qRconcernerGPXMPK) {
        this.qRconcernerGPXMPK = qRconcernerGPXMPK;
    }

    public Integer getTimesLeft() {
        return timesLeft;
    }

    public void setTimesLeft(Integer timesLeft) {
        this.timesLeft = timesLeft;
    }

    public QRcodes getQRcodes() {
        return qRcodes;
    }

    public void setQRcodes(QRcodes qRcodes) {
        this.qRcodes = qRcodes;
    }

    public Gpxm getGpxm() {
        return gpxm;
    }

    public void setGpxm(Gpxm gpxm) {
        this.gpxm = gpxm;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the key's own hash (idGpxm plus the serialQr hash), or 0 when no key is set.
        hash += (qRconcernerGPXMPK != null ? qRconcernerGPXMPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof QRconcernerGPXM)) {
            return false;
        }
        QRconcernerGPXM other = (QRconcernerGPXM) object;
        // Equality is decided by QRconcernerGPXMPK.equals, which compares both idGpxm and
        // serialQr.
        if ((this.qRconcernerGPXMPK == null && other.qRconcernerGPXMPK != null) || (this.qRconcernerGPXMPK != null && !this.qRconcernerGPXMPK.equals(other.qRconcernerGPXMPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.qrmanager.entities.QRconcernerGPXM[ qRconcernerGPXMPK=" + qRconcernerGPXMPK + " ]";
    }

}
