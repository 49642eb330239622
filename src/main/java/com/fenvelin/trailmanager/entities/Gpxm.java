/*
 * Maps one row of table GPXM to a JPA entity that Jackson also serializes. Scalar columns sit in
 * nullable wrapper fields with plain getter and setter pairs, and each named JPQL query filters on
 * one field by equality. The row links to one owning Users and to a GpxmData row that shares its
 * primary key. It also links to collections of Langue, QRScanning and QRconcernerGPXM rows, whose
 * foreign keys live in those tables. Identity, equality and hashing rest only on the ID column,
 * which the caller must set before persisting because no generator is declared.
 */
package com.fenvelin.trailmanager.entities;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * With IntSequenceGenerator, Jackson gives each serialized Gpxm an integer object id and writes
 * that id instead of the full object when the same instance appears again. ignoreUnknown lets JSON
 * with extra properties deserialize without error.
 */
@Entity
@JsonIdentityInfo(generator=ObjectIdGenerators.IntSequenceGenerator.class)
@JsonIgnoreProperties(ignoreUnknown=true)
@Table(name = "GPXM")
@NamedQueries({
    // Every query matches one attribute by equality, with a parameter named after it.
    // findByUsername compares the Users association, so its parameter must be a Users instance,
    // not a name string.
    @NamedQuery(name = "Gpxm.findAll", query = "SELECT g FROM Gpxm g"),
    @NamedQuery(name = "Gpxm.findById", query = "SELECT g FROM Gpxm g WHERE g.id = :id"),
    @NamedQuery(name = "Gpxm.findByUsername", query = "SELECT g FROM Gpxm g WHERE g.username = :username"),
    @NamedQuery(name = "Gpxm.findByStatut", query = "SELECT g FROM Gpxm g WHERE g.statut = :statut"),
    @NamedQuery(name = "Gpxm.findByDifficulte", query = "SELECT g FROM Gpxm g WHERE g.difficulte = :difficulte"),
    @NamedQuery(name = "Gpxm.findByLongueur", query = "SELECT g FROM Gpxm g WHERE g.longueur = :longueur"),
    @NamedQuery(name = "Gpxm.findByLatitude", query = "SELECT g FROM Gpxm g WHERE g.latitude = :latitude"),
    @NamedQuery(name = "Gpxm.findByLongitude", query = "SELECT g FROM Gpxm g WHERE g.longitude = :longitude"),
    @NamedQuery(name = "Gpxm.findByDuree", query = "SELECT g FROM Gpxm g WHERE g.duree = :duree"),
    @NamedQuery(name = "Gpxm.findByDenivelePositif", query = "SELECT g FROM Gpxm g WHERE g.denivelePositif = :denivelePositif"),
    @NamedQuery(name = "Gpxm.findByDeniveleNegatif", query = "SELECT g FROM Gpxm g WHERE g.deniveleNegatif = :deniveleNegatif"),
    @NamedQuery(name = "Gpxm.findByActivite", query = "SELECT g FROM Gpxm g WHERE g.activite = :activite"),
    @NamedQuery(name = "Gpxm.findByEtoiles", query = "SELECT g FROM Gpxm g WHERE g.etoiles = :etoiles"),
    @NamedQuery(name = "Gpxm.findByDistanceReel", query = "SELECT g FROM Gpxm g WHERE g.distanceReel = :distanceReel"),
    @NamedQuery(name = "Gpxm.findByAltitudeMax", query = "SELECT g FROM Gpxm g WHERE g.altitudeMax = :altitudeMax"),
    @NamedQuery(name = "Gpxm.findByAltitudeMin", query = "SELECT g FROM Gpxm g WHERE g.altitudeMin = :altitudeMin"),
    @NamedQuery(name = "Gpxm.findByIdOrigine", query = "SELECT g FROM Gpxm g WHERE g.idOrigine = :idOrigine"),
    @NamedQuery(name = "Gpxm.findByProvenance", query = "SELECT g FROM Gpxm g WHERE g.provenance = :provenance"),
    @NamedQuery(name = "Gpxm.findByBalise", query = "SELECT g FROM Gpxm g WHERE g.balise = :balise"),
    @NamedQuery(name = "Gpxm.findByPrice", query = "SELECT g FROM Gpxm g WHERE g.price = :price"),
    @NamedQuery(name = "Gpxm.findByCurrency", query = "SELECT g FROM Gpxm g WHERE g.currency = :currency"),
    @NamedQuery(name = "Gpxm.findByAllowExternalSale", query = "SELECT g FROM Gpxm g WHERE g.allowExternalSale = :allowExternalSale"),
    @NamedQuery(name = "Gpxm.findByTransferable", query = "SELECT g FROM Gpxm g WHERE g.transferable = :transferable")})
public class Gpxm implements Serializable {
    // Version stamp for Java serialization; changing it makes previously serialized instances
    // unreadable.
    private static final long serialVersionUID = 1L;
    @Column(name = "Activite")
    private Integer activite;
    @Column(name = "allow_external_sale")
    private Boolean allowExternalSale;
    @Column(name = "AltitudeMax")
    private Integer altitudeMax;
    @Column(name = "AltitudeMin")
    private Integer altitudeMin;
    // Auteur, and Closing further down, are mapped with @Lob as large-object text columns rather
    // than ordinary strings.
    @Lob
    @Column(name = "Auteur")
    private String auteur;
    @Column(name = "balise")
    private Integer balise;
    @Lob
    @Column(name = "Closing")
    private String closing;
    @Column(name = "currency")
    private String currency;
    @Column(name = "DeniveleNegatif")
    private Integer deniveleNegatif;
    @Column(name = "DenivelePositif")
    private Integer denivelePositif;
    @Column(name = "Difficulte")
    private Integer difficulte;
    @Column(name = "DistanceReel")
    private Integer distanceReel;
    @Column(name = "Duree")
    private Integer duree;
    @Column(name = "Etoiles")
    private Integer etoiles;
    // Inverse side of the shared-key link: GpxmData.gpxm1 owns the join, so setting this field
    // alone writes nothing. Cascade ALL carries persist, merge, remove and refresh of this Gpxm on
    // to its GpxmData.
    @OneToOne(cascade = CascadeType.ALL, mappedBy = "gpxm1")
    private GpxmData gpxmData;
    @Column(name = "idOrigine")
    private String idOrigine;
    // Inverse side keyed by Langue.gpxm. It loads lazily on first access, which needs an open
    // persistence context. It has no cascade, so Langue rows are saved on their own.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "gpxm")
    private Collection<Langue> langue;
    @Column(name = "Latitude")
    private Double latitude;
    @Column(name = "Longitude")
    private Double longitude;
    @Column(name = "Longueur")
    private Integer longueur;
    @Column(name = "price")
    private Double price;
    @Column(name = "provenance")
    private String provenance;
    // Inverse side keyed by QRScanning.idGpxm. It loads lazily and has no cascade, so scans are
    // neither saved nor removed with this Gpxm.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idGpxm")
    private Collection<QRScanning> qRScanningCollection;
    // Cascade ALL means persisting or removing this Gpxm does the same to every QRconcernerGPXM in
    // the collection. As a Jackson back reference it is left out of serialized output, and its
    // getter is also marked @JsonIgnore.
    @JsonBackReference
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "gpxm")
    private Collection<QRconcernerGPXM> qRconcernerGPXMCollection;
    @Column(name = "Statut")
    private Integer statut;
    @Column(name = "transferable")
    private Boolean transferable;
    // Owning side of the link to Users through column Username. It loads lazily. Jackson treats it
    // as the back reference named "username", so it is not serialized.
    @JoinColumn(name = "Username")
    @ManyToOne(fetch = FetchType.LAZY)
    @JsonBackReference("username")
    private Users username;
    // The primary key has no @GeneratedValue, so a value must be assigned before persist; the same
    // value also keys the matching GpxmData row.
    @Basic(optional = false)
    @Id
    @Column(name = "ID")
    private Integer id;

    // No-argument constructor that JPA uses to build instances when loading rows.
    public Gpxm() {
    }

    // Sets only the key; every other field stays null until set.
    public Gpxm(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public Integer getDuree() {
        return duree;
    }

    public void setDuree(Integer duree) {
        this.duree = duree;
    }

    public Integer getDenivelePositif() {
        return denivelePositif;
    }

    public void setDenivelePositif(Integer denivelePositif) {
        this.denivelePositif = denivelePositif;
    }

    public Integer getDeniveleNegatif() {
        return deniveleNegatif;
    }

    public void setDeniveleNegatif(Integer deniveleNegatif) {
        this.deniveleNegatif = deniveleNegatif;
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

    public Integer getDistanceReel() {
        return distanceReel;
    }

    public void setDistanceReel(Integer distanceReel) {
        this.distanceReel = distanceReel;
    }

    public Integer getAltitudeMax() {
        return altitudeMax;
    }

    public void setAltitudeMax(Integer altitudeMax) {
        this.altitudeMax = altitudeMax;
    }

    public Integer getAltitudeMin() {
        return altitudeMin;
    }

    public void setAltitudeMin(Integer altitudeMin) {
        this.altitudeMin = altitudeMin;
    }

    public String getClosing() {
        return closing;
    }

    public void setClosing(String closing) {
        this.closing = closing;
    }

    public String getAuteur() {
        return auteur;
    }

    public void setAuteur(String auteur) {
        this.auteur = auteur;
    }

    public String getIdOrigine() {
        return idOrigine;
    }

    public void setIdOrigine(String idOrigine) {
        this.idOrigine = idOrigine;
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

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Boolean getAllowExternalSale() {
        return allowExternalSale;
    }

    public void setAllowExternalSale(Boolean allowExternalSale) {
        this.allowExternalSale = allowExternalSale;
    }

    public Boolean getTransferable() {
        return transferable;
    }

    public void setTransferable(Boolean transferable) {
        this.transferable = transferable;
    }
    // Keeps the cascaded collection out of JSON output even when Jackson goes through the getter.
    @JsonIgnore
    public Collection<QRconcernerGPXM> getQRconcernerGPXMCollection() {
        return qRconcernerGPXMCollection;
    }

    public void setQRconcernerGPXMCollection(Collection<QRconcernerGPXM> qRconcernerGPXMCollection) {
        this.qRconcernerGPXMCollection = qRconcernerGPXMCollection;
    }

    // The hash comes only from id, or 0 when id is null, so it agrees with equals. An entity with
    // id 12 hashes to Integer.valueOf(12).hashCode(), which is 12.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Gpxm)) {
            return false;
        }
        Gpxm other = (Gpxm) object;
        // Equality depends only on id. For example, ids 5 and 5 are equal, 5 and 6 are not, null
        // and 5 are not, and two null ids count as equal. A null argument fails the instanceof
        // test above and returns false.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    // Prints only the class name and id, so it never touches the lazy associations.
    @Override
    public String toString() {
        return "com.fenvelin.trailmanager.entities.Gpxm[ id=" + id + " ]";
    }

    // Returns the lazy collection as JPA holds it, so the first access must happen inside an open
    // persistence context.
    public Collection<QRScanning> getQRScanningCollection() {
        return qRScanningCollection;
    }

    public void setQRScanningCollection(Collection<QRScanning> qRScanningCollection) {
        this.qRScanningCollection = qRScanningCollection;
    }


    public Collection<Langue> getLangue() {
        return langue;
    }

    public void setLangue(Collection<Langue> langue) {
        this.langue = langue;
    }

    // With lazy fetching this may return an uninitialized proxy, and reading its fields needs an
    // open persistence context.
    public Users getUsername() {
        return username;
    }

    public void setUsername(Users username) {
        this.username = username;
    }

    public GpxmData getGpxmData() {
        return gpxmData;
    }

    public void setGpxmData(GpxmData gpxmData) {
        this.gpxmData = gpxmData;
    }
    
}
