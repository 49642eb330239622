/*
 * Maps the Products table with only its product_id key, which the coupon join table references.
 */
package com.fenvelin.trailmanager.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A product that coupons apply to, joined through Coupons_Products on product_id.
 */
@Entity
@Table(name = "Products")
public class Products implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Assigned, not generated: set it before persisting.
     */
    @Basic(optional = false)
    @Id
    @Column(name = "product_id")
    private Integer productId;
}
