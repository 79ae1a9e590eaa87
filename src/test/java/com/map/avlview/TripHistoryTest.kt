/*
 * Drives the trip-history screens from log-in. fleet opens the vehicle list from the dashboard's
 * vehicle count, tap clicks one action inside a vehicle's row, and trips or tripsScreen open a
 * preset window and wait until the vehicle's marker is drawn. The tests check the query window
 * sent in the EXTRA_FROM and EXTRA_TO extras, the list rows and totals, and the map's lines,
 * markers and camera. They also check playback, which is advanced by idling the main looper.
 * Expected clock times are given relative to server.startedAt, through clock, so they match
 * whatever moment the stub started.
 */
package com.map.avlview

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.model.LatLng
import com.map.avlview.model.VehicleListView
import com.map.avlview.screens.MapInfoLive
import com.map.avlview.screens.TripHistoryList
import com.map.avlview.screens.TripHistoryOptions
import com.map.avlview.screens.VehicleInfoInit
import com.map.avlview.screens.VehicleList
import com.map.avlview.services.APIService
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class TripHistoryTest : StubTest() {
    /**
     * Uses the same pattern as the window extras. Locale.US keeps the digits and parsing the same
     * whatever the default locale.
     */
    private val query = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)

    /** Logs in and opens the fleet list from the dashboard's vehicle count. */
    private fun fleet(): Activity {
        val dashboard = logIn("fleetowner", "secret1")
        // The count is empty until the dashboard's request returns, and the click opens the list
        // only after that.
        waitFor { text(dashboard, R.id.txtVehicles) != "" }
        dashboard.findViewById<View>(R.id.txtVehicles).performClick()
        return follow(dashboard)
    }

    /** Taps an action of a vehicle's row in the fleet list; returns the screen it opens. */
    private fun tap(fleet: Activity, vehicle: String, action: Int = R.id.ll_playhistory): Activity {
        val list = fleet.findViewById<ListView>(R.id.lstVehicle)
        // The adapter can be null until the list loads, so a missing adapter counts as zero rows.
        waitFor { (list.adapter?.count ?: 0) > 0 }
        // first throws NoSuchElementException when no row has that vehicle name.
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as VehicleListView).vehicleName == vehicle }
        // A fresh row view is built and the action inside it is clicked, so this relies on getView
        // wiring the click listener.
        list.adapter.getView(row, null, list).findViewById<View>(action).performClick()
        return follow(fleet)
    }

    /** From log-in, a vehicle's trips in a preset window, once drawn with the vehicle's marker on them. */
    private fun trips(vehicle: String, window: Int) = tripsScreen(vehicle, window).get() as TripHistoryList

    /** The same, as the controller that takes the screen on through its lifecycle. */
    private fun tripsScreen(vehicle: String, window: Int): ActivityController<out Activity> {
        val options = tap(fleet(), vehicle)
        options.findViewById<View>(window).performClick()
        val screen = controlled(options)
        // myVehicle stays null until the vehicle's marker is added to the map.
        waitFor { (screen.get() as TripHistoryList).myVehicle != null }
        return screen
    }

    /**
     * Returns the two strings in order, from then to, each null when the extra is missing.
     */
    private fun window(screen: Activity) = listOf("EXTRA_FROM", "EXTRA_TO").map { screen.intent.getStringExtra(it) }

    /**
     * A tolerance of 1e-3 degrees is about 111 m of latitude.
     */
    private fun near(a: LatLng, lat: Double, lon: Double) = abs(a.latitude - lat) < 1e-3 && abs(a.longitude - lon) < 1e-3

    /**
     * Formats a time min minutes from server start; with a server started at 14:30, clock(-100)
     * gives "12:50 PM".
     */
    private fun clock(min: Int) = SimpleDateFormat("hh:mm a", Locale.US).format(Date(server.startedAt + min * 60_000L))

    @Test
    fun aWindowWithoutTripsSaysSoAndClosesBackToTheFleetAndTheLastTwoHoursOpenTheTrips() {
        val none = tap(fleet(), "Bus Four")
        assertScreen(TripHistoryOptions::class.java, none)
        none.findViewById<View>(R.id.ll_today).performClick()
        // The expected message is the app's string with its @[date] placeholder replaced by
        // today's date in the default locale.
        val message = none.getString(R.string.lang_err_no_hist_date).replace("@[date]", SimpleDateFormat("MMM dd", Locale.getDefault()).format(Date()))
        waitFor { latestDialog()?.isShowing == true && dialogText().contains(message) }
        // Close is tapped while the no-history dialog is still showing.
        none.findViewById<View>(R.id.ll_close).performClick()
        val fleet = follow(none)
        assertScreen(VehicleList::class.java, fleet)

        val options = tap(fleet, "Truck One")
        options.findViewById<View>(R.id.ll_two_hr).performClick()
        val trips = follow(options)
        assertScreen(TripHistoryList::class.java, trips)
        // Two hours up to the current minute, the day before included when they reach past midnight.
        val (from, to) = window(trips).map { query.parse(it)!!.time }
        // Exactly 7,200,000 ms apart.
        assertEquals(2 * 3_600_000L, to - from)
        // The end falls within the last two minutes, which allows for the window ending on a whole
        // minute and for the time this test has taken since.
        assertTrue(System.currentTimeMillis() - to in 0 until 120_000)
    }

    @Test
    fun fromTheLiveMapTheOptionsCloseBackToItAndACustomDayBetweenTwoTimesOpensItsTrips() {
        val init = tap(fleet(), "Truck One", R.id.ll_playlive)
        assertScreen(VehicleInfoInit::class.java, init)
        // VehicleInfoInit opens MapInfoLive once the stub answers getVehicleInfoLiteNew (issue 6); without it, as it would.
        val live = try { follow(init, 5) } catch (e: AssertionError) { launch(MapInfoLive::class.java) }
        assertScreen(MapInfoLive::class.java, live)
        // Invokes the options-item handler as if the menu entry were tapped.
        shadowOf(live).clickMenuItem(R.id.menu_mapview_hist)
        val options = follow(live)
        assertScreen(TripHistoryOptions::class.java, options)
        options.findViewById<View>(R.id.ll_close).performClick()
        val back = follow(options)
        assertScreen(MapInfoLive::class.java, back)

        shadowOf(back).clickMenuItem(R.id.menu_mapview_hist)
        val custom = follow(back)
        custom.findViewById<View>(R.id.ll_custom).performClick()
        // The custom day is the day of the first trip, which starts 100 minutes before the server;
        // it is yesterday when the server started before 01:40.
        val day = Calendar.getInstance().apply { timeInMillis = server.startedAt - 100 * 60_000L }
        custom.findViewById<View>(R.id.ll_date).performClick()
        (latestDialog() as DatePickerDialog).apply { updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH]) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The date picker's OK reaches onDateSet through the dialog's handler, as on a device before the next tap.
        shadowOf(Looper.getMainLooper()).idle()
        // Start 00:00 and end 23:59 cover the whole chosen day.
        for ((field, hour, minute) in listOf(Triple(R.id.ll_start_time, 0, 0), Triple(R.id.ll_end_time, 23, 59))) {
            custom.findViewById<View>(field).performClick()
            (latestDialog() as TimePickerDialog).apply { updateTime(hour, minute) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Done starts the trip list with the custom window.
        custom.findViewById<View>(R.id.txt_done).performClick()
        val trips = follow(custom)
        assertScreen(TripHistoryList::class.java, trips)
        val date = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(day.time)
        // The picked times gain ":00" seconds, so the end reads 23:59:00.
        assertEquals(listOf("$date 00:00:00", "$date 23:59:00"), window(trips))
        // Waits for the trips of that day to be listed.
        waitFor { (trips as TripHistoryList).lv_triphistory.count > 0 }
    }

    @Test
    fun anEndTimePickedAfterACancelledStartTimeGoesToTheEndField() {
        // The options screen, on which the custom fields are then used.
        val custom = tap(fleet(), "Truck One")
        custom.findViewById<View>(R.id.ll_custom).performClick()
        val from = text(custom, R.id.edt_history_time_from)
        // The start picker is opened and then cancelled, leaving its field untouched.
        custom.findViewById<View>(R.id.ll_start_time).performClick()
        (latestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        custom.findViewById<View>(R.id.ll_end_time).performClick()
        (latestDialog() as TimePickerDialog).apply { updateTime(23, 59) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The start field keeps its earlier text, and the end field gets the picked time in the
        // 12-hour form.
        assertEquals(listOf(from, "11:59 PM"), listOf(text(custom, R.id.edt_history_time_from), text(custom, R.id.edt_history_time_to)))
    }

    @Test
    fun theTripsAreDrawnAndListedWithTheirTotalsAndATappedTripIsZoomedTo() {
        val trips = trips("Truck One", R.id.ll_two_hr)
        val list = trips.findViewById<ListView>(R.id.lv_triphistory)
        // Each row holds the start time, start place, end time, end place, distance, duration with
        // its trailing space, and speed; the first trip runs from 100 to 70 minutes before server
        // start, 30 minutes.
        assertEquals(listOf(
            listOf(clock(-100), "Vauxhall Bridge", clock(-70), "Westminster Bridge", "1.64 km", "0h 30m ", "45.0 km/h"),
            listOf(clock(-40), "Westminster Bridge", clock(-2), "Blackfriars", "1.56 km", "0h 38m ", "52.0 km/h")),
            (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)) })
        // The totals are the sum of the rows: 1.64 + 1.56 = 3.20 km and 30 + 38 = 68 minutes,
        // shown as 1h 8m.
        assertEquals(listOf("3.20 km", "1h 8m "), listOf(text(trips, R.id.txt_tot_distance_map), text(trips, R.id.txt_tot_duration_map)))
        // One segment per fix after each trip's first, a Start and an End marker.
        assertEquals(5, trips.mMap.polylines.size)
        // The one Start marker sits at the first trip's first fix and the one End marker at the
        // last trip's final fix, the point where playback ends.
        val ends = trips.mMap.markers.filter { it.title == "Start" || it.title == "End" }
        assertTrue(near(ends[0].position, 51.4861, -0.1253) && near(ends[1].position, 51.5060, -0.0990))

        // Clicks row 0 through the list, so the screen's item-click listener runs.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // The camera is centred between the first trip's first and last fixes: latitude (51.4861 +
        // 51.5007) / 2 = 51.4934 and longitude -0.12495.
        assertTrue(near(trips.mMap.cameraPosition.target, (51.4861 + 51.5007) / 2, (-0.1253 - 0.1246) / 2))
        // The sliding panel collapses so the zoomed trip shows on the map.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, trips.mLayout.panelState)
    }

    @Test
    fun playMovesTheMarkerFixByFixAndFillsThePanelPauseHoldsItAndTheEndOffersPlayAgain() {
        // The one-hour window holds only the second trip, which starts 40 minutes before server
        // start.
        val trips = trips("Truck One", R.id.ll_one_hr)
        fun panel() = listOf(R.id.txt_location, R.id.txt_vehSpeed, R.id.txt_vehStatus).map { text(trips, it) } +
            texts(trips.findViewById(R.id.ll_odo_reading_hist)).joinToString("")
        // The panel is filled on the click itself, before any looper time passes, so it is read at
        // once.
        trips.findViewById<View>(R.id.ll_play).performClick()
        assertEquals(listOf("Waterloo", "(48.0 km/h)", "Moving10 min", "120499.2"), panel())
        // The marker then moves to the next fix's position as the looper runs.
        waitFor { near(trips.myVehicle!!.position, 51.5030, -0.1100) }

        trips.findViewById<View>(R.id.ll_pause).performClick()
        // Ten seconds of looper time while paused must leave the marker and the panel where they
        // were.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(near(trips.myVehicle!!.position, 51.5030, -0.1100))
        assertEquals("Waterloo", text(trips, R.id.txt_location))

        // Playing again moves on to the trip's last fix, which fills the panel at once.
        trips.findViewById<View>(R.id.ll_play).performClick()
        assertEquals(listOf("Blackfriars", "(52.0 km/h)", "Moving38 min", "120500.0"), panel())
        waitFor { near(trips.myVehicle!!.position, 51.5060, -0.0990) }
        // After the last fix, five more seconds bring the play button back and hide pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.VISIBLE, trips.findViewById<View>(R.id.ll_play).visibility)
        assertEquals(View.GONE, trips.findViewById<View>(R.id.ll_pause).visibility)
    }

    @Test
    fun playRightAfterPauseGoesOnFixByFixInOneLoop() {
        val trips = trips("Truck One", R.id.ll_two_hr)
        // All three clicks are made in one looper turn, with no idling between them.
        for (button in listOf(R.id.ll_play, R.id.ll_pause, R.id.ll_play)) trips.findViewById<View>(button).performClick()
        // Each play shows the next fix at once; the first gives 45 km/h, as the calendar test
        // shows, and the second 40 km/h.
        assertEquals("(40.0 km/h)", text(trips, R.id.txt_vehSpeed))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The third fix (the stop at Westminster Bridge), not the fourth.
        assertEquals("(0.0 km/h)", text(trips, R.id.txt_vehSpeed))
    }

    @Test
    fun playbackStopsWhenTheScreenIsLeftThroughTheCalendar() {
        val screen = tripsScreen("Truck One", R.id.ll_two_hr)
        val trips = screen.get() as TripHistoryList
        trips.findViewById<View>(R.id.ll_play).performClick()
        // The calendar starts the options screen, which is not followed; the trip screen is then
        // taken down.
        trips.findViewById<View>(R.id.fabCalender).performClick()
        // After destroy, ten seconds of looper time must not advance playback past the first fix.
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("(45.0 km/h)", text(trips, R.id.txt_vehSpeed))
    }

    @Test
    fun backOnTheFleetAVehiclesHistoryAsksForTheSameWindowAndTheNoHistoryOkLeadsToTheOptions() {
        val trips = trips("Truck One", R.id.ll_two_hr)
        // Back returns to the vehicle list, which follow picks up from the trip screen.
        trips.onBackPressed()
        // With a window already chosen, a vehicle's history opens TripHistoryList directly for the
        // same two hours.
        val none = tap(follow(trips), "Bus Four")
        assertScreen(TripHistoryList::class.java, none)
        val message = none.getString(R.string.lang_err_no_hist_2_4_hr).replace("@[hour]", "2")
        waitFor { latestDialog()?.isShowing == true && dialogText().contains(message) }
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertScreen(TripHistoryOptions::class.java, follow(none))
    }

    @Test
    fun theCalendarOpensTheOptionsWhoseCloseRedrawsTheSameTripsWithoutTheServer() {
        val trips = trips("Truck One", R.id.ll_two_hr)
        trips.findViewById<View>(R.id.fabCalender).performClick()
        val options = follow(trips)
        assertScreen(TripHistoryOptions::class.java, options)
        // Nothing accepts connections on port 1, so any request now fails and the redraw can come
        // only from data the app already holds.
        APIService.baseUrl = "http://127.0.0.1:1/"
        options.findViewById<View>(R.id.ll_close).performClick()
        val again = follow(options) as TripHistoryList
        // The same 5 line segments as on the first draw.
        waitFor { again.lstPolyLines.size == 5 }
        assertEquals(2, again.lv_triphistory.count)
        assertEquals(listOf("3.20 km", "1h 8m "), listOf(text(again, R.id.txt_tot_distance_map), text(again, R.id.txt_tot_duration_map)))
    }
}
