/*
 * Service schedule record whose ID and description are plain constructor parameters copied into
 * non-null properties, while the remaining fields are nullable constructor properties.
 */
package com.map.avlview.model

class PeriodicService(
    periodicServiceId: String,
    periodicServiceDesc: String,
    var time_based_frequency: String?,
    var mileage_based_frequency: String?,
    var timeBasedFrequency: String?,
    var mileageBasedFrequency: String?,
    var serviceDescription : String?,
    var timeInterval : Long?,
    var timeUnit: String?,
    var distanceInterval : Long?,
    var noofEntries: Int?,
    var noofReminders : Int?,
    var engineHr_based_frequency: String?,
    var engineHrInterval: Long?,
    var isChecked: Boolean = false
){
    /**
     * time_based_frequency and timeBasedFrequency, like their mileage counterparts, are separate
     * fields that nothing here keeps in sync.
     */
    var periodicServiceId = periodicServiceId
    var periodicServiceDesc = periodicServiceDesc
}
