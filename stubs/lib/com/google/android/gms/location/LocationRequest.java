// Stand-in for Play services location's LocationRequest (Play services, a host program that isn't
// here): how often and how precisely the app wants fixes. SettingsClient reads the priority.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = 102; // balanced power, the default
    private long interval = 3600000, fastestInterval = 600000;

    public static LocationRequest create() { return new LocationRequest(); }

    public int getPriority() { return priority; }
    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
    public LocationRequest setInterval(long millis) { interval = millis; return this; }
    public LocationRequest setFastestInterval(long millis) { fastestInterval = millis; return this; }
}
