/*
 * Holds one point as latitude and longitude, both starting at zero.
 */
package com.map.avlview.model

class Location {
    var lat: Double = 0.0
    var lng: Double = 0.0
}
