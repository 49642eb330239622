/*
 * Value object for the two-part key of QRconcernerGPXM, made of a numeric idGpxm and a serialQr
 * string. equals and hashCode both cover the two fields, so keys with the same pair collide as
 * intended in hash-based collections.
 */
package com.fenvelin.trailmanager.entities;

import java.io.Serializable;

public class QRconcernerGPXMPK implements Serializable {
	private int idGpxm;
	private String serialQr;

	public QRconcernerGPXMPK() {
	}

	public QRconcernerGPXMPK(int idGpxm, String serialQr) {
		this.idGpxm = idGpxm;
		this.serialQr = serialQr;
	}

	public int getIdGpxm() {
		return idGpxm;
	}

	public void setIdGpxm(int idGpxm) {
		this.idGpxm = idGpxm;
	}

	public String getSerialQr() {
		return serialQr;
	}

	public void setSerialQr(String serialQr) {
		this.serialQr = serialQr;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		// The hash is the plain sum of the two parts. For example, idGpxm 4 with a serialQr hash
		// of 100 gives 104, and a large sum wraps around in int arithmetic.
		hash += (int) idGpxm;
		hash += (serialQr != null ? serialQr.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof QRconcernerGPXMPK)) {
			return false;
		}
		QRconcernerGPXMPK other = (QRconcernerGPXMPK) object;
		// Because idGpxm is a primitive int, it is always compared and cannot be null. An unset
		// key therefore has idGpxm 0.
		if (this.idGpxm != other.idGpxm) {
			return false;
		}
		if ((this.serialQr == null && other.serialQr != null) || (this.serialQr != null && !this.serialQr.equals(other.serialQr))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "com.fenvelin.qrmanager.entities.QRconcernerGPXMPK[ idGpxm=" + idGpxm + ", serialQr=" + serialQr + " ]";
	}

}
