/*
 * Startup screen that decides where the user goes next, showing a spinner meanwhile. When a token
 * is already held, it asks VehicleService to load vehicle details; the observed LiveData then
 * stores the vehicle globally and opens MapInfoLive. Without a token, it restores language
 * settings and saved credentials from shared preferences. It then opens Launcher with those
 * credentials, or LoginUserName if there are none. Both paths check the network first and go to
 * NoInternetPage when offline, finishing this screen on every route.
 */
package com.map.avlview.screens

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.VehicleLite
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.VehicleService
import java.util.Locale

class VehicleInfoInit : AppCompatActivity() {
    lateinit var progressBarCircle: ProgressBar
    var vehicleLite:VehicleLite?=null
    /**
     * viewModels() creates the VehicleService on first access and scopes it to this activity, so
     * it survives configuration changes.
     */
    private val viewModelVehicleService: VehicleService by viewModels()
    /**
     * Used only for the delayed jump to the login screen; onDestroy empties its queue.
     */
    val handler = Handler(Looper.getMainLooper()) // Handler on the main thread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_vehicle_info_init)
            initControls()
            // The observer is registered before any fetch starts, so a loaded vehicle is routed as
            // soon as it arrives.
            initObserve()
            // A non-empty token means vehicle data is loaded directly; otherwise the saved-login
            // path runs.
            if(SharedUtilityFunctions.pvtToken!="")
            {
                initVehicleInfo()
            }
            else{
                startScreens()
            }
        }catch (ex:Exception){
            println("Exception occurred: $ex")
        }
    }
    fun initControls()
    {
        progressBarCircle = findViewById<ProgressBar>(R.id.progressBarCircle)
        progressBarCircle.visibility = View.VISIBLE
    }

    fun initObserve()
    {
        // Observing with this activity as lifecycle owner stops delivery once the screen is
        // destroyed.
        viewModelVehicleService.getVehicleLite().observe(this,object : Observer<VehicleLite> {
            override fun onChanged(vehicle: VehicleLite?) {
                // Null values are ignored, so the screen stays on the spinner until a real vehicle
                // arrives.
                if(vehicle!=null)
                {
                    // Kept in the global SharedUtilityFunctions holder before the map screen
                    // opens.
                    SharedUtilityFunctions.gVehicleDetails=vehicle
                    if (SharedUtilityFunctions.gVehicleDetails != null) {
                        intent = Intent(this@VehicleInfoInit, MapInfoLive::class.java)
                        // Finishing removes this screen from the back stack, so Back does not
                        // return to it.
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                }
            }
        })
    }

    fun initVehicleInfo()
    {
        try {
            // Checked before any request; offline users go straight to NoInternetPage.
            if (!GeneralUtil.isNetworkAvailable(this@VehicleInfoInit)) {
                intent = Intent(this@VehicleInfoInit, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition( R.anim.left_to_right,R.anim.right_to_left)
            }
            else {
                // Only starts the load; the result comes back through getVehicleLite(), observed
                // in initObserve.
                viewModelVehicleService.getVehicleInfoLiteNew()
            }
        }catch (ex:Exception){ }
    }

    fun startScreens()
    {
        try {
            if (!GeneralUtil.isNetworkAvailable(this@VehicleInfoInit)) {
                intent = Intent(this@VehicleInfoInit, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition( R.anim.left_to_right,R.anim.right_to_left)
            }
            else {
                // The default file holds the saved login fields and the lang file holds language
                // and country code.
                val pref = getSharedPreferences(ConstantValues.PREF_DEFAULT, MODE_PRIVATE)
                val langpref = getSharedPreferences(ConstantValues.PREF_LANG, MODE_PRIVATE)
                val savedLang = langpref.getString("lang", "")
                SharedUtilityFunctions.lang = savedLang
                // Falls back to the country code GB when none was saved.
                SharedUtilityFunctions.langCountryCode = langpref.getString("countrycode", "GB")
                val credentials = pref.getString("userinfo", "")
                val accountcode = pref.getString("accorg", "")
                if (!credentials.isNullOrEmpty()) {
                    // Saved credentials are user name and password joined by "~". For example,
                    // "a~b" splits into two parts and goes to Launcher, while "a~b~c" gives three
                    // parts, so the entry is cleared and the user is sent to LoginUserName.
                    val pair = credentials.split("~")
                    if (pair.size == 2) {
                        intent = Intent(this@VehicleInfoInit, Launcher::class.java)
                        // CLEAR_TOP removes any activities above an existing Launcher instead of
                        // stacking a new copy on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", pair[0])
                        intent.putExtra("EXTRA_PASSWORD", pair[1])
                        // The organisation code is passed as read, which is an empty string when
                        // none was saved.
                        intent.putExtra("EXTRA_ORG_CODE", accountcode)
                        finish()
                        startActivity(intent)
                        overridePendingTransition( R.anim.left_to_right,R.anim.right_to_left)
                    }
                    else {
                        val editorcre = pref.edit()
                        editorcre.putString("userinfo", "")
                        editorcre.apply()
                        editorcre.commit()
                        intent = Intent(this@VehicleInfoInit, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition( R.anim.left_to_right,R.anim.right_to_left)
                    }
                }
                else {
                    // Runs only on a first run with no saved language. The device language is kept
                    // if it is ar, fr, es or zh; any other, such as "de", is saved as "en".
                    if (savedLang.isNullOrEmpty()) {
                        val langprefeditor = langpref.edit()
                        val firstlang = Locale.getDefault().language
                        if (firstlang != "ar" && firstlang != "fr" && firstlang != "es" && firstlang != "zh") {
                            langprefeditor.putString("lang", "en")
                            langprefeditor.apply()
                            langprefeditor.commit()
                            SharedUtilityFunctions.lang = "en"
                        } else {
                            langprefeditor.putString("lang", firstlang)
                            langprefeditor.apply()
                            langprefeditor.commit()
                            SharedUtilityFunctions.lang = firstlang
                        }
                    }
                    // Login opens after 1000 ms on the main thread; onDestroy drops this runnable
                    // if the screen is destroyed first.
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            intent = Intent(this@VehicleInfoInit, LoginUserName::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            finish()
                            overridePendingTransition( R.anim.left_to_right,R.anim.right_to_left)
                        }
                    }, 1000)
                }
            }
        } catch (ex: Exception) {
            println("Exception occurred: $ex")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
