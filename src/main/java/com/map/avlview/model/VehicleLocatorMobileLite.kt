package com.map.avlview.model

/**
 * Plain class, so equality is by reference. Unlike VehicleLocator, index, angle and status are
 * non-null here.
 */
class VehicleLocatorMobileLite(
    var drv: String?,
    var dtDis: String,
    var ang: Double,
    var lon: Double,
    var lat: Double,
    var odo: Double?,
    var spd: Double,
    var loc: String?,
    var index : Int,
    var igOnOff : String?,
    var movOnOff : String?,
    var rfIbCap : String?,
    var rfIbVal : String,
    var status:String
) {
    // Getters always report fixed values; the stored values are never read back.
    var disConnected=""
        get() = "N"

    var parkfence:String=""
        get()="N"

    var igOn:String=""
        get()="Y"
}
