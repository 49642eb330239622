/*
 * Maps a category name to a drawable resource id by comparing it, after lowercasing, with a fixed
 * set of names. A null name and any name outside the set both give poi_other, so every call
 * returns a valid drawable id.
 */
package org.garsario.lib.util;

import com.sity.R;

public class IconStore {

        private static final String NAME_AIRPORT = "airport";
        private static final String NAME_CITY = "city";
        private static final String NAME_EVENT = "event";
        private static final String NAME_FOREST = "forest";
        private static final String NAME_GLACIER = "glacier";
        private static final String NAME_ISLE = "isle";
        private static final String NAME_LANDMARK = "landmark";
        private static final String NAME_MOUNTAIN = "mountain";
        private static final String NAME_OTHER = "other";
        private static final String NAME_RAILWAY = "railway";
        private static final String NAME_RIVER = "river";
        private static final String NAME_TRAIL = "trail";
        /**
         * Compared only against the lowercased input, so each constant must itself stay lowercase
         * or it can never match.
         */
        private static final String NAME_VDL = "vdl";

        public static final String TAG = IconStore.class.getName();

        public static int getIconIdFromName(String name) {
            // Every branch below overwrites this value, so -1 is never returned.
            int retval = -1;

            if(name == null) {
                retval = R.drawable.poi_other;
            } else {
                // Lowercased with the default locale, so "Mountain" and "MOUNTAIN" both reach
                // poi_mountain.
                name = name.toLowerCase();
                if(name.equals(NAME_CITY)) {
                    retval = R.drawable.poi_city;
                } else if(name.equals(NAME_MOUNTAIN)) {
                    retval = R.drawable.poi_mountain;
                } else if(name.equals(NAME_FOREST)) {
                    retval = R.drawable.poi_forest;
                } else if(name.equals(NAME_LANDMARK)) {
                    retval = R.drawable.poi_landmark;
                } else if(name.equals(NAME_TRAIL)) {
                    retval = R.drawable.poi_trail;
                } else if(name.equals(NAME_AIRPORT)) {
                    retval = R.drawable.poi_airport;
                } else if(name.equals(NAME_TRAIL)) {
                    retval = R.drawable.poi_trail;
                } else if(name.equals(NAME_EVENT)) {
                    retval = R.drawable.poi_event;
                } else if(name.equals(NAME_GLACIER)) {
                    retval = R.drawable.poi_glacier;
                } else if(name.equals(NAME_RAILWAY)) {
                    retval = R.drawable.poi_railway;
                } else if(name.equals(NAME_RIVER)) {
                    retval = R.drawable.poi_river;
                } else if(name.equals(NAME_ISLE)) {
                    retval = R.drawable.poi_isle;
                } else if(name.equals(NAME_TRAIL)) {
                    retval = R.drawable.poi_trail;
                } else if(name.equals(NAME_VDL)) {
                    // This name maps to the museum drawable rather than to one of the poi_
                    // drawables.
                    retval = R.drawable.museum;
                } else if(name.equals(NAME_OTHER)) {
                    // An explicit match gives the same result as the fallback branch, so "other"
                    // and, for example, "lake" both yield poi_other.
                    retval = R.drawable.poi_other;
                } else {
                    retval = R.drawable.poi_other;
                }
            }
            return retval;
        }
    
}
