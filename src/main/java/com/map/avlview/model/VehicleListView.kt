/*
 * Holds one vehicle's row for a list display: identity, driver, group, status flags kept as
 * strings, trip and engine counters, and map position with heading; only the display name, type,
 * disconnected flag, speed, coordinates and angle are non-null.
 */
package com.map.avlview.model

/**
 * Equality and hashCode cover every field, and all fields are mutable, so changing one while the
 * object sits in a hash-based set or map key changes its hash.
 */
data class VehicleListView(
    var vehicleID: Long?,
    var vehicleName: String?,
    var vehicleDisplayName: String,
    var plateNumber: String?,
    var driverName: String?,
    var vehicleType: String,
    var vehicleType_en: String?,
    var groupName: String?,
    var make: String?,
    var model: String?,
    var lastUpdate: String?,
    var code: String?,
    var seatBelt: String?,
    var acOn: String?,
    var doorOpen: String?,
    var ignitionOn: String?,
    var cameraOn: String?,
    var disconnected: String,
    var speed: Double,
    var satellites: Long?,
    var odometer_reading: Double?,
    var engineHr: Long?,
    var gsm: Long?,
    var imeiNumber: String?,
    var scount: Long?,
    var distance_covered: Double?,
    var igDur: String?,
    var movDur: String?,
    var stopDur: String?,
    var longitude: Double,
    var latitude: Double,
    var hoursPlied: String?,
    var angle: Double,
    var parkfence: String?
)
