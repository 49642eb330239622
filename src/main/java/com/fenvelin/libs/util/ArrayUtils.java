/*
 * Helpers that copy varargs into new ArrayLists sized to the input, and that copy a list into a
 * new list of another element type.
 */
package com.fenvelin.libs.util;

import java.util.ArrayList;

/**
 * This class contains useful methods to manage arrays easily
 */
public class ArrayUtils {
    public static ArrayList<Object> buildArray(Object... obj) {
        ArrayList<Object> objects=new ArrayList<Object>(obj.length);
        for (Object o:obj){
            objects.add(o);
        }
        return objects;
    }

    /**
     * Same copy as the Object version; this overload wins when every argument is a String, which
     * yields a typed list.
     */
    public static ArrayList<String> buildArray(String... obj) {
        ArrayList<String> objects=new ArrayList<String>(obj.length);
        for (String o:obj){
            objects.add(o);
        }
        return objects;
    }

    /**
     * The cast is unchecked and erased, so no element is checked here; a wrong type surfaces as a
     * ClassCastException only when an element is later read as T.
     */
    public static <T,U> ArrayList<T> convert(ArrayList<U> genPlaces){
        ArrayList<T> ar = new ArrayList<T>(genPlaces.size());
        for(U u:genPlaces){
            T t=(T)u;
            ar.add(t);
        }
        return ar;
    }

    public static ArrayList<Object> buildArrayList(Object... obj) {
        ArrayList<Object> objects=new ArrayList<Object>(obj.length);
        for (Object o:obj){
            objects.add(o);
        }
        return objects;
    }

    public static ArrayList<String> buildArrayList(String... obj) {
        ArrayList<String> objects=new ArrayList<String>(obj.length);
        for (String o:obj){
            objects.add(o);
        }
        return objects;
    }

    /**
     * Same unchecked copy as convert: the new list has the source's size and its elements in the
     * same order.
     */
    public static <T,U> ArrayList<T> castTo(ArrayList<U> objects){
        ArrayList<T> ar = new ArrayList<T>(objects.size());
        for(U u:objects){
            T t=(T)u;
            ar.add(t);
        }
        return ar;
    }
}
