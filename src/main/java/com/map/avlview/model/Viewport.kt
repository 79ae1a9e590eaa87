/*
 * Describes a visible map area by its northeast and southwest corners.
 */
package com.map.avlview.model

class Viewport {
    var northeast: Location = Location()
    var southwest: Location = Location()
}
