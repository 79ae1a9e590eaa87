/*
 * Walks the log-in paths from SplashScreen, LoginUserName and LoginPassword through Launcher to
 * Dashboard, a refusal message or ExpiredPage. It also covers offline starts via NoInternetPage, a
 * stored log-in, and the language picker's restart. Screens are chained with follow and checked
 * with assertScreen, and the network is switched with setNetwork. The main looper is idled by hand
 * where a delay decides what gets started. The stored log-in lives in the default preferences and
 * the language in PREF_LANG.
 */
package com.map.avlview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.map.avlview.data.ConstantValues
import com.map.avlview.screens.Dashboard
import com.map.avlview.screens.ExpiredPage
import com.map.avlview.screens.Launcher
import com.map.avlview.screens.LoginPassword
import com.map.avlview.screens.LoginUserName
import com.map.avlview.screens.NoInternetPage
import com.map.avlview.screens.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class LoginTest : StubTest() {
    @Test
    fun logInFromUserNameToDashboardWithTheStubsCounts() {
        // A known user name moves on to the password screen.
        val password = follow(enterUserName("fleetowner"))
        assertScreen(LoginPassword::class.java, password)
        password.findViewById<EditText>(R.id.edtPassword).setText("secret1")
        password.findViewById<Button>(R.id.btnLogin).performClick()
        val launcher = follow(password)
        assertScreen(Launcher::class.java, launcher)
        val dashboard = follow(launcher)
        assertScreen(Dashboard::class.java, dashboard)
        // The counts fill in only after Dashboard's data arrives, so the wait for a non-empty
        // total comes before the five-way check.
        waitFor { text(dashboard, R.id.txtVehicles) != "" }
        // Truck One moves, Van Two idles, Car Three stopped, Bus Four has sent nothing for hours.
        assertEquals(listOf("4", "1", "1", "1", "1"), listOf(R.id.txtVehicles, R.id.txtMoving, R.id.txtStopped, R.id.txtIdling, R.id.txtDisconnected).map { text(dashboard, it) })
        val prefs = context.getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
        assertEquals("fleetowner~secret1", prefs.getString("userinfo", ""))
    }

    @Test
    fun unknownAndEmptyUserNamesAndAWrongPasswordEndInTheCodesMessages() {
        val screen = enterUserName("nobody")
        // An unknown name needs the server's reply, so its message is waited for. The empty name
        // below is refused at once and asserted without a wait.
        waitFor { text(screen, R.id.txtValidateuser) != "" }
        assertEquals(screen.getString(R.string.lang_invalid_username), text(screen, R.id.txtValidateuser))

        val empty = enterUserName("")
        assertEquals(empty.getString(R.string.lang_pls_input_username), text(empty, R.id.txtValidateuser))

        // Launcher started directly with the user name and password as extras. A wrong password
        // ends in a dialog, not in another screen.
        val launcher = launch(Launcher::class.java, Intent().putExtra("EXTRA_USER_NAME", "fleetowner").putExtra("EXTRA_PASSWORD", "wrong"))
        waitFor { latestDialog()?.isShowing == true }
        assertTrue(dialogText().contains(launcher.getString(R.string.lang_wrongpassword)))
    }

    @Test
    fun startOpensLogInWithNothingStoredNoInternetPageOfflineAndLogsInWithAStoredLogIn() {
        assertScreen(LoginUserName::class.java, follow(launch(SplashScreen::class.java)))

        setNetwork(false)
        val offline = follow(launch(SplashScreen::class.java))
        assertScreen(NoInternetPage::class.java, offline)
        // Refreshing while still offline and then idling a second must start nothing, so
        // NoInternetPage stays until the network returns.
        offline.findViewById<android.view.View>(R.id.llRefresh).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(null, shadowOf(offline).nextStartedActivity)
        setNetwork(true)
        offline.findViewById<android.view.View>(R.id.llRefresh).performClick()
        assertScreen(LoginUserName::class.java, follow(offline))

        // With a log-in and organisation stored, SplashScreen goes to Launcher instead of
        // LoginUserName.
        context.getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE).edit()
            .putString("userinfo", "fleetowner~secret1").putString("accorg", "ACME").commit()
        val launcher = follow(launch(SplashScreen::class.java))
        assertScreen(Launcher::class.java, launcher)
        assertScreen(Dashboard::class.java, follow(launcher))
    }

    /** A splash left and resumed within its delay opens the log-in once. */
    @Test
    fun aSplashLeftAndResumedWithinItsDelayOpensLogInOnce() {
        // The splash is paused and resumed before its delay runs out. Five seconds of main-looper
        // time then let every pending start run, and after follow nothing further may be queued,
        // so LoginUserName is started only once.
        val splash = org.robolectric.Robolectric.buildActivity(SplashScreen::class.java).setup().pause().resume().get()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        assertScreen(LoginUserName::class.java, follow(splash))
        assertEquals(null, shadowOf(splash).nextStartedActivity)
    }

    /** The picker stores the language and restarts the app in it: Arabic right to left; French texts, after log-in too. */
    @Test
    fun languagePickerStoresTheLanguageAndRestartsTheAppInIt() {
        // Item 1 of the picker is Arabic, as the stored code "ar" shows, and item 2 below is
        // French.
        val arabic = pickLanguage(launch(LoginUserName::class.java), 1)
        assertEquals("ar", context.getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE).getString("lang", ""))
        assertEquals(android.view.View.LAYOUT_DIRECTION_RTL, arabic.window.decorView.layoutDirection)
        assertEquals(listOf("العربية", "تسجيل الدخول"), listOf(text(arabic, R.id.txt_langCurrent), text(arabic, R.id.btnLogin)))

        val french = pickLanguage(arabic, 2)
        assertEquals(listOf("Français", "Connexion"), listOf(text(french, R.id.txt_langCurrent), text(french, R.id.btnLogin)))
        // The French texts appear after a full log-in too, on the Dashboard it reaches.
        assertTrue(texts(logIn("fleetowner", "secret1").window.decorView).containsAll(listOf("Véhicules", "Alertes")))
    }

    /** Picks a language on LoginUserName; returns the screen that the restart through SplashScreen opens. */
    private fun pickLanguage(screen: Activity, item: Int): Activity {
        screen.findViewById<android.view.View>(R.id.layout_language).performClick()
        // The picker is the latest framework AlertDialog, and clickOnItem chooses its row by
        // index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        // The pick must restart through SplashScreen rather than open the next screen directly, so
        // there are two steps: one to the splash, one to the screen it opens.
        val splash = follow(screen)
        assertScreen(SplashScreen::class.java, splash)
        return follow(splash)
    }

    /** A stored log-in started offline logs in through Launcher once the network is back; an account held on ExpiredPage stays held. */
    @Test
    fun aStoredLogInStartedOfflineLogsInOnRefreshAndAHeldAccountStaysHeld() {
        context.getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE).edit()
            .putString("userinfo", "fleetowner~secret1").putString("accorg", "ACME").commit()
        // Two steps: NoInternetPage's refresh goes to Launcher with the stored log-in, and
        // Launcher goes on to Dashboard.
        val dashboard = follow(follow(refreshedOnline()))
        assertScreen(Dashboard::class.java, dashboard)
        waitFor { text(dashboard, R.id.txtVehicles) == "4" }

        // logIn stores the lapsed account's log-in in place of fleetowner's. The next offline
        // start therefore logs in as lapsed, and Launcher sends it back to ExpiredPage.
        assertScreen(ExpiredPage::class.java, logIn("lapsed", "secret2"))
        assertScreen(ExpiredPage::class.java, follow(follow(refreshedOnline())))
    }

    /** Starts the app offline, brings the network back and taps refresh; returns the screen NoInternetPage opens. */
    private fun refreshedOnline(): Activity {
        // The network is off at launch so that SplashScreen routes to NoInternetPage. It is back
        // on before the tap so that the refresh can proceed.
        setNetwork(false)
        val offline = follow(launch(SplashScreen::class.java))
        assertScreen(NoInternetPage::class.java, offline)
        setNetwork(true)
        offline.findViewById<android.view.View>(R.id.llRefresh).performClick()
        return follow(offline)
    }
}
