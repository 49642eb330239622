/*
 * Passes every call to the context it wraps; OverlayManager builds one per view.
 */
package org.garsario.lib;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The context of the AR view, handed to the markers when they are clicked.
 */
public class ARWrapper extends ContextWrapper {

	public ARWrapper(Context base) {
		super(base);
	}
}
