/*
 * Shows place flags as markers on a vector layer and keeps each flag linked to its marker. addFlag
 * and removeFlag post their work to the main looper, so marker creation, removal and the map
 * update all happen on the UI thread, in call order. Each icon is picked by flag type and scaled
 * by screen density.
 */
package com.fenvelin.displayables;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.layers.VectorLayer;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.places.GeoMarker;
import com.fenvelin.libs.places.providers.GenericPlaceProvider;
import com.fenvelin.libs.places.providers.PlaceProviderException;
import com.sity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FlagLayer extends VectorLayer {
	
	/**
	 * Maps each flag to its marker, so keys need working equals and hashCode. getFlag scans the
	 * values by identity, so the reverse lookup is linear.
	 */
	private HashMap<GeoMarker, GVectorObject> mHashMap = new HashMap<>();

	private GMap mMap;

    public FlagLayer(GMap map) {
    	setName( this.getClass().getName() );
        mMap = map;
    }
    
    public void addFlag( final GeoMarker flag ) {

        new Handler( Looper.getMainLooper() ).post(new Runnable() {
            @Override
            public void run() {
                GMarker m = mMap.getMarkerFactory().newMarker();
                m.setIcon(getSymbol(flag.getType()));
                m.setZIndex(500);
                m.setPosition(new GLatLng(flag.getLatitude(), flag.getLongitude()));
                m.setAnchor(0.5, 1.0d);
                m.setTitle(flag.getName());
                m.setDescription(FenvelinApplication.getGlobalResources().getString(R.string.addflag));
                addMarker(m);

                // The entry is made on the main thread only after the marker is added, so
                // getMarker called right after addFlag may still return null.
                mHashMap.put(flag, m);
            }
        });
    }

    public void removeFlag( final GeoMarker flag ) {

        new Handler( Looper.getMainLooper() ).post(new Runnable() {
            @Override
            public void run() {
                // This is posted after any earlier addFlag for the same flag on the same looper,
                // so that add has already run; a flag that was never added yields a null obj.
                GVectorObject obj = mHashMap.get( flag );
                removeMarker( obj );
                mHashMap.remove( flag );
            }
        });
    }

    public void putFlags( ArrayList<GeoMarker> markers ) {
    	for( GeoMarker geom: markers ) {
    		addFlag( geom );
    	}
    }
    
    public GVectorObject getMarker( GeoMarker flag ) {
    	return mHashMap.get(flag);
    }
    
    public GeoMarker getFlag( GVectorObject marker ) {
    	for( GeoMarker g : mHashMap.keySet() ) {
    		if( mHashMap.get(g) == marker ) {
    			return g;
    		}
    	}
    	return null;
    }
    
    public void clear() {
    	// This runs at once, unlike add and remove, so add tasks still queued will put their
    	// markers back afterwards.
    	clearMarkers();
        mHashMap.clear();
    }

    public void setVisibility(final boolean visible){
        // The marker list is read now, so markers from add tasks still queued keep their default
        // visibility.
        for (final GVectorObject obj : getMarkersArray()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    obj.setVisible(visible);
                }
            });
        }
    }

    private Bitmap getSymbol(String type) {
        int resid = -1;
        if( type.equals("wiki") ) {
            resid = R.drawable.ic_pin_mark_wiki;
        } else {
            try {
                // Lookup order is the "wiki" pin, then the SIT provider, then GPlace, then the
                // default pin. A PlaceProviderException leaves resid at -1, so the next step is
                // tried.
                resid = GenericPlaceProvider.ProviderFactory.getInstance( "SIT" ).getSymbolResource(type);
            } catch (PlaceProviderException e) {}
            if( resid == -1 ) {
                try {
                    resid = GenericPlaceProvider.ProviderFactory.getInstance( "GPlace" ).getSymbolResource(type);
                } catch (PlaceProviderException e) {}
                if( resid == -1 ) {
                    resid = R.drawable.ic_pin_mark;
                }
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap symbolbitmap = BitmapFactory.decodeResource(FenvelinApplication.getApplication().getResources(), resid, options);
        // Overwriting the decoded size means every icon is scaled to 32 by 37 times density,
        // whatever the source size; at density 2.0 that is 64 by 74.
        options.outWidth = 32;
        options.outHeight = 37;
        if( symbolbitmap != null ) {
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;
            float SCALE = FenvelinApplication.getGlobalResources().getDisplayMetrics().density;
            symbolbitmap = Bitmap.createScaledBitmap(symbolbitmap, (int) (imageWidth * SCALE), (int) (imageHeight * SCALE), true);
        }
        return symbolbitmap;
    }
}
