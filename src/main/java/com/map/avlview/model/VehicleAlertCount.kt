/*
 * Holds one vehicle's plate fields, name and Long alert count; only plate is nullable.
 */
package com.map.avlview.model

class VehicleAlertCount(
 var plateCode: String,
 var plate: String?,
 var vehicleName: String,
 var alertCount: Long
)
