/*
 * Holds the subscription checks made at log-in. SubscriptionSteps resets the static payment state
 * and the Stripe flag before each test and supplies click, typing, toolbar, dialog and list-row
 * helpers. SubscriptionTest logs in with two stub accounts and checks which page ExpiredPage shows
 * and where its back arrow leads. JUnit runs the base class's @Before first, so the stub server is
 * already up when resetRenewal runs.
 */
package com.map.avlview

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.data.mypayments
import com.map.avlview.screens.Dashboard
import com.map.avlview.screens.ExpiredPage
import com.map.avlview.screens.Launcher
import com.map.avlview.stub.StubServer
import com.stripe.android.Stripe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.Date

/** The steps through the subscription screens that SubscriptionTest and RenewalTest share. */
abstract class SubscriptionSteps : StubTest() {

    @Before
    fun resetRenewal() {
        // Payment state lives in statics, so values left by an earlier test would carry over
        // without this reset.
        mypayments.clear()
        mypayments.renewIndex = -1
        mypayments.discountbyCoupon = 0.0
        Stripe.answersPaid = false
    }

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    fun type(activity: Activity, id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    /** The back arrow of a screen's toolbar. */
    fun toolbarBack(activity: Activity, id: Int) {
        val toolbar = activity.findViewById<Toolbar>(id)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
    }

    /**
     * Handles both AlertDialog kinds; any other dialog type fails the cast.
     */
    fun clickDialog(which: Int = DialogInterface.BUTTON_POSITIVE) = when (val d = latestDialog()) {
        is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
        else -> (d as android.app.AlertDialog).getButton(which).performClick()
    }

    /**
     * Waits up to waitFor's default of 10 seconds.
     */
    fun waitForDialog(text: String) = waitFor { latestDialog()?.isShowing == true && dialogText().contains(text) }

    /** The texts of a list's row as its adapter draws it. */
    fun row(list: ListView, position: Int): List<String> = texts(list.adapter.getView(position, null, list))
}

/** Job 1: the subscription check at log-in. */
class SubscriptionTest : SubscriptionSteps() {

    @Test
    fun anAllExpiredAccountLandsOnExpiredPageAndRemindLaterBringsItBack() {
        val page = logIn("lapsed", "secret2")
        assertScreen(ExpiredPage::class.java, page)
        val shown = texts(page.window.decorView)
        assertTrue(shown.contains(page.getString(R.string.lang_sub_yursub)))
        // The lapsed account's subscription is expected to have ended five days before the server
        // started, written in the app's own date format.
        val ended = SharedUtilityFunctions.dateFomat_Hyphon.format(Date(server.startedAt - 5 * StubServer.DAY))
        assertTrue(row(page.findViewById(R.id.lvExpired), 0).contains(page.getString(R.string.lang_sub_txt_expiredon) + " " + ended))

        toolbarBack(page, R.id.toolbarExpired)
        // The back arrow starts Launcher with REMIND_LATER set to Y; Launcher then opens
        // ExpiredPage again.
        val launcher = follow(page)
        assertScreen(Launcher::class.java, launcher)
        assertEquals("Y", launcher.intent.getStringExtra("REMIND_LATER"))
        assertScreen(ExpiredPage::class.java, follow(launcher))
    }

    @Test
    fun anAccountExpiringSoonIsToldSoAndGoesOnToDashboardWhenRemindedLater() {
        val page = logIn("expiring", "secret3")
        assertScreen(ExpiredPage::class.java, page)
        assertEquals(page.getString(R.string.lang_sub_yurexpiring), page.findViewById<TextView>(R.id.txtsub_yurexpiring).text.toString())
        assertEquals(View.GONE, page.findViewById<View>(R.id.ll_expired).visibility)

        toolbarBack(page, R.id.toolbarExpired)
        // Two follows are needed: ExpiredPage starts Launcher, which then starts Dashboard.
        assertScreen(Dashboard::class.java, follow(follow(page)))
    }
}
