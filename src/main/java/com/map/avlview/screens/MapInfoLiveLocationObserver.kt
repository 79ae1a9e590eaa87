/*
 * Handles each live-location reply for MapInfoLive. It stores the locator in shared state, moves
 * the pin, shows a location name and schedules the next poll on the screen's handler, so polling
 * runs as a chain of one delayed call per reply. The name comes from the reply if present, then
 * from the "location_curr" cache in preferences, and otherwise from a lookup through the vehicle
 * service. A looked-up name is cached for later replies.
 */
package com.map.avlview.screens

import android.view.View
import androidx.lifecycle.Observer
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.VehicleLocator

internal class MapInfoLiveLocationObserver(private val live: MapInfoLive) : Observer<VehicleLocator?> {
    override fun onChanged(vehicleLocator: VehicleLocator?) {
        if (vehicleLocator != null) {
            // Set to false whenever data arrives; a null reply leaves the flag as it was.
            live.isOnAutoRefresh = false

            SharedUtilityFunctions.gVehicleLocator = vehicleLocator
            live.setPinLocation()

            val sharedPref = live.getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE)
            val editor = sharedPref.edit()
            // get curr location
            if (vehicleLocator.locationname != null && vehicleLocator.locationname != "") {
                // A leading "*" marks the name; such locations hide the save-as-POI option.
                if (vehicleLocator.locationname?.substring(0, 1) == "*") {
                    live.txt_save_as_poi.visibility = View.GONE
                }
                // Every "*" is removed, not only the leading one, so "*Depot" shows as "Depot".
                live.txt_location_to.text = vehicleLocator.locationname?.replace("*", "")
                // Stored with the "*" kept, so the cached value still hides save-as-POI later.
                editor.putString("location_curr", vehicleLocator.locationname)
                // apply and commit both persist the same edit, and commit also writes it
                // synchronously.
                editor.apply()
                editor.commit()
            } else {
                // No name in this update: fall back to the last cached location name.
                val location = sharedPref.getString("location_curr", "")
                if (!location.isNullOrEmpty()) {
                    // The emptiness check above guarantees that substring(0, 1) has a first
                    // character to take.
                    if (location.substring(0, 1) == "*") {
                        live.txt_save_as_poi.visibility = View.GONE
                    }
                    live.txt_location_to.text = location.replace("*", "")
                } else {
                    // Nothing cached either: ask the service for a name and cache it when it
                    // arrives. The previous poll's observer is dropped first, so they do not pile up.
                    live.viewModelVehicleService.strLocationName.removeObservers(live)
                    live.viewModelVehicleService.strLocationName.observe(live,
                        Observer<String?> { strLocationName ->
                            if (strLocationName != null) {
                                if (strLocationName != null) {
                                    live.txt_location_to.text = strLocationName
                                    // The looked-up name is cached, so the next reply without a
                                    // name reads it instead of calling the service again.
                                    editor.putString("location_curr", strLocationName)
                                    editor.apply()
                                    editor.commit()
                                } else
                                    live.txt_location_to.text = live.resources.getString(R.string.lang_fetch_location)
                            }
                        })
                    // The coordinates are sent as their Double text, so 12.5 becomes "12.5".
                    live.viewModelVehicleService.getGoogleLocationName(vehicleLocator.latitude.toString(), vehicleLocator.longitude.toString(), live)
                }
            }
            // Poll again in 5 s after data, or sooner (2 s) when the update was null.
            live.handler.postDelayed({
                // needZoom is cleared after getMapLiveLocation is called, so that call still sees
                // the previous value.
                live.getMapLiveLocation()
                live.needZoom = false
            }, 5000)


        } else {
            live.handler.postDelayed({
                live.getMapLiveLocation()
                live.needZoom = false
            }, 2000)
        }
    }
}
