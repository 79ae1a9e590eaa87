// Stand-in for Google Maps' LatLngBounds (Play services, a host program that isn't here): a
// rectangle of positions, from its south-west to its north-east corner.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Corners in the wrong order are kept here, while Google Maps throws IllegalArgumentException
     * when the south latitude is above the north one.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** A rectangle that crosses the 180th meridian has its west side east of its east side. */
    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) return false;
        double w = southwest.longitude, e = northeast.longitude, x = point.longitude;
        return w <= e ? w <= x && x <= e : w <= x || x <= e;
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN, east = Double.NaN;

        /** Grows the rectangle to take the point in, the shorter way round in longitude. */
        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double x = point.longitude;
            if (Double.isNaN(west)) {
                west = east = x;
            } else if (!new LatLngBounds(new LatLng(south, west), new LatLng(north, east)).contains(new LatLng(point.latitude, x))) {
                if ((west - x + 360) % 360 < (x - east + 360) % 360) west = x; else east = x;
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
