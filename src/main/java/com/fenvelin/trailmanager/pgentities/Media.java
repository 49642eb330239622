/*
 * Maps one row of the media table, tied to its POI through the id_poi foreign key column.
 */
package com.fenvelin.trailmanager.pgentities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A media file attached to a POI; idPoi owns the link that Poi.mediaCollection maps.
 */
@Entity
@Table(name = "media")
public class Media implements Serializable {
    private static final long serialVersionUID = 1L;
    @Basic(optional = false)
    @Id
    @Column(name = "id_media")
    private Long idMedia;
    /**
     * This side writes id_poi, so setting idPoi is what links a media row to a POI.
     */
    @JoinColumn(name = "id_poi", referencedColumnName = "id_poi")
    @ManyToOne
    private Poi idPoi;
}
