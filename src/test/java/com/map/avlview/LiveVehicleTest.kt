/*
 * Checks MapInfoLive, the live map of one vehicle. It covers the texts the screen fills, the
 * marker following a newer position on the next poll, the manual odometer update with its length
 * cut, the park fence toggle, and the driver's photo and call. Each test opens the screen with
 * live(name) and reads or changes that vehicle's data through vehicle(name). The screen's polls
 * and saves go through that same data, so the checks that depend on them wait with waitFor instead
 * of asserting at once.
 */
package com.map.avlview

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import com.google.gson.JsonParser
import com.map.avlview.screens.MapInfoLive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LiveVehicleTest : VehicleStubTest() {
    /**
     * Joins the six digit views from txt_odo5, the highest, down to txt_odo0, so an odometer of
     * 120500 reads "120500". The tenths digit is kept apart in txt_ododec.
     */
    fun odometer(live: MapInfoLive) = listOf(live.txt_odo5, live.txt_odo4, live.txt_odo3, live.txt_odo2, live.txt_odo1, live.txt_odo0).joinToString("") { it.text }

    /**
     * Compares the map's one marker with the point, allowing 1e-4 degrees in each coordinate.
     * single() throws unless the map holds exactly one marker.
     */
    fun markerAt(live: MapInfoLive, lat: Double, lon: Double): Boolean {
        val at = live.mMap.markers.single().position
        return Math.abs(at.latitude - lat) < 1e-4 && Math.abs(at.longitude - lon) < 1e-4
    }

    @Test
    fun liveMapShowsThePositionStatusAddressAndInfoPanelAndFollowsANewPosition() {
        val live = live("Truck One")
        // Moving since the position 40 minutes ago, at a stored place.
        assertEquals(listOf("Truck One", " (AB12 CDE)", "Moving", "40 min", "Blackfriars Depot"),
            listOf(live.txtvehiclename, live.txt_plate_no, live.title_txt_veh_status, live.title_txt_veh_status_time, live.txt_location_to).map { it.text.toString() })
        // A stored place's name hides "save as place".
        assertEquals(View.GONE, live.txt_save_as_poi.visibility)
        val kmh = live.getString(R.string.lang_kmperhr)
        val ltr = live.getString(R.string.lang_ltr)
        assertEquals(listOf("120500", " 52 $kmh", " 212.5 $ltr", " 400.0 $ltr", "1", "2", "1", "Sam Carter", "04A1B2C3"),
            listOf(odometer(live), live.txt_curspeed.text, live.txt_curltrs.text, live.txt_tank_capacity.text, live.txt_alert_today.text,
                live.txt_poi_zones.text, live.txt_fen_poizones.text, live.txt_driverName.text, live.txt_drvr_identity.text).map { it.toString() })
        assertTrue(markerAt(live, 51.5060, -0.0990))
        // The next poll finds a newer position and the marker moves there.
        vehicle("Truck One")["positions"].asJsonArray.add(JsonParser.parseString("""{"min": 0, "lat": 51.5080, "lon": -0.0950, "speed": 44, "angle": 60, "ig": "Y"}"""))
        waitFor { markerAt(live, 51.5080, -0.0950) }
        // Away from the places it is named by its coordinates; opened again, the screen offers "save as place".
        waitFor { live.txt_location_to.text.toString() == "51.5080, -0.0950" }
        // A copy of the first screen's intent opens the same vehicle in a second instance. That
        // instance loads the places afresh for the new position.
        val again = launch(MapInfoLive::class.java, Intent(live.intent))
        waitFor { again.txt_location_to.text.toString() == "51.5080, -0.0950" }
        assertEquals(View.VISIBLE, again.txt_save_as_poi.visibility)
    }

    @Test
    fun odometerUpdateIsStoredAndShownAndAValueOverTheLimitIsCut() {
        val live = live("Truck One")
        assertEquals(live.getString(R.string.lang_manual_update_due), live.lbl_odo_manually_updtd.text.toString())
        live.txt_odo_updateNow.performClick()
        // Opening the editor fills it with the stored odometer written as a decimal: 120500 shows
        // as "120500.0".
        assertEquals(View.VISIBLE to "120500.0", live.ll_ododetails.visibility to live.edtOdo.text.toString())
        live.edtOdo.setText("99999999")
        // The eight-digit whole number is cut to its first seven digits. "123456.7" below is eight
        // characters with its decimal point, and it is kept whole, as the stored 123456.7 shows.
        assertEquals("9999999", live.edtOdo.text.toString())
        live.edtOdo.setText("123456.7")
        live.fabDone_odo.performClick()
        waitFor { live.ll_ododetails.visibility == View.GONE }
        assertEquals(123456.7, vehicle("Truck One")["odometer"].asDouble, 0.0)
        // The whole part fills the digit views and the tenth goes to txt_ododec, so 123456.7 shows
        // as "123456" and "7".
        assertEquals("123456" to "7", odometer(live) to live.txt_ododec.text.toString())
        // The next load shows the day of the manual update.
        waitFor { live.lbl_odo_manually_updtd.text.toString() == live.getString(R.string.lang_manually_updated) }
        // The expected date is today's, so the update and this assertion have to fall on the same
        // day.
        assertEquals(" " + SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date()), live.txt_odo_last_updtd.text.toString())
    }

    @Test
    fun parkFenceIsStoredAndShownOnTheNextLoad() {
        val live = live("Car Three")
        // Car Three starts without a park fence, so the label offers to create one.
        assertEquals(live.getString(R.string.lang_text_create_park_fence), live.txt_parkfence.text.toString())
        live.txt_parkfence.performClick()
        // The safe call lets this wait run while the vehicle has no "parkfence" entry yet. The
        // later wait for "N" needs no safe call because the first tap has written the entry.
        waitFor { vehicle("Car Three")["parkfence"]?.asString == "Y" }
        waitFor { live.txt_parkfence.text.toString() == live.getString(R.string.lang_text_Remove_fence) }
        live.txt_parkfence.performClick()
        waitFor { vehicle("Car Three")["parkfence"].asString == "N" }
        assertEquals(live.getString(R.string.lang_text_create_park_fence), live.txt_parkfence.text.toString())
    }

    @Test
    fun driverPhotoShowsAndTheCallAsksThePermissionThenDials() {
        val live = live("Truck One")
        // Waits until img_driver holds the decoded photo, recognised by its bitmap width of 12.
        waitFor { (live.img_driver.drawable as? BitmapDrawable)?.bitmap?.width == 12 }
        live.ll_phone.performClick()
        // The first tap only asks for the permission.
        assertEquals(listOf(Manifest.permission.CALL_PHONE), shadowOf(live).lastRequestedPermission.requestedPermissions.toList())
        // Robolectric records the permission request as a started activity. nextStartedActivity
        // takes it off the queue here, so the dial intent is the next one read after the second
        // tap.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(live).nextStartedActivity.action)
        shadowOf(live.application).grantPermissions(Manifest.permission.CALL_PHONE)
        live.ll_phone.performClick()
        val call = shadowOf(live).nextStartedActivity
        // ACTION_DIAL opens the dialler with the number filled in and does not place the call
        // itself.
        assertEquals(Intent.ACTION_DIAL to "tel:+447700900101", call.action to call.data.toString())
    }

    @Test
    fun aDriverWithoutANumberGetsTheCodesMessageAndNoCall() {
        // The permission is granted before launch, so an empty activity queue below cannot come
        // from a permission request.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.CALL_PHONE)
        val live = live("Car Three")
        assertEquals(live.getString(R.string.lang_NA_txt), live.txt_drvr_identity.text.toString())
        live.ll_phone.performClick()
        assertTrue(dialogText().contains(live.getString(R.string.lang_empty_mobno)))
        // Nothing was started, neither a dial nor a permission request.
        assertNull(shadowOf(live).nextStartedActivity)
    }
}
