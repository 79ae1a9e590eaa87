// Stand-in for Play services location's LocationSettingsStates (Play services, a host program
// that isn't here): which location providers the device has.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private final boolean locationPresent;

    LocationSettingsStates(boolean locationPresent) { this.locationPresent = locationPresent; }

    public boolean isLocationPresent() { return locationPresent; }
}
