/*
 * Drives the renewal reminder screens against the test server: the list opened by openServMaint(3)
 * shows one row per renewal type, and a search narrows it. A picked row opens the add form, and
 * both saving that form and deleting a reminder lead back to the list. Dates come from day as
 * midnight today plus an offset, so the expected "days left" text and the stored millis match what
 * the date pickers set.
 */
package com.map.avlview

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.Switch
import com.map.avlview.screens.RenewalReminderAdd
import com.map.avlview.screens.RenewalReminderList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RenewalReminderTest : StubTest() {
    /**
     * Midnight today moved by days, e.g. day(10) is ten days ahead at 00:00:00.000. Zeroing the
     * clock first lets timeInMillis be compared directly with the stored validFrom and validTo.
     */
    private fun day(days: Int): Calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(Calendar.DAY_OF_YEAR, days)
    }

    /** Picks a date in the date field's picker. */
    private fun pick(screen: Activity, id: Int, date: Calendar) {
        field(screen, id).performClick()
        // Clicking the field must open a DatePickerDialog; otherwise the cast fails the test.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DAY_OF_MONTH])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs whatever the positive button posted, so the field holds the
        // date before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachRenewalTypeIsListedWithItsReminderSearchNarrowsAndAReminderIsSetAndDeleted() {
        val screen = openServMaint(3)
        assertScreen(RenewalReminderList::class.java, screen)
        val hyphen = SimpleDateFormat("dd-MMM-yyyy", Locale.US)
        // Insurance already has a reminder 65 days out; the other two types have none yet.
        assertEquals(listOf("Insurance | valid to ${hyphen.format(day(65).time)}, 65 days left", "Road tax | Add a reminder", "MOT test | Add a reminder"), rows(listIn(screen, R.id.lvRenewal)))
        search(screen, R.id.toolbarRenwlRemindrList, "road")
        assertEquals(listOf("Road tax | Add a reminder"), rows(listIn(screen, R.id.lvRenewal)))

        // Position 0 of the filtered list is Road tax, the only row the search left.
        listIn(screen, R.id.lvRenewal).performItemClick(null, 0, 0)
        val add = follow(screen)
        assertScreen(RenewalReminderAdd::class.java, add)
        pick(add, R.id.txtrenrem_valid_f, day(-355))
        pick(add, R.id.txt_renrem_valid, day(10))
        field(add, R.id.txt_renrem_cost).setText("120")
        field(add, R.id.txt_renrem_reminder).setText("30")
        add.findViewById<Switch>(R.id.schSms).isChecked = true
        add.findViewById<Button>(R.id.btnSubmit).performClick()
        val listed = follow(add)
        // Back on the list, the search is gone and Road tax sits at index 1, flagged Due soon with
        // the 10 days picked as valid-to.
        assertEquals("Road tax | Due soon | valid to ${hyphen.format(day(10).time)}, 10 days left", rows(listIn(listed, R.id.lvRenewal))[1])
        // The saved renewal is found by serviceId 22 in vehicle 1's stored renewals: dates as
        // midnight millis, cost as a decimal, switches as Y or N.
        val stored = server.store["servMaint"].asJsonObject["1"].asJsonObject["renewals"].asJsonArray.map { it.asJsonObject }.first { it["serviceId"].asString == "22" }
        assertEquals(listOf(day(-355).timeInMillis.toString(), day(10).timeInMillis.toString(), "120.0", "30", "Y", "N"),
            listOf("validFrom", "validTo", "cost", "remindDays", "sms", "email").map { stored[it].asString })

        // Row 0 is Insurance; deleting its reminder returns it to the Add a reminder state.
        listIn(listed, R.id.lvRenewal).performItemClick(null, 0, 0)
        val insurance = follow(listed)
        shadowOf(insurance).clickMenuItem(R.id.menu_delete)
        yes()
        assertEquals("Insurance | Add a reminder", rows(listIn(follow(insurance), R.id.lvRenewal))[0])
    }
}
