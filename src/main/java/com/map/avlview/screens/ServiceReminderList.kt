/*
 * Shows a vehicle's service reminders as a list and routes the user to related screens. onCreate
 * wires the views and subscribes to the view model's reminder list. When a private token is set,
 * it shows a progress dialog and asks the view model for reminders; otherwise startScreens sends
 * the user through network and login checks. Each delivered list is kept reversed in
 * vehicleServiceSchedules, and showInListView rebuilds it into an overdue section and per-month
 * sections with header rows, while the search box filters that kept list. A long press shows a
 * second toolbar that opens the done screen for the chosen reminder, and a tap opens the edit
 * screen with the item's fields as extras.
 */
package com.map.avlview.screens

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.database.MatrixCursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.MenuTypes
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.VehicleServiceSchedule
import com.map.avlview.modeladapter.ServiceReminderAdapter
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.ServMaintService
import java.util.Locale

/**
 * Each move to another screen here also finishes this activity, so up and back navigation rebuild
 * the previous screen by hand from origin.
 */
class ServiceReminderList : AppCompatActivity() {

    lateinit var adapter: ServiceReminderAdapter

    lateinit var lvServRemndr : ListView
    lateinit var fabNew: FloatingActionButton
    lateinit var titleServRem : TextView
    lateinit var subtitleServRem : TextView

    lateinit var llAddRefl: LinearLayout
    lateinit var llAddServRem: LinearLayout
    lateinit var llServLog: LinearLayout
    lateinit var llRenRemdr: LinearLayout
    lateinit var rrServList: RelativeLayout
    lateinit var toolbarDone: Toolbar
    /**
     * Caller's EXTRA_ORIGIN value; it picks the screen opened by up and back navigation.
     */
    var origin: String=""

    /**
     * Main-thread handler for the delayed dialog dismiss and the delayed login redirect; onDestroy
     * clears its queue.
     */
    val handler = Handler(Looper.getMainLooper())
    private val viewModel: ServMaintService by viewModels()
    /**
     * Id and periodicServiceId of the last long-pressed row, passed on to the done screen.
     */
    var Servid: String? = null
    var sid: String? = null

    /**
     * Last list from the view model, in reversed order; the search filter reads this full list,
     * not the rows currently shown.
     */
    var vehicleServiceSchedules: List<VehicleServiceSchedule>? = null
    /**
     * Progress dialog from showProgress; it is lateinit, so onDestroy checks isInitialized before
     * dismissing it.
     */
    lateinit var dialog: androidx.appcompat.app.AlertDialog


    @SuppressLint("SuspiciousIndentation")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_service_reminder_list)
            // initControls must run first, because initObserve and initValues use the lateinit
            // views it assigns.
            initControls()
            initObserve()
            initValues()
            // With a private token set, reminders are fetched; otherwise startScreens handles the
            // network and login checks.
            if (SharedUtilityFunctions.pvtToken != "") {
                fillServiceReminderList()
            } else {
                startScreens()
            }
        }
        catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    fun initControls() {
        try {
            val toolbar = findViewById<Toolbar>(R.id.toolbarServRmndrList)
            toolbar.setNavigationIcon(R.drawable.ic_left_arrow)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbarDone= findViewById(R.id.toolbarDone)
            toolbarDone.setNavigationIcon(R.drawable.ic_checked_black)
            setSupportActionBar(toolbarDone)
            supportActionBar?.setTitle("")
            setSupportActionBar(toolbar)
            llAddRefl = findViewById(R.id.llAddRefl)
            llRenRemdr = findViewById(R.id.llRenRemdr)
            llServLog = findViewById(R.id.llServLog)
            lvServRemndr= findViewById(R.id.lvServRemndr)
            subtitleServRem= findViewById(R.id.subtitleServRem)
            titleServRem= findViewById(R.id.titleServRem)
            rrServList= findViewById(R.id.rrServList)
            fabNew= findViewById(R.id.fabNew)

            toolbar.setNavigationOnClickListener {
                toolbar_NavigationClick()
            }
            // The done toolbar is made visible before showHideServiceReminderDone runs, so the
            // list gets the larger top margin; returning true consumes the press, so no item click
            // follows it.
            lvServRemndr.setOnItemLongClickListener { adapterView, view, position, l ->
                toolbarDone.visibility = View.VISIBLE
                showHideServiceReminderDone(position)
                return@setOnItemLongClickListener true
            }

            toolbarDone.setNavigationOnClickListener {
                toolbarDone.visibility = View.GONE
                showHideServiceReminderDone(-1)
            }
            toolbarDone.setOnMenuItemClickListener {
                toolbarDone_MenuItemClick()
                return@setOnMenuItemClickListener true
            }

            lvServRemndr.setOnItemClickListener { adapterView, view, position, l ->
                lvServRemndr_ItemClick(position)
            }
            // Tapping the done toolbar's navigation icon hides it and resets the list's top margin
            // through toolbarDone_CancelClick.
            toolbarDone.setNavigationOnClickListener {
                toolbarDone_CancelClick()
            }

            // The three option rows and the add button each leave this screen; the rows first pass
            // a privilege check in btnServMaintOption_Click.
            llServLog.setOnClickListener {
                btnServMaintOption_Click("ServiceLog")
            }

            llAddRefl.setOnClickListener {
                btnServMaintOption_Click("FuelLog")
            }

            llRenRemdr.setOnClickListener {
                btnServMaintOption_Click("RenRemndr")
            }

            fabNew.setOnClickListener() {
                fabNew_Click()
            }
        }
        catch (e: Exception) {
             println("Exception occurred: $e")
        }
    }

    fun initObserve() {
        // Fires when the view model publishes reminders; a null value is ignored.
        viewModel.listSReminder.observe(this) { listReport ->
            if (listReport != null) {
                vehicleServiceSchedules = listReport
                // The kept list is the server order reversed; showInListView re-sorts only the
                // non-overdue part, so overdue rows keep this reversed order.
                vehicleServiceSchedules = listReport.reversed()
                if (vehicleServiceSchedules != null) {
                    showInListView(vehicleServiceSchedules!!)
                    // The dialog closes two seconds after the list is bound.
                    dismissProgress()
                } else {
                    lvServRemndr.setEmptyView(findViewById(R.id.emptyElement))
                    dismissProgress()
                }
            }
        }
    }

    private fun toolbar_NavigationClick() {
        if (origin == "INFOVIEW") {
            intent = Intent(this@ServiceReminderList, VehicleInfoInit::class.java)
        } else if (origin == "ALERTS") {
            intent = Intent(this@ServiceReminderList, AlertsVehiclelist::class.java)
        } else {
            intent = Intent(this@ServiceReminderList, Dashboard::class.java)
        }
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    fun initValues() {
        try {
            val extras = intent.extras
            if (extras != null) {
                // Calling toString on a missing extra yields the text "null", which matches no
                // origin and so leads to Dashboard.
                origin = extras["EXTRA_ORIGIN"].toString()
            }
            // The done toolbar gets its menu here but stays hidden until a long press.
            toolbarDone.inflateMenu(R.menu.menu_serv_rem_done)
            toolbarDone.visibility = View.GONE
            lvServRemndr.setDivider(null);
            SharedUtilityFunctions.gCurrentVehicle?.let {
                subtitleServRem.text = it.vehicleName
            }
            titleServRem.text = resources.getString(R.string.lang_ServiceReminder)
        }
        catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    fun fillServiceReminderList() {
        try {
            // When offline, the no-internet screen replaces this one and nothing is fetched.
            if (!GeneralUtil.Factory.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                // The dialog stays up until the listSReminder observer binds the result and calls
                // dismissProgress.
                showProgress(resources!!.getString(R.string.lang_fetching))
                viewModel.getServiceReminder()
            }
        }
        catch (e: Exception) {
              println("Exception occurred: $e")
        }
    }

    @SuppressLint("MissingInflatedId")
    fun showProgress(msg: String) {
        // The dialog built by GeneralUtil is kept in the field so that dismissProgress and
        // onDestroy can close it.
        dialog = GeneralUtil.Factory.setProgressDialog(this, "$msg")
        dialog.show()
    }

    private fun dismissProgress() {
        handler.postDelayed({
            dialog.dismiss()
        }, 2000)
    }

    // The delayed dismiss and login redirect die with the screen, and its dialog with them.
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        if (::dialog.isInitialized) dialog.dismiss()
        super.onDestroy()
    }

    /**
     * Builds the flat row list for ServiceReminderAdapter: overdue items come first, then the
     * other items by newest due date, and each section is led by a blank schedule used as a header
     * row. The items are mutated: month_year is set from the due date, then cleared on every item
     * added, so it is recomputed on each call, such as after a search.
     */
    fun showInListView(vehicleServiceSchedules: List<VehicleServiceSchedule>) {
        try {
            var prevMonth: String? = null
            var strVSS:String?
            var arrVSS=ArrayList<VehicleServiceSchedule>()
            var strOVD1="Y"
            var isMonthVisible=""
            vehicleServiceSchedules.forEach {

                // A missing due date parses as the far-future default, so such items sort first in
                // the descending order and group under that default's month.
                val dt =
                    SharedUtilityFunctions.dateFomat_Hyphon.parse(it.serviceDueDateStr ?: "01-Jan-9999")
                it.month_year = SharedUtilityFunctions.dateFomatMonthYear.format(dt)
            }

            // groupBy keeps keys in first-seen order, so groups follow the descending date order;
            // e.g. two items due in month X and one in later month Y give [Y: one item, X: two
            // items].
            var result: Map<String?, List<VehicleServiceSchedule>> =
                vehicleServiceSchedules.filter { it.dueStatus != "R" }.sortedByDescending {
                    SharedUtilityFunctions.dateFomat_Hyphon.parse(it.serviceDueDateStr ?: "01-Jan-9999")
                }.groupBy { it.month_year }

            var ident = result.toList()

            // Overdue reminders come first, under a single header row
            vehicleServiceSchedules.forEach {
                // strOVD1 lets only the first overdue item add the header row; e.g. three overdue
                // items give one header followed by those three.
                if (it.dueStatus=="R") {
                    if (strOVD1=="Y") {
                        var vss=VehicleServiceSchedule()
                        // This header is a blank schedule whose only set field is overdue, holding
                        // the localized overdue text.
                        vss.overdue=resources.getString(R.string.lang_text_Overdue)
                        arrVSS.add(vss)
                        strOVD1=""
                        isMonthVisible="Y"
                    }
                    it.month_year=null
                    arrVSS.add(it)
                }
            }

            // Then the reminders that are not overdue, grouped under a month header row
            for ((key, value) in ident) {
                if  ( prevMonth == key) {
                    strVSS = ""
                }
                else {
                    strVSS=key
                    prevMonth=key
                }

                if  (isMonthVisible.length != 0 || prevMonth != null) {
                    // This header row is a blank schedule whose only set field is month_year,
                    // holding the month text.
                    var vss=VehicleServiceSchedule()
                    vss.month_year =strVSS

                    arrVSS.add(vss)
                }

                value.forEach {
                    it.month_year=null
                    arrVSS.add(it)
                }
            }

            // A new adapter is built on each call and replaces the previous one, whether that
            // showed the full or a filtered list.
            adapter = ServiceReminderAdapter(this, arrVSS)
            lvServRemndr.adapter = adapter
            lvServRemndr.setEmptyView(findViewById(R.id.emptyElement))
        }
        catch (e: Exception) {
           println ("Exception" + e)
        }
       }

       /**
        * Adds the search action; its query text filters the reminders both on submit and on each
        * change.
        */
       override fun onCreateOptionsMenu(menu: Menu): Boolean {
           try {
                   menuInflater.inflate(R.menu.menu_search, menu)
                   menu.findItem(R.id.menu_search)

                   val item = menu.findItem(R.id.menu_search)
                   val searchView = item.actionView as SearchView
                   searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                       override fun onQueryTextSubmit(s: String?): Boolean {
                           if (s != null) {
                               filterServiceReminderLog(s)
                           }
                           // Returning false on submit leaves SearchView's default submit handling
                           // in place; on change, returning true marks the event handled.
                           return false
                       }
                       override fun onQueryTextChange(s: String?): Boolean {
                           val from = arrayOf("_id", "suggest_text_1")
                           val cursor = MatrixCursor(from)
                           if (s != null) {
                               filterServiceReminderLog(s)
                           }
                           return true
                       }

                   })
           }
           catch (e: Exception) {
                println("Exception occurred: $e")
           }

           return true
       }

       /**
        * Case-insensitive substring match on periodicServiceDesc over the full kept list, so
        * clearing the query brings back every item that has a description. Items without a
        * description never match, and an empty query matches every item that has one.
        */
       fun filterServiceReminderLog(query: String) {
           try {
               if (vehicleServiceSchedules != null) {
                   var fliledList: List<VehicleServiceSchedule>?
                   fliledList =
                       vehicleServiceSchedules?.filter { it.periodicServiceDesc?.lowercase()?.contains(query.lowercase()) == true }
                   if (fliledList != null) {
                       showInListView(fliledList)
                   } else {
                       lvServRemndr.setEmptyView(findViewById(R.id.emptyElement))
                   }
               } else {
                   lvServRemndr.setEmptyView(findViewById(R.id.emptyElement))
               }
           }
           catch (e: Exception) {
             println("Exception occurred: $e")
           }
       }

      /**
       * Moves the list down 250 px when the done toolbar is visible, or 150 px otherwise, by
       * replacing rrServList's layout params. A position of 0 or more also records that row's id
       * and periodicServiceId for the done screen, while -1 only resets the margin.
       */
      fun showHideServiceReminderDone(position:Int) {
          try {
              val params =
                  CoordinatorLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT)
              if (toolbarDone.visibility ==View.VISIBLE) {
                  params.topMargin = 250
                  rrServList.layoutParams = params
              } else {
                  params.topMargin = 150
                  rrServList.layoutParams = params
              }

              if (position>=0) {
                  val itemAtPosition = lvServRemndr.getItemAtPosition(position)
                  // A failed cast is caught below and leaves the previous selection in place.
                  val result = itemAtPosition as VehicleServiceSchedule
                  Servid=result.id.toString()
                  sid=result.periodicServiceId
              }
          }
          catch (e: Exception) {
              println("Exception occurred: $e")
          }
        }

    /**
     * Opens the done screen with the ids recorded by the last long press.
     */
    fun toolbarDone_MenuItemClick() {
        intent = Intent(this, ServiceReminderDone::class.java)
        intent.putExtra("EXTRA_ID", Servid)
        intent.putExtra("EXTRA_SID", sid)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * Opens ServiceReminderAdd in edit mode with the tapped row's fields as string extras.
     */
    fun lvServRemndr_ItemClick(position:Int) {
        try {
            val item = adapter?.getItem(position)!!
            intent = Intent(this, ServiceReminderAdd::class.java)
            intent.putExtra("EXTRA_ACTION", "edit")
            intent.putExtra("EXTRA_SID", item?.periodicServiceId)
            intent.putExtra("EXTRA_SERV_DESC", item?.periodicServiceDesc)
            // Calling toString on a null value returns the text "null", so these checks send an
            // empty string for missing values; when a value is present, the Double variant of
            // engine hours and mileage is sent instead.
            val engHr = item?.serviceDueEngineHr.toString() ?: ""
            if (engHr == "null") {
                intent.putExtra("EXTRA_ENG_HR", "")
            } else {
                intent.putExtra("EXTRA_ENG_HR", item?.serviceDueEngineHrDouble.toString())
            }
            val odo = item?.serviceDueMileage.toString() ?: ""
            if (odo == "null") {
                intent.putExtra("EXTRA_ODO", "")
            } else {
                intent.putExtra("EXTRA_ODO", item?.serviceDueMileageDouble.toString())
            }
            val dueDt = item?.serviceDueDate.toString() ?: ""
            if (dueDt == "null") {
                intent.putExtra("EXTRA_SERV_DUE_DATE", "")
            } else {
                intent.putExtra("EXTRA_SERV_DUE_DATE", item?.serviceDueDate.toString())
            }
            // These three are sent through toString without that check, so a missing value arrives
            // as the text "null".
            intent.putExtra("EXTRA_ENG_HR_THRESHOLD", item?.engineHr_threshold.toString())
            intent.putExtra("EXTRA_REMN_DIST", item?.reminderDistanceDouble.toString())
            intent.putExtra("EXTRA_REMN_DAYS", item?.reminderDays.toString())
            val manualLRemndr = item?.manuallySetNextReminder.toString() ?: ""
            if (manualLRemndr == "null") {
                intent.putExtra("EXTRA_MANLY_SET_REMNDR", "")
            } else {
                intent.putExtra("EXTRA_MANLY_SET_REMNDR", item?.manuallySetNextReminder.toString())
            }
            val email = item?.email.toString() ?: ""
            if (email == "null") {
                intent.putExtra("EXTRA_EMAIL", "")
            } else {
                intent.putExtra("EXTRA_EMAIL", item?.email.toString())
            }
            val sms = item?.sms.toString() ?: ""
            if (sms == "null") {
                intent.putExtra("EXTRA_SMS", "")
            } else {
                intent.putExtra("EXTRA_SMS", item?.sms.toString())
            }
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
        catch (e: Exception) {
        }
   }

    /**
     * Hides the done toolbar and sets the list's top margin back to 150 px.
     */
    fun toolbarDone_CancelClick() {
        try {
            toolbarDone.visibility = View.GONE
            val params =
                CoordinatorLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT)
            if (toolbarDone.visibility == View.VISIBLE) {
                params.topMargin = 220
                rrServList.layoutParams = params
            } else {
                params.topMargin = 150
                rrServList.layoutParams = params
            }
        }
        catch (e: Exception) {
             println("Exception occurred: $e")
        }
   }

    /**
     * Maps each option to a privilege and a target screen: FuelLog needs sFuelLog and opens
     * FuelLogAdd, ServiceLog needs sServiceLog and opens ServiceLogAdd, and RenRemndr needs
     * sRenewalReminder and opens RenewalReminderList.
     */
    fun btnServMaintOption_Click(listType:String) {
        try {
            if (listType == "FuelLog") {
                if (SharedUtilityFunctions.hasPrivilege(MenuTypes.sFuelLog, this, true)) {
                    intent = Intent(this, FuelLogAdd::class.java)
                } else return
            } else if (listType == "ServiceLog") {
                if (SharedUtilityFunctions.hasPrivilege(
                        MenuTypes.sServiceLog,
                        this,
                        true
                    )
                ) {
                    intent = Intent(this, ServiceLogAdd::class.java)
                } else return
            } else if (listType == "RenRemndr") {
                if (SharedUtilityFunctions.hasPrivilege(
                        MenuTypes.sRenewalReminder,
                        this,
                        true
                    )
                ) {
                    intent = Intent(this, RenewalReminderList::class.java)
                } else return
            }
            // If the privilege check fails, the alert shows and this screen stays.
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
        catch (e: Exception) {
             println("Exception occurred: $e")
        }
    }

   /**
    * Opens ServiceReminderAdd with no extras, unlike the edit path, which adds EXTRA_ACTION
    * "edit".
    */
   fun fabNew_Click() {
       intent = Intent(this, ServiceReminderAdd::class.java)
       finish()
       startActivity(intent)
       overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
   }

    /**
     * Runs the default back handling, then opens the origin screen the same way the toolbar's up
     * arrow does.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (origin == "INFOVIEW") {
            intent = Intent(this, VehicleInfoInit::class.java)
        } else if (origin == "ALERTS") {
            intent = Intent(this, AlertsVehiclelist::class.java)
        } else {
            intent = Intent(this, Dashboard::class.java)
        }
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * Runs when no private token is set. When offline, it goes to NoInternetPage; otherwise it
     * loads the saved language settings, and the stored login decides between automatic sign-in
     * through Launcher and the login screen.
     */
    fun startScreens() {
        try {
            if (!GeneralUtil.Factory.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val prefs = getSharedPreferences(ConstantValues.PREF_DEFAULT, MODE_PRIVATE)
                val prefsLang = getSharedPreferences(ConstantValues.PREF_LANG, MODE_PRIVATE)
                // When unset, the language defaults to an empty value and the country code to
                // "GB".
                SharedUtilityFunctions.lang = prefsLang?.getString("lang", "")
                SharedUtilityFunctions.langCountryCode = prefsLang?.getString("countrycode", "GB")
                val loginInfo = prefs?.getString("userinfo", "")
                val accOrgCode = prefs?.getString("accorg", "")
                var isLoggedIn = true
                val strInfo: String? = loginInfo
                if (strInfo.isNullOrEmpty()) {
                    isLoggedIn = false
                } else {
                    // userinfo holds a user name and a password joined by "~"; e.g. "a~b" splits
                    // into two parts and is passed to Launcher, while "a~b~c" gives three parts
                    // and is cleared.
                    val loginInfos = strInfo.split("~").toTypedArray()
                    if (loginInfos.size == 2) {
                        intent = Intent(this, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", loginInfos[0])
                        intent.putExtra("EXTRA_PASSWORD", loginInfos[1])
                        intent.putExtra("EXTRA_ORG_CODE", accOrgCode)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        // Stored login info is malformed: clear it and ask for login again
                        val editor: SharedPreferences.Editor? = prefs?.edit()
                        editor?.putString("userinfo", "")
                        editor?.apply()
                        editor?.commit()
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                }
                // Only reached when no userinfo is stored; the two-part and malformed cases have
                // already navigated above.
                if (!isLoggedIn) {
                    // An unset language is chosen from the device locale: ar, fr, es and zh are
                    // kept as they are, and any other language becomes en.
                    if (prefsLang?.getString("lang", "")
                            .isNullOrEmpty()
                    ) {
                        val langPref: SharedPreferences.Editor? = prefsLang?.edit()
                        val currLang: String = Locale.getDefault().language
                        if (currLang == "ar" ||
                            currLang == "fr" ||
                            currLang == "es" ||
                            currLang == "zh"
                        ) {
                            langPref?.putString("lang", currLang)
                            langPref?.apply()
                            langPref?.commit()
                            SharedUtilityFunctions.lang = currLang
                        } else {
                            langPref?.putString("lang", "en")
                            langPref?.apply()
                            langPref?.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                    }
                    // The login screen opens after a one-second delay; onDestroy removes this
                    // pending post if the screen goes away first.
                    handler.postDelayed({
                        intent = Intent(this@ServiceReminderList, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)
                }
            }
        }
        catch (e: Exception) {
               println("Exception occurred: $e")
        }
    }
}
