// Stand-in for Google Maps' LatLng (Play services, a host program that isn't here): a point in
// degrees, with the fields that android-maps-utils reads.
package com.google.android.gms.maps.model

/**
 * Values are kept as given here, while Google Maps' LatLng clamps latitude to ±90 and wraps
 * longitude into -180 to 180.
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
