/*
 * Tests the VehicleList screen as filled from the stub server's four vehicles: its rows, status
 * counts, status filters, name search, pull to refresh, map markers and swipe actions. Each test
 * starts from fleet(). The shown helper reduces each row to name, status and ignition, and waitFor
 * polls until asynchronous reloads settle. One test edits a vehicle's JSON on the server and then
 * triggers a reload to see the change.
 */
package com.map.avlview

import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.daimajia.swipe.SwipeLayout
import com.google.gson.JsonParser
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.screens.TripHistoryOptions
import com.map.avlview.screens.VehicleInfoInit
import com.map.avlview.screens.VehicleList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class FleetTest : VehicleStubTest() {
    /** Name, status and ignition of each row. */
    fun shown(list: VehicleList): List<String> = rows(list).map { row ->
        listOf(R.id.txt_vehlist_vehname, R.id.txt_vehlist_vehstatus, R.id.txt_vehlist_ignitionstatus)
            .joinToString("|") { row.findViewById<TextView>(it).text.toString().trim() }
    }

    @Test
    fun fleetListsFiltersSearchesRefreshesMapsAndOpensAVehicle() {
        val list = fleet()
        assertEquals(listOf("Truck One|Moving|On", "Van Two|Idling for|On", "Car Three|Stopped for|Off", "Bus Four|No update for|Off"), shown(list))
        // The counts are the total, then moving, stopped, idling and no-update, in the order of
        // the ids; each status holds one of the four vehicles.
        assertEquals(listOf("4", "1", "1", "1", "1"), listOf(R.id.VehiclesCnt, R.id.txtmovVehcount, R.id.txtstopVehcount, R.id.txtIdlVehcount, R.id.txtdelVehcount).map { text(list, it) })
        // Status chips filter; the search narrows the current list by name.
        list.findViewById<View>(R.id.ll_stopVehicles).performClick()
        // Filtering reloads asynchronously, so the test polls rather than asserting at once.
        waitFor { shown(list) == listOf("Car Three|Stopped for|Off") }
        list.findViewById<View>(R.id.ll_totVehicles).performClick()
        waitFor { list.lstVehicle.adapter.count == 4 }
        // Search filters as it is typed, without a submit, and "van" matches "Van Two" regardless
        // of case.
        list.searchView!!.setQuery("van", false)
        assertEquals(listOf("Van Two|Idling for|On"), shown(list))
        // Pull to refresh reloads: Car Three has set off meanwhile.
        vehicle("Car Three")["positions"].asJsonArray.add(JsonParser.parseString("""{"min": 0, "lat": 53.46, "lon": -2.24, "speed": 30, "angle": 180, "ig": "Y"}"""))
        // SwipeRefreshLayout keeps its listener in the private field mListener, which has no
        // getter. Reflection reads it, and onRefresh is called as a pull gesture would call it.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(list.pullToRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { shown(list).contains("Car Three|Moving|On") }
        // The map view places one marker per vehicle at its last position.
        list.findViewById<View>(R.id.ll_mapview).performClick()
        waitFor { list.mMap.markers.size == 4 }
        val truck = list.mMap.markers.first { it.title == "Truck One" }
        // The expected coordinates are Truck One's stored latitude and longitude.
        assertEquals(51.5060 to -0.0990, truck.position.latitude to truck.position.longitude)
        // A row's swipe uncovers live and history; its front selects the vehicle.
        val row = rows(list)[0]
        // An animated open of the swipe layout uncovers the buttons behind the row.
        row.findViewById<SwipeLayout>(R.id.swipe_layout).open(true)
        row.findViewById<View>(R.id.ll_playhistory).performClick()
        val history = shadowOf(list).nextStartedActivity
        // History opens TripHistoryOptions with origin LIST and also sets Truck One as the current
        // vehicle.
        assertEquals(TripHistoryOptions::class.java.name to "LIST", history.component!!.className to history.getStringExtra("EXTRA_ORIGIN"))
        assertEquals("Truck One", SharedUtilityFunctions.gCurrentVehicle?.vehicleName)
        row.findViewById<View>(R.id.ll_playlive).performClick()
        assertEquals(VehicleInfoInit::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        row.findViewById<View>(R.id.ll_front).performClick()
        assertEquals(VehicleInfoInit::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun twoFiltersTappedAtOnceLeaveNoProgressDialogOpen() {
        val list = fleet()
        // Dialogs that were shown before the taps are skipped; every dialog opened by the two
        // filter taps must end up closed.
        val before = ShadowDialog.getShownDialogs().size
        list.findViewById<View>(R.id.ll_stopVehicles).performClick()
        list.findViewById<View>(R.id.ll_movVehicles).performClick()
        // Both taps run back to back and the later filter, moving, decides the rows.
        waitFor { shown(list) == listOf("Truck One|Moving|On") }
        waitFor { ShadowDialog.getShownDialogs().drop(before).none { it.isShowing } }
    }

    @Test
    fun aVehicleSearchedForOnTheMapOpensFromItsMarker() {
        val list = fleet()
        list.findViewById<View>(R.id.ll_mapview).performClick()
        waitFor { list.mMap.markers.size == 4 }
        // Search also narrows the map to a single marker, which single() requires.
        list.searchView!!.setQuery("van", false)
        // The marker listener is invoked directly, as a tap on that marker would do.
        list.mMap.onMarkerClickListener.onMarkerClick(list.mMap.markers.single())
        assertEquals(VehicleInfoInit::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertEquals("Van Two", SharedUtilityFunctions.gCurrentVehicle?.vehicleName)
    }

    @Test
    fun disconnectedCountListsOnlyVehiclesWithoutAStatus() {
        // The screen is opened from the disconnected count, and only Bus Four, the vehicle without
        // a status, may remain.
        val list = fleet(R.id.txtDisconnected)
        waitFor { list.lstVehicle.adapter.count == 1 }
        assertEquals(listOf("Bus Four|No update for|Off"), shown(list))
    }
}
