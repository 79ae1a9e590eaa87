/*
 * Checks the live screen's charts and the Usages screen against what the stub server derives from
 * a vehicle's positions. driveYesterday replaces Truck One's positions with one known drive, and
 * shown writes durations the way the usage screen does. The first test compares temperatures, the
 * pie chart, the kilometre and fuel bars, and the usage periods with numbers traced from that
 * drive. The other two tests cover a truncated HTTP reply and leaving Usages while its request is
 * under way.
 */
package com.map.avlview

import android.view.View
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.map.avlview.model.KeyValuePair
import com.map.avlview.screens.Usages
import com.map.avlview.services.APIService
import com.map.avlview.stub.usage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.concurrent.thread

class UsageTest : VehicleStubTest() {
    /**
     * Truck One's positions become one drive yesterday: parked from 10:00, moving 10:30-11:45 over
     * 20 km, idling until 12:05, then parked and silent (counted for an hour, then disconnected).
     */
    fun driveYesterday() {
        // Yesterday at 10:00 local time; only the hour and minute are set, so the current seconds
        // and milliseconds remain.
        val ten = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0) }.timeInMillis
        // floorDiv rounds down for times before the server started; 90.5 minutes earlier gives
        // -91, where plain division would give -90.
        val start = Math.floorDiv(ten - server.startedAt, 60_000L)
        // Each fix is minutes after 10:00, latitude, speed and ignition flag.
        val fixes = listOf("0, 51.40, 0, N", "30, 51.49, 40, Y", "75, 51.58, 35, Y", "105, 51.58, 0, Y", "125, 51.58, 0, N").map { it.split(", ") }
        val positions = JsonArray()
        // Each split list unpacks into its first four elements.
        for ((min, lat, speed, ig) in fixes)
            // The minute written is relative to server start: start plus the fix's offset from
            // 10:00.
            positions.add(JsonParser.parseString("""{"min": ${start + min.toLong()}, "lat": $lat, "lon": -0.1, "speed": $speed, "angle": 0, "ig": "$ig"}"""))
        // vehicle returns the vehicle's stub JSON object, and add replaces its positions with the
        // drive.
        vehicle("Truck One").add("positions", positions)
    }

    /** How the usage screen writes a duration. */
    fun shown(ms: Long) = (ms / 60_000).let { "${it / 60}h ${"%02d".format(it % 60)}m" }

    @Test
    fun tripFuelChartsTemperaturesAndUsageShowWhatTheStubComputedFromThePositions() {
        driveYesterday()
        val live = live("Truck One")
        waitFor { live.lvTemp.adapter?.count == 2 }
        assertEquals(listOf("Cargo front" to 3.5, "Cargo rear" to 4.0), (0..1).map { (live.lvTemp.adapter.getItem(it) as KeyValuePair).let { t -> t.keyName to t.keyValue } })
        // The pie holds yesterday's moving, idling and stopped times as hours.minutes: 1h 15m as
        // 1.15, 0h 20m as 0.2 and 1h 30m as 1.3.
        waitFor { live.pchartUsages.data?.dataSet?.entries?.map { it.y } == listOf(1.15f, 0.2f, 1.3f) }
        // Km per day over the last week, then litres (3.5 km a litre); yesterday's bar is the drive.
        val yesterday = SimpleDateFormat("dd/MM", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time)
        live.txt_trip_viewDetails.performClick()
        assertEquals(View.VISIBLE, live.ll_trip_fuel_details.visibility)
        // Seven daily bars, oldest first; the sixth, index 5, is yesterday with the 20 km drive.
        waitFor { live.bchartTripFuel.data?.dataSet?.entries?.map { it.y } == listOf(0f, 0f, 0f, 0f, 0f, 20f, 0f) }
        assertEquals(yesterday, live.bchartTripFuel.xAxis.label(5f))
        live.txt_fuel_viewDet.performClick()
        // 20 km at 3.5 km a litre is 5.714 litres, shown as 5.7.
        waitFor { live.bchartTripFuel.data?.dataSet?.entries?.map { it.y } == listOf(0f, 0f, 0f, 0f, 0f, 5.7f, 0f) }
        // Usages opens on yesterday; this week and this month show the stub's sums for those periods.
        live.ll_usages.performClick()
        val usages = follow(live) as Usages
        // Moving 10:30–11:45 is 75 minutes and idling 11:45–12:05 is 20 minutes; stopped is
        // 10:00–10:30 plus the hour counted after 12:05, 90 minutes.
        waitFor { listOf(usages.txtMovingVal, usages.txtIdlingVal, usages.txtStoppageVal).map { it.text.toString() } == listOf("1h 15m", "0h 20m", "1h 30m") }
        // The period codes 2 and 3 go with the week and month chips.
        for ((period, chip) in listOf(2 to usages.llWeek, 3 to usages.llMonth)) {
            chip.performClick()
            // it.second is a duration in milliseconds, written as the screen writes it.
            val sums = server.usage(vehicle("Truck One"), period).map { shown(it.second) }
            waitFor { listOf(usages.txtMovingVal, usages.txtIdlingVal, usages.txtStoppageVal).map { it.text.toString() } == sums }
        }
        assertEquals(usages.getString(R.string.lang_This_month), usages.txtMiddleText.text.toString())
    }

    @Test
    fun aReplyCutOffInItsBodyEndsTheWaitAndShowsDisconnected() {
        val live = live("Truck One")
        live.ll_usages.performClick()
        val usages = follow(live) as Usages
        waitFor { usages.p_usages.data != null }
        // A server whose replies stop short of the length they announce.
        val cut = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // The accept loop runs until close() makes accept throw, which runCatching absorbs, ending
        // the thread.
        thread(isDaemon = true) { runCatching { while (true) cut.accept().use { s ->
            s.getInputStream().bufferedReader().let { r -> while (r.readLine()?.isNotEmpty() == true) Unit }
            // Announces 100 bytes but sends one; closing the socket then cuts the body short.
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n[".toByteArray())
        } } }
        APIService.baseUrl = "http://127.0.0.1:${cut.localPort}/"
        usages.llWeek.performClick()
        // The cut-off reply ends the wait, and the pie is left with a single entry of 100.
        waitFor { usages.p_usages.data?.dataSet?.entries?.map { it.y } == listOf(100f) }
        cut.close()
    }

    @Test
    fun leavingAsTheUsageArrivesClosesTheProgressDialog() {
        val live = live("Truck One")
        live.ll_usages.performClick()
        // The controller is kept so the screen can be taken through to destroy.
        val screen = controlled(live)
        val usages = screen.get() as Usages
        waitFor { usages.p_usages.data != null }
        // Back is pressed right after the data arrives, and the lifecycle is then finished, so the
        // progress dialog must already be closed.
        usages.onBackPressed()
        screen.pause().stop().destroy()
        assertFalse(usages.dialog.isShowing)
    }
}
