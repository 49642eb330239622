/*
 * Maps one row of the GPXM_DETAILED_INFO table to a JPA entity and controls how that row appears
 * as JSON. Callers look rows up through the named queries declared on the class. Each query
 * filters on a single column by exact equality with a parameter named after the field. Callers
 * then read or change values through plain getters and setters. Jackson skips every field marked
 * @JsonIgnore, so serialized output carries only avgNote, nbrVotes and the six *Count fields. No
 * equals or hashCode is declared, so instances compare by reference, and the implicit no-argument
 * constructor is the one JPA uses.
 */
package com.fenvelin.trailmanager.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "GPXM_DETAILED_INFO")
@NamedQueries({
    // Each query binds one named parameter spelled like the field it filters; for example,
    // findByUsername needs setParameter("username", value). findAll applies no ordering, so row
    // order is up to the database. The @Lob text fields, idGpxm, avgNote and nbrVotes have no
    // lookup here, so searching on them needs a new query.
    @NamedQuery(name = "GpxmDetailedInfo.findAll", query = "SELECT g FROM GpxmDetailedInfo g"),
    @NamedQuery(name = "GpxmDetailedInfo.findById", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.id = :id"),
    @NamedQuery(name = "GpxmDetailedInfo.findByUsername", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.username = :username"),
    @NamedQuery(name = "GpxmDetailedInfo.findByStatut", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.statut = :statut"),
    @NamedQuery(name = "GpxmDetailedInfo.findByDifficulte", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.difficulte = :difficulte"),
    @NamedQuery(name = "GpxmDetailedInfo.findByLongueur", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.longueur = :longueur"),
    @NamedQuery(name = "GpxmDetailedInfo.findByLatitude", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.latitude = :latitude"),
    @NamedQuery(name = "GpxmDetailedInfo.findByLongitude", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.longitude = :longitude"),
    @NamedQuery(name = "GpxmDetailedInfo.findByDuree", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.duree = :duree"),
    @NamedQuery(name = "GpxmDetailedInfo.findByDenivelePositif", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.denivelePositif = :denivelePositif"),
    @NamedQuery(name = "GpxmDetailedInfo.findByDeniveleNegatif", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.deniveleNegatif = :deniveleNegatif"),
    @NamedQuery(name = "GpxmDetailedInfo.findByActivite", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.activite = :activite"),
    @NamedQuery(name = "GpxmDetailedInfo.findByEtoiles", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.etoiles = :etoiles"),
    @NamedQuery(name = "GpxmDetailedInfo.findByDistanceReel", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.distanceReel = :distanceReel"),
    @NamedQuery(name = "GpxmDetailedInfo.findByAltitudeMax", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.altitudeMax = :altitudeMax"),
    @NamedQuery(name = "GpxmDetailedInfo.findByAltitudeMin", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.altitudeMin = :altitudeMin"),
    @NamedQuery(name = "GpxmDetailedInfo.findByIdOrigine", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.idOrigine = :idOrigine"),
    @NamedQuery(name = "GpxmDetailedInfo.findByProvenance", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.provenance = :provenance"),
    @NamedQuery(name = "GpxmDetailedInfo.findByDateCreation", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.dateCreation = :dateCreation"),
    @NamedQuery(name = "GpxmDetailedInfo.findByDateModification", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.dateModification = :dateModification"),
    @NamedQuery(name = "GpxmDetailedInfo.findByCountry", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.country = :country"),
    @NamedQuery(name = "GpxmDetailedInfo.findByVille", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.ville = :ville"),
    @NamedQuery(name = "GpxmDetailedInfo.findByAdmin1", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.admin1 = :admin1"),
    @NamedQuery(name = "GpxmDetailedInfo.findByAdmin2", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.admin2 = :admin2"),
    @NamedQuery(name = "GpxmDetailedInfo.findByCp", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.cp = :cp"),
    @NamedQuery(name = "GpxmDetailedInfo.findByNameC", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.nameC = :nameC"),
    @NamedQuery(name = "GpxmDetailedInfo.findByNomFr", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.nomFr = :nomFr"),
    @NamedQuery(name = "GpxmDetailedInfo.findBySpacialized", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.spacialized = :spacialized"),
    @NamedQuery(name = "GpxmDetailedInfo.findByWebCount", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.webCount = :webCount"),
    @NamedQuery(name = "GpxmDetailedInfo.findByMobileCount", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.mobileCount = :mobileCount"),
    @NamedQuery(name = "GpxmDetailedInfo.findByGpxCount", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.gpxCount = :gpxCount"),
    @NamedQuery(name = "GpxmDetailedInfo.findByTotalCount", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.totalCount = :totalCount"),
    @NamedQuery(name = "GpxmDetailedInfo.findByPrintCount", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.printCount = :printCount"),
    @NamedQuery(name = "GpxmDetailedInfo.findByQrcodeCount", query = "SELECT g FROM GpxmDetailedInfo g WHERE g.qrcodeCount = :qrcodeCount")})
public class GpxmDetailedInfo implements Serializable {

    // Kept fixed so that Java-serialized instances stay readable after compatible changes to the
    // class.
    private static final long serialVersionUID = 1L;
   
  
    // Most fields are boxed Integer or Double so that a SQL NULL maps to null rather than 0. Code
    // that unboxes them into int or double must check for null first or it throws
    // NullPointerException.
    @JsonIgnore 
    @Column(name = "Activite")
    private Integer activite;
    @JsonIgnore 
    @Column(name = "Admin1")
    private Integer admin1;
    @JsonIgnore   
    @Column(name = "Admin2")
    private Integer admin2;
    @JsonIgnore   
    @Column(name = "AltitudeMax")
    private Integer altitudeMax;
    @JsonIgnore   
    @Column(name = "AltitudeMin")
    private Integer altitudeMin;
    // Marked @Lob like email, closing, NameA1, NameA2 and NameV, so it maps to a large text column
    // rather than an ordinary string column.
    @JsonIgnore     
    @Column(name = "Auteur")
    @Lob
    private String auteur;
    // One of the few fields without @JsonIgnore, so it appears in JSON output. It is a stored
    // value, and nothing in this class computes it from nbrVotes or anything else.
    @Column(name = "avg_note")
    private Double avgNote;
    @JsonIgnore   
    @Column(name = "Closing")
    @Lob
    private String closing;
    // Country, Ville, Admin1 and Admin2 are held as integers, while NameC, NameV, NameA1 and
    // NameA2 are text. findByCountry therefore matches the integer column, not any name.
    @JsonIgnore 
    @Column(name = "Country")
    private Integer country;
    @JsonIgnore   
    @Column(name = "CP")
    private String cp;
    // Creation and modification times are held as raw strings with no parsing here.
    // findByDateCreation and findByDateModification match only an identical string, and the
    // strings order alphabetically rather than by time.
    @JsonIgnore
    @Column(name = "DateCreation")
    private String dateCreation;
    @JsonIgnore 
    @Column(name = "DateModification")
    private String dateModification;
    @JsonIgnore   
    @Column(name = "DeniveleNegatif")
    private Integer deniveleNegatif;
    @JsonIgnore     
    @Column(name = "DenivelePositif")
    private Integer denivelePositif;
 
    @JsonIgnore    
    @Column(name = "Difficulte")
    private Integer difficulte;
    @JsonIgnore 
    @Column(name = "DistanceReel")
    private Integer distanceReel;
   
    @JsonIgnore   
    @Column(name = "Duree")
    private Integer duree;
    @JsonIgnore   
    @Column(name = "email")
    @Lob
    private String email;
    @JsonIgnore      
    @Column(name = "Etoiles")
    private Integer etoiles;
    @Column(name = "gpx_count")
    private Integer gpxCount;
    // The primary key is a primitive int with no generation strategy, so it must be assigned
    // through setId before persisting; a new instance starts at 0. @JsonIgnore keeps the key out
    // of JSON in both directions, so a client can neither see it nor supply it.
    @JsonIgnore     
    @Basic(optional = false)
    @Column(name = "ID")
    @Id
    private int id;
    // A plain integer column with no association mapped, so loading this entity never loads a
    // related row through it.
    @JsonIgnore 
    @Column(name = "id_gpxm")
    private Integer idGpxm;
    
    @JsonIgnore
    @Column(name = "idOrigine")
    private String idOrigine;
    // findByLatitude and findByLongitude compare doubles for exact equality, so the parameter must
    // equal the stored value precisely. Nearby coordinates or range searches need a different
    // query.
    @JsonIgnore 
    @Column(name = "Latitude")
    private Double latitude;
    @JsonIgnore       
    @Column(name = "Longitude")
    private Double longitude;
    @JsonIgnore
    @Column(name = "Longueur")
    private Integer longueur;
    @Column(name = "mobile_count")
    private Integer mobileCount;
    @JsonIgnore    
    @Column(name = "NameA1")
    @Lob
    private String nameA1;
    @JsonIgnore    
    @Column(name = "NameA2")
    @Lob
    private String nameA2;
    // The only one of the Name* columns that is not @Lob and has a named query, findByNameC.
    @JsonIgnore
    @Column(name = "NameC")
    private String nameC;
    @JsonIgnore
    @Column(name = "NameV")
    @Lob
    private String nameV;
    @Column(name = "nbr_votes")
    private Integer nbrVotes;
    // Marked non-optional, like Username, so the provider treats null as invalid for this column;
    // set it before persisting.
    @JsonIgnore
    @Basic(optional = false)
    @Column(name = "Nom_Fr")
    private String nomFr;
    @Column(name = "print_count")
    private Integer printCount;
    @JsonIgnore
    @Column(name = "provenance")
    private String provenance;
    @Column(name = "qrcode_count")
    private Integer qrcodeCount;
    
    @JsonIgnore        
    @Column(name = "Spacialized")
    private Integer spacialized;
    @JsonIgnore   
    @Column(name = "Statut")
    private Integer statut;
    // Stored independently of webCount, mobileCount, gpxCount, printCount and qrcodeCount, and
    // nothing in this class keeps it equal to their sum. Code that bumps one counter has to update
    // this column too if the two should agree.
    @Column(name = "total_count")
    private Integer totalCount;
    // Required and not the key, so findByUsername can return several rows for one exact value.
    @JsonIgnore
    @Basic(optional = false)
    @Column(name = "Username")
    private String username;
    
    @JsonIgnore       
    @Column(name = "Ville")
    private Integer ville;
    @Column(name = "web_count")
    private Integer webCount;

    // Returns the primitive key, which is never null. It is 0 on an instance whose key was never
    // set.
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public String getDateCreation() {
        return dateCreation;
    }

    public void setDateCreation(String dateCreation) {
        this.dateCreation = dateCreation;
    }

    public String getDateModification() {
        return dateModification;
    }

    public void setDateModification(String dateModification) {
        this.dateModification = dateModification;
    }

    public Integer getCountry() {
        return country;
    }

    public void setCountry(Integer country) {
        this.country = country;
    }

    public Integer getVille() {
        return ville;
    }

    public void setVille(Integer ville) {
        this.ville = ville;
    }

    public Integer getAdmin1() {
        return admin1;
    }

    public void setAdmin1(Integer admin1) {
        this.admin1 = admin1;
    }

    public Integer getAdmin2() {
        return admin2;
    }

    public void setAdmin2(Integer admin2) {
        this.admin2 = admin2;
    }

    public String getNameV() {
        return nameV;
    }

    public void setNameV(String nameV) {
        this.nameV = nameV;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public String getNameC() {
        return nameC;
    }

    public void setNameC(String nameC) {
        this.nameC = nameC;
    }

    public String getNameA1() {
        return nameA1;
    }

    public void setNameA1(String nameA1) {
        this.nameA1 = nameA1;
    }

    public String getNameA2() {
        return nameA2;
    }

    public void setNameA2(String nameA2) {
        this.nameA2 = nameA2;
    }

    public String getNomFr() {
        return nomFr;
    }

    public void setNomFr(String nomFr) {
        this.nomFr = nomFr;
    }

    public Integer getSpacialized() {
        return spacialized;
    }

    public void setSpacialized(Integer spacialized) {
        this.spacialized = spacialized;
    }

    public Integer getWebCount() {
        return webCount;
    }

    public void setWebCount(Integer webCount) {
        this.webCount = webCount;
    }

    public Integer getMobileCount() {
        return mobileCount;
    }

    public void setMobileCount(Integer mobileCount) {
        this.mobileCount = mobileCount;
    }

    public Integer getGpxCount() {
        return gpxCount;
    }

    public void setGpxCount(Integer gpxCount) {
        this.gpxCount = gpxCount;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getPrintCount() {
        return printCount;
    }

    public void setPrintCount(Integer printCount) {
        this.printCount = printCount;
    }

    public Integer getQrcodeCount() {
        return qrcodeCount;
    }

    public void setQrcodeCount(Integer qrcodeCount) {
        this.qrcodeCount = qrcodeCount;
    }

    // Returns null when the id_gpxm column is NULL; the value is not checked against any other
    // table here.
    public Integer getIdGpxm() {
        return idGpxm;
    }

    public void setIdGpxm(Integer idGpxm) {
        this.idGpxm = idGpxm;
    }

    public Integer getNbrVotes() {
        return nbrVotes;
    }

    public void setNbrVotes(Integer nbrVotes) {
        this.nbrVotes = nbrVotes;
    }

    // Visible in JSON through this getter and accepted from JSON through the setter. For the
    // @JsonIgnore properties, Jackson skips the accessors as well as the field.
    public Double getAvgNote() {
        return avgNote;
    }

    public void setAvgNote(Double avgNote) {
        this.avgNote = avgNote;
    }
    
   
  
}
