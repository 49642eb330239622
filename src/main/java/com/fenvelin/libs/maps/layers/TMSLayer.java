/*
 * Builds tile URLs from a template whose placeholder tokens stand for zoom, x and y, in either
 * plain or TMS numbering, and downloads each tile over HTTP. The constructor rewrites every
 * angle-bracketed token into a bare marker once. For each tile, getMapTileURL substitutes numbers
 * for those markers, and tileLoad fetches the bytes from the resulting URL.
 */
package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.maps.NotYetSupportedException;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;

public class TMSLayer extends TileLayer{

    public static final String STRING_REPLACEMENT_Z = "<<DYN_Z>>";
    public static final String STRING_REPLACEMENT_Y = "<<DYN_Y>>";
    public static final String STRING_REPLACEMENT_X = "<<DYN_X>>";
	public static final String STRING_REPLACEMENT_YTMS = "<<DYN_YTMS>>";
	public static final String STRING_REPLACEMENT_XTMS = "<<DYN_XTMS>>";

    private String mUrlScheme;

    public TMSLayer(String urlScheme) {
        super();
        mUrlScheme = buildUrlScheme(urlScheme);
    }

    /**
     * Replacing <<DYN_X>> leaves <<DYN_XTMS>> untouched because the closing brackets must directly
     * follow the X, so the order of these replacements does not matter.
     */
    private String buildUrlScheme(String urlScheme) {
        String res = urlScheme;
        return res.replace(STRING_REPLACEMENT_Z, "DYN_Z")
	        .replace(STRING_REPLACEMENT_Y, "DYN_Y")
               .replace(STRING_REPLACEMENT_X, "DYN_X")
			   .replace(STRING_REPLACEMENT_YTMS,"DYN_YTMS")
	           .replace(STRING_REPLACEMENT_XTMS, "DYN_XTMS");
    }

    
    public String getMapTileURL(int tileX, int tileY, int tileZ) {
        String modifiedstring = mUrlScheme.replace("DYN_Z", "" + tileZ);
        // Either TMS token selects the TMS branch, which replaces the TMS tokens before any
        // plain X/Y tokens.
        if (mUrlScheme.contains("DYN_XTMS") || mUrlScheme.contains("DYN_YTMS")) {
        	// TMS numbering: X wrapped to the zoom level, Y axis flipped
	        int xtms = tileX % ((int) 1 << tileZ);
	        // With tileZ 3 there are 8 tiles per axis: tileX 10 gives xtms 2, and tileY 1 gives
	        // ytms 8 - 1 - 1 = 6.
	        int ytms = (((int) 1 << tileZ) - tileY - 1);
	        modifiedstring = modifiedstring.replace("DYN_XTMS",  "" + xtms);
	        modifiedstring = modifiedstring.replace("DYN_YTMS", "" + (ytms));
	        // The bare markers are replaced only after the TMS ones, because DYN_X is a prefix of
	        // DYN_XTMS and would otherwise turn it into a number followed by TMS.
	        modifiedstring = modifiedstring.replace("DYN_X", "" + tileX);
	        modifiedstring = modifiedstring.replace("DYN_Y", "" + tileY);

        } else {
            modifiedstring = modifiedstring.replace("DYN_X", "" + tileX);
            modifiedstring = modifiedstring.replace("DYN_Y", "" + tileY);
        }
        return modifiedstring;
    }


    @Override
    public byte[] tileLoad(int tileX, int tileY, int tileZ) {
        // Stays null if building the URL or downloading throws; the failure is logged and not
        // rethrown.
        byte[] dat = null;
        try {
            String url = this.getMapTileURL(tileX, tileY, tileZ);
            GLog.v("lib-fenvelin-carto", "Loading overlay tile: preparing download of " + url);
			dat = HttpUtils.download(url);
  
        } catch (Exception ex) {
            GLog.e("lib-fenvelin-carto", "Loading overlay tile failed!", ex);
        }
        return dat;
    }


    @Override
    public boolean tileSave(byte[] dat, int tileX, int tileY, int tileZ, boolean redownload) {
        throw new NotYetSupportedException();
    }


    @Override
    public byte[] tileOpen(int tileX, int tileY, int tileZ) {
        throw new NotYetSupportedException();
    }


    @Override
    public boolean tileExists(int tileX, int tileY, int tileZ) {
        throw new NotYetSupportedException();
    }

}
