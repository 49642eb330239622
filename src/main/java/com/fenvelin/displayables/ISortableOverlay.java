/*
 * Contract for overlays that report an integer order for sorting.
 */
package com.fenvelin.displayables;

public interface ISortableOverlay {
    public int getOrder();
}
