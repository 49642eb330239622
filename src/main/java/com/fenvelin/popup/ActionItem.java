/*
 * Fixed id, title and icon of one popup entry. QuickAction shows the title with the icon above it
 * and passes the id to its click listener.
 */
package com.fenvelin.popup;

import android.graphics.drawable.Drawable;

/**
 * An entry of a {@link QuickAction} popup.
 */
public class ActionItem {
	private final int actionId;
	private final String title;
	private final Drawable icon;
	private boolean selected;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
