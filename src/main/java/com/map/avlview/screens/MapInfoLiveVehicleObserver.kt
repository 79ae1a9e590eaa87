/*
 * Receives each vehicle-details reply for MapInfoLive and stores it in
 * SharedUtilityFunctions.gVehicleDetails. It refreshes privileges and immobilisation between the
 * start and end of the loading animation. It then schedules the next refresh on the screen's
 * handler, so refreshes chain one per reply.
 */
package com.map.avlview.screens

import androidx.lifecycle.Observer
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.VehicleLite

internal class MapInfoLiveVehicleObserver(private val live: MapInfoLive) : Observer<VehicleLite?> {
    override fun onChanged(vehicle: VehicleLite?) {
        if (vehicle != null) {
            live.startAnimationLoading()
            SharedUtilityFunctions.gVehicleDetails = vehicle
            live.loadVehicleInfoWithPrivileges()
            live.setImmobalization()
            live.isfirst = false
            live.endAnimationLoading()
            // Next refresh in 10 s after a vehicle arrives; a null result retries after 5 s.
            live.handler.postDelayed({
                live.refreshData(live.loadCountRefresh)
            }, 10000)
        } else {
            live.handler.postDelayed({
                live.refreshData(live.loadCountRefresh)
            }, 5000)
        }
    }
}
