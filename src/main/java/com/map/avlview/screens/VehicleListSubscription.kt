/*
 * Shows the vehicles attached to one subscription, the one at mypayments.renewIndex in
 * SharedUtilityFunctions.gSubscriptions. onCreate looks up the views and registers an observer on
 * the RenewalService view model. When a private token is held, it opens a progress dialog and asks
 * the view model for the list; the observer then fills the ListView and closes the dialog. Without
 * a token, startScreens reads saved preferences and moves on to Launcher or LoginUserName. Before
 * fetching or routing, the network is checked and NoInternetPage is opened when offline.
 */
package com.map.avlview.screens

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.data.mypayments
import com.map.avlview.model.VehicleLite
import com.map.avlview.modeladapter.VehicleListSubscriptionAdapter
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.RenewalService

import org.json.JSONArray

import java.util.Locale

class VehicleListSubscription : AppCompatActivity() {

    lateinit var imgBlankSlate: ImageView
    lateinit var txtBlankSlateText: TextView
    lateinit var dialog: AlertDialog
    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Replaced before each request by the id found at renewIndex, or by "" when the list or the id
     * is null.
     */
    var subscriptionId: String = "0"
    lateinit var txt_sub_code: TextView
    /**
     * adpt and vehList are only set by the observer, and adpt only when the list has at least one
     * vehicle.
     */
    var adpt: VehicleListSubscriptionAdapter? = null
    var vehList: List<VehicleLite>? = null
    /**
     * viewModels() ties this RenewalService to the activity; its mapSubVehList LiveData carries
     * the vehicle response back.
     */
    private val viewModel: RenewalService by viewModels()
    lateinit var btn_close: LinearLayout
    lateinit var lstVehicle: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_vehicle_list_subscription)
            // Must run before initObserve and fillVehListSubscription, because both write into the
            // views looked up here.
            initControls()
            initObserve()
            // An empty token is treated as no session, so routing goes through startScreens
            // instead of calling the service.
            if(SharedUtilityFunctions.pvtToken!="") {
                fillVehListSubscription()
            }
            else{
                startScreens()
            }
        } catch (ex: Exception) {
            println("Exception occurred: $ex")
        }
    }

    fun initControls(){
        try {
            lstVehicle=findViewById(R.id.lstVehicle)
            imgBlankSlate=findViewById(R.id.imgBlankSlate)
            txtBlankSlateText=findViewById(R.id.txtBlankSlateText)
            txt_sub_code=findViewById(R.id.txt_sub_code)
            btn_close=findViewById(R.id.btn_close)
            btn_close.setOnClickListener{btnClose_Click()}
        } catch (ex: Exception) {
            println("Exception occurred: $ex")
        }
    }

    fun initObserve() {

        // LiveData runs this on the main thread while the activity is started, so the views can be
        // touched directly; a null map is ignored.
        viewModel.mapSubVehList.observe(this) { dicData: Map<String, Any?>? ->
            if (dicData != null) {
                val vehicles = dicData["vehicles"]

                val gson = Gson()
                val listType = object : TypeToken<ArrayList<VehicleLite?>?>() {}.type
                // The "vehicles" value is turned back into JSON text and then read as a list of
                // VehicleLite. A missing or null value is read as an empty list.
                val jsonData = gson.toJson(vehicles ?: ArrayList<VehicleLite>(), listType)
                // Passing the text through JSONArray re-serialises the same array; text that is
                // not a JSON array throws here.
                val jsonParts = JSONArray(jsonData)
                val jsonPart: String = jsonParts.toString()

                val vehType = object : TypeToken<List<VehicleLite>?>() {}.type

                vehList = gson.fromJson(jsonPart, vehType)

                if (vehList != null) {
                    // A non-empty list gets a fresh adapter; an empty or null list instead makes
                    // the ListView show its emptyVehicleList view and clears the blank-slate text.
                    if (vehList!!.isNotEmpty()) {
                        adpt = VehicleListSubscriptionAdapter(this, vehList!!)
                        lstVehicle.adapter = adpt
                    } else {
                        lstVehicle.emptyView = findViewById(R.id.emptyVehicleList)
                        txtBlankSlateText.text = ""
                    }
                } else {
                    lstVehicle.emptyView = findViewById(R.id.emptyVehicleList)
                    txtBlankSlateText.text = ""
                }
                // Reached on both branches, so the dialog opened in fillVehListSubscription is
                // closed whatever the list held.
                dismissProgress()
            }
        }
    }

    fun showProgress(msg : String) {
        // dialog is lateinit, so dismissProgress may only run after this has assigned it.
        dialog = GeneralUtil.setProgressDialog(this, msg)
        dialog.show()
    }

    private fun dismissProgress() {
        // Closing is delayed by one second on the main-looper handler; onDestroy removes the post
        // if the screen goes first.
        handler.postDelayed({ dialog.dismiss() }, 1000)
    }

    fun btnClose_Click(){
        // Assigns the activity's own intent property rather than a local.
        intent = Intent(this, ExpiredPage::class.java)
        // finish only marks this activity to close, so the following startActivity still opens the
        // next screen.
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }


    fun fillVehListSubscription() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            } else {

                val progMsg = resources.getString(R.string.lang_fetching)
                showProgress(progMsg)

                // The renewIndex entry picks the subscription; an index out of range throws and is
                // swallowed by the empty catch below, leaving the dialog open.
                subscriptionId = SharedUtilityFunctions.gSubscriptions?.get(mypayments.renewIndex)?.subscriptionId ?: ""
                txt_sub_code.text=subscriptionId
                // The result arrives later through mapSubVehList, not as a return value.
                viewModel.getSubscriptionVehicleList(subscriptionId)
            }
        } catch (ex: java.lang.Exception) {
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }


    fun startScreens(){
        try{
            if(!GeneralUtil.isNetworkAvailable(this)){
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
            else {
                var prefservice : SharedPreferences =
                    getSharedPreferences(ConstantValues.PREF_DEFAULT, MODE_PRIVATE)
                var prefs : SharedPreferences =
                    getSharedPreferences(ConstantValues.PREF_LANG, MODE_PRIVATE)

                // Missing entries fall back to "" for the language and "GB" for the country code.
                SharedUtilityFunctions.lang = prefs.getString("lang","")
                SharedUtilityFunctions.langCountryCode = prefs.getString("countrycode","GB")

                var uid: String? = prefservice.getString("userinfo","")
                var accorg : String? = prefservice.getString("accorg","")

                if (!uid.isNullOrEmpty()) {
                    // stored login is kept as "user~password"
                    var uarr: List<String> = uid.split("~")
                    // For example "name~pass" splits into two parts and opens Launcher with both
                    // plus the org code; "a~b~c" gives three parts and takes the else branch.
                    if (uarr.size == 2) {
                        intent = Intent(this, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXTRA_USER_NAME", uarr[0])
                        intent.putExtra("EXTRA_PASSWORD", uarr[1])
                        intent.putExtra("EXTRA_ORG_CODE", accorg)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    }else{
                        // Clearing the saved login means the next start finds no stored user and
                        // goes to the login screen.
                        val editorService: SharedPreferences.Editor = prefservice.edit()
                        editorService.putString("userinfo", "")
                        editorService.apply()
                        editorService.commit()
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    }
                } else {

                    // Runs only when no language was saved yet: a device language of ar, fr, es or
                    // zh is kept, any other, such as de, is stored as en.
                    if(prefs.getString("lang","").isNullOrEmpty()) {
                        val editorPref: SharedPreferences.Editor = prefs.edit()
                        val lang: String = Locale.getDefault().language
                        if (lang == "ar" || lang == "fr" || lang == "es" || lang=="zh") {
                            editorPref.putString("lang", lang)
                            editorPref.apply()
                            editorPref.commit()
                            SharedUtilityFunctions.lang = lang
                        } else {
                            editorPref.putString("lang", "en")
                            editorPref.apply()
                            editorPref.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                    }
                    // Navigation waits one second on the handler; onDestroy removes it if the
                    // activity is destroyed before it fires.
                    handler.postDelayed({
                        intent = Intent(this@VehicleListSubscription, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    },
                        1000)
                }
            }
        }
        catch (ex: java.lang.Exception){
            println("Exception occurred: $ex")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
