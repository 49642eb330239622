/*
 * Adds a settable, readable name to the base overlay contract.
 */
package com.fenvelin.libs.maps.layers;

public interface IdentifiableOverlay extends BaseOverlay {

    void setName(String name);
    String getName();
}
