/*
 * Maps one row of table poi to a JPA entity with address, contact, symbol, type and place columns,
 * plus a geometry string. It links lazily to its owning Rando through the id_rando column and to a
 * lazy collection of Media, where the Media side keeps the foreign key. The named queries select
 * rows by equality on single fields. The Jackson annotations control JSON: unknown properties are
 * ignored on read, most columns are written only under JsonViews.extended, and the back link to
 * Rando is never written. equals and hashCode rest on idPoi alone, which the database assigns on
 * insert.
 */
package com.fenvelin.trailmanager.pgentities;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.fenvelin.trailmanager.utils.JsonViews;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries({
    // The queries are JPQL over entity field names, not column names, and each binds one named
    // parameter of the field's type. A null parameter matches no rows under SQL comparison rules.
    // Poi.findByidRando follows the idRando association to Rando.id and takes a Long.
    // Poi.findByidRandoZero also requires place = 0, so for idRando 12 it returns only the Pois of
    // Rando 12 whose place is 0.
    @NamedQuery(name = "Poi.findAll", query = "SELECT p FROM Poi p"),
    @NamedQuery(name = "Poi.findByIdPoi", query = "SELECT p FROM Poi p WHERE p.idPoi = :idPoi"),
    @NamedQuery(name = "Poi.findByPlace", query = "SELECT p FROM Poi p WHERE p.place = :place"),
    @NamedQuery(name = "Poi.findBySymbol", query = "SELECT p FROM Poi p WHERE p.symbol = :symbol"),
    @NamedQuery(name = "Poi.findByAdressStreet", query = "SELECT p FROM Poi p WHERE p.adressStreet = :adressStreet"),
    @NamedQuery(name = "Poi.findByAdressNumber", query = "SELECT p FROM Poi p WHERE p.adressNumber = :adressNumber"),
    @NamedQuery(name = "Poi.findByAdressBox", query = "SELECT p FROM Poi p WHERE p.adressBox = :adressBox"),
    @NamedQuery(name = "Poi.findByAdressCp", query = "SELECT p FROM Poi p WHERE p.adressCp = :adressCp"),
    @NamedQuery(name = "Poi.findByAdressLocality", query = "SELECT p FROM Poi p WHERE p.adressLocality = :adressLocality"),
    @NamedQuery(name = "Poi.findByAdressCountry", query = "SELECT p FROM Poi p WHERE p.adressCountry = :adressCountry"),
    @NamedQuery(name = "Poi.findByContactName", query = "SELECT p FROM Poi p WHERE p.contactName = :contactName"),
    @NamedQuery(name = "Poi.findByContactFirstname", query = "SELECT p FROM Poi p WHERE p.contactFirstname = :contactFirstname"),
    @NamedQuery(name = "Poi.findByContactPhone", query = "SELECT p FROM Poi p WHERE p.contactPhone = :contactPhone"),
    @NamedQuery(name = "Poi.findByContactFax", query = "SELECT p FROM Poi p WHERE p.contactFax = :contactFax"),
    @NamedQuery(name = "Poi.findByContactEmail", query = "SELECT p FROM Poi p WHERE p.contactEmail = :contactEmail"),
    @NamedQuery(name = "Poi.findByContactWebsite", query = "SELECT p FROM Poi p WHERE p.contactWebsite = :contactWebsite"),
    @NamedQuery(name = "Poi.findByContactFonction", query = "SELECT p FROM Poi p WHERE p.contactFonction = :contactFonction"),
    @NamedQuery(name = "Poi.findByType", query = "SELECT p FROM Poi p WHERE p.type = :type"),
    @NamedQuery(name = "Poi.findByidRando", query = "SELECT p FROM Poi p WHERE p.idRando.id = :idRando"),
    @NamedQuery(name = "Poi.findByidRandoZero", query = "SELECT p FROM Poi p WHERE p.idRando.id = :idRando AND p.place=0"),
    @NamedQuery(name = "Poi.findByContactCivilite", query = "SELECT p FROM Poi p WHERE p.contactCivilite = :contactCivilite")})
@Table(name = "poi")
public class Poi implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // The @Id sits on a field, so JPA reads and writes the fields directly, and the getters and
    // setters serve application code and Jackson. With IDENTITY the database assigns the key
    // during the insert, so a new Poi has a null idPoi until it is flushed.
    @Basic(optional = false)
    @Column(name = "id_poi")
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long idPoi;
    // Poi.findByidRandoZero filters on this field with the value 0.
    @Column(name = "place")
    private Long place;
    // Jackson writes this field only when serializing with the JsonViews.extended view or a view
    // that extends it, or when no view is active at all. The same holds for each address and
    // contact field below.
    @JsonView(JsonViews.extended.class)
    @Column(name = "adress_street")
    private String adressStreet;
    @JsonView(JsonViews.extended.class)
    @Column(name = "adress_number")
    private String adressNumber;
    @JsonView(JsonViews.extended.class)
    @Column(name = "adress_box")
    private String adressBox;
    @JsonView(JsonViews.extended.class)
    @Column(name = "adress_cp")
    private String adressCp;
    @JsonView(JsonViews.extended.class)
    @Column(name = "adress_locality")
    private String adressLocality;
    @JsonView(JsonViews.extended.class)
    @Column(name = "adress_country")
    private String adressCountry;
    @JsonView(JsonViews.extended.class)
    @Column(name = "contact_name")
    private String contactName;
    
    @JsonView(JsonViews.extended.class)
    @Column(name = "contact_firstname")
    private String contactFirstname;
    @JsonView(JsonViews.extended.class)
    @Column(name = "contact_phone")
    private String contactPhone;
    @JsonView(JsonViews.extended.class)
    @Column(name = "contact_fax")
    private String contactFax;
    @JsonView(JsonViews.extended.class)
    @Column(name = "contact_email")
    private String contactEmail;
    @JsonView(JsonViews.extended.class)
    @Column(name = "contact_website")
    private String contactWebsite;
    @JsonView(JsonViews.extended.class)
    @Column(name = "contact_fonction")
    private String contactFonction;
    @JsonView(JsonViews.extended.class)
    @Column(name = "symbol")
    private String symbol;
    @JsonView(JsonViews.extended.class)
    @Column(name = "type")
    private String type;
    @JsonView(JsonViews.extended.class)
    @Column(name = "contact_civilite")
    private String contactCivilite;
    // This side owns the link. The id_rando column is written from this field, so attaching a Poi
    // to a Rando needs setIdRando, and adding it to Rando.poiCollection alone is not enough. The
    // Rando is loaded on first access while the entity is managed. @JsonBackReference stops
    // Jackson from writing this field, so serializing a Poi does not go on into its Rando and back
    // through poiCollection.
    @JoinColumn(name = "id_rando", referencedColumnName = "ID")
    @ManyToOne(fetch = FetchType.LAZY)
    @JsonBackReference
    @JsonView(JsonViews.extended.class)
    private Rando idRando;
    // mappedBy = "idPoi" makes this the inverse side: the idPoi field of Media keeps the foreign
    // key, so editing this collection alone stores nothing. The getter returns the field itself,
    // not a copy.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idPoi")
    private Collection<Media> mediaCollection;
    // This field has no annotation, so JPA persists it under its defaults for basic fields.
    // Jackson reaches it only through getGeometryWkt and setGeometryWkt, as the property
    // geometryWkt, and writes it under the extended view.
    private String geometry_wkt;

    // JPA needs this no-argument constructor to build instances when it loads rows.
    public Poi() {
    }

    // Sets only idPoi and leaves every other field null; equals then matches any Poi with the same
    // id.
    public Poi(Long idPoi) {
        this.idPoi = idPoi;
    }

    public Long getIdPoi() {
        return idPoi;
    }

    public void setIdPoi(Long idPoi) {
        this.idPoi = idPoi;
    }

    public Long getPlace() {
        return place;
    }

    public void setPlace(Long place) {
        this.place = place;
    }
    
    @JsonView(JsonViews.extended.class)
    public String getGeometryWkt() {
        return geometry_wkt;
    }

    public void setGeometryWkt (String geometry_wkt) {
        this.geometry_wkt = geometry_wkt;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getAdressStreet() {
        return adressStreet;
    }

    public void setAdressStreet(String adressStreet) {
        this.adressStreet = adressStreet;
    }

    public String getAdressNumber() {
        return adressNumber;
    }

    public void setAdressNumber(String adressNumber) {
        this.adressNumber = adressNumber;
    }

    public String getAdressBox() {
        return adressBox;
    }

    public void setAdressBox(String adressBox) {
        this.adressBox = adressBox;
    }

    public String getAdressCp() {
        return adressCp;
    }

    public void setAdressCp(String adressCp) {
        this.adressCp = adressCp;
    }

    public String getAdressLocality() {
        return adressLocality;
    }

    public void setAdressLocality(String adressLocality) {
        this.adressLocality = adressLocality;
    }

    public String getAdressCountry() {
        return adressCountry;
    }

    public void setAdressCountry(String adressCountry) {
        this.adressCountry = adressCountry;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactFirstname() {
        return contactFirstname;
    }

    public void setContactFirstname(String contactFirstname) {
        this.contactFirstname = contactFirstname;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getContactFax() {
        return contactFax;
    }

    public void setContactFax(String contactFax) {
        this.contactFax = contactFax;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactWebsite() {
        return contactWebsite;
    }

    public void setContactWebsite(String contactWebsite) {
        this.contactWebsite = contactWebsite;
    }

    public String getContactFonction() {
        return contactFonction;
    }

    public void setContactFonction(String contactFonction) {
        this.contactFonction = contactFonction;
    }

    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContactCivilite() {
        return contactCivilite;
    }

    public void setContactCivilite(String contactCivilite) {
        this.contactCivilite = contactCivilite;
    }

    public Rando getIdRando() {
        return idRando;
    }

    public void setIdRando(Rando idRando) {
        this.idRando = idRando;
    }

    public Collection<Media> getMediaCollection() {
        return mediaCollection;
    }

    public void setMediaCollection(Collection<Media> mediaCollection) {
        this.mediaCollection = mediaCollection;
    }


    // The hash is 0 plus the id's hash, or 0 when idPoi is null. For idPoi 42 it is
    // Long.hashCode(42) = 42. Equal ids always give equal hashes, which keeps it consistent with
    // equals.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idPoi != null ? idPoi.hashCode() : 0);
        return hash;
    }

    // Equality rests only on idPoi. A Poi with id 5 equals any other Poi with id 5, whatever its
    // address or contact fields hold. Two Pois whose ids are both null also count as equal. A null
    // or non-Poi argument fails the instanceof test and returns false.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Poi)) {
            return false;
        }
        Poi other = (Poi) object;
        if ((this.idPoi == null && other.idPoi != null) || (this.idPoi != null && !this.idPoi.equals(other.idPoi))) {
            return false;
        }
        return true;
    }

    // Reads only idPoi, so printing never loads the lazy idRando or mediaCollection.
    @Override
    public String toString() {
        return "com.fenvelin.trailmanager.pgentities.Poi[ idPoi=" + idPoi + " ]";
    }
    
}
