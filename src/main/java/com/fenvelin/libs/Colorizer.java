package com.fenvelin.libs;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

public class Colorizer
{
	/**
	 * Colorize a black png (with transparency) with the color setted in parameter.
	 * @param iv Target image view
	 * @param color target color, e.g. Color.RED or Color.BLUE
	 */
	public static void colorize(ImageView iv, int color)
	{
		float redvalue = Color.red(color);
		float greenvalue = Color.green(color);
		float bluevalue  = Color.blue(color);       
		
		float[] matrix = {
		          0f,0f,0f,0f,redvalue,
		          0f,0f,0f,0f,greenvalue,
		          0f, 0f,0f,0f,bluevalue,
		          0f, 0f,0f,1f, 0f,
		        };
		
		ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        iv.setColorFilter(colorFilter);		
	}
}
