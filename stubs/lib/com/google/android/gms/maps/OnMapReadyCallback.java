// Stand-in for Google Maps' OnMapReadyCallback (Play services, a host program that isn't here):
// what SupportMapFragment.getMapAsync hands the map to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
