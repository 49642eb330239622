/*
 * Extends the Google Maps fragment so its map view sits inside a TouchableWrapper, and exposes the
 * map as a FenvelinMapGoogle built on first request. onCreateView must run before getFenvelinMap,
 * applyLayoutParams or getLayoutParams, since it creates the wrapper and records the inner map
 * view they use. The wrapper object lives until onDestroy drops it, and setVisibility hides or
 * shows the fragment itself through fragment transactions.
 */
package com.fenvelin.libs.maps;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenvelin.libs.maps.impl.google.FenvelinMapGoogle;
import com.fenvelin.libs.maps.impl.google.ui.TouchableWrapper;
import com.fenvelin.libs.util.GLog;
import com.google.android.gms.maps.MapFragment;

// Wrapper around the Maps V2 Fragment
public class GMapFragment extends MapFragment implements FenvelinMapFragmentInterface {
    private FenvelinMapGoogle fenvelinMapInstance = null;

    private TouchableWrapper mTouchView;
    private View mOriginalContentView;

    /**
     * The framework receives the wrapper, with the map view built by the superclass added inside
     * it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
        mTouchView = new TouchableWrapper(this.getActivity());
        mTouchView.addView(mOriginalContentView);
        return mTouchView;
    }

    @Override
    public View getView() {
        return mOriginalContentView;
    }

    public GMap getFenvelinMap() {
        // mTouchView is still null here if onCreateView has not yet run.
        if(fenvelinMapInstance==null) {
            fenvelinMapInstance = new FenvelinMapGoogle(this, this.getMap(), mTouchView);
            GLog.v("lib-fenvelin-carto-google","GMap reference created");
        }
        return fenvelinMapInstance;
    }

    public void setVisibility(int visibility) {
        // Only GONE hides; VISIBLE and INVISIBLE both show.
        if(visibility==View.GONE){
            // Exceptions, such as a null manager while detached, are ignored and leave visibility
            // unchanged.
            try{
                FragmentManager fm =getFragmentManager();
                fm.beginTransaction().hide(this).commit();

            } catch (Exception e){
            }
        } else {
            try{
                FragmentManager fm =getFragmentManager();
                fm.beginTransaction().show(this).commit();

            } catch (Exception e){
            }
        }
    }


    @Override
    public void onDestroy() {
        if (fenvelinMapInstance != null) {
            // Markers are cleared before the reference is dropped so a later getFenvelinMap builds
            // a fresh wrapper.
            fenvelinMapInstance.getMarkers().clear();
        }
        fenvelinMapInstance = null;
        GLog.v("lib-fenvelin-carto-google","GMap reference cleared");
        super.onDestroy();
    }


    public void applyLayoutParams(FrameLayout.LayoutParams params) {

        mTouchView.updateViewLayout(mOriginalContentView, params);
        mOriginalContentView.invalidate();
    }

    public FrameLayout.LayoutParams getLayoutParams() {
         // Throws ClassCastException if the inner view's params are of another type.
         return (FrameLayout.LayoutParams) mOriginalContentView.getLayoutParams();
    }




}
