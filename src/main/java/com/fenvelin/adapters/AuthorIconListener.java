/*
 * Callback that receives an avatar image together with the ElementsList it was registered with.
 */
package com.fenvelin.adapters;

import android.graphics.drawable.Drawable;

import com.fenvelin.globals.S;

public interface AuthorIconListener {
	public void onImageAvailable(S.ElementsList elements, Drawable image);

}
