/*
 * Loads the side-menu XML from a raw resource once, in the constructor, and keeps every menuitem
 * element it finds. getMenuItems turns the child elements of a matching menuitem into MenuItemList
 * rows, while getMenuItemDetails turns the matched menuitem itself into one row. Both methods
 * match on the element's first attribute. Both build titles and descriptions from string resources
 * keyed on that first attribute. If loading or parsing failed, menuitems stays null and both
 * methods return null, so callers must handle null. getInstance hands out one shared parser,
 * created on first use.
 */
package com.fenvelin.libs.Menu;

import android.content.Context;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.sity.R;
import com.fenvelin.libs.util.AndroidUtils;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Cette classe represente un parser xml du menu du sidemenu
 *
 */
public class MenuXmlParser {
	
	/**
	 * Shared parser built by getInstance on its first call, so the menu file is read and parsed
	 * only then.
	 */
	private static MenuXmlParser instance = null;
	
	/**
	 * Recupere une unique instance vers le parser
	 * @return l'instance unique du parser
	 */
	public static MenuXmlParser getInstance()
	{
		if(instance == null)
		{
			instance = new MenuXmlParser();
		}
		return instance;
	}
	
	/*
	 * === Constructor ===
	 */
	
	private NodeList menuitems = null; // list to hold nodes

	
	/**
	 * Constructor
	 */
	public MenuXmlParser()
	{
		 Context ctx = FenvelinApplication.getApplication();
		 
		 ArrayList<String> menuConfig = new ArrayList<String>();
		 InputStream is;
		 try {
		 DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		 DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		 
		 // The menu resource is picked by name at run time. For example, app_identifier "x" looks
		 // up the raw resource "menu_x". getIdentifier returns 0 when no such resource exists, and
		 // openRawResource then throws, which the catch below absorbs.
		 if(ApplicationSettingsManager.isSityTour())
		 {
			String app_identifier = ApplicationSettingsManager.getStringForSetting("app_identifier");
			
			int resid = ctx.getResources().getIdentifier("menu_"+app_identifier, "raw", ctx.getPackageName());
			
			is = ctx.getResources().openRawResource(resid);
		 }else
		 {
			is = ctx.getResources().openRawResource(R.raw.menu);
		 }
		 
		 // Parses the whole stream into an in-memory DOM, so menuitems stays usable after the
		 // stream is no longer read.
		 Document doc = docBuilder.parse(is);
		 
		 // getElementsByTagName returns every descendant named menuitem in document order, nested
		 // ones included. That is why this one list serves both whole menus and single items
		 // looked up by id.
		 menuitems = doc.getDocumentElement() .getElementsByTagName("menuitem");
	  
		 }catch (Exception e) {
		 		// Any failure leaves menuitems null, and both getters read that as "no menu".
		 		e.printStackTrace();
		 }
	}
	
	/**
	 * Recupère un menu d'un item
	 * @param nameMenu nom du menu recherché
	 * @return le menu
	 */
	public ArrayList<MenuItemList> getMenuItems(String nameMenu)
    {
		 Context ctx = FenvelinApplication.getApplication();
		 
		if(menuitems == null)
             return null;
          else{
             try
             {
            	 ArrayList<MenuItemList> vec = new ArrayList<MenuItemList>();
                //adds all the menus
                int mlength = menuitems.getLength();
                for(int mi=0;mi<mlength;mi++)
                {
                	Node mNode = menuitems.item(mi);
                	
                	// The first attribute holds the name being matched, and only the first menu
                	// with that name is used.
                	if(mNode.getAttributes().item(0).getNodeValue().equals(nameMenu))
                	{
		                NodeList mItems = mNode.getChildNodes();
		                
		                int milength = mItems.getLength();
		                for(int i=0;i<milength;i++)
		                {
		                	mNode = mItems.item(i);
							
							//skip <text> elements
							if(mNode.getNodeType() == Node.ELEMENT_NODE)
							{
								// A new row is built for each element child, with attributes read
								// by position: first the id, second the image file name, third the
								// kind.
								MenuItemList mi2 = new MenuItemList();
								
								// WikipediaEnable gets its text from S.dataSourceFlagType instead
								// of its id. For Place it shows the Disable strings, and otherwise
								// it shows the Enable strings.
								if(mNode.getAttributes().item(0).getNodeValue().equals("WikipediaEnable"))
								{
									if(S.dataSourceFlagType == S.DataSourceFlagType.Place)
									{
										mi2.Title = AndroidUtils.getStringRes("MenuItemNameWikipediaDisable", ctx);
										mi2.Desc = AndroidUtils.getStringRes("MenuItemDescriptionWikipediaDisable", ctx);
									}else
									{
										mi2.Title = AndroidUtils.getStringRes("MenuItemNameWikipediaEnable", ctx);
										mi2.Desc = AndroidUtils.getStringRes("MenuItemDescriptionWikipediaEnable", ctx);
									}
								}else
								{
									// Resource keys are built by prefixing the id. For example, id
									// "Map" reads "MenuItemNameMap" and "MenuItemDescriptionMap".
									mi2.Title = AndroidUtils.getStringRes("MenuItemName"+mNode.getAttributes().item(0).getNodeValue(), ctx);
									mi2.Desc = AndroidUtils.getStringRes("MenuItemDescription"+mNode.getAttributes().item(0).getNodeValue(), ctx);
								}
								mi2.id = mNode.getAttributes().item(0).getNodeValue();
								
								// A third attribute equal to "section" marks the row as a section,
								// while any other value leaves isSection false.
								if(mNode.getAttributes().item(2).getNodeValue().equals("section"))
									mi2.isSection = true;
								
								// The image name has its extension cut at the first dot and is
								// lowercased. For example, "Icon_Map.PNG" becomes "icon_map". An
								// empty attribute gives -1.
								if(!mNode.getAttributes().item(1).getNodeValue().equals(""))
								{
									mi2.ResID = AndroidUtils.getImageResID(mNode.getAttributes().item(1).getNodeValue().split("\\.")[0].toLowerCase());
								}else
								{
									mi2.ResID = -1;
								}
								vec.add(mi2);
							
							
			               
							}
		                }
	                
		                // Returns as soon as the first matching menu has been converted, without
		                // looking at later menuitems.
		                return vec;
                	}
                	
                }
                // No menu with that name yields an empty list, which is different from the null
                // returned when parsing or conversion failed.
                return vec;
                
                
              }catch (Exception e) {
                e.printStackTrace();
             }
             // Reached only after an exception, such as a missing attribute position, so one bad
             // entry discards the whole menu.
             return null;
          }
		
    }
	
	/**
	 * Recupère les details d'un item de menu
	 * @param nameMenu nom de l'item de menu
	 * @return l'item de menu avec ses détails
	 */
	public MenuItemList getMenuItemDetails(String nameMenu)
    {
		 Context ctx = FenvelinApplication.getApplication();
		 
		if(menuitems == null)
             return null;
          else{
             try
             {
            	  int mlength = menuitems.getLength();
                  for(int mi=0;mi<mlength;mi++)
                  {
                  	Node mNode = menuitems.item(mi);
                  	
                  	// Finds the item by its own first attribute. Because menuitems holds nested
                  	// elements too, a child item's id can be matched here.
                  	if(mNode.getAttributes().item(0).getNodeValue().equals(nameMenu))
                  	{
                  		Node mItems = mNode;
		                
                		{
		                    // Uses the same conversion rules as getMenuItems, applied to the
		                    // matched node itself rather than to its children.
		                    if (mItems.getNodeType() == Node.ELEMENT_NODE)
		                    {
		                    	
								MenuItemList mi2 = new MenuItemList();
								
								if(mItems.getAttributes().item(0).getNodeValue().equals("WikipediaEnable"))
								{
									if(S.dataSourceFlagType == S.DataSourceFlagType.Place)
									{
										mi2.Title = AndroidUtils.getStringRes("MenuItemNameWikipediaDisable", ctx);
										mi2.Desc =  AndroidUtils.getStringRes("MenuItemDescriptionWikipediaDisable", ctx);
									}else
									{
										mi2.Title = AndroidUtils.getStringRes("MenuItemNameWikipediaEnable", ctx);
										mi2.Desc =  AndroidUtils.getStringRes("MenuItemDescriptionWikipediaEnable", ctx);
									}
								}else
								{
									mi2.Title = AndroidUtils.getStringRes("MenuItemName"+mItems.getAttributes().item(0).getNodeValue(), ctx);
									mi2.Desc = AndroidUtils.getStringRes("MenuItemDescription"+mItems.getAttributes().item(0).getNodeValue(), ctx);
								}
								
								mi2.id = mItems.getAttributes().item(0).getNodeValue();
								
								if(mItems.getAttributes().item(2).getNodeValue().equals("section"))
									mi2.isSection = true;
								
								if(!mItems.getAttributes().item(1).getNodeValue().equals(""))
								{
									mi2.ResID = AndroidUtils.getImageResID(mItems.getAttributes().item(1).getNodeValue().split("\\.")[0].toLowerCase());
								}else
								{
									mi2.ResID = -1;
								}
								return mi2;
			               
		                    }
		                }
                		return null;
            	
                  	}
                  	
                  }
                  
                
                
              }catch (Exception e) {
                e.printStackTrace();
             }
             // Returned when no item matches or when conversion throws.
             return null;
          }
		
    }

}
