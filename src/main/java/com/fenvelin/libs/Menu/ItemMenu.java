/*
 * Plain holder pairing a menu entry's title with its description text.
 */
package com.fenvelin.libs.Menu;

public class ItemMenu {
	public String Title;
	public String Desc;
}
