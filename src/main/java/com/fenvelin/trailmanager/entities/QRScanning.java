/*
 * Plain serializable bean with no JPA mapping that records one scan of a QR code: the time, IP,
 * device, transaction status, scanning user, the QRcodes scanned and a linked Gpxm. Jackson
 * identity info gives each serialized instance an integer id, and later references to the same
 * instance are written as that id, so repeated references are not written out in full again. The
 * back-reference and ignore annotations keep the links to QRcodes and Gpxm out of the JSON output.
 * Equality and hashing use only idTransactionScan.
 */
package com.fenvelin.trailmanager.entities;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;
import java.util.Date;

/**
 * IntSequenceGenerator numbers instances within a single serialization pass, so the ids in the
 * JSON are not idTransactionScan.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class QRScanning implements Serializable {

    private static final long serialVersionUID = 1L;
    private Date dateScan;
    private String ipScan;
    private String deviceScan;
    private String statusTransactionScan;

    /**
     * As a back reference named "serialQr", Jackson leaves this property out when it writes the
     * object.
     */
    @JsonBackReference("serialQr")
    private QRcodes serialQr;
    private Users usernameScan;
    private Integer idTransactionScan;

    @JsonBackReference
    @JsonIgnore
    private Gpxm idGpxm;

    public QRScanning() {
    }

    public QRScanning(Integer idTransactionScan) {
        this.idTransactionScan = idTransactionScan;
    }

    public Integer getIdTransactionScan() {
        return idTransactionScan;
    }

    public void setIdTransactionScan(Integer idTransactionScan) {
        this.idTransactionScan = idTransactionScan;
    }

    public Date getDateScan() {
        return dateScan;
    }

    public void setDateScan(Date dateScan) {
        this.dateScan = dateScan;
    }

    public String getIpScan() {
        return ipScan;
    }

    public void setIpScan(String ipScan) {
        this.ipScan = ipScan;
    }

    public String getDeviceScan() {
        return deviceScan;
    }

    public void setDeviceScan(String deviceScan) {
        this.deviceScan = deviceScan;
    }

    public String getStatusTransactionScan() {
        return statusTransactionScan;
    }

    public void setStatusTransactionScan(String statusTransactionScan) {
        this.statusTransactionScan = statusTransactionScan;
    }

    public Users getUsernameScan() {
        return usernameScan;
    }

    public void setUsernameScan(Users usernameScan) {
        this.usernameScan = usernameScan;
    }

    public QRcodes getSerialQr() {
        return serialQr;
    }

    public void setSerialQr(QRcodes serialQr) {
        this.serialQr = serialQr;
    }

    public Gpxm getIdGpxm() {
        return idGpxm;
    }

    public void setIdGpxm(Gpxm idGpxm) {
        this.idGpxm = idGpxm;
    }

    /**
     * The hash is idTransactionScan's hash, or 0 when it is null, which keeps it consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idTransactionScan != null ? idTransactionScan.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof QRScanning)) {
            return false;
        }
        QRScanning other = (QRScanning) object;
        // Only idTransactionScan is compared. Two scans with a null id are equal even if their
        // dates, users or codes differ.
        if ((this.idTransactionScan == null && other.idTransactionScan != null) || (this.idTransactionScan != null && !this.idTransactionScan.equals(other.idTransactionScan))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Only the transaction id is printed. The linked objects are left out, so printing a scan
        // never walks into QRcodes or Gpxm.
        return "com.fenvelin.qrmanager.entities.QRScanning[ idTransactionScan=" + idTransactionScan + " ]";
    }

}
