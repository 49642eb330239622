/*
 * Declares one accessor by which a fragment exposes its GMap.
 */
package com.fenvelin.libs.maps;

public interface FenvelinMapFragmentInterface {
    public GMap getFenvelinMap();
}
