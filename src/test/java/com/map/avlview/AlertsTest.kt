/*
 * Drives the alerts screens end to end under Robolectric against the stub server. AlertsSteps logs
 * in, opens the alerts home and reads list rows as their adapters draw them, and AlertsTest builds
 * on those steps. Tests change the stub's stored data or send push messages, then wait for the
 * asynchronous reloads, since lists fill only after their calls return. Screens are followed from
 * one started intent to the next, and a few run under an ActivityController so that the test can
 * drive their lifecycle. Push tests check the shown notification and the intent its tap opens,
 * both while the app runs and after its shared state is cleared.
 */
package com.map.avlview

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.screens.AlertDetails
import com.map.avlview.screens.Alerts
import com.map.avlview.screens.AlertsVehiclelist
import com.map.avlview.screens.AvlviewFirebaseMessagingService
import com.map.avlview.screens.Launcher
import com.map.avlview.screens.LoginUserName
import com.map.avlview.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The steps from log-in to the alerts home and its drawer that the alerts and drawer tests share. */
abstract class AlertsSteps : StubTest() {
    /** The push key survives SharedUtilityFunctions.clear(), as on a phone; each test starts without one. */
    @After
    fun forgetPushKey() {
        SharedUtilityFunctions.gPushKey = ""
    }

    /** Logs in as fleetowner and opens the alerts home from Dashboard's Alerts button. */
    fun alertsHome(): AlertsVehiclelist {
        val dashboard = logIn("fleetowner", "secret1")
        // The click only asks for the next screen. follow(dashboard) is then cast to
        // AlertsVehiclelist, so the test fails with a ClassCastException if the button opens
        // anything else.
        dashboard.findViewById<View>(R.id.btnAlerts).performClick()
        return follow(dashboard) as AlertsVehiclelist
    }

    /** Picks a drawer entry and returns the screen it opens. */
    fun drawer(home: AlertsVehiclelist, id: Int): Activity {
        // Flags 0 runs the menu item as if the user had chosen it, so the drawer's item listener
        // opens the screen.
        home.navigationView.menu.performIdentifierAction(id, 0)
        return follow(home)
    }

    /** The texts of each row of a list, as its adapter draws them, once it has rows. */
    fun rows(list: ListView): List<List<String>> {
        // The adapter is set only once the list's call returns, so reading rows earlier would find
        // no adapter.
        waitFor { list.adapter != null }
        // getView with a null convertView builds a fresh row for each position. Rows can therefore
        // be read without a layout pass, including rows that would be off screen.
        return (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)) }
    }

    /**
     * Clicks a freshly built view for the row and uses the position as its id, so row 0 gets id
     * 0L.
     */
    fun clickRow(list: ListView, position: Int) = list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
}

class AlertsTest : AlertsSteps() {
    /**
     * Formats the stub's start time minus that many StubServer.MINUTE units as a US 12-hour time,
     * the way the occurrence rows show it. A start at 14:05 with 2 gives "02:03 PM".
     */
    private fun time(minutesBeforeStart: Int) = SimpleDateFormat("hh:mm a", Locale.US).format(Date(server.startedAt - minutesBeforeStart * StubServer.MINUTE))

    /** Picks yesterday in the screen's date picker. */
    private fun pickYesterday(screen: Activity) {
        screen.findViewById<View>(R.id.datePicker).performClick()
        // add(DATE, -1) rolls the month and year over, so on the first of a month it gives the
        // last day of the month before.
        val day = Calendar.getInstance().apply { add(Calendar.DATE, -1) }
        (latestDialog() as DatePickerDialog).apply {
            // Calendar.MONTH is zero-based, as updateDate expects, so it is passed unchanged.
            updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DATE])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }

    /** Job 1: the vehicles' alert counts for the day, a vehicle's alert types, a type's occurrences. */
    @Test
    fun vehiclesAlertTypesAndOccurrencesFollowTheChosenDay() {
        val home = alertsHome()
        val vehicles = home.findViewById<ListView>(R.id.lvVehicleList)
        // Truck One went over 50 km/h and was switched off and on again, Car Three was switched off, today.
        assertEquals(listOf(listOf("Truck One", "AB12 CDE", "3"), listOf("Car Three", "EF56 JKL", "1"),
            listOf("Van Two", "CD34 FGH", "0"), listOf("Bus Four", "GH78 MNO", "0")), rows(vehicles))
        // false filters without submitting. Lowercase "van" still matches "Van Two", so the
        // screen's filter ignores case.
        home.searchView.setQuery("van", false)
        assertEquals(listOf(listOf("Van Two", "CD34 FGH", "0")), rows(vehicles))

        // Van Two sends a position at 64 km/h; pulling the list down loads it again.
        server.store["vehicles"].asJsonArray[1].asJsonObject["positions"].asJsonArray
            .add(JsonParser.parseString("""{"min": 0, "lat": 51.47, "lon": -2.57, "speed": 64, "angle": 10, "ig": "Y"}"""))
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The reload is asynchronous, so the test waits until the second row shows Van Two with
        // one alert instead of asserting at once.
        waitFor { rows(vehicles).getOrNull(1) == listOf("Van Two", "CD34 FGH", "1") }

        clickRow(vehicles, 0)
        val alerts = follow(home)
        assertEquals("Truck One", text(alerts, R.id.txtvehiclename))
        val types = alerts.findViewById<ListView>(R.id.lvAlertList)
        // Truck One's three types, one alert each, add up to the 3 shown for it on the home list.
        assertEquals(listOf(listOf("Over speed", "1"), listOf("Ignition on", "1"), listOf("Ignition off", "1")), rows(types))
        clickRow(types, 0)
        val details = follow(alerts) as AlertDetails
        assertEquals("Over speed", text(details, R.id.toolbar_title))
        val occurrences = details.findViewById<ListView>(R.id.lvAlertDetails)
        // The single over-speed occurrence is the 52 km/h position two minutes before the stub
        // started.
        assertEquals(listOf(listOf("Over speed, 52 km/h", time(2))), rows(occurrences))

        // Yesterday nothing happened; the day stays chosen on the alerts home.
        pickYesterday(details)
        // Picking a day reloads the list, which empties because no alert was raised yesterday.
        waitFor { occurrences.adapter.count == 0 }
        details.findViewById<View>(R.id.btn_close).performClick()
        // Closing goes back to the alerts home. Its third column, the count, now reads 0 for all
        // four vehicles because yesterday stays chosen.
        assertEquals(listOf("0", "0", "0", "0"), rows(follow(details).findViewById(R.id.lvVehicleList)).map { it[2] })
    }

    /** Starts the screen that an intent opens, under a controller, and waits for its list's rows. */
    private fun <T : Activity> opened(next: Intent, type: Class<T>, list: Int): ActivityController<T> =
        Robolectric.buildActivity(type, next).setup().also { c -> waitFor { (c.get().findViewById<ListView>(list).adapter?.count ?: 0) > 0 } }

    /** Closes the screen while the progress dialog of its list stays up; the dialog must go with it. */
    private fun closeWithItsDialogUp(screen: ActivityController<out Activity>) {
        // The rows are already shown, yet the progress dialog stays up for a while. The !! fails
        // the test if no dialog was shown at all.
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        screen.get().findViewById<View>(R.id.btn_close).performClick()
        // The controller does not follow finish() on its own, so the lifecycle is driven through
        // pause, stop and destroy to reach the point where the dialog must close.
        screen.pause().stop().destroy()
        assertFalse(dialog.isShowing)
    }

    /** Alerts and AlertDetails closed in the second their dialog stays up: its delayed dismissal then finds it gone, not on a dead window. */
    @Test
    fun closingAListWhileItsProgressDialogStaysUpTakesTheDialogAlong() {
        val home = alertsHome()
        // .also { rows(it) } waits for the vehicle rows before the first one is clicked.
        clickRow(home.findViewById<ListView>(R.id.lvVehicleList).also { rows(it) }, 0)
        // The started intent is taken from the shadow and run under its own controller, so the
        // test decides when Alerts is destroyed.
        val alerts = opened(shadowOf(home).nextStartedActivity, Alerts::class.java, R.id.lvAlertList)
        clickRow(alerts.get().findViewById(R.id.lvAlertList), 0)
        // The details intent is read before Alerts closes and is opened afterwards, so each screen
        // is closed with its own dialog up.
        val toDetails = shadowOf(alerts.get()).nextStartedActivity
        closeWithItsDialogUp(alerts)
        closeWithItsDialogUp(opened(toDetails, AlertDetails::class.java, R.id.lvAlertDetails))
    }

    /** The push server's message for an alert (vid "<vehicle>-<alert type>"); returns the intent its notification opens. */
    private fun push(message: String, vid: String): Intent {
        // setupService creates the service, as the system would before delivering a message.
        val service = Robolectric.setupService(AvlviewFirebaseMessagingService::class.java)
        // The shown notifications are kept unordered: the earlier ones are cleared, so the one shown is this push's.
        context.getSystemService(NotificationManager::class.java).cancelAll()
        // The message and vid keys in the bundle become the RemoteMessage's data, as the push
        // server sends them.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("message", message); putString("vid", vid) }))
        // single() fails unless exactly one notification is shown, which the cancelAll above makes
        // possible.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(listOf(context.getString(R.string.lang_pushnotification_title), message),
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { shown.extras.getCharSequence(it).toString() })
        // Android 12 and later refuse a PendingIntent that is neither mutable nor immutable.
        assertTrue(shadowOf(shown.contentIntent).isImmutable)
        // savedIntent is the intent wrapped in the notification's PendingIntent, which is what a
        // tap would start.
        return shadowOf(shown.contentIntent).savedIntent
    }

    /** Pushes for two vehicles, while the app runs and while it does not: each notification opens its own vehicle's alert. */
    @Test
    fun pushesForTwoVehiclesEachOpenTheirOwnVehicle() {
        // The first two pushes arrive before any log-in, so their taps take the path for an app
        // that is not running.
        val launcherTaps = listOf(push("Truck One over speed", "1-1"), push("Car Three ignition off", "3-3"))
        logIn("fleetowner", "secret1")
        waitFor { SharedUtilityFunctions.dashBoardView != null }
        val alertsTaps = listOf(push("Truck One over speed", "1-1"), push("Car Three ignition off", "3-3"))
        // Each tap keeps its own vid in push order, so a later push never replaced an earlier
        // notification's intent.
        assertEquals(listOf("1-1", "3-3", "1-1", "3-3"), (launcherTaps + alertsTaps).map { it.getStringExtra("vid") })
    }

    /** Job 7: a push shows a notification; its tap opens the alert, through Launcher when the app is not running, else LoginUserName when logged out. */
    @Test
    fun aPushNotificationOpensItsAlertWhetherTheAppRunsOrNotAndLogInWhenLoggedOut() {
        logIn("fleetowner", "secret1")
        waitFor { SharedUtilityFunctions.dashBoardView != null }
        // Alerts is started directly with the tap's intent, as the running app's notification
        // would start it, and goes straight on to AlertDetails.
        val alerts = Robolectric.buildActivity(Alerts::class.java, push("Truck One over speed", "1-1")).setup().get()
        val details = follow(alerts)
        assertScreen(AlertDetails::class.java, details)
        assertEquals(listOf(listOf("Over speed, 52 km/h", time(2))), rows(details.findViewById(R.id.lvAlertDetails)))

        // After the shared state is cleared, the tap goes to Launcher and carries the saved user
        // name and password along with the vid.
        SharedUtilityFunctions.clear()
        val tap = push("Car Three ignition off", "3-3")
        assertEquals(listOf(Launcher::class.java.name, "fleetowner", "secret1", "3-3"),
            listOf(tap.component!!.className) + listOf("EXTRA_USER_NAME", "EXTRA_PASSWORD", "vid").map { tap.getStringExtra(it) })
        val pushed = follow(Robolectric.buildActivity(Launcher::class.java, tap).setup().get())
        assertScreen(Alerts::class.java, pushed)
        val ignitionOff = follow(pushed)
        assertScreen(AlertDetails::class.java, ignitionOff)
        waitFor { (ignitionOff.findViewById<ListView>(R.id.lvAlertDetails).adapter?.count ?: 0) > 0 }
        // The vid "3-3" is split into the vehicle id and the alert type key, 3 and 3.
        assertEquals(listOf("3", "3"), listOf("EXTRA_VEH_ID", "EXTRA_KEY_ID").map { ignitionOff.intent.getStringExtra(it) })

        // With both the shared state and the saved userinfo cleared, Launcher has no account to
        // log in with and ends on LoginUserName.
        SharedUtilityFunctions.clear()
        context.getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE).edit().putString("userinfo", "").commit()
        assertScreen(LoginUserName::class.java, follow(Robolectric.buildActivity(Launcher::class.java, push("Car Three ignition on", "3-2")).setup().get()))
    }
}
