/*
 * Plain serializable bean for one QR code: its serial, expiry date, remaining credits, status and
 * numeric id. It also holds the collection of its QRScanning records and of its QRconcernerGPXM
 * links. Jackson identity info writes an instance in full once and then refers to it by an integer
 * id, which matters because scans and links can point back at the same code. getFriendlyCredits
 * renders the credit count as an HTML label for display and is left out of JSON. Equality and
 * hashing use only idQr.
 */
package com.fenvelin.trailmanager.entities;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)

public class QRcodes implements Serializable {

    private static final long serialVersionUID = 1L;
    private String serialQr;
    private Date validUntilQr;
    private Integer creditsQr;
    private Integer statusQr;
    private Integer idQr;
    /**
     * The collection getters and setters hand over this very reference without copying it, so
     * changes a caller makes to the returned collection also change this object.
     */
    private Collection<QRScanning> qRScanningCollection;
    private Collection<QRconcernerGPXM> qRconcernerGPXMCollection;

    public QRcodes() {
    }

    public QRcodes(Integer idQr) {
        this.idQr = idQr;
    }

    public Integer getIdQr() {
        return idQr;
    }

    public void setIdQr(Integer idQr) {
        this.idQr = idQr;
    }

    public String getSerialQr() {
        return serialQr;
    }

    public void setSerialQr(String serialQr) {
        this.serialQr = serialQr;
    }

    public Date getValidUntilQr() {
        return validUntilQr;
    }

    public void setValidUntilQr(Date validUntilQr) {
        this.validUntilQr = validUntilQr;
    }

    public Integer getCreditsQr() {
        return creditsQr;
    }
    
    @JsonIgnore
    public String getFriendlyCredits() {
        // Null and anything below 1 share one branch. For example, null, 0 or -3 all render a
        // warning label showing 0, while 5 renders a success label showing 5.
        if (creditsQr == null || creditsQr < 1){
            return "<span class='label label-warning'>0</span>";
        } else {
            return "<span class='label label-success'>" + creditsQr + "</span>";
        }
    }

    public void setCreditsQr(Integer creditsQr) {
        this.creditsQr = creditsQr;
    }

    public Integer getStatusQr() {
        return statusQr;
    }

    public void setStatusQr(Integer statusQr) {
        this.statusQr = statusQr;
    }

    public Collection<QRconcernerGPXM> getQRconcernerGPXMCollection() {
        return qRconcernerGPXMCollection;
    }

    public void setQRconcernerGPXMCollection(Collection<QRconcernerGPXM> qRconcernerGPXMCollection) {
        this.qRconcernerGPXMCollection = qRconcernerGPXMCollection;
    }

    /**
     * The hash is idQr's hash, or 0 for a null id, which matches equals.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idQr != null ? idQr.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof QRcodes)) {
            return false;
        }
        QRcodes other = (QRcodes) object;
        // Only idQr is compared. serialQr, credits and the collections play no part, and two codes
        // with a null idQr are equal.
        if ((this.idQr == null && other.idQr != null) || (this.idQr != null && !this.idQr.equals(other.idQr))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.qrmanager.entities.QRcodes[ idQr=" + idQr + " ]";
    }

    public Collection<QRScanning> getQRScanningCollection() {
        return qRScanningCollection;
    }

    public void setQRScanningCollection(Collection<QRScanning> qRScanningCollection) {
        this.qRScanningCollection = qRScanningCollection;
    }

}
