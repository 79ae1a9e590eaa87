package com.map.avlview.model

/**
 * Buffer, both coordinate pairs, lat/lng and polyGeometry are required; ids, name, category, zone
 * fields and speed may be null.
 */
data class WayPoint(
    var slno: Int?,
    var wayPointId: Long?,
    var wayPointName: String?,
    var wayPointBuffer: Int,
    var wayPointLat: Float,
    var wayPointLng: Float,
    var wayPointCategory: Long?,
    var polyGeometry: String,
    var lngXY: Float,
    var latXY: Float,
    var lngXY1: Float,
    var latXY1: Float,
    var zoneType: String?,
    var noGoZone: String?,
    var speed: Int?
)
