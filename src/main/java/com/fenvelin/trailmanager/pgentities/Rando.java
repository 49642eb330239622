/*
 * Maps one row of table rando to a JPA entity holding author, user, status and integer measures, a
 * minimap byte array kept out of JSON, and a lazy collection of Poi. The Poi side keeps the
 * foreign key for that collection through Poi.idRando. Besides its columns it carries transient
 * fields (a WKT string, a GpxmData, a Poi and a VPhotos) that JPA never reads or writes. The
 * caller must supply the id, since nothing generates it, and equals, hashCode and toString depend
 * on that id alone. Named queries select by equality on one field each, and a null parameter finds
 * no rows.
 */
package com.fenvelin.trailmanager.pgentities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.fenvelin.trailmanager.entities.GpxmData;
import com.fenvelin.trailmanager.utils.JsonViews;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries({
    @NamedQuery(name = "Rando.findAll", query = "SELECT r FROM Rando r"),
    @NamedQuery(name = "Rando.findById", query = "SELECT r FROM Rando r WHERE r.id = :id"),
    @NamedQuery(name = "Rando.findByUser", query = "SELECT r FROM Rando r WHERE r.user = :user"),
    @NamedQuery(name = "Rando.findByAuteur", query = "SELECT r FROM Rando r WHERE r.auteur = :auteur"),
    @NamedQuery(name = "Rando.findByStatut", query = "SELECT r FROM Rando r WHERE r.statut = :statut"),
    @NamedQuery(name = "Rando.findByDifficulte", query = "SELECT r FROM Rando r WHERE r.difficulte = :difficulte"),
    @NamedQuery(name = "Rando.findByLongueur", query = "SELECT r FROM Rando r WHERE r.longueur = :longueur"),
    @NamedQuery(name = "Rando.findByDuree", query = "SELECT r FROM Rando r WHERE r.duree = :duree"),
    @NamedQuery(name = "Rando.findByDenivelepositif", query = "SELECT r FROM Rando r WHERE r.denivelepositif = :denivelepositif"),
    @NamedQuery(name = "Rando.findByDenivelenegatif", query = "SELECT r FROM Rando r WHERE r.denivelenegatif = :denivelenegatif"),
    @NamedQuery(name = "Rando.findByActivite", query = "SELECT r FROM Rando r WHERE r.activite = :activite"),
    @NamedQuery(name = "Rando.findByEtoiles", query = "SELECT r FROM Rando r WHERE r.etoiles = :etoiles"),
    @NamedQuery(name = "Rando.findByDistancereel", query = "SELECT r FROM Rando r WHERE r.distancereel = :distancereel"),
    @NamedQuery(name = "Rando.findByAltitudemax", query = "SELECT r FROM Rando r WHERE r.altitudemax = :altitudemax"),
    @NamedQuery(name = "Rando.findByAltitudemin", query = "SELECT r FROM Rando r WHERE r.altitudemin = :altitudemin"),
    @NamedQuery(name = "Rando.findByClosing", query = "SELECT r FROM Rando r WHERE r.closing = :closing"),
    @NamedQuery(name = "Rando.findByIdorigine", query = "SELECT r FROM Rando r WHERE r.idorigine = :idorigine"),
    @NamedQuery(name = "Rando.findByProvenance", query = "SELECT r FROM Rando r WHERE r.provenance = :provenance"),
    @NamedQuery(name = "Rando.findByBalise", query = "SELECT r FROM Rando r WHERE r.balise = :balise")})
@Table(name = "rando")
public class Rando implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // There is no @GeneratedValue, so the id must be set before persist, for example through
    // Rando(Long). The escaped quotes make the name a quoted SQL identifier, which keeps its exact
    // case "ID". Poi's join column references this same column.
    @Basic(optional = false)
    @Column(name = "\"ID\"")
    @Id
    private Long id;
    // Quoted like ID, so SQL addresses the column as "User" with its capital letter.
    @Column(name = "\"User\"")
    private String user;
    // @JsonIgnore keeps minimap out of JSON in both directions, and @Lob stores the bytes as a
    // large object. getMinimap returns the stored array itself, so changing that array changes
    // this entity's state.
    @JsonIgnore
    @Lob
    @Column(name = "minimap")
    private byte[] minimap;
    @Column(name = "auteur")
    private String auteur;
    @Column(name = "statut")
    private Integer statut;
    @Column(name = "difficulte")
    private Integer difficulte;
    @Column(name = "longueur")
    private Integer longueur;
    @Column(name = "duree")
    private Integer duree;
    @Column(name = "denivelepositif")
    private Integer denivelepositif;
    @Column(name = "denivelenegatif")
    private Integer denivelenegatif;
    @Column(name = "activite")
    private Integer activite;
    @Column(name = "etoiles")
    private Integer etoiles;
    // @Transient means this field is never stored or loaded. It stays null after a query until
    // setGeom_wkt is called. Jackson names it geom_wkt, taken from the getter name.
    @Transient
    private String geom_wkt;
    @Column(name = "distancereel")
    private Integer distancereel;
    @Column(name = "altitudemax")
    private Integer altitudemax;
    @Column(name = "altitudemin")
    private Integer altitudemin;
    @Column(name = "closing")
    private String closing;
    @Column(name = "idorigine")
    private String idorigine;
    @Column(name = "provenance")
    private String provenance;
    @Column(name = "balise")
    private Integer balise;
    // latitude and longitude have no annotations, so JPA treats them under its defaults for basic
    // fields; gpxmdata, mediawithname and vphotos are transient and hold only what is set here.
    private Double latitude;
    private Double longitude;

    @Transient
    private GpxmData gpxmdata;
    @Transient
    private Poi mediawithname;
    // This is the inverse side of Poi.idRando: the id_rando foreign key is written from each Poi.
    // Adding a Poi here without calling its setIdRando stores nothing. The collection is loaded on
    // first access while the entity is managed, and Jackson writes it only under the extended
    // view, which the getter repeats.
    @JsonView(JsonViews.extended.class)
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idRando")
    private Collection<Poi> poiCollection;
    @Transient
    private VPhotos vphotos;
    
    // JPA needs this no-argument constructor to build instances when it loads rows.
    public Rando() {
    }

    // Sets the caller-chosen id that persist requires, because no id is generated; every other
    // field stays null.
    public Rando(Long id) {
        this.id = id;
    }

    public Poi getMediaWithName() {
        return mediawithname;
    }
    public void setMediaWithName( Poi mediawithname) {
        this.mediawithname = mediawithname;
    }

    
    public VPhotos getVPhotos() {
        return vphotos;
    }
    public void setVPhotos( VPhotos vphotos) {
        this.vphotos = vphotos;
    }

    
    public GpxmData getGPXMData() {
        return gpxmdata;
    }
    public void setGPXMData( GpxmData gpxmdata) {
        this.gpxmdata = gpxmdata;
    }
    
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }


    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    // Hands back the stored array, not a copy.
    public byte[] getMinimap() {
        return minimap;
    }

    public void setMinimap(byte[] minimap) {
        this.minimap = minimap;
    }


    public String getAuteur() {
        return auteur;
    }

    public void setAuteur(String auteur) {
        this.auteur = auteur;
    }

    public Integer getStatut() {
        return statut;
    }

    public void setStatut(Integer statut) {
        this.statut = statut;
    }

    public Integer getDifficulte() {
        return difficulte;
    }

    public void setDifficulte(Integer difficulte) {
        this.difficulte = difficulte;
    }

    public Integer getLongueur() {
        return longueur;
    }

    public void setLongueur(Integer longueur) {
        this.longueur = longueur;
    }

    public Integer getDuree() {
        return duree;
    }

    public void setDuree(Integer duree) {
        this.duree = duree;
    }

    public Integer getDenivelepositif() {
        return denivelepositif;
    }

    public void setDenivelepositif(Integer denivelepositif) {
        this.denivelepositif = denivelepositif;
    }

    public Integer getDenivelenegatif() {
        return denivelenegatif;
    }

    public void setDenivelenegatif(Integer denivelenegatif) {
        this.denivelenegatif = denivelenegatif;
    }

    public Integer getActivite() {
        return activite;
    }

    public void setActivite(Integer activite) {
        this.activite = activite;
    }

    public Integer getEtoiles() {
        return etoiles;
    }

    public void setEtoiles(Integer etoiles) {
        this.etoiles = etoiles;
    }

    public Integer getDistancereel() {
        return distancereel;
    }

    public void setDistancereel(Integer distancereel) {
        this.distancereel = distancereel;
    }

    public Integer getAltitudemax() {
        return altitudemax;
    }

    public void setAltitudemax(Integer altitudemax) {
        this.altitudemax = altitudemax;
    }

    public Integer getAltitudemin() {
        return altitudemin;
    }

    public void setAltitudemin(Integer altitudemin) {
        this.altitudemin = altitudemin;
    }

    public String getClosing() {
        return closing;
    }

    public void setClosing(String closing) {
        this.closing = closing;
    }

    public String getIdorigine() {
        return idorigine;
    }

    public void setIdorigine(String idorigine) {
        this.idorigine = idorigine;
    }


    public String getProvenance() {
        return provenance;
    }

    public void setProvenance(String provenance) {
        this.provenance = provenance;
    }

    public Integer getBalise() {
        return balise;
    }

    public void setBalise(Integer balise) {
        this.balise = balise;
    }

    @JsonView(JsonViews.extended.class)
    public Collection<Poi> getPoiCollection() {
        return poiCollection;
    }

    public void setPoiCollection(Collection<Poi> poiCollection) {
        this.poiCollection = poiCollection;
    }


    // The hash is 0 plus the id's hash, or 0 when id is null. For id 7 it is Long.hashCode(7) = 7,
    // so equal ids always give equal hashes.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    public String getGeom_wkt() {
        return geom_wkt;
    }
    
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }
    
    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
    
    public void setGeom_wkt(String geom_wkt) {
        this.geom_wkt = geom_wkt;
    }
    
    // Equality rests only on id. A Rando with id 7 equals any other Rando with id 7, whatever its
    // other fields hold. Two Randos whose ids are both null also count as equal. A null or
    // non-Rando argument fails the instanceof test and returns false.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Rando)) {
            return false;
        }
        Rando other = (Rando) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    // Reads only id, so printing never loads the lazy poiCollection.
    @Override
    public String toString() {
        return "com.fenvelin.trailmanager.pgentities.Rando[ id=" + id + " ]";
    }
    
}
