/*
 * One side-menu row filled by MenuXmlParser, where ResID -1 means the row has no image.
 */
package com.fenvelin.libs.Menu;

public class MenuItemList 
{
	public String Title = "";
	public int ResID = -1;
	public String Desc = "";
	public String id = "";
	public boolean isSection = false;
	
}
