/*
 * Abstract base for drawable vector features, holding the ID, source table, title and type; each
 * subclass paints itself onto a canvas for the given bounds.
 */
package com.fenvelin.libs.db;

import android.graphics.Canvas;

import com.fenvelin.libs.maps.Bounds;

public abstract class VectorObject {
	
	public static String TABLE_RAVEL_BE = "ravel_be";
	public static String TABLE_VLAAMS_BE = "vlaams_be";
	public static String TABLE_LF_BE = "lf_be";
	public static String TABLE_PAYSFAMENNE_BE = "paysfamenne_be";
	
	public long ID;
	public String table;
	public String title = "";
	public int type;
	
	public abstract void draw(Bounds bbox, Canvas canvas);

}
