/*
 * Checks where Launcher sends a log-in. A log-in call that gets no reply lands on
 * ConnectionLostPage. That page's refresh opens NoInternetPage while offline, and once the network
 * and server are back it goes through Launcher, marked with EXTRA_CONN_LOST, on to Dashboard. An
 * account without vehicles lands on NoVehiclePage, whose OK empties the stored log-in and the
 * token. Both tests read the default preferences through prefs.
 */
package com.map.avlview

import android.content.Context
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.screens.ConnectionLostPage
import com.map.avlview.screens.Dashboard
import com.map.avlview.screens.Launcher
import com.map.avlview.screens.LoginUserName
import com.map.avlview.screens.NoInternetPage
import com.map.avlview.screens.NoVehiclePage
import com.map.avlview.services.APIService
import org.junit.Assert.assertEquals
import org.junit.Test

class LauncherRoutesTest : StubTest() {
    /**
     * A getter, so every use looks the preferences up again from the current context instead of
     * holding one instance from construction.
     */
    private val prefs get() = context.getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)

    @Test
    fun aLogInCallWithoutReplyOpensConnectionLostWhoseRetryGoesOnThroughLauncher() {
        // The stored log-in is the user name and password joined by "~", the same form the second
        // test shows logIn writing. With it stored, Launcher logs in without the log-in screens.
        prefs.edit().putString("userinfo", "fleetowner~secret1").putString("accorg", "ACME").commit()
        // A loopback address on port 1, where the test expects nothing to answer, so Launcher's
        // log-in call gets no reply.
        APIService.baseUrl = "http://127.0.0.1:1/"
        val lost = follow(launch(Launcher::class.java))
        assertScreen(ConnectionLostPage::class.java, lost)

        setNetwork(false)
        lost.findViewById<android.view.View>(R.id.txtRefresh).performClick()
        assertScreen(NoInternetPage::class.java, follow(lost))

        setNetwork(true)
        APIService.baseUrl = server.url
        // A new ConnectionLostPage is launched because the first one has already moved on to
        // NoInternetPage.
        val retry = launch(ConnectionLostPage::class.java)
        retry.findViewById<android.view.View>(R.id.txtRefresh).performClick()
        val launcher = follow(retry)
        assertEquals("Y", launcher.intent.getStringExtra("EXTRA_CONN_LOST"))
        assertScreen(Dashboard::class.java, follow(launcher))
    }

    @Test
    fun anAccountWithoutVehiclesGetsNoVehiclePageWhoseOkLogsOut() {
        val noVehicle = logIn("newowner", "secret2")
        assertScreen(NoVehiclePage::class.java, noVehicle)
        assertEquals("newowner~secret2", prefs.getString("userinfo", ""))

        noVehicle.findViewById<android.view.View>(R.id.btnOK).performClick()
        assertScreen(LoginUserName::class.java, follow(noVehicle))
        assertEquals("", prefs.getString("userinfo", ""))
        assertEquals("", SharedUtilityFunctions.pvtToken)
    }
}
