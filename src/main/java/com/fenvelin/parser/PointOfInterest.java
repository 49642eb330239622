/*
 * Holds one point of interest and builds the dialog that shows it. Texts are looked up in the
 * chosen trail language through localized. The dialog shows the first image media that exists as a
 * local file, so web urls not yet downloaded are skipped.
 */
package com.fenvelin.parser;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.sity.R;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * A point of interest of a trail (a GPX wpt) or of a recording. The position is in micro-degrees;
 * names and descriptions are kept by language code ("all" when the text has no language).
 */
public class PointOfInterest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Micro-degrees held as a double: 45500000.0 is 45.5 degrees.
	 */
	private double lat;
	private double lon;
	/**
	 * Maps language code to text; GPXHandlerImpl uses "all" for texts without a lang.
	 */
	private HashMap<String, String> name = new HashMap<String, String>();
	private HashMap<String, String> desc = new HashMap<String, String>();
	private String type = "";
	private Vector<MediaPoint> medias = new Vector<MediaPoint>();
	/** Number of the point in a recording. */
	public int idRecorder;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLongitude(double lon) {
		this.lon = lon;
	}

	public HashMap<String, String> getName() {
		return name;
	}

	public void addName(String lang, String text) {
		name.put(lang, text);
	}

	public HashMap<String, String> getDesc() {
		return desc;
	}

	public void addDesc(String lang, String text) {
		desc.put(lang, text);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Vector<MediaPoint> getMedias() {
		return medias;
	}

	public void addMedia(MediaPoint media) {
		medias.add(media);
	}

	/** The text in this language, else the one for "all", else any; null when there is none. */
	static String localized(HashMap<String, String> texts, String lang) {
		String text = texts.get(lang);
		if (text == null)
			text = texts.get("all");
		if (text == null && !texts.isEmpty())
			text = texts.values().iterator().next();
		return text;
	}

	/**
	 * A dialog showing the point's name, description and first image held on the device, in the
	 * trail language chosen (pref current_trail_language); null when the point has nothing to show.
	 */
	public static AlertDialog createAlertDialogForPOI(PointOfInterest poi, Context context) {
		// PrefFile is opened in mode 0, which is private; the device language is used when no
		// trail language has been chosen.
		String lang = context.getSharedPreferences("PrefFile", 0).getString("current_trail_language", Locale.getDefault().getLanguage());
		String title = localized(poi.getName(), lang);
		String message = localized(poi.getDesc(), lang);
		File image = null;
		for (MediaPoint media : poi.getMedias()) {
			// The type is compared ignoring case, and the url must name an existing file; only the
			// first match is used.
			if (image == null && "image".equalsIgnoreCase(media.getType()) && new File(media.getUrl()).isFile())
				image = new File(media.getUrl());
		}
		// A title or message counts as blank when it is null or only whitespace.
		if ((title == null || title.trim().equals("")) && (message == null || message.trim().equals("")) && image == null)
			return null;
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, null);
		if (image != null) {
			ImageView iv = new ImageView(context);
			// The file is decoded at full size.
			iv.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
			builder.setView(iv);
		}
		return builder.create();
	}
}
