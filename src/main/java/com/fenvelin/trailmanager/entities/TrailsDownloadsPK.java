/*
 * Embeddable composite key for TrailsDownloads, made of trail id, username and download timestamp,
 * all three declared non-optional. equals compares all three fields and hashCode sums their
 * hashes, so two keys are equal only when every part matches.
 */
package com.fenvelin.trailmanager.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Embeddable
public class TrailsDownloadsPK implements Serializable {

    @Basic(optional = false)
    @Column(name = "trailid")
    private int trailid;
    @Basic(optional = false)
    @Column(name = "username")
    private String username;
    @Basic(optional = false)
    @Column(name = "date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date date;

    public TrailsDownloadsPK() {
    }

    /**
     * The Date reference is stored as given, so a caller that later mutates that Date also changes
     * this key.
     */
    public TrailsDownloadsPK(int trailid, String username, Date date) {
        this.trailid = trailid;
        this.username = username;
        this.date = date;
    }

    public int getTrailid() {
        return trailid;
    }

    public void setTrailid(int trailid) {
        this.trailid = trailid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the sum of the three parts. For example, trailid 10 with username hash 20
        // and date hash 30 gives 60, and a large sum wraps in int arithmetic.
        hash += (int) trailid;
        hash += (username != null ? username.hashCode() : 0);
        hash += (date != null ? date.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof TrailsDownloadsPK)) {
            return false;
        }
        TrailsDownloadsPK other = (TrailsDownloadsPK) object;
        if (this.trailid != other.trailid) {
            return false;
        }
        if ((this.username == null && other.username != null) || (this.username != null && !this.username.equals(other.username))) {
            return false;
        }
        // Date.equals compares millisecond instants, so two timestamps in the same second but a
        // few milliseconds apart make different keys.
        if ((this.date == null && other.date != null) || (this.date != null && !this.date.equals(other.date))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.trailmanager.entities.TrailsDownloadsPK[ trailid=" + trailid + ", username=" + username + ", date=" + date + " ]";
    }

}
