/*
 * Groups bounds, a location, its type text and a viewport, each created filled with defaults so
 * they are never null.
 */
package com.map.avlview.model

class Geometry {
    var bounds : Bounds = Bounds()
    var location : Location = Location()
    var location_type: String = ""
    var viewport : Viewport = Viewport()
}
