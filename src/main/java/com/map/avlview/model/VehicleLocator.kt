/*
 * Holds one vehicle's position report as a mutable record with coordinates, speed, heading, times,
 * odometer, fuel, engine hours and string-valued flags.
 */
package com.map.avlview.model

/**
 * Equality, hashCode and copy() cover all twenty constructor fields.
 */
data class VehicleLocator(
    var vehicleId: Long?,
    var speed: Double,
    var angle : Double?,
    var datetime: String?,
    var longitude: Double,
    var latitude: Double,
    var locationname: String?,
    var odometervalue: Double?,
    var driver: String?,
    var datetimedisp: String?,
    var disConnected: String,
    var igDur: String?,
    var movDur: String?,
    var parkfence: String,
    var igOn: String,
    var enginehrs : Long?,
    var fuellitre : Double?,
    var fuellevel : Double?,
    var index:Int?,
    var status:String?
)
