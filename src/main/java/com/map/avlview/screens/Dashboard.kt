/*
 * Shows five fleet counts that VehicleService delivers. If there is no current user, or the stored
 * subscription check is not "Y", it first sends the user back to Launcher. Each count, and the
 * alerts button, writes a filter into SharedUtilityFunctions.veh_filtertype before opening the
 * next screen, so the filter travels through shared state rather than the intent. Each delivered
 * summary is also kept in SharedUtilityFunctions.dashBoardView.
 */
package com.map.avlview.screens

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.viewModel.VehicleService
import java.util.Locale

/**
 * Home screen after log-in: the fleet summary (vehicles, moving, stopped, idling, disconnected).
 */
class Dashboard : AppCompatActivity() {
    private val viewModel: VehicleService by viewModels()
    lateinit var txtVehicles: TextView
    lateinit var txtMoving: TextView
    lateinit var txtStopped: TextView
    lateinit var txtIdling: TextView
    lateinit var txtDisconnected: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An EXIT extra closes the screen before any session check or layout work runs.
        if (intent.getBooleanExtra("EXIT", false)) {
            finish()
            return
        }
        // Reached without a log-in of this run (NoInternetPage sends a stored log-in here), or while the
        // stored subscription check has not passed: Launcher logs in again and runs the check.
        if (SharedUtilityFunctions.currentUser == null ||
            getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE).getString("sub_check_success", "") != "Y") {
            // finish comes first so this screen leaves the back stack. The return keeps onCreate
            // from building the layout or calling getDashBoard for a session that is not ready.
            finish()
            startActivity(Intent(this, Launcher::class.java))
            return
        }
        SharedUtilityFunctions.setLayOutDirection(this)
        setContentView(R.layout.activity_dashboard)
        txtVehicles = findViewById(R.id.txtVehicles)
        txtMoving = findViewById(R.id.txtMoving)
        txtStopped = findViewById(R.id.txtStopped)
        txtIdling = findViewById(R.id.txtIdling)
        txtDisconnected = findViewById(R.id.txtDisconnected)
        // A count opens the fleet with that status as its filter.
        for ((view, filter) in listOf(txtVehicles to "All", txtMoving to "green", txtStopped to "red", txtIdling to "blue", txtDisconnected to "grey")) {
            view.setOnClickListener { openScreen(VehicleList::class.java, filter) }
        }
        // The alerts button reuses whatever filter was set last. After tapping Moving, for
        // example, it passes "green"; openScreen then writes that same value back.
        findViewById<Button>(R.id.btnAlerts).setOnClickListener { openScreen(AlertsVehiclelist::class.java, SharedUtilityFunctions.veh_filtertype) }
        viewModel.dashBoardView.observe(this, Observer { dashBoard ->
            dashBoard?.let {
                SharedUtilityFunctions.dashBoardView = it
                // A missing count shows as 0 instead of "null".
                txtVehicles.text = (it.o_no_of_vehicles ?: 0).toString()
                txtMoving.text = (it.o_moving_vehicles ?: 0).toString()
                txtStopped.text = (it.o_stopped_vehicles ?: 0).toString()
                txtIdling.text = (it.o_idling ?: 0).toString()
                txtDisconnected.text = (it.o_disconnected_devices ?: 0).toString()
            }
        })
        // The observer is registered first so the reply updates the counts. A null reply leaves
        // the texts as the layout set them.
        viewModel.getDashBoard()
    }

    /** Shown in the language that SplashScreen took from the stored choice, as the log-in screens are. */
    override fun attachBaseContext(newBase: Context) {
        val configuration = Configuration(newBase.resources.configuration)
        // A null lang falls back to "en" and a null country to an empty code, so the locale is
        // always built from non-null strings.
        configuration.setLocale(Locale(SharedUtilityFunctions.lang ?: "en", SharedUtilityFunctions.langCountryCode ?: ""))
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }

    /**
     * Every count and the alerts button come through here, so veh_filtertype is set before the
     * next screen starts. The origin extra tells that screen it was opened from the dashboard.
     */
    fun openScreen(screen: Class<*>, filter: String) {
        SharedUtilityFunctions.veh_filtertype = filter
        // Assigning intent calls setIntent, so later reads of this activity's intent see the
        // outgoing one.
        intent = Intent(this, screen)
        intent.putExtra("EXTRA_ORIGIN", "DASHBOARD")
        startActivity(intent)
        // Called right after startActivity so the slide animation applies to this transition.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }
}
