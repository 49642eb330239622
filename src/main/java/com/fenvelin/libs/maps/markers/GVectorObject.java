/*
 * Common contract for map objects: identity, visibility, z order, owning map, removal, native
 * object, key-value attributes and a parent.
 */
package com.fenvelin.libs.maps.markers;

import com.fenvelin.libs.maps.GMap;

public interface GVectorObject {
    String getUniqueID();
    boolean isVisible();
    void setVisible(boolean visible);
    int getZIndex();
    void setZIndex(int zIndex);

    Object getNative();

    GMap getMap();
    void setMap(GMap map);

    void remove();

    void setAttribute(String key, Object val);
    Object getAttribute(String key);

    Object getParent();
    void setParent(Object parent);
}
