/*
 * Checks the bottom bars that link the service and maintenance screens, and how privileges gate
 * them. The first test starts from the renewal list and collects the intent each bar starts. It
 * then starts those screens for real and taps their own bars in turn. The privilege tests edit
 * fleetowner's assignedPrivileges in the server store before any screen opens. They then expect
 * the gated bar to show the lang_hasprivilage message, start nothing and leave the screen open.
 */
package com.map.avlview

import android.app.Activity
import android.content.Intent
import android.view.View
import com.map.avlview.screens.ServiceLogList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ServMaintNavTest : StubTest() {
    /** Taps each bar of the screen's bottom bar and returns the screens they start. */
    private fun bars(screen: Activity, vararg ids: Int): List<Intent> = ids.map {
        screen.findViewById<View>(it).performClick()
        shadowOf(screen).nextStartedActivity
    }

    /**
     * Builds the activity class named in the intent's component with that intent, and takes it
     * through setup so its bars are bound.
     */
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

    /**
     * Simple class names, e.g. com.map.avlview.screens.ServiceLogList becomes ServiceLogList.
     */
    private fun names(intents: List<Intent>) = intents.map { it.component!!.className.substringAfterLast('.') }

    @Test
    fun eachListsBottomBarLeadsToTheOtherListsAndTheFuelLog() {
        val renewal = openServMaint(3)
        val fromRenewal = bars(renewal, R.id.lladdRefuel, R.id.llservlog, R.id.llservRemndr)
        assertEquals(listOf("FuelLogList", "ServiceLogList", "ServiceReminderList"), names(fromRenewal))
        val fuel = start(fromRenewal[0])
        val serviceLog = start(fromRenewal[1])
        val reminders = start(fromRenewal[2])
        // Each list lacks a bar to itself; the fuel and service log bars open add forms, while the
        // reminder bars open lists.
        assertEquals(listOf("ServiceLogAdd", "ServiceReminderList", "RenewalReminderList"),
            names(bars(fuel, R.id.layoutServLog, R.id.layoutServRemndr, R.id.layoutRenwlRemndr)))
        assertEquals(listOf("FuelLogAdd", "ServiceReminderList", "RenewalReminderList"),
            names(bars(serviceLog, R.id.layoutAddRefuel, R.id.layoutServRemndr, R.id.layoutRenwlRemndr)))
        assertEquals(listOf("FuelLogAdd", "ServiceLogAdd", "RenewalReminderList"),
            names(bars(reminders, R.id.llAddRefl, R.id.llServLog, R.id.llRenRemdr)))
    }

    @Test
    fun withoutTheRemindersPrivilegeTheReminderBarsShowTheCodesMessageInsteadOfTheirLists() {
        val privileges = server.findUser("fleetowner")!!["assignedPrivileges"].asJsonArray
        // The privilege is removed before backToList opens any screen, so the screens read the
        // reduced set.
        privileges.remove(privileges.first { it.asJsonObject["keyId"].asInt == 367 })
        val serviceLog = backToList(1, R.id.toolbarServLogAdd)
        assertScreen(ServiceLogList::class.java, serviceLog)
        for (bar in listOf(R.id.layoutServRemndr, R.id.layoutRenwlRemndr)) {
            serviceLog.findViewById<View>(bar).performClick()
            assertTrue(dialogText().contains(serviceLog.getString(R.string.lang_hasprivilage)))
            assertNull(shadowOf(serviceLog).nextStartedActivity)
        }
        // Neither refused tap closes the screen, and the fuel bar still starts its form.
        assertFalse(serviceLog.isFinishing)
        assertEquals(listOf("FuelLogAdd"), names(bars(serviceLog, R.id.layoutAddRefuel)))
    }

    @Test
    fun withoutTheFuelLogPrivilegeTheRenewalListsFuelBarShowsTheCodesMessageAndStays() {
        val privileges = server.findUser("fleetowner")!!["assignedPrivileges"].asJsonArray
        // Same pattern with keyId 370, checked on the renewal list's fuel bar.
        privileges.remove(privileges.first { it.asJsonObject["keyId"].asInt == 370 })
        val renewal = openServMaint(3)
        renewal.findViewById<View>(R.id.lladdRefuel).performClick()
        assertTrue(dialogText().contains(renewal.getString(R.string.lang_hasprivilage)))
        assertNull(shadowOf(renewal).nextStartedActivity)
        assertFalse(renewal.isFinishing)
    }

    @Test
    fun aPrivilegeWhoseKeyOnlyContainsTheRemindersIdDoesNotGrantThem() {
        val privileges = server.findUser("fleetowner")!!["assignedPrivileges"].asJsonArray
        // 1367 contains the digits 367 but is a different key, and the bar must still refuse, so
        // matching keys by substring would fail here.
        privileges.first { it.asJsonObject["keyId"].asInt == 367 }.asJsonObject.addProperty("keyId", 1367)
        val serviceLog = backToList(1, R.id.toolbarServLogAdd)
        serviceLog.findViewById<View>(R.id.layoutServRemndr).performClick()
        assertTrue(dialogText().contains(serviceLog.getString(R.string.lang_hasprivilage)))
    }
}
