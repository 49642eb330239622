/*
 * Maps one row of v_photos to a JPA entity keyed by idMedia. Each row holds a language, a title, a
 * plain and an HTML description, a url and a type, along with Long idPoi, idRando and place
 * values. Those ids are ordinary columns rather than associations, so nothing else is loaded
 * through them, and each named query compares one field by equality against a raw value. The class
 * declares no constructor, so JPA uses Java's default no-argument one. It does not override equals
 * or hashCode, so two instances are equal only when they are the same object.
 */
package com.fenvelin.trailmanager.pgentities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Jackson reads JSON that carries extra properties without failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries({
    // VPhotos.findByIdRando binds a Long id directly, while Poi.findByidRando walks an
    // association. A null parameter matches no rows.
    @NamedQuery(name = "VPhotos.findAll", query = "SELECT v FROM VPhotos v"),
    @NamedQuery(name = "VPhotos.findByIdMedia", query = "SELECT v FROM VPhotos v WHERE v.idMedia = :idMedia"),
    @NamedQuery(name = "VPhotos.findByIdPoi", query = "SELECT v FROM VPhotos v WHERE v.idPoi = :idPoi"),
    @NamedQuery(name = "VPhotos.findByLangue", query = "SELECT v FROM VPhotos v WHERE v.langue = :langue"),
    @NamedQuery(name = "VPhotos.findByDescr", query = "SELECT v FROM VPhotos v WHERE v.descr = :descr"),
    @NamedQuery(name = "VPhotos.findByDescrhtml", query = "SELECT v FROM VPhotos v WHERE v.descrhtml = :descrhtml"),
    @NamedQuery(name = "VPhotos.findByTitre", query = "SELECT v FROM VPhotos v WHERE v.titre = :titre"),
    @NamedQuery(name = "VPhotos.findByUrl", query = "SELECT v FROM VPhotos v WHERE v.url = :url"),
    @NamedQuery(name = "VPhotos.findByType", query = "SELECT v FROM VPhotos v WHERE v.type = :type"),
    @NamedQuery(name = "VPhotos.findByIdRando", query = "SELECT v FROM VPhotos v WHERE v.idRando = :idRando"),
    @NamedQuery(name = "VPhotos.findByPlace", query = "SELECT v FROM VPhotos v WHERE v.place = :place")})
@Table(name = "v_photos")
public class VPhotos implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // idMedia is the only key field and has no @GeneratedValue, so JPA takes its value as given.
    // Within one persistence context, rows that share an id_media map to the same instance.
    @Column(name = "id_media")
    @Id
    private Long idMedia;
    @Column(name = "id_poi")
    private Long idPoi;
    @Column(name = "langue")
    private String langue;
    @Column(name = "descr")
    private String descr;
    @Column(name = "descrhtml")
    private String descrhtml;
    @Column(name = "titre")
    private String titre;
    @Column(name = "url")
    private String url;
    @Column(name = "type")
    private String type;
    // This is a raw id, not a Rando reference, so setting it changes only this column.
    @Column(name = "id_rando")
    private Long idRando;
    @Column(name = "place")
    private Long place;

    public Long getIdMedia() {
        return idMedia;
    }

    public void setIdMedia(Long idMedia) {
        this.idMedia = idMedia;
    }

    public Long getIdPoi() {
        return idPoi;
    }

    public void setIdPoi(Long idPoi) {
        this.idPoi = idPoi;
    }

    public String getLangue() {
        return langue;
    }

    public void setLangue(String langue) {
        this.langue = langue;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getDescrhtml() {
        return descrhtml;
    }

    public void setDescrhtml(String descrhtml) {
        this.descrhtml = descrhtml;
    }

    public String getTitre() {
        return titre;
    }

    public void setTitre(String titre) {
        this.titre = titre;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getIdRando() {
        return idRando;
    }

    public void setIdRando(Long idRando) {
        this.idRando = idRando;
    }

    public Long getPlace() {
        return place;
    }

    public void setPlace(Long place) {
        this.place = place;
    }

}
