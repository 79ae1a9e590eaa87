/*
 * Exercises places and fences: FenceList's rows, search and set, reset and remove; AddPlace opened
 * from the live map or from the list, with its name, category and location checks; the POIAddMap
 * picker's drag, radius handle and search; and POIView. Helpers walk from log-in to Car Three's
 * live map, draw list rows through the adapters, hand child results back to parents with
 * receiveResult, and feed fixes through Robolectric's location manager shadow. The list comes from
 * server.store["places"], so a place added there shows as a row.
 */
package com.map.avlview

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.gson.JsonParser
import com.google.maps.android.SphericalUtil
import com.map.avlview.model.VehicleListView
import com.map.avlview.screens.AddPlace
import com.map.avlview.screens.FenceList
import com.map.avlview.screens.MapInfoLive
import com.map.avlview.screens.POIAddMap
import com.map.avlview.screens.POITypeList
import com.map.avlview.screens.POIView
import com.map.avlview.screens.VehicleList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class PlacesTest : StubTest() {
    /** From log-in through the fleet list and VehicleInfoInit to the live map of Car Three. */
    private fun openCarThree(): MapInfoLive {
        val dashboard = logIn("fleetowner", "secret1")
        dashboard.findViewById<View>(R.id.txtVehicles).performClick()
        val fleet = follow(dashboard) as VehicleList
        // `?: 0` covers the time before the list has an adapter at all.
        waitFor { (fleet.lstVehicle.adapter?.count ?: 0) > 0 }
        // Finds the row by vehicle name, so the list's order does not matter. first throws if Car
        // Three is absent.
        val row = (0 until fleet.lstVehicle.count).first { (fleet.lstVehicle.getItemAtPosition(it) as VehicleListView).vehicleName == "Car Three" }
        // The clicked view passed in is a real row built by the adapter, not null.
        fleet.lstVehicle.performItemClick(fleet.lstVehicle.adapter.getView(row, null, fleet.lstVehicle), row, 0)
        // Two steps: the list opens VehicleInfoInit, which in turn opens MapInfoLive.
        val live = follow(follow(fleet)) as MapInfoLive
        // Reading mMap can throw until the map is set up. runCatching turns that into false so the
        // wait goes on.
        waitFor { runCatching { live.mMap.markers.isNotEmpty() }.getOrDefault(false) }
        return live
    }

    /**
     * By default opens Car Three's map afresh. Passing a live screen reuses it instead of logging
     * in again.
     */
    private fun openFenceList(live: MapInfoLive = openCarThree()): FenceList {
        live.ll_geofence.performClick()
        return follow(live) as FenceList
    }

    /** The rows as FenceListAdapter draws them: name, fence state by the icon (Y set, else N) and the second line if any. */
    private fun rows(fences: FenceList): List<String> = (0 until (fences.lvFenceList.adapter?.count ?: 0)).map {
        // A null convertView builds a new row every time, so the rows reflect the adapter's
        // current, filtered data.
        val row = fences.lvFenceList.adapter.getView(it, null, fences.lvFenceList)
        // The drawable's shadow tells which resource the icon came from. Only ic_place_selected
        // counts as set, so state "D" also reads N.
        val set = shadowOf(row.findViewById<ImageView>(R.id.imgFence).drawable).createdFromResId == R.drawable.ic_place_selected
        listOf(row.findViewById<TextView>(R.id.txtPoi).text, if (set) "Y" else "N", row.findViewById<TextView>(R.id.txtOccurredTime).text)
            .filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * Calls the long-click listener directly with a null view. The position counts in the list as
     * it is currently filtered.
     */
    private fun longPress(fences: FenceList, position: Int) =
        fences.lvFenceList.onItemLongClickListener.onItemLongClick(fences.lvFenceList, null, position, 0)

    /** Hands the finished child's result to the parent that started it with `started`. */
    private fun answer(parent: Activity, started: Intent, child: Activity) =
        shadowOf(parent).receiveResult(started, shadowOf(child).resultCode, shadowOf(child).resultIntent)

    /** Picks a category in POITypeList, opened by the click, and hands it back. */
    private fun pickCategory(add: AddPlace, click: View, position: Int) {
        click.performClick()
        val types = follow(add) as POITypeList
        val started = types.intent
        // The category list must hold five categories. Position 4 is "Parking", as the live-map
        // test shows.
        waitFor { types.lvPOITypeList?.adapter?.count == 5 }
        // Only the position matters to the list's click, so no row view is passed.
        types.lvPOITypeList!!.performItemClick(null, position, 0)
        answer(add, started, types)
    }

    /**
     * A getter, so it always wraps the location manager of the current context.
     */
    private val locations get() = shadowOf(context.getSystemService(LocationManager::class.java))

    /** Grants location and turns the network provider on. */
    private fun allowLocation() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The network provider is the one fix() stamps on its locations.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /** A network fix of the device. */
    private fun fix(lat: Double, lon: Double): Location {
        val fix = Location(LocationManager.NETWORK_PROVIDER)
        fix.latitude = lat
        fix.longitude = lon
        fix.time = System.currentTimeMillis()
        return fix
    }

    /** AddPlace from the fence list's add button, with the controller that runs it. */
    private fun newPlace(fences: FenceList = openFenceList()): ActivityController<AddPlace> {
        fences.fabNew.performClick()
        // Built from the intent FenceList started instead of with follow, so the caller holds the
        // controller and can pause, stop and destroy AddPlace.
        return Robolectric.buildActivity(AddPlace::class.java, shadowOf(fences).nextStartedActivity).setup()
    }

    /** Types the query in the picker and picks its one suggestion: the list puts it in the field, then tells the field's listener. */
    private fun pickSuggestion(picker: POIAddMap, query: String) {
        picker.txtSearch.setText(query)
        // Waiting for exactly one suggestion makes getItem(0) the intended one.
        waitFor { picker.adapter?.count == 1 }
        picker.txtSearch.setText(picker.adapter!!.getItem(0))
        picker.txtSearch.onItemClickListener.onItemClick(null, null, 0, 0)
    }

    /** AddPlace's map picker, opened once AddPlace's map is up, with Tate Modern picked from its search. */
    private fun pickTate(add: AddPlace): ActivityController<POIAddMap> {
        // Idling lets AddPlace's map come up first. The picker is then built from the intent
        // AddPlace started, as a controller, so tests can recreate it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        add.btn_updateLoc.performClick()
        val picker = Robolectric.buildActivity(POIAddMap::class.java, shadowOf(add).nextStartedActivity).setup()
        pickSuggestion(picker.get(), "tate")
        // The wait ends once the search reply has moved the picker's point to latitude 51.5076.
        waitFor { picker.get().lat == 51.5076 }
        return picker
    }

    /**
     * The marker's position is set first, then drag and drag-end are reported, the same order a
     * user's drag produces.
     */
    private fun drag(picker: POIAddMap, marker: Marker, to: LatLng) {
        marker.position = to
        picker.mMap.onMarkerDragListener.onMarkerDrag(marker)
        picker.mMap.onMarkerDragListener.onMarkerDragEnd(marker)
    }

    @Test
    fun fenceListShowsThePlacesWithTheirFenceStateSearchesSetsAndRemoves() {
        // A third place, in the state "D" that the list offers to remove.
        server.store["places"].asJsonArray.add(JsonParser.parseString(
            """{"id": 3, "user": "fleetowner", "name": "Old Warehouse", "lat": 51.5030, "lon": -0.1100, "radius": 50, "fence": "D"}"""))
        // The list shows three rows, including the added one in state "D".
        val fences = openFenceList()
        waitFor { rows(fences).size == 3 }
        assertEquals(listOf("Blackfriars Depot Y", "Bristol Yard N", "Old Warehouse N"), rows(fences))
        // "YA" matches only "Bristol Yard", which shows the search ignores case.
        fences.searchView.setQuery("YA", false)
        assertEquals(listOf("Bristol Yard N"), rows(fences))

        longPress(fences, 0)
        // Bristol Yard's fence is N, so the long press offers to set it.
        assertEquals(fences.getString(R.string.lang_fence_set), fences.txtSetReset.text.toString())
        fences.llSetReset.performClick()
        // After the set, the full list is back with Bristol Yard second, so the search no longer
        // filters it.
        waitFor { rows(fences).getOrNull(1) == "Bristol Yard Y" }
        // Position 0 is now Blackfriars Depot, whose fence is set, so the offer is to remove it.
        longPress(fences, 0)
        assertEquals(fences.getString(R.string.lang_remove_fence), fences.txtSetReset.text.toString())
        fences.llSetReset.performClick()
        waitFor { rows(fences)[0] == "Blackfriars Depot N" }
        // Position 2 is Old Warehouse, in state "D". The tap removes it, leaving two rows.
        longPress(fences, 2)
        fences.llSetReset.performClick()
        waitFor { rows(fences).size == 2 }
        assertEquals(listOf("Blackfriars Depot N", "Bristol Yard Y"), rows(fences))
    }

    @Test
    fun aPlaceSavedFromTheLiveMapAppearsInTheListAndThePlacesCount() {
        val live = openCarThree()
        // Car Three's map counts 2 places, and 1 of them, Blackfriars Depot, has its fence set.
        waitFor { text(live, R.id.txt_poi_zones) == "2" }
        assertEquals("1", text(live, R.id.txt_fen_poizones))
        // A long press offers to save the vehicle's position as a place (and the park fence).
        live.mMap.onMapLongClickListener.onMapLongClick(LatLng(53.48, -2.25))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val pressed = follow(live) as AddPlace
        assertEquals(53.47 to -2.24, pressed.lat to pressed.lon)
        // This AddPlace is finished so that only the one opened next remains in play.
        pressed.finish()

        live.findViewById<View>(R.id.txt_save_as_poi).performClick()
        val add = follow(live) as AddPlace
        // The vehicle's position, with the address the geocoding stand-in gives for it.
        waitFor { text(add, R.id.edt_poiname_addr) == "Hulme, Manchester M15 5RF, UK" }
        waitFor { runCatching { add.mMap.circles.isNotEmpty() }.getOrDefault(false) }
        // The circle is drawn on the vehicle's position, the same point the long press offered.
        assertEquals(LatLng(53.47, -2.24), add.mMap.circles.single().center)
        add.findViewById<EditText>(R.id.edt_poiname).setText("Hulme Stop")
        // Position 4 of the five categories is "Parking".
        pickCategory(add, add.findViewById(R.id.edt_poiCategory), 4)
        assertEquals("Parking", text(add, R.id.edt_poiCategory))
        add.findViewById<View>(R.id.fabDone).performClick()
        waitFor { add.isFinishing }
        waitFor(20) { text(live, R.id.txt_poi_zones) == "3" }

        val fences = openFenceList(live)
        waitFor { rows(fences).size == 3 }
        // The row's second line is the category, not the fence flag.
        assertEquals("Hulme Stop N Parking", rows(fences).last())
    }

    @Test
    fun anEmptyNameAndADuplicateNameEndInTheCodesMessages() {
        val live = openCarThree()
        live.findViewById<View>(R.id.txt_save_as_poi).performClick()
        val add = follow(live) as AddPlace
        waitFor { text(add, R.id.edt_poiname_addr) != "" }
        val done = add.findViewById<View>(R.id.fabDone)
        done.performClick()
        // An empty name is refused at once, before anything is saved.
        assertTrue(dialogText().contains(add.getString(R.string.lang_fence_name)))

        // With a name but no category, saving first asks for the category.
        add.findViewById<EditText>(R.id.edt_poiname).setText("bristol yard")
        // Category 0 is picked through the first tap on done. The second tap then saves "bristol
        // yard", and it is refused as a duplicate of "Bristol Yard" even though the case differs.
        pickCategory(add, done, 0)
        done.performClick()
        waitFor { dialogText().contains(add.getString(R.string.lang_fencemap_duplicate)) }
        // After the refusal AddPlace stays open for the name to be changed.
        assertTrue(!add.isFinishing)
    }

    @Test
    fun savingBeforeAnyLocationAsksForTheLocation() {
        // Opened from the list with no location permission and no fix, so AddPlace has no point
        // yet.
        val add = newPlace().get()
        add.findViewById<EditText>(R.id.edt_poiname).setText("Nowhere")
        pickCategory(add, add.findViewById(R.id.edt_poiCategory), 0)
        add.findViewById<View>(R.id.fabDone).performClick()
        assertTrue(dialogText().contains(add.getString(R.string.lang_poi_location)))
    }

    @Test
    fun thePickerMovesThePointByDragAndSearchSetsTheRadiusAndHandsThemBack() {
        allowLocation()
        val add = newPlace().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The map is given time first, then the fix goes to the network provider's listeners.
        locations.simulateLocation(fix(51.5058, -0.1165))
        waitFor { text(add, R.id.edt_poiname_addr) == "Belvedere Rd, London SE1 8XX, UK" }

        add.btn_updateLoc.performClick()
        val picker = follow(add) as POIAddMap
        val started = picker.intent
        waitFor { picker.txt_icon != null }
        // It opens on AddPlace's point (the autocomplete reply for the address leaves it there).
        assertEquals(LatLng(51.5058, -0.1165), picker.mMap.circles.single().center)
        // The centre marker is the one titled "My location". The radius handle is the marker kept
        // in rad_icon.
        val centre = picker.mMap.markers.first { it.title == "My location" }
        drag(picker, centre, LatLng(51.5062, -0.1150))
        assertEquals(LatLng(51.5062, -0.1150), picker.mMap.circles.single().center)
        // The handle is moved 60 m due east, heading 90°, from the centre, and the radius follows
        // to within 0.5 m.
        drag(picker, picker.rad_icon!!, SphericalUtil.computeOffset(centre.position, 60.0, 90.0))
        assertEquals(60.0, picker.mMap.circles.single().radius, 0.5)
        // Past 100 m the handle snaps back and the radius stays.
        drag(picker, picker.rad_icon!!, SphericalUtil.computeOffset(centre.position, 150.0, 90.0))
        // The radius is read from the picker itself, which keeps 60 after the 150 m drag.
        assertEquals(60.0, picker.radius, 0.5)

        picker.txtSearch.setText("tower")
        waitFor { picker.adapter?.count == 1 && picker.adapter?.getItem(0)!!.startsWith("Tower of London") }
        // Picking the suggestion: the list puts it in the field, then tells the field's listener.
        picker.txtSearch.setText(picker.adapter!!.getItem(0))
        // Picking the suggestion moves the point to 51.5081, -0.0759 and keeps the 60 m radius.
        picker.txtSearch.onItemClickListener.onItemClick(null, null, 0, 0)
        waitFor { picker.lat == 51.5081 }
        assertEquals(LatLng(51.5081, -0.0759), picker.mMap.circles.single().center)
        picker.fabDone.performClick()
        // Hands the picker's result to AddPlace through the intent kept as started.
        answer(add, started, picker)
        assertEquals("Tower of London, Tower Hill, London EC3N 4AB, UK", text(add, R.id.edt_poiname_addr))
        // The radius comes from a distance on the sphere, so it is rounded before comparing: about
        // 60 m gives 60.0.
        assertEquals(listOf(51.5081, -0.0759, 60.0), listOf(add.lat, add.lon, Math.round(add.radius).toDouble()))
    }

    @Test
    fun aFixBeforeTheMapIsReadyIsMarkedOnceItIs() {
        allowLocation()
        val add = newPlace().get()
        // The fix is sent with no idling beforehand, so it arrives before AddPlace's map is ready.
        locations.simulateLocation(fix(51.5058, -0.1165))
        waitFor { text(add, R.id.edt_poiname_addr) == "Belvedere Rd, London SE1 8XX, UK" }
        waitFor { runCatching { add.mMap.circles.isNotEmpty() }.getOrDefault(false) }
        assertEquals(LatLng(51.5058, -0.1165), add.mMap.circles.single().center)
    }

    @Test
    fun aFixIsMarkedWhenTheFusedProviderHasNoLastLocation() {
        allowLocation()
        val add = newPlace().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The provider hands the fix to the listener; none is kept as a last location.
        add.networkLocationListener.onLocationChanged(fix(51.5058, -0.1165))
        waitFor { text(add, R.id.edt_poiname_addr) == "Belvedere Rd, London SE1 8XX, UK" }
        assertEquals(LatLng(51.5058, -0.1165), add.mMap.circles.single().center)
        // The waiting dialog closes once the fix has been handled.
        waitFor { !add.dialog.isShowing }
    }

    @Test
    fun leavingAddPlaceBeforeAFixStopsAskingForOne() {
        allowLocation()
        val fences = openFenceList()
        // AddPlace is destroyed before any fix arrives, and no update listener may stay
        // registered.
        newPlace(fences).pause().stop().destroy()
        assertEquals(0, locations.locationUpdateListeners.size)
        // With the provider off, the screen rechecks it every 3 s until it is turned on.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        newPlace(fences).pause().stop().destroy()
        // The provider is turned on after the screen is gone, and four seconds cover one 3 s
        // recheck. The recheck must not register a listener either.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(0, locations.locationUpdateListeners.size)
    }

    @Test
    fun withNoDeviceFixThePickersSearchSetsThePoint() {
        val add = newPlace().get()
        // Location was never allowed, so the only point comes from the picker's search.
        val picker = pickTate(add).get()
        picker.fabDone.performClick()
        answer(add, picker.intent, picker)
        assertEquals(51.5076 to -0.0994, add.lat to add.lon)
        assertEquals(LatLng(51.5076, -0.0994), add.mMap.circles.single().center)
    }

    @Test
    fun theSystemBackInThePickerHandsBackThePointAndRadius() {
        val add = newPlace().get()
        val picker = pickTate(add).get()
        val centre = picker.mMap.markers.first { it.title == "My location" }
        drag(picker, picker.rad_icon!!, SphericalUtil.computeOffset(centre.position, 60.0, 90.0))
        // The system back also hands back the point and the radius, not only the done button.
        picker.onBackPressed()
        answer(add, picker.intent, picker)
        assertEquals(listOf(51.5076, -0.0994, 60.0), listOf(add.lat, add.lon, Math.round(add.radius).toDouble()))
        // The picker's result sets no category.
        assertEquals("", text(add, R.id.edt_poiCategory))
    }

    @Test
    fun thePickerRecreatedAfterASuggestionKeepsIt() {
        val add = newPlace().get()
        val picker = pickTate(add)
        val started = picker.get().intent
        // Turning the device recreates the screen; the view model hands the place's details again.
        picker.recreate()
        // Two seconds of idling let the recreated picker get its details back before done is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        picker.get().fabDone.performClick()
        answer(add, started, picker.get())
        assertEquals(51.5076 to -0.0994, add.lat to add.lon)
    }

    @Test
    fun placeViewFetchesThePlaceButDrawsNoZoneWhileItsZoneTypeCodesAreBlank() {
        val fences = openFenceList()
        waitFor { rows(fences).size == 2 }
        // Row 0 is Blackfriars Depot, the first place in the list.
        fences.lvFenceList.performItemClick(null, 0, 0)
        val view = follow(fences) as POIView
        assertEquals("Blackfriars Depot", text(view, R.id.toolbar_title))
        waitFor { view.poiZoneList != null }
        // The place's details arrive, with a waypoint buffer of 150.
        assertEquals(150.0, view.poiZoneList!!.wayPointBuffer, 0.0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // With blank zone type codes nothing is drawn: no markers, circles or polygons even after
        // two seconds.
        assertEquals(0, view.mMap.markers.size + view.mMap.circles.size + view.mMap.polygons.size)
        assertTrue(!view.dialog.isShowing)
    }
}
