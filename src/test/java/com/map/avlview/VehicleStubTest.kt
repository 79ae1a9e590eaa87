/*
 * Test steps that log in as the fleet owner, open the fleet list from a Dashboard count, and go
 * from one fleet row to the live-vehicle map. Each step passes the current screen to follow to get
 * the next one, then waits with waitFor until that screen shows loaded data, so callers get
 * screens that are ready to read.
 */
package com.map.avlview

import android.view.View
import com.google.gson.JsonObject
import com.map.avlview.model.VehicleListView
import com.map.avlview.screens.MapInfoLive
import com.map.avlview.screens.VehicleList

/** Steps shared by the fleet and live-vehicle tests: the fleet list from the Dashboard, one vehicle live. */
abstract class VehicleStubTest : StubTest() {
    /**
     * Reads the stored vehicle whose vehicleName matches; first throws NoSuchElementException when
     * none does.
     */
    fun vehicle(name: String): JsonObject =
        server.store["vehicles"].asJsonArray.map { it.asJsonObject }.first { it["vehicleName"].asString == name }

    /** Logs in as fleetowner and taps a Dashboard count; returns the fleet list once it is filled. */
    fun fleet(count: Int = R.id.txtVehicles): VehicleList {
        val dashboard = logIn("fleetowner", "secret1")
        dashboard.findViewById<View>(count).performClick()
        val list = follow(dashboard) as VehicleList
        waitFor { (list.lstVehicle.adapter?.count ?: 0) > 0 }
        return list
    }

    /** The row views of the fleet list, as its adapter makes them. */
    fun rows(list: VehicleList): List<View> =
        (0 until list.lstVehicle.adapter.count).map { list.lstVehicle.adapter.getView(it, null, list.lstVehicle) }

    /** Selects the vehicle in the fleet list and follows VehicleInfoInit to MapInfoLive with its details shown. */
    fun live(name: String): MapInfoLive {
        val list = fleet()
        val row = (0 until list.lstVehicle.adapter.count).first { (list.lstVehicle.adapter.getItem(it) as VehicleListView).vehicleName == name }
        rows(list)[row].findViewById<View>(R.id.ll_front).performClick()
        val live = follow(follow(list)) as MapInfoLive
        // Any exception while reading the markers counts as not ready, so the wait lasts until the
        // plate text is set and exactly one marker shows.
        waitFor { live.txt_plate_no.text.isNotEmpty() && runCatching { live.mMap.markers.size == 1 }.getOrDefault(false) }
        return live
    }
}
