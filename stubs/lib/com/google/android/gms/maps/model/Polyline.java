// Stand-in for Google Maps' Polyline (Play services, a host program that isn't here): a line the
// map keeps, with its points, tag and clickability.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private Object tag;
    private boolean clickable;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        // Only the options' points are kept; color, width and geodesic are dropped, while Google
        // Maps' polyline keeps them.
        points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
}
