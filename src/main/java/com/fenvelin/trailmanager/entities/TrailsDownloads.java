/*
 * JPA entity mapped to the trails_downloads table, where each row records one download of a trail.
 * The row is identified by the embedded TrailsDownloadsPK of trail id, username and timestamp, and
 * it also stores the source and user agent. The named queries reach the key columns through the
 * embedded path and search source directly. Equality and hashing delegate to the embedded key, so
 * source and useragent do not affect them.
 */
package com.fenvelin.trailmanager.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "trails_downloads")
@NamedQueries({
    // Key columns are addressed as t.trailsDownloadsPK.x. findByDate compares with = against a
    // TIMESTAMP column, so it matches only rows at that exact instant, not a whole day.
    @NamedQuery(name = "TrailsDownloads.findAll", query = "SELECT t FROM TrailsDownloads t"),
    @NamedQuery(name = "TrailsDownloads.findByTrailid", query = "SELECT t FROM TrailsDownloads t WHERE t.trailsDownloadsPK.trailid = :trailid"),
    @NamedQuery(name = "TrailsDownloads.findByUsername", query = "SELECT t FROM TrailsDownloads t WHERE t.trailsDownloadsPK.username = :username"),
    @NamedQuery(name = "TrailsDownloads.findByDate", query = "SELECT t FROM TrailsDownloads t WHERE t.trailsDownloadsPK.date = :date"),
    @NamedQuery(name = "TrailsDownloads.findBySource", query = "SELECT t FROM TrailsDownloads t WHERE t.source = :source")})
public class TrailsDownloads implements Serializable {

    private static final long serialVersionUID = 1L;
    // The embedded key supplies all three primary-key columns, so the same user downloading the
    // same trail at the same timestamp would produce the same key.
    @EmbeddedId
    protected TrailsDownloadsPK trailsDownloadsPK;
    @Column(name = "source")
    private String source;
    // Stored as a large object, and it has no named query.
    @Column(name = "useragent")
    @Lob
    private String useragent;

    public TrailsDownloads() {
    }

    public TrailsDownloads(TrailsDownloadsPK trailsDownloadsPK) {
        this.trailsDownloadsPK = trailsDownloadsPK;
    }

    // Builds the key from its three parts. source and useragent stay null until set.
    public TrailsDownloads(int trailid, String username, Date date) {
        this.trailsDownloadsPK = new TrailsDownloadsPK(trailid, username, date);
    }

    public TrailsDownloadsPK getTrailsDownloadsPK() {
        return trailsDownloadsPK;
    }

    public void setTrailsDownloadsPK(TrailsDownloadsPK trailsDownloadsPK) {
        this.trailsDownloadsPK = trailsDownloadsPK;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUseragent() {
        return useragent;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the embedded key's hash, or 0 when no key is set.
        hash += (trailsDownloadsPK != null ? trailsDownloadsPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof TrailsDownloads)) {
            return false;
        }
        TrailsDownloads other = (TrailsDownloads) object;
        // The comparison is delegated to TrailsDownloadsPK.equals, which checks trailid, username
        // and date.
        if ((this.trailsDownloadsPK == null && other.trailsDownloadsPK != null) || (this.trailsDownloadsPK != null && !this.trailsDownloadsPK.equals(other.trailsDownloadsPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the key. TrailsDownloadsPK.toString supplies the trail id, user and date
        // inside it.
        return "com.fenvelin.trailmanager.entities.TrailsDownloads[ trailsDownloadsPK=" + trailsDownloadsPK + " ]";
    }

}
