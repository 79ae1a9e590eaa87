// Stand-in for Google Maps' CameraUpdateFactory (Play services, a host program that isn't here):
// the camera moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    static CameraPosition at(LatLng target, float zoom) {
        return new CameraPosition.Builder().target(target).zoom(zoom).build();
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((c, w, h) -> at(latLng, c.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((c, w, h) -> at(latLng, zoom));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((c, w, h) -> position);
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padded map. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((c, w, h) -> {
            double x1 = Projection.worldX(bounds.southwest.longitude), x2 = Projection.worldX(bounds.northeast.longitude);
            double y1 = Projection.worldY(bounds.northeast.latitude), y2 = Projection.worldY(bounds.southwest.latitude);
            double spanX = Math.max(x2 - x1, 1e-9), spanY = Math.max(y2 - y1, 1e-9);
            // A map that is not laid out yet (0 by 0) gets a 1-pixel fit and zoom 2 here, while
            // Google Maps' update throws IllegalStateException for it.
            double fit = Math.min(Math.max(w - 2 * padding, 1) / spanX, Math.max(h - 2 * padding, 1) / spanY);
            float zoom = (float) Math.min(Math.max(Math.log(fit / Projection.TILE) / Math.log(2), 2), 21);
            LatLng centre = new LatLng(Projection.latitude((y1 + y2) / 2), Projection.longitude((x1 + x2) / 2));
            return at(centre, zoom);
        });
    }
}
