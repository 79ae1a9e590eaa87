// Stand-in for Google Maps' Marker (Play services, a host program that isn't here): a marker the
// map keeps, with what the app sets on it; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;
    private boolean visible = true, infoWindowShown;
    private Object tag;
    private float zIndex, anchorU = 0.5f, anchorV = 1f;

    /** Made by GoogleMap.addMarker, which keeps it in the given list. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        title = options.title;
        icon = options.icon;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng latlng) { position = latlng; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public void setAnchor(float anchorU, float anchorV) { this.anchorU = anchorU; this.anchorV = anchorV; }
    public void showInfoWindow() { infoWindowShown = true; }
    public void hideInfoWindow() { infoWindowShown = false; }
    public boolean isInfoWindowShown() { return infoWindowShown; }
    public void remove() { map.remove(this); }
}
