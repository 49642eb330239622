package com.fenvelin.trailmanager.utils;

/**
 * Jackson view markers: members tagged with a view are written only when that view is active.
 */
public class JsonViews {

    /** The detailed view: POI lists and POI contact fields. */
    public static class extended {
    }
}
