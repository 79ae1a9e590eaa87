/*
 * Nests the place's geometry inside result, and both objects start out empty by default.
 */
package com.map.avlview.model

/**
 * A place-details reply: where the place lies.
 */
class ResponsePlace {
    var result: PlaceResult = PlaceResult()
    var status: String = ""

    class PlaceResult {
        var geometry: Geometry = Geometry()
    }
}
