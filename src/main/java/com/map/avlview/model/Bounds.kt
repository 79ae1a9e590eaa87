/*
 * Holds a rectangle as two corner locations, northeast and southwest.
 */
package com.map.avlview.model

class Bounds {
    var northeast: Location = Location()
    var southwest: Location = Location()
}
