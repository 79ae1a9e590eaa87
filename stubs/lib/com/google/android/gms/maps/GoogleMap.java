// Stand-in for Google Maps' GoogleMap (Play services, a host program that isn't here: nothing is
// rendered). It keeps what the app puts on it (markers, circles, polylines, polygons), its
// listeners, switches and camera, so that tests can read them and play the user's taps.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

/**
 * No method here checks the calling thread, while Google Maps throws IllegalStateException when a
 * map is used off the main thread.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    /** The map's view, set by SupportMapFragment: its size is the projection's. */
    View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraUpdateFactory.at(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnMarkerDragListener onMarkerDragListener;

    GoogleMap() {}

    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public boolean isTrafficEnabled() { return trafficEnabled; }
    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
    public UiSettings getUiSettings() { return uiSettings; }
    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() {
        return new Projection(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.move.apply(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
    }

    /**
     * This moves the camera at once, so getCameraPosition shows the end position right after the
     * call, while Google Maps animates the move.
     */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    /** Moves at once (nothing is drawn to animate), then reports the move finished. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // durationMs is not used and onCancel is never called, while Google Maps calls onFinish
        // only once its animation ends.
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    /**
     * A MarkerOptions with no position gives a marker whose position is null here, while Google
     * Maps throws IllegalArgumentException for it.
     */
    public Marker addMarker(MarkerOptions options) { return add(markers, new Marker(options, markers)); }
    public Circle addCircle(CircleOptions options) { return add(circles, new Circle(options, circles)); }
    public Polyline addPolyline(PolylineOptions options) { return add(polylines, new Polyline(options)); }
    public Polygon addPolygon(PolygonOptions options) { return add(polygons, new Polygon(options)); }

    private static <T> T add(List<T> list, T shape) {
        list.add(shape);
        return shape;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
        polygons.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { onMapLongClickListener = listener; }
    public void setOnPolylineClickListener(OnPolylineClickListener listener) { onPolylineClickListener = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { onMarkerDragListener = listener; }

    /** Nothing is rendered, so the map counts as loaded as soon as the main thread is free. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }

    // What the map holds, for tests: the shapes on it and its listeners.
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Circle> getCircles() { return new ArrayList<>(circles); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public List<Polygon> getPolygons() { return new ArrayList<>(polygons); }
    public OnMarkerClickListener getOnMarkerClickListener() { return onMarkerClickListener; }
    public OnMapLongClickListener getOnMapLongClickListener() { return onMapLongClickListener; }
    public OnPolylineClickListener getOnPolylineClickListener() { return onPolylineClickListener; }
    public OnMarkerDragListener getOnMarkerDragListener() { return onMarkerDragListener; }
}
