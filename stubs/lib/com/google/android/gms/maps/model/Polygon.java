// Stand-in for Google Maps' Polygon (Play services, a host program that isn't here): an area the
// map keeps, with its corner points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<LatLng> points;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(PolygonOptions options) {
        points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
}
