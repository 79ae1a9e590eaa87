// Stand-in for Google Maps' Circle (Play services, a host program that isn't here): a circle the
// map keeps; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> map;
    private final LatLng center;
    private double radius;

    /** Made by GoogleMap.addCircle, which keeps it in the given list. */
    public Circle(CircleOptions options, List<Circle> map) {
        this.map = map;
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() { return center; }
    public double getRadius() { return radius; }
    public void setRadius(double radiusMeters) { radius = radiusMeters; }
    public void remove() { map.remove(this); }
}
