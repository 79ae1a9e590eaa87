/*
 * Shows the current vehicle's renewal reminders and routes the user onward from them. The screen
 * sets up its views, subscribes to the view model's reminder LiveData and reads the origin extra.
 * It then either requests the list, when a private token is set, or hands off to startScreens.
 * Each list emission is stored in full and shown through a new adapter, and the search box filters
 * that stored list into another adapter. Tapping a row passes its fields to the edit screen as
 * string extras. Every exit starts the next screen and finishes this one, and the main-thread
 * handler's pending work is cleared in onDestroy.
 */
package com.map.avlview.screens

import android.app.SearchManager
import android.content.Intent
import android.database.MatrixCursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.BaseColumns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.MenuTypes
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.VehicleRenewalType
import com.map.avlview.modeladapter.RenewalRemAdapter
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.ServMaintService
import java.util.Locale

class RenewalReminderList : AppCompatActivity() {
    private val viewModel: ServMaintService by viewModels()
    lateinit var llservlog: LinearLayout
    lateinit var lladdRefuel : LinearLayout
    lateinit var llservRemndr : LinearLayout
    lateinit var lvRenewal : ListView
    lateinit var subtitleRenewal : TextView
    lateinit var titleRenewal : TextView
    lateinit var dialog : AlertDialog
    lateinit var adapter : RenewalRemAdapter
    /**
     * Full, unfiltered list from the latest LiveData emission. Searches always filter from this
     * list, so shortening the query brings rows back. It is null until the first emission, and
     * while null a search only sets the empty view.
     */
    var vehicleRenewalTypes: List<VehicleRenewalType>? = null
    /**
     * Bound to the main looper, so the delayed dialog dismiss and the delayed login redirect run
     * on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Set from EXTRA_ORIGIN. Only "INFOVIEW" and "ALERTS" change the back target, and any other
     * value, including the empty default, leads to Dashboard.
     */
    var origin : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try{
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_renewal_reminder_list)
            // initControls must run first because initObserve and initValues touch lateinit views
            // that it assigns, and reading an unassigned lateinit throws.
            initControls()
            initObserve()
            initValues()
            // An empty token means no session, so startScreens chooses between the no-internet
            // page, the launcher with stored credentials, or login.
            if(SharedUtilityFunctions.pvtToken != ""){
                fillRenewalReminderList()
            }
            else{
                startScreens()
            }
        }catch (e: Exception){}
    }

    //Method to Initialize controls.
    fun initControls(){
        try {
            val toolbar = findViewById<Toolbar>(R.id.toolbarRenwlRemindrList)
            toolbar.setNavigationIcon(R.drawable.ic_left_arrow)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            setSupportActionBar(toolbar)
            lladdRefuel = findViewById(R.id.lladdRefuel)
            llservlog = findViewById(R.id.llservlog)
            llservRemndr = findViewById(R.id.llservRemndr)
            lvRenewal = findViewById(R.id.lvRenewal)
            subtitleRenewal = findViewById(R.id.subtitleRenewal)
            titleRenewal = findViewById(R.id.titleRenewal)

            // The position is resolved against whatever adapter is current, so after a search it
            // indexes the filtered rows.
            lvRenewal.onItemClickListener = object : AdapterView.OnItemClickListener{
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    lvRenewal_ItemClick(position)
                }
            }

            // These keys must match the strings compared in btnServMaintOption_Click, or the tap
            // reaches none of its branches.
            llservlog.setOnClickListener{
                btnServMaintOption_Click("ServiceLog")
            }

            lladdRefuel.setOnClickListener{
                btnServMaintOption_Click("FuelLog")
            }

            llservRemndr.setOnClickListener{
                btnServMaintOption_Click("ServRemndr")
            }

            toolbar.setNavigationOnClickListener{
                toolbar_NavigationClick()
            }
        }catch (e: Exception){}
    }



    //Method to Initialize observer.
    fun initObserve(){
        // The observer is tied to this activity's lifecycle. A null emission is ignored, which
        // leaves the progress dialog showing. Each non-null emission replaces both the stored list
        // and the adapter, and a zero-length list shows emptyElement.
        viewModel.getListRReminder().observe(this, Observer { data ->
            if (data != null) {
                vehicleRenewalTypes = data
                if (vehicleRenewalTypes != null) {
                    adapter = RenewalRemAdapter(this,data)
                    lvRenewal.adapter = adapter
                    lvRenewal.emptyView = findViewById<View>(R.id.emptyElement)
                } else {
                    lvRenewal.emptyView = findViewById<View>(R.id.emptyElement)
                }
                dismissProgress()
            }
        })
    }


    //Method to Initialize Values.
    fun initValues(){
        try {
            val extras = intent.extras
            if (extras != null) {
                // When extras exist but lack this key, toString yields the text "null", which
                // falls through to the Dashboard route.
                origin = extras["EXTRA_ORIGIN"].toString()
            }
            titleRenewal.text = this.resources.getString(R.string.lang_renealrem)
            val veh = SharedUtilityFunctions.gCurrentVehicle
            if (veh != null) {
                subtitleRenewal.text = veh.vehicleName
            }

            // Removes the row separators, so rows are drawn without dividers.
            lvRenewal.setDivider(null)
        }catch (e: Exception){}
    }


    //Method to fill Renewal list.
    fun fillRenewalReminderList(){
        try {
            // Offline is checked before any dialog is created. In that case this screen is
            // replaced by NoInternetPage and no request is made.
            val onnect: Boolean = GeneralUtil.isNetworkAvailable(this)
            if (!onnect) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                // The dialog is created before the request so that the field exists when the
                // observer's dismissProgress runs.
                showProgress(resources.getString(R.string.lang_fetching))
                viewModel.getRenewalReminder()
            }
        }catch (e: Exception){}
    }



    //Method to show Progress.
    fun showProgress(msg:String){
        // Each call builds a new dialog and overwrites the field, so only the latest one can be
        // dismissed through it.
        dialog = GeneralUtil.setProgressDialog(this, msg)
        dialog.show()
    }




    //Method to dismiss Progress.
    private fun dismissProgress(){
        // The list stays behind the dialog for one second after data arrives. onDestroy removes
        // this callback if the screen goes first.
        handler.postDelayed({ dialog.dismiss() }, 1000)
    }

    // The delayed dismiss and login redirect die with the screen, and its dialog with them.
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        if (::dialog.isInitialized) dialog.dismiss()
        super.onDestroy()
    }




    //Method to create Option Menu.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {
            val menuItem: MenuItem
            val searchView: SearchView
            menuInflater.inflate(R.menu.menu_search, menu)
            menu.findItem(R.id.menu_search)
            menuItem = menu.findItem(R.id.menu_search)
            // The cast requires menu_search to declare the appcompat SearchView as its action
            // view. Otherwise the cast throws, the catch below handles it, and the menu shows
            // without working search.
            searchView = menuItem.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false lets SearchView run its default submit handling after filtering,
                // while the change callback returns true to mark the event handled.
                override fun onQueryTextSubmit(newText: String?): Boolean {
                    if (newText != null) {
                        filterRenReminderLog(newText)
                    }
                    return false
                }
                override fun onQueryTextChange(newText: String?): Boolean {
                    MatrixCursor(arrayOf(BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1))
                    if (newText != null) {
                        filterRenReminderLog(newText)
                    }
                    return true
                }
            })
        }catch (e: Exception){
            println("Exception occurred: $e")
        }
        return true
    }



    //Method to filter Renewal Reminder.
    fun filterRenReminderLog(key: String){
        try {
            if (vehicleRenewalTypes != null) {
                // This is a case-insensitive substring match on periodic_service_desc, lowercased
                // in the default locale. For example, key "INS" matches "Insurance" because both
                // become "ins". Rows with a null description never match, and an empty key keeps
                // every row that has a description.
                val filterBySearch = vehicleRenewalTypes?.filter {
                    val pValue = it.periodic_service_desc
                    pValue != null && pValue.lowercase(Locale.getDefault()).contains(key.lowercase(Locale.getDefault()))
                }?.toList()
                if (filterBySearch != null) {
                    // A new adapter is built over the filtered rows, while vehicleRenewalTypes
                    // stays intact for the next query.
                    adapter = RenewalRemAdapter(this,filterBySearch)
                    lvRenewal.adapter = adapter
                    lvRenewal.emptyView = findViewById<View>(R.id.emptyElement)
                } else {
                    lvRenewal.emptyView = findViewById<View>(R.id.emptyElement)
                }
            } else {
                lvRenewal.emptyView = findViewById<View>(R.id.emptyElement)
            }
        }catch (e: Exception){
            println("Exception occurred: $e")
        }
    }



    //Method to Click List item.
    fun lvRenewal_ItemClick(position : Int){
        try {
            // Reads the row from the adapter currently attached, which may be a filtered one.
            val adap = adapter.getItem(position)
            if (adap != null) {
                // All values travel as strings. The nullable text fields fall back to "", while
                // toString on any other null value gives the text "null".
                intent = Intent(this, RenewalReminderAdd::class.java)
                intent.putExtra("EXTRA_ACTION", "edit")
                intent.putExtra("EXTRA_SID", adap.periodic_service_id.toString())
                val periodic_service_desc = if (adap.periodic_service_desc == null) {""} else{adap.periodic_service_desc.toString()}
                intent.putExtra("EXTRA_RTYPE_DESC", periodic_service_desc)
                // The cost goes out under both EXTRA_COST and EXTRA_RENEWAL_COST with the same
                // value.
                intent.putExtra("EXTRA_COST", adap.renewa_cost.toString())
                val service_due_date = if (adap.service_due_date == null) {""} else{adap.service_due_date.toString()}
                intent.putExtra("EXTRA_VALID_DT", service_due_date)
                val start_renewal_date = if (adap.start_renewal_date == null) {""} else{adap.start_renewal_date.toString()}
                intent.putExtra("EXTRA_VALID_F", start_renewal_date)
                val email = if (adap.email == null) {""} else{adap.email.toString()}
                intent.putExtra("EXTRA_EMAIL", email)
                val sms = if (adap.sms == null) {""} else{adap.sms.toString()}
                intent.putExtra("EXTRA_SMS", sms)
                intent.putExtra("EXTRA_TIME_THRESHOLD", adap.time_threshold.toString())
                intent.putExtra("EXTRA_RENEWAL_COST", adap.renewa_cost.toString())
                // Finishing first removes this screen, so it does not stay beneath the edit
                // screen.
                finish()
                startActivity(intent)
                overridePendingTransition(
                    R.anim.left_to_right,
                    R.anim.right_to_left
                )
            }
        }catch (e: Exception){}
    }



    //Method to Click Service Maintenance Option.
    fun btnServMaintOption_Click(listType: String){
        try {
            // Each option checks its privilege through hasPrivilege with the flag true. When the
            // check fails, the method returns and this screen stays open.
            if (listType.equals("FuelLog")) {
                val fuelLog = SharedUtilityFunctions.hasPrivilege(MenuTypes.sFuelLog,this,true)
                if (fuelLog) {
                    intent = Intent(this, FuelLogList::class.java)
                } else return
            } else if (listType.equals("ServiceLog")) {
                val serviceLog = SharedUtilityFunctions.hasPrivilege(MenuTypes.sServiceLog,this,true)
                if (serviceLog) {
                    intent = Intent(this, ServiceLogList::class.java)
                } else return
            } else if (listType.equals("ServRemndr")) {
                val serviceReminder = SharedUtilityFunctions.hasPrivilege(MenuTypes.sServiceReminder,this,true)
                if (serviceReminder) {
                    intent = Intent(this, ServiceReminderList::class.java)
                } else return
            }
            // The target intent is assigned to the activity's own intent property before the
            // screen finishes and starts it.
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }catch (e: Exception){
            println("Exception occurred: $e")
        }
    }




    //Method to toolbar Navigation Click.
    fun toolbar_NavigationClick(){
        try {
            // Chooses the screen matching origin, the same mapping onBackPressed uses.
            if(origin == "INFOVIEW"){
                intent = Intent(this, VehicleInfoInit::class.java)
            }
            else if (origin == "ALERTS"){
                intent = Intent(this, AlertsVehiclelist::class.java)
            }
            else{
                intent = Intent(this, Dashboard::class.java)
            }
            startActivity(intent)
            finish()
            overridePendingTransition(
                R.anim.left_to_right,
                R.anim.right_to_left
            )
        }catch (e: Exception){
            println("Exception occurred: $e")
        }

    }



    //Method on backpress key.
    override fun onBackPressed() {
        super.onBackPressed()
        // Back follows the same origin-based routing as the toolbar arrow, after the default back
        // handling.
        if(origin == "INFOVIEW"){
            intent = Intent(this, VehicleInfoInit::class.java)
        }
        else if (origin == "ALERTS"){
            intent = Intent(this, AlertsVehiclelist::class.java)
        }
        else{
            intent = Intent(this, Dashboard::class.java)
        }
        startActivity(intent)
        finish()
        overridePendingTransition(
            R.anim.left_to_right,
            R.anim.right_to_left
        )
    }



    //Method to open the No Internet, Launcher or Login Username screen.
    fun startScreens() {
        try {
            // Runs only when no private token exists. When offline, it shows NoInternetPage;
            // otherwise it decides from stored preferences whether to log in again or ask for
            // credentials.
            var onnect = GeneralUtil.isNetworkAvailable(this)
            if (!onnect) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val startPrefs_DEFAULT = ConstantValues.PREF_DEFAULT
                val startprefs = getSharedPreferences(startPrefs_DEFAULT, MODE_PRIVATE)
                val localprefs = getSharedPreferences(ConstantValues.PREF_LANG, MODE_PRIVATE)
                // The saved language and country code are copied into SharedUtilityFunctions, with
                // "GB" as the country when none is stored.
                val savedLang = localprefs.getString("lang", "")
                SharedUtilityFunctions.lang = savedLang
                SharedUtilityFunctions.langCountryCode = localprefs.getString("countrycode", "GB")
                // The userinfo value is expected to have the form name~password, and accorg holds
                // the organisation code passed to the launcher.
                val usnme_pwd = startprefs.getString("userinfo", "")
                val accCode = startprefs.getString("accorg", "")
                if (usnme_pwd.isNullOrEmpty()) {
                    // With no saved language, the device language is kept only if it is ar, fr, es
                    // or zh, and anything else is stored as en. For example, a device set to "de"
                    // saves "en".
                    if (savedLang.isNullOrEmpty()) {
                        val editorLoc = localprefs.edit()
                        var lang = Locale.getDefault().language
                        if (lang != "ar" && lang != "fr" && lang != "es" && lang != "zh") {
                            lang = "en"
                        }
                        editorLoc.putString("lang", lang)
                        editorLoc.apply()
                        editorLoc.commit()
                        SharedUtilityFunctions.lang = lang
                    }
                    // The login redirect waits one second on the handler, so onDestroy cancels it
                    // if the screen closes sooner.
                    handler.postDelayed({
                         intent = Intent(this, LoginUserName::class.java)
                         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                         startActivity(intent)
                         finish()
                         overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)
                } else {
                    // Splitting "user~secret" gives two parts, which leads to Launcher with both
                    // parts and the org code. A value such as "a~b~c" gives three parts and takes
                    // the else branch.
                    val username_pwd = usnme_pwd.split("~").toTypedArray()
                    if (username_pwd.size == 2) {
                        intent = Intent(this, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", username_pwd[0])
                        intent.putExtra("EXTRA_PASSWORD", username_pwd[1])
                        intent.putExtra("EXTRA_ORG_CODE", accCode)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                         // A malformed stored value is blanked before login, so the next start
                         // takes the empty-userinfo path instead.
                         val editor = startprefs.edit()
                         editor.putString("userinfo", "")
                         editor.apply()
                         editor.commit()
                         intent = Intent(this, LoginUserName::class.java)
                         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                         startActivity(intent)
                         finish()
                         overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                }
            }
        }catch (e: Exception){
            println("Exception occurred: $e")
        }
    }

}
