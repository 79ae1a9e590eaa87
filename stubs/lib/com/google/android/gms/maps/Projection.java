// Stand-in for Google Maps' Projection (Play services, a host program that isn't here): converts
// between points on the map's view and positions, in the Web Mercator projection the maps use, for
// the camera and view size at the time it was taken.
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE = 256;

    private final double scale, centreX, centreY;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        // This counts 256 pixels to the world's width at zoom 0, while Google Maps counts 256 dp,
        // so on denser screens its points lie further apart.
        this.scale = TILE * Math.pow(2, camera.zoom);
        this.centreX = worldX(camera.target.longitude);
        this.centreY = worldY(camera.target.latitude);
        this.width = width;
        this.height = height;
    }

    /** Longitude to a fraction of the world's width. */
    static double worldX(double longitude) { return (longitude + 180) / 360; }

    /** Latitude to a fraction of the world's height, from the top. */
    static double worldY(double latitude) {
        // Latitude is held to ±85° here, a little inside the ±85.0511° edge of Web Mercator.
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double longitude(double x) { return x * 360 - 180; }

    static double latitude(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))); }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((worldX(location.longitude) - centreX) * scale + width / 2.0),
                (int) Math.round((worldY(location.latitude) - centreY) * scale + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(centreY + (point.y - height / 2.0) / scale),
                longitude(centreX + (point.x - width / 2.0) / scale));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}
