// Stand-in for Google Maps' UiSettings (Play services, a host program that isn't here): the map's
// control switches, kept as set.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls = true, zoomGestures = true, compass = true, tiltGestures = true;

    public boolean isZoomControlsEnabled() { return zoomControls; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public boolean isZoomGesturesEnabled() { return zoomGestures; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
}
