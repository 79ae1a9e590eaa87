/*
 * Robolectric tests drive the navigation drawer of the alerts vehicle list and check where each
 * entry leads and what it changes. Each test starts from alertsHome, takes an entry through the
 * menu or the drawer helper, and answers any dialog through ShadowAlertDialog. It then follows the
 * started intents screen by screen, checking the stub server's store, the shared static fields of
 * SharedUtilityFunctions and the preference files. Several steps change that shared state partway
 * through a test, such as the privilege list or the kept country list, so the later assertions
 * depend on the order of steps inside each test.
 */
package com.map.avlview

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.MenuTypes
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.MyPlans
import com.map.avlview.screens.AboutUs
import com.map.avlview.screens.AlertsVehiclelist
import com.map.avlview.screens.AvlviewFirebaseMessagingService
import com.map.avlview.screens.CountrySwitcher
import com.map.avlview.screens.Dashboard
import com.map.avlview.screens.FeedBack
import com.map.avlview.screens.HelpScreen
import com.map.avlview.screens.Launcher
import com.map.avlview.screens.LoginUserName
import com.map.avlview.screens.OrganizationPage
import com.map.avlview.screens.SplashScreen
import com.map.avlview.screens.VehicleList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class DrawerTest : AlertsSteps() {
    /**
     * A getter, so each use looks the default preferences file up again through the context
     * instead of holding one fetched at construction.
     */
    private val prefs get() = context.getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)

    /**
     * Pops the next intent the alerts screen started off Robolectric's queue, so each call
     * consumes one start. The result is declared non-null, so it throws when nothing was started;
     * where no start is expected, the queue is read directly instead.
     */
    private fun started(home: AlertsVehiclelist): Intent = shadowOf(home).nextStartedActivity

    /** Job 2: each entry opens its screen; the service choices need their privileges. */
    @Test
    fun drawerEntriesLeadWhereTheCodeSendsThemAsThePrivilegesAllow() {
        val home = alertsHome()
        // The first header view of the drawer carries the account label, read here as plain text.
        assertEquals("Fleet", home.navigationView.getHeaderView(0).findViewById<TextView>(R.id.txtNaveHeader).text.toString())
        val menu = home.navigationView.menu
        // fleetowner holds every privilege, two organisations and subscriptions in two countries.
        assertTrue((0 until menu.size()).all { menu.getItem(it).isVisible })
        // Pairs each menu id with the screen class it must start. performIdentifierAction runs the
        // item's handler as a tap would, and the popped intent must name that class.
        for ((id, screen) in listOf(R.id.nav_vehicleInfo to VehicleList::class.java, R.id.nav_alerts to AlertsVehiclelist::class.java,
                R.id.nav_feedback to FeedBack::class.java, R.id.nav_help to HelpScreen::class.java, R.id.nav_about to AboutUs::class.java,
                R.id.nav_accountSwitch to OrganizationPage::class.java, R.id.nav_countrySwitch to CountrySwitcher::class.java)) {
            menu.performIdentifierAction(id, 0)
            assertEquals(screen.name, started(home).component!!.className)
        }
        // With no vehicle chosen, each service choice picks one in VehicleList first.
        val choices = (0..3).map {
            // The dialog is opened again on every pass because choosing an item closes it. Pass 0
            // taps the first item, and pass 3 taps the last.
            menu.performIdentifierAction(R.id.nav_serv_maint, 0)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(it)
            // The start goes to VehicleList, and the chosen service travels as the EXTRA_ORIGIN
            // string.
            started(home).getStringExtra("EXTRA_ORIGIN")
        }
        // The order matters: the item at index 0 must give FUEL_ADD and the item at index 3 must
        // give RENEWAL_REMINDER.
        assertEquals(listOf("FUEL_ADD", "SERVICE_ADD", "SERVICE_REMINDER", "RENEWAL_REMINDER"), choices)

        // Without the fuel-log privilege "Add refuel" says so; without service and maintenance the entry is gone.
        SharedUtilityFunctions.gAssignedPrivileges.removeAll { it.keyId == MenuTypes.sFuelLog.toLong() }
        menu.performIdentifierAction(R.id.nav_serv_maint, 0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // Nothing may be started: the refusal only shows a dialog.
        assertNull(shadowOf(home).nextStartedActivity)
        assertTrue(dialogText().contains(context.getString(R.string.lang_hasprivilage)))
        SharedUtilityFunctions.gAssignedPrivileges.removeAll { it.keyId == MenuTypes.mServiceMaintanance.toLong() }
        // The check goes through a newly launched AlertsVehiclelist, whose menu is built after the
        // removal, rather than the screen already open.
        assertFalse(launch(AlertsVehiclelist::class.java).navigationView.menu.findItem(R.id.nav_serv_maint).isVisible)
    }

    /** Job 2: the language entry stores the language and restarts the app in it. */
    @Test
    fun languageEntryStoresTheLanguageAndRestartsTheApp() {
        val home = alertsHome()
        home.navigationView.menu.performIdentifierAction(R.id.nav_language, 0)
        // Item 2 of the language dialog is the one whose stored codes the assertion below expects
        // to be fr and FR.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        val splash = follow(home)
        assertScreen(SplashScreen::class.java, splash)
        // The restart goes through SplashScreen, with LANG_CHANGED set to "Y".
        assertEquals("Y", splash.intent.getStringExtra("LANG_CHANGED"))
        val lang = context.getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)
        assertEquals(listOf("fr", "FR"), listOf(lang.getString("lang", ""), lang.getString("countrycode", "")))
        // Two hops after the splash screen reach Dashboard; the screen in between is not checked.
        val dashboard = follow(follow(splash))
        assertScreen(Dashboard::class.java, dashboard)
        // Finding French labels on Dashboard shows that the stored language took effect after the
        // restart.
        assertTrue(texts(dashboard.window.decorView).containsAll(listOf("Véhicules", "Alertes")))
    }

    /** Job 2: log-out removes the push key on the server and the session; the next start asks for a log-in. */
    @Test
    fun logOutRemovesThePushKeyAndTheSessionAndTheNextStartAsksForALogIn() {
        // A messaging service is created and handed a new token before the log-in, so that the
        // log-in inside alertsHome can carry it to the server account.
        Robolectric.setupService(AvlviewFirebaseMessagingService::class.java).onNewToken("push-key-1")
        val home = alertsHome()
        val account = server.findUser("fleetowner")!!
        assertEquals("push-key-1", account["pushKey"].asString)
        // Log-out goes straight to the user-name log-in screen.
        assertScreen(LoginUserName::class.java, drawer(home, R.id.nav_logout))
        assertNull(account["pushKey"])
        // The private token ends up as an empty string, not null, while the stored userinfo entry
        // is removed.
        assertEquals(listOf("", null), listOf(SharedUtilityFunctions.pvtToken, prefs.getString("userinfo", null)))
        // A fresh launch from SplashScreen finds no session and asks for a log-in again.
        assertScreen(LoginUserName::class.java, follow(launch(SplashScreen::class.java)))
    }

    /** Job 3: OrganizationPage lists the user's organisations and logs in to the one picked. */
    @Test
    fun switchAccountLogsInToThePickedOrganisation() {
        val orgs = drawer(alertsHome(), R.id.nav_accountSwitch)
        val list = orgs.findViewById<ListView>(R.id.lstOrg)
        // There is one list of texts per row, in the order of the user's organisations.
        assertEquals(listOf(listOf("Acme Haulage"), listOf("Acme North")), rows(list))
        // Picks the second organisation.
        clickRow(list, 1)
        val launcher = follow(orgs)
        assertScreen(Launcher::class.java, launcher)
        assertScreen(Dashboard::class.java, follow(launcher))
        // The accorg preference keeps the picked organisation's code, and the user from the new
        // log-in carries its name.
        assertEquals(listOf("ACMEN", "Acme North"), listOf(prefs.getString("accorg", ""), SharedUtilityFunctions.currentUser!!.orgName))
    }

    /** Job 4: CountrySwitcher lists the subscription countries and switches the user's country. */
    @Test
    fun switchCountryListsTheSubscriptionCountriesAndSwitches() {
        val switcher = drawer(alertsHome(), R.id.nav_countrySwitch)
        val list = switcher.findViewById<ListView>(R.id.lvSubCntry)
        assertEquals(listOf(listOf("United Kingdom"), listOf("France")), rows(list))
        // The first row comes preselected as the current subscription country.
        assertEquals(true, (list.adapter.getItem(0) as MyPlans).selected)
        clickRow(list, 1)
        // Done applies the picked row; the app then logs in again through Launcher.
        switcher.findViewById<Button>(R.id.btnDone).performClick()
        val launcher = follow(switcher)
        assertScreen(Launcher::class.java, launcher)
        assertScreen(Dashboard::class.java, follow(launcher))
        // The log-in now reports the French subscription's country and its Lite plan.
        assertEquals(listOf("FR", "Lite"), listOf(SharedUtilityFunctions.currentUser!!.countryCode, SharedUtilityFunctions.pname))
    }

    /** Job 4: with no country list kept from the log-in, CountrySwitcher fetches and lists it. */
    @Test
    fun switchCountryListsTheCountriesItFetchesItself() {
        val home = alertsHome()
        // Clearing the kept list after the log-in forces the screen to fetch the countries itself;
        // the rows and the selection must still match those from the log-in.
        SharedUtilityFunctions.gsubCountryList = null
        val list = drawer(home, R.id.nav_countrySwitch).findViewById<ListView>(R.id.lvSubCntry)
        assertEquals(listOf(listOf("United Kingdom"), listOf("France")), rows(list))
        assertEquals(true, (list.adapter.getItem(0) as MyPlans).selected)
    }

    /** Job 5: FeedBack refuses empty text and sends the rest, which the server stores. */
    @Test
    fun feedbackRefusesEmptyTextAndSendsTheRest() {
        val feedback = drawer(alertsHome(), R.id.nav_feedback)
        // The first submit has empty text and must only show the tooltip message.
        feedback.findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(dialogText().contains(context.getString(R.string.lang_feedbacktooltip)))
        feedback.findViewById<EditText>(R.id.txtFeedback).setText("Alerts arrive late")
        feedback.findViewById<View>(R.id.btnSubmit).performClick()
        // The send is asynchronous, so the test polls until the success dialog shows.
        waitFor { latestDialog()?.isShowing == true && dialogText().contains(context.getString(R.string.lang_feedbackemail_msg)) }
        // single() fails unless exactly one feedback was stored, which also shows the empty submit
        // stored nothing.
        val stored = server.store["feedback"].asJsonArray.single().asJsonObject
        assertEquals(listOf("fleetowner", "Alerts arrive late"), listOf(stored["user"].asString, stored["feedback"].asString))
    }

    /** Job 6: HelpScreen pages through its eight slides to Dashboard; AboutUs opens its links. */
    @Test
    fun helpPagesThroughItsSlidesAndAboutOpensItsLinks() {
        val help = drawer(alertsHome(), R.id.nav_help)
        val pager = help.findViewById<ViewPager>(R.id.viewpager)
        assertEquals(8, pager.adapter!!.count)
        // With smoothScroll false each page change applies at once; pages 1 to 6 must start
        // nothing.
        for (page in 1..6) pager.setCurrentItem(page, false)
        assertNull(shadowOf(help).nextStartedActivity)
        // Reaching page 7, the last of the eight, starts Dashboard.
        pager.setCurrentItem(7, false)
        val dashboard = follow(help)
        assertScreen(Dashboard::class.java, dashboard)

        dashboard.findViewById<View>(R.id.btnAlerts).performClick()
        // Dashboard's alerts button leads back to AlertsVehiclelist; the cast is needed because
        // drawer takes that type.
        val about = drawer(follow(dashboard) as AlertsVehiclelist, R.id.nav_about)
        // Each of the four image buttons starts one intent. Its action and data are joined into a
        // single string, so one list comparison checks both.
        val links = listOf(R.id.imgFaceBook, R.id.imgTwitter, R.id.imgGooglePlus, R.id.imgLinkedin).map {
            about.findViewById<View>(it).performClick()
            shadowOf(about).nextStartedActivity.let { i -> i.action + " " + i.dataString }
        }
        assertEquals(listOf("https://m.facebook.com/examplecompany", "https://mobile.twitter.com/examplecompany",
            "http://google.com/+examplecompany", "http://www.linkedin.com/company/examplecompany?trk=cws-btn-overview-0-0")
            .map { Intent.ACTION_VIEW + " " + it }, links)
    }
}
