/*
 * Mutable x,y anchor pair; setters return this so calls chain.
 */
package com.fenvelin.libs.maps.markers;

public class GAnchor {
    public double x;
    public double y;

    public GAnchor(){

    }

    /**
     * Fills both fields through the chaining setters.
     */
    public GAnchor(double x, double y){
        setX(x);
        setY(y);
    }

    public GAnchor setX(double x){
        this.x = x;
        return this;
    }
    public GAnchor setY(double y){
        this.y = y;
        return this;
    }
}
