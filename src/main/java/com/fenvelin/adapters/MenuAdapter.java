/*
 * Adapter over MenuItemList entries, either loaded from MenuXmlParser by menu name or passed in
 * directly. Each row shows a bold title, a description and an optional icon. The icon is decoded
 * from a resource and enlarged by the screen density.
 */
package com.fenvelin.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.Menu.MenuItemList;
import com.fenvelin.libs.Menu.MenuXmlParser;
import com.sity.R;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

	ArrayList<MenuItemList> items;
	MenuItemList menuListItem = null;
	LayoutInflater mInflater = null;
	Context mContext=null;
	
	Typeface typeFace=  null;
	
	public MenuAdapter(String menuName,Context ctx) {
		mContext = ctx;	
		mInflater = LayoutInflater.from(ctx);

		items = MenuXmlParser.getInstance().getMenuItems(menuName);
		// Typeface.create falls back to the default family when the named family is not installed;
		// the bold style is applied either way.
		typeFace = Typeface.create("Segoe WP SemiLight", Typeface.BOLD);
	}
	
	public MenuAdapter(ArrayList<MenuItemList> item, Context ctx) {
		mContext = ctx;
		mInflater = LayoutInflater.from(ctx);

		items = item;
		typeFace = Typeface.create("Segoe WP SemiLight", Typeface.BOLD);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		// Items and ids are both the position; the MenuItemList itself is put in the row's tag
		// instead.
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItemList item = items.get(position);
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menuitemlist, null);
			// The id is set only when the row is first inflated, so a recycled row keeps its
			// original position as its id.
			convertView.setId(position);
		}

		TextView nameView = (TextView) convertView.findViewById(R.id.menuName);
		nameView.setTypeface(typeFace);
		TextView descView = (TextView) convertView.findViewById(R.id.menuDesc);
		ImageView icoView = (ImageView) convertView.findViewById(R.id.menuico);
			
		nameView.setText(item.Title);
		descView.setText(item.Desc);

		// A ResID of -1 means the item has no icon.
		if(item.ResID!=-1) {
			Bitmap bitmap = null;
			
			BitmapFactory.Options options=   new BitmapFactory.Options();
			
			// Passing options makes BitmapFactory fill outWidth and outHeight with the decoded
			// size, which the scaling below multiplies by density, e.g. 24x24 at density 2.0
			// becomes 48x48.
			bitmap =  BitmapFactory.decodeResource(FenvelinApplication.getApplication().getResources(), item.ResID ,options);
			if(bitmap!=null)
			{
		   
			  int imageHeight = options.outHeight;
			  int imageWidth = options.outWidth;
			
			  final float SCALE = FenvelinApplication.getGlobalResources().getDisplayMetrics().density; 
			  bitmap=Bitmap.createScaledBitmap(bitmap, (int)(imageWidth * SCALE),(int)(imageHeight * SCALE), true);
			  
			}
			// If decoding returned null, the image view is cleared but stays visible.
			icoView.setImageBitmap(bitmap);
			icoView.setVisibility(View.VISIBLE);
		}else {
			// The icon is hidden; it is made visible again if this view is recycled for
			// an item that has an icon.
			icoView.setVisibility(View.INVISIBLE);
		}
		
		// The tag lets click handlers read the MenuItemList of the clicked row; the background is
		// reset on every bind.
		convertView.setTag(item);
		convertView.setBackgroundColor(Color.WHITE);

		return convertView;
	}
}
