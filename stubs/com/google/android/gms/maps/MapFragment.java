// Stand-in for Google Play services Maps v2 (MapFragment), written from the app's calls: a framework fragment
// whose view is the stand-in map.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(getActivity());
        return map.getView();
    }

    /** null until the fragment's view exists */
    public final GoogleMap getMap() {
        return map;
    }
}
