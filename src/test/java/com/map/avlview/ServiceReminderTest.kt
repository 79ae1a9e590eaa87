/*
 * Exercises vehicle 1's service reminders: the overdue-first list, adding, editing and deleting a
 * reminder, marking an overdue one done, and a reminder turned overdue by a refuel's odometer
 * update. Results are checked both on screen and in server.store. Type pickers go through picker
 * and answer from ServiceLogTest. Dates from fromToday sit at midnight, so they equal the stored
 * dueDate millis exactly. Several expectations rest on the stored vehicle odometer of 120500.0 and
 * on Tyre rotation being due at 130000 km.
 */
package com.map.avlview

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.gson.JsonObject
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.screens.ServiceReminderAdd
import com.map.avlview.screens.ServiceReminderDone
import com.map.avlview.screens.ServiceReminderList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar
import java.util.Date

class ServiceReminderTest : StubTest() {
    /**
     * Vehicle 1's stored reminders, in store order.
     */
    private fun reminders(): List<JsonObject> =
        server.store["servMaint"].asJsonObject["1"].asJsonObject["serviceReminders"].asJsonArray.map { it.asJsonObject }

    /**
     * Midnight today moved by amount units of the given Calendar field, e.g. (MONTH, 6) is six
     * months ahead at 00:00.
     */
    private fun fromToday(field: Int, amount: Int): Date = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(field, amount)
    }.time

    /** Opens the add screen from the list and picks the first service type. */
    private fun addFirstType(screen: Activity): Activity {
        screen.findViewById<View>(R.id.fabNew).performClick()
        val add = follow(screen)
        field(add, R.id.txtServType).performClick()
        val types = picker(add)
        val list = types.findViewById<ListView>(R.id.lvServTypeList)
        waitFor { list.adapter != null }
        // A plain item click picks a single type here, unlike the checkbox multi-pick of the
        // service log; row 0 is Engine oil change.
        list.performItemClick(null, 0, 0)
        answer(add, types)
        return add
    }

    @Test
    fun remindersListOverdueFirstAndOneIsCreatedForAPickedTypeChangedAndDeleted() {
        val screen = openServMaint(2)
        assertScreen(ServiceReminderList::class.java, screen)
        val rows = rows(listIn(screen, R.id.lvServRemndr))
        // An Overdue header leads the list, followed by the overdue Brake inspection row.
        assertEquals("Overdue", rows[0])
        assertTrue(rows[1], rows[1].startsWith("Brake inspection | Every 1 years | Next service : overdue since") && rows[1].contains("| Overdue |"))
        assertEquals(listOf("Tyre rotation | Every 15000 km | Next service : at 130000 km"), rows.drop(2).filter { it.contains("|") })

        val add = addFirstType(screen)
        val due = fromToday(Calendar.MONTH, 6)
        assertEquals("Every 6 months", add.findViewById<TextView>(R.id.txtNxtServDuratn).text.toString())
        assertEquals(SharedUtilityFunctions.dateDispalyFomat.format(due), field(add, R.id.txtNextserviceon).text.toString())
        // The prefilled due reading, 130500.0, is the vehicle's 120500.0 plus the type's 10000 km
        // interval. The due date is six months from today, matching "Every 6 months".
        assertEquals("130500.0", field(add, R.id.txtodometer).text.toString())
        field(add, R.id.txtNextserviceon_b).setText("15")
        field(add, R.id.txtodometer_b).setText("500")
        add.findViewById<Switch>(R.id.schEmail).isChecked = true
        add.findViewById<Switch>(R.id.schSms).isChecked = true
        add.findViewById<Button>(R.id.btnSubmit).performClick()
        val listed = listIn(follow(add), R.id.lvServRemndr)
        val oil = reminders().first { it["serviceId"].asString == "1" }
        // With both switches on, the stored sms field reads S, and the type's time and distance
        // intervals are copied onto the reminder.
        assertEquals(listOf(due.time.toString(), "130500.0", "15.0", "500.0", "Y", "S", "6.0", "10000.0"),
            listOf("dueDate", "dueOdometer", "thresholdDays", "thresholdOdometer", "manuallySetNextReminder", "sms", "timeInterval", "distanceInterval").map { oil[it].asString })
        // This index is reused after the edit, so the test relies on the row keeping its place.
        val row = rows(listed).indexOfFirst { it.startsWith("Engine oil change | Every 6 months / 10000 km") }

        listed.performItemClick(null, row, 0)
        val edit = follow(listed.context as android.app.Activity)
        // The edit form shows its odometer section only after loading, so that section is awaited
        // before fields are read.
        waitFor { edit.findViewById<View>(R.id.llNextOdoOn).visibility == View.VISIBLE }
        assertEquals(listOf("130500.0", "15", "500.0"), listOf(R.id.txtodometer, R.id.txtNextserviceon_b, R.id.txtodometer_b).map { field(edit, it).text.toString() })
        assertTrue(edit.findViewById<Switch>(R.id.schSms).isChecked)
        field(edit, R.id.txtodometer).setText("131000")
        edit.findViewById<Button>(R.id.btnSubmit).performClick()
        val changed = listIn(follow(edit), R.id.lvServRemndr)
        val stored = reminders().first { it["serviceId"].asString == "1" }
        // Changing the due reading leaves the due date and the intervals as they were.
        assertEquals(listOf(due.time.toString(), "131000.0", "6.0", "10000.0"), listOf("dueDate", "dueOdometer", "timeInterval", "distanceInterval").map { stored[it].asString })

        changed.performItemClick(null, row, 0)
        val again = follow(changed.context as android.app.Activity)
        shadowOf(again).clickMenuItem(R.id.menu_delete)
        yes()
        follow(again)
        // Only the Brake inspection and Tyre rotation reminders remain, in store order.
        assertEquals(listOf("3", "2"), reminders().map { it["serviceId"].asString })
    }

    @Test
    fun aReminderDueByDistanceAndEngineHoursShowsItsNextDistance() {
        // The type at index 1, which the Tyre rotation row below matches, gets engine-hour
        // frequency with a 250-hour interval, and its reminder gets an hours due.
        server.store["serviceTypes"].asJsonArray[1].asJsonObject.apply { addProperty("engineHr_based_frequency", "Y"); addProperty("engineHrInterval", 250) }
        reminders().first { it["serviceId"].asString == "2" }.apply { addProperty("dueEngineHr", 3400.0); addProperty("engineHrInterval", 250) }
        val rows = rows(listIn(openServMaint(2), R.id.lvServRemndr))
        // The hours appear in the interval text, while the next-service text still gives the
        // distance.
        assertTrue(rows.toString(), rows.contains("Tyre rotation | Every 15000 km / 250 hrs | Next service : at 130000 km"))
    }

    @Test
    fun anEditedReminderWithItsSmsSwitchedOffStopsTheSms() {
        val screen = openServMaint(2)
        val list = listIn(screen, R.id.lvServRemndr)
        list.performItemClick(null, rows(list).indexOfFirst { it.startsWith("Tyre rotation") }, 0)
        val edit = follow(screen)
        waitFor { edit.findViewById<View>(R.id.llNextOdoOn).visibility == View.VISIBLE }
        assertTrue(edit.findViewById<Switch>(R.id.schSms).isChecked)
        edit.findViewById<Switch>(R.id.schSms).isChecked = false
        edit.findViewById<Button>(R.id.btnSubmit).performClick()
        follow(edit)
        // Switching SMS off stores the sms field empty.
        assertEquals("", reminders().first { it["serviceId"].asString == "2" }["sms"].asString)
    }

    @Test
    fun openingTheRemindBeforePanelAgainKeepsTheEnteredDues() {
        val screen = openServMaint(2)
        listIn(screen, R.id.lvServRemndr)
        val add = addFirstType(screen)
        field(add, R.id.txtodometer).setText("131000")
        // After two taps on the arrow the panel is open, and the typed due reading must survive
        // the redraw.
        repeat(2) { add.findViewById<View>(R.id.llDueArrow).performClick() }
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.pnlDue_b).visibility)
        assertEquals("131000", field(add, R.id.txtodometer).text.toString())
    }

    @Test
    fun anOverdueReminderMarkedDoneRecordsTheServiceAndMovesOn() {
        val screen = openServMaint(2)
        val list = listIn(screen, R.id.lvServRemndr)
        // A long press on row 1, the overdue reminder, must show the done toolbar.
        list.onItemLongClickListener.onItemLongClick(list, null, 1, 1)
        val done = screen.findViewById<Toolbar>(R.id.toolbarDone)
        assertEquals(View.VISIBLE, done.visibility)
        done.menu.performIdentifierAction(R.id.menu_done, 0)
        val form = follow(screen)
        assertScreen(ServiceReminderDone::class.java, form)
        // The form is prefilled with the vehicle's odometer and engine hours.
        assertEquals(listOf("120500.0", "3150"), listOf(R.id.txtServOdo, R.id.txtEngineHr).map { field(form, it).text.toString() })
        form.findViewById<Button>(R.id.btnSubmit).performClick()
        assertTrue(dialogText().contains(form.getString(R.string.lang_addSerLog_amount)))
        field(form, R.id.txtServAmount).setText("90")
        form.findViewById<Button>(R.id.btnSubmit).performClick()

        val rows = rows(listIn(follow(form), R.id.lvServRemndr))
        assertTrue(rows.none { it == "Overdue" })
        val next = fromToday(Calendar.YEAR, 1)
        val day = java.text.SimpleDateFormat("dd-MMM-yyyy", java.util.Locale.US).format(next)
        // Marking it done today moves Brake inspection's due date one year on, to midnight a year
        // from today, and it leaves the Overdue group.
        assertTrue(rows.toString(), rows.contains("Brake inspection | Every 1 years | Next service : on $day | " + SharedUtilityFunctions.dateFomatday.format(next)))
        assertEquals(next.time, reminders().first { it["serviceId"].asString == "3" }["dueDate"].asLong)
        val recorded = services().last()
        // The service is logged under the reminder's serviceId 3.
        assertEquals(listOf("3", "90.0", "120500.0", "3150.0"), listOf("serviceIds", "amount", "odometer", "engineHr").map { recorded[it].asString })
    }

    /** Marks the overdue reminder done and returns its form, started as the list starts it, with its controller. */
    private fun doneForm(): ActivityController<ServiceReminderDone> {
        val screen = openServMaint(2)
        val list = listIn(screen, R.id.lvServRemndr)
        list.onItemLongClickListener.onItemLongClick(list, null, 1, 1)
        screen.findViewById<Toolbar>(R.id.toolbarDone).menu.performIdentifierAction(R.id.menu_done, 0)
        // Built from the intent the list started, through an ActivityController so the test can
        // drive the form's lifecycle.
        return Robolectric.buildActivity(ServiceReminderDone::class.java, shadowOf(screen).nextStartedActivity).setup()
    }

    @Test
    fun aServiceMarkedDoneAtACommaOdometerIsRecordedAndOffersTheOdometerUpdate() {
        val form = doneForm().get()
        field(form, R.id.txtServAmount).setText("90")
        // A comma decimal is read as 120600.5; being above 120500.0, it brings up the
        // odometer-update offer.
        field(form, R.id.txtServOdo).setText("120600,5")
        form.findViewById<Button>(R.id.btnSubmit).performClick()
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.message?.contains("120500.0") == true }
        assertEquals(120600.5, services().last()["odometer"].asDouble, 0.0)
    }

    @Test
    fun theDoneFormsProgressDialogGoesWithTheForm() {
        val controller = doneForm()
        val form = controller.get()
        field(form, R.id.txtServAmount).setText("90")
        form.findViewById<Button>(R.id.btnSubmit).performClick()
        follow(form)
        // Destroying the form after submit must also dismiss its progress dialog.
        controller.pause().stop().destroy()
        assertFalse(form.dialog.isShowing)
    }

    @Test
    fun aReminderTurnsOverdueOnceARefuelsOdometerUpdateReachesItsDueReading() {
        val fuel = openServMaint(0)
        // 130000 equals Tyre rotation's due reading, which is the boundary case.
        for ((id, value) in listOf(R.id.txtOdometer to "130000", R.id.txtamount to "60", R.id.txtPrice_liter to "1.5", R.id.txtLiter to "40"))
            field(fuel, id).setText(value)
        fuel.findViewById<Button>(R.id.btnSubmit).performClick()
        waitFor { shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())?.message?.contains("120500.0") == true }
        yes()
        val fuelLog = follow(fuel)
        fuelLog.findViewById<View>(R.id.layoutServRemndr).performClick()
        val rows = rows(listIn(follow(fuelLog), R.id.lvServRemndr))
        assertEquals("Overdue", rows[0])
        // Reaching the due reading exactly counts as overdue, by 0 km.
        assertTrue(rows.toString(), rows.take(3).contains("Tyre rotation | Every 15000 km | Next service : overdue by 0 km | Overdue"))
    }
}
