/*
 * Covers the service log: recording a service with types chosen in a multi-select picker, then
 * searching, editing and deleting logged services, and pressing Enter on month headers. The
 * top-level helpers are shared with other test classes. They start a screen's pending picker, pass
 * its result back and read one vehicle's stored services. The usual path is: click the field,
 * picker, tick rows, submit the picker, answer, then submit the form and follow to the log list.
 */
package com.map.avlview

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import com.google.gson.JsonObject
import com.map.avlview.screens.ServiceLogAdd
import com.map.avlview.screens.ServiceLogList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Starts the picker the screen asked a result of; `answer` hands the picker's result back to the screen. */
fun StubTest.picker(screen: Activity): Activity {
    // The screen must have started the picker for a result; its request intent also names the
    // picker class to build.
    val request = shadowOf(screen).nextStartedActivityForResult
    // Robolectric records a start-for-result among the plain starts too. Polling it here keeps
    // later checks of started screens from seeing the picker.
    shadowOf(screen).nextStartedActivity
    val type = Class.forName(request.intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(type, request.intent).setup().get()
}

/**
 * Hands the picker's result code and intent to the screen, matched by the picker's own intent.
 * Call it only after the picker has set its result.
 */
fun answer(screen: Activity, picker: Activity) =
    shadowOf(screen).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

/**
 * Services logged for one vehicle, read from the stored servMaint object; vehicle 1 by default.
 */
fun StubTest.services(vehicle: String = "1"): List<JsonObject> =
    server.store["servMaint"].asJsonObject[vehicle].asJsonObject["services"].asJsonArray.map { it.asJsonObject }

class ServiceLogTest : StubTest() {
    private val hyphen = SimpleDateFormat("dd-MMM-yyyy", Locale.US)

    @Test
    fun aServiceWithTypesPickedInTheMultiPickerIsRecordedListedAndOffersTheOdometerUpdate() {
        val screen = openServMaint(1)
        assertScreen(ServiceLogAdd::class.java, screen)
        // With nothing filled in, the amount is reported first; the type message shows only once
        // an amount is given.
        screen.findViewById<Button>(R.id.btnSubmit).performClick()
        assertTrue(dialogText().contains(screen.getString(R.string.lang_addSerLog_amount)))
        screen.findViewById<EditText>(R.id.edtServAmount).setText("150")
        screen.findViewById<Button>(R.id.btnSubmit).performClick()
        assertTrue(dialogText().contains(screen.getString(R.string.lang_addSerRem_servctype)))

        screen.findViewById<View>(R.id.edtServType).performClick()
        val types = picker(screen)
        val list = types.findViewById<ListView>(R.id.lvServTypeList)
        waitFor { (list.adapter?.count ?: 0) == 4 }
        // Ticks are made on fresh row views from getView, so the picker must keep them in its own
        // state rather than in on-screen views.
        for (row in listOf(0, 1)) list.adapter.getView(row, null, list).findViewById<CheckBox>(R.id.chkservType).performClick()
        types.findViewById<Button>(R.id.btnSubmit).performClick()
        answer(screen, types)
        // The form joins names with a bare comma, while the log list below shows them with a comma
        // and a space.
        assertEquals("Engine oil change,Tyre rotation", screen.findViewById<EditText>(R.id.edtServType).text.toString())
        // Prefilled from the vehicle's stored odometer.
        assertEquals("120500.0", screen.findViewById<EditText>(R.id.edtServOdo).text.toString())
        screen.findViewById<EditText>(R.id.edtServOdo).setText("121500")
        screen.findViewById<EditText>(R.id.edtEngineHrReadng).setText("3200")
        screen.findViewById<Button>(R.id.btnSubmit).performClick()
        // A reading above the stored 120500.0 brings up a dialog offering to update it, and yes()
        // accepts.
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("120500.0") }
        yes()

        val log = follow(screen)
        assertScreen(ServiceLogList::class.java, log)
        val rows = listIn(log, R.id.lvServLogList)
        val today = hyphen.format(Date())
        // Row 0 is the month header, so the new entry is row 1.
        assertTrue(rows(rows)[1], rows(rows)[1].contains("Serviced on $today @121500.0 km") && rows(rows)[1].contains("Engine oil change, Tyre rotation"))
        val saved = services().last()
        // The two picked types are stored as serviceIds 1,2, and the numbers are stored as
        // decimals.
        assertEquals(listOf("1,2", "121500.0", "150.0", "3200.0"), listOf("serviceIds", "odometer", "amount", "engineHr").map { saved[it].asString })
        assertEquals(121500.0, server.store["vehicles"].asJsonArray[0].asJsonObject["odometer"].asDouble, 0.0)
        val tyres = server.store["servMaint"].asJsonObject["1"].asJsonObject["serviceReminders"].asJsonArray.map { it.asJsonObject }.first { it["serviceId"].asString == "2" }
        // Tyre rotation's reminder moves to 121500 + 15000 = 136500 km, counted from the new
        // service reading.
        assertEquals(136500.0, tyres["dueOdometer"].asDouble, 0.0)
    }

    @Test
    fun typesTickedInThePickerAreReturnedOnceThoughTheirRowIsDrawnAgainOrHiddenByASearch() {
        val screen = openServMaint(1)
        screen.findViewById<View>(R.id.edtServType).performClick()
        val types = picker(screen)
        val list = types.findViewById<ListView>(R.id.lvServTypeList)
        waitFor { (list.adapter?.count ?: 0) == 4 }
        for (row in listOf(0, 1)) list.adapter.getView(row, null, list).findViewById<CheckBox>(R.id.chkservType).performClick()
        // Row 0 is redrawn after ticking; a rebind that re-adds the tick would return Engine oil
        // change twice.
        list.adapter.getView(0, null, list)
        search(types, R.id.toolbarServiceTypeList, "tyre")
        // The search leaves only Tyre rotation visible, yet the hidden Engine oil change must
        // still be returned.
        assertEquals(1, list.adapter.count)
        types.findViewById<Button>(R.id.btnSubmit).performClick()
        answer(screen, types)
        assertEquals("Engine oil change,Tyre rotation", screen.findViewById<EditText>(R.id.edtServType).text.toString())
    }

    @Test
    fun theLogListsServicesByMonthWithSearchAndAnEntryOpenedFromItIsChangedAndDeleted() {
        val screen = backToList(1, R.id.toolbarServLogAdd)
        val list = listIn(screen, R.id.lvServLogList)
        // The store holds the newer service first; the destructuring throws if there are fewer
        // than two.
        val (newer, older) = services().map { Date(it["date"].asLong) }
        val month = com.map.avlview.data.SharedUtilityFunctions.dateFomatMonthYear
        // Rows without a pipe are month headers, one per month, newest first.
        assertEquals(listOf(month.format(newer), month.format(older)), rows(list).filter { !it.contains("|") })
        assertTrue(rows(list)[1].contains("Serviced on ${hyphen.format(newer)} @119800.0 km") && rows(list)[1].contains("£ 320.0"))
        // Searching an odometer reading leaves the older entry under its month header: 2 rows.
        search(screen, R.id.toolbarServLogList, "115000")
        assertEquals(2, list.adapter.count)
        assertTrue(rows(list)[1].contains("Tyre rotation, Brake inspection"))

        // Position 1 is the entry; position 0 is its header.
        list.performItemClick(null, 1, 0)
        val edit = follow(screen)
        assertEquals(listOf("Tyre rotation, Brake inspection", "180.0", "115000.0", "2950.0"),
            listOf(R.id.edtServType, R.id.edtServAmount, R.id.edtServOdo, R.id.edtEngineHrReadng).map { edit.findViewById<EditText>(it).text.toString() })
        edit.findViewById<EditText>(R.id.edtServAmount).setText("200")
        edit.findViewById<Button>(R.id.btnSubmit).performClick()
        val changed = listIn(follow(edit), R.id.lvServLogList)
        val stored = services().first { it["completedServiceId"].asString == "502" }
        assertEquals(200.0, stored["amount"].asDouble, 0.0)
        // Editing keeps the entry's original date.
        assertEquals(older.time, stored["date"].asLong)

        // Back on the unfiltered list, the positions are header, newer, header, older, so 3 is the
        // entry edited above.
        changed.performItemClick(null, 3, 0)
        val again = follow(changed.context as Activity)
        shadowOf(again).clickMenuItem(R.id.menu_delete)
        yes()
        waitFor { services().size == 1 }
        // One service left means one header plus one entry.
        assertEquals(2, listIn(follow(again), R.id.lvServLogList).adapter.count)
    }

    @Test
    fun enterOnAMonthHeaderOfTheLogOpensNothing() {
        val screen = backToList(1, R.id.toolbarServLogAdd)
        val list = listIn(screen, R.id.lvServLogList)
        waitFor { list.childCount > 0 }
        list.requestFocus()
        list.setSelection(0)
        // Enter on the selected header at position 0 must neither start a screen nor close the
        // list.
        list.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        list.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(screen.isFinishing)
    }
}
