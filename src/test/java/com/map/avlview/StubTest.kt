/*
 * Gives each Robolectric test a fresh StubServer built from the stub.data property's file and
 * points both APIService base URLs at it before any screen is launched. It also resets the shared
 * language statics and the JVM locale. The helpers drive the app as a host would: waitFor advances
 * the paused main looper in small steps until a condition holds. launch and follow build
 * activities from the intents the app starts, and texts, text and dialogText read what is on
 * screen. The server is started in @Before and stopped in @After, so every launch must happen
 * inside a test.
 */
package com.map.avlview

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.screens.LoginUserName
import com.map.avlview.services.APIService
import com.map.avlview.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration
import java.util.Locale

/**
 * Runs each test against a fresh stub server, with APIService pointed at it, and follows the
 * screens as the app starts them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StubTest {
    companion object {
        /**
         * Read once, when the companion is first initialised, so it holds the locale from before
         * any screen changed it; each test restores it.
         */
        val START_LOCALE: Locale = Locale.getDefault()
    }

    /**
     * Set by startServer before every test and stopped by stopServer after it.
     */
    lateinit var server: StubServer

    @Before
    fun startServer() {
        // The stub.data system property picks another data file; without it the default path is
        // read relative to the working directory.
        server = StubServer(System.getProperty("stub.data") ?: "stubs/server/data.json").start()
        APIService.baseUrl = server.url
        APIService.googleBaseUrl = server.url
        // clear() runs before the language is set, so it cannot undo the two values that follow.
        SharedUtilityFunctions.clear()
        // The chosen language stays in these statics and the JVM's default locale, which the
        // screens set from it: each test starts from the declared defaults.
        SharedUtilityFunctions.lang = "en"
        SharedUtilityFunctions.langCountryCode = "GB"
        Locale.setDefault(START_LOCALE)
    }

    @After
    fun stopServer() = server.stop()

    /** Lets the main looper run, with its clock, until the condition holds. */
    fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
        // The deadline is wall-clock time, not looper time.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            // The condition is tested before the deadline, so a condition that already holds
            // returns without idling the looper at all.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            // Each pass moves the looper's clock 100 ms and runs what falls due, so posted delays
            // and timers elapse. The 20 ms sleep lets background threads, such as calls to the
            // stub, post their results. At most about 500 passes fit in 10 seconds, so up to
            // roughly 50 seconds of looper time can pass in one wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * setClass changes the caller's intent in place. setup() takes the activity through create,
     * start and resume until it is visible.
     */
    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get()

    /** Waits until the activity starts another one, then starts it as the system would. */
    fun follow(activity: Activity, seconds: Long = 10): Activity = controlled(activity, seconds).get()

    /** As follow, but hands back the started activity's controller, to take it on to its destroy. */
    fun controlled(activity: Activity, seconds: Long = 10): ActivityController<out Activity> {
        // Kept outside the lambda so the intent the condition saw is still there once waitFor
        // returns.
        var next: Intent? = null
        // nextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one start; a second follow on the same activity waits for the start after it.
        waitFor(seconds) { next = shadowOf(activity).nextStartedActivity; next != null }
        // The started intent must name its component; an implicit intent fails here with a
        // NullPointerException.
        val type = Class.forName(next!!.component!!.className).asSubclass(Activity::class.java)
        // The activity is built from the app's own intent, so its extras reach the new screen.
        return Robolectric.buildActivity(type, next).setup()
    }

    /**
     * Does not wait: the screen comes back as soon as the click has been made, and a caller
     * follows it for the next screen.
     */
    fun enterUserName(name: String): LoginUserName {
        val screen = launch(LoginUserName::class.java)
        screen.findViewById<EditText>(R.id.edtUsername).setText(name)
        screen.findViewById<Button>(R.id.btnLogin).performClick()
        return screen
    }

    /** Logs in from LoginUserName through LoginPassword and Launcher; returns the screen Launcher opens. */
    fun logIn(name: String, password: String): Activity {
        val screen = follow(enterUserName(name))
        screen.findViewById<EditText>(R.id.edtPassword).setText(password)
        screen.findViewById<Button>(R.id.btnLogin).performClick()
        return follow(follow(screen))
    }

    fun setNetwork(connected: Boolean) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A connected Wi-Fi network when connected is true; otherwise there is no active network
        // at all.
        shadowOf(cm).setActiveNetworkInfo(if (connected) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
    }

    /** The texts of the visible TextViews (buttons and fields included). */
    fun texts(root: View): List<String> = when {
        // An INVISIBLE or GONE view hides its whole subtree, so the recursion stops here.
        root.visibility != View.VISIBLE -> emptyList()
        // Buttons and EditTexts are TextViews, so their texts count too; empty texts are dropped.
        root is TextView -> listOf(root.text.toString()).filter { it.isNotEmpty() }
        // Depth-first in child order, so texts come back in layout order.
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /**
     * The last dialog created, whether it is still showing or not.
     */
    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /**
     * Fails with a NullPointerException when no dialog has been created.
     */
    fun dialogText(): String = texts(latestDialog()!!.window!!.decorView).joinToString(" | ")

    /**
     * Compares class names, so a subclass of the expected screen does not pass.
     */
    fun assertScreen(type: Class<*>, activity: Activity) = assertEquals(type.name, activity.javaClass.name)
}
