/*
 * Contract for overlays that can be shown, hidden and asked whether visible.
 */
package com.fenvelin.displayables;

public interface IHiddableOverlay {
    public void setVisibility(boolean visible);
    public boolean isVisible();
}
