/*
 * Holds one waypoint record as mutable fields (coordinates, buffer, geometry text, zone flags and
 * speed), with data-class equality, copy and toString.
 */
package com.map.avlview.model

data class WayPoint(
    var slno: Int?,
    var wayPointId: Long?,
    var wayPointName: String?,
    var wayPointBuffer: Double,
    var wayPointLat: Double,
    var wayPointLng: Double,
    var wayPointCategory: Long?,
    var polyGeometry: String,
    var lngXY: Double,
    var latXY: Double,
    var lngXY1: Double,
    var latXY1: Double,
    var zoneType: String?,
    var noGoZone: String?,
    var speed: Int?
)
