// Stand-in for Google Maps' MapFragment (Play services, a host program that isn't here): the
// framework-fragment form of the map, which the app names only as a type.
package com.google.android.gms.maps;

/**
 * This class shows no map and has no getMapAsync, unlike Google Maps' MapFragment.
 */
public class MapFragment extends android.app.Fragment {
}
