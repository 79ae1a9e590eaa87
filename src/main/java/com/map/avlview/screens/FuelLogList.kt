/*
 * Shows the signed-in user's fuel log entries for the current vehicle as a list grouped by month,
 * newest first, with a search box that narrows the list by each entry's description. On creation
 * it wires the views and the view model observer, then either requests completed fuel logs through
 * the view model or, with no token, sends the user back through launcher or login. Results arrive
 * in the observer, which keeps the full list in fuelLogs and renders it through showInListView.
 * Every navigation finishes this screen and starts the target with the same slide transition.
 */
package com.map.avlview.screens

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.MenuTypes
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.FuelEntry
import com.map.avlview.modeladapter.FuelLogAdapter
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.ServMaintService

import java.util.Locale

class FuelLogList : AppCompatActivity() {

    lateinit var selectedFilter: String
    /**
     * Full, unfiltered list from the latest observer result; filtering always starts from this and
     * never replaces it.
     */
    var fuelLogs: List<FuelEntry>? = null
    lateinit var searchView: SearchView
    lateinit var titleFuelLog: TextView
    lateinit var subtitleFuellog: TextView
    lateinit var lvFuelList: ListView
    /**
     * Compared in onBackPressed to choose the screen to return to.
     */
    var origin: String = ""
    lateinit var adapter: FuelLogAdapter
    lateinit var layoutAdd: LinearLayout
    lateinit var selectedDate: String
    lateinit var tempDate: String
    lateinit var conv_bm: Bitmap
    lateinit var conv_bm1: Bitmap
    lateinit var conv_bm2: Bitmap
    lateinit var dialog: AlertDialog
    var bill_current: Int = 0
    lateinit var img_bill: ImageView
    lateinit var layoutServRemndr: LinearLayout
    lateinit var layoutRenwlRemndr: LinearLayout
    lateinit var layoutServLog: LinearLayout
    lateinit var fabNew: FloatingActionButton

    /**
     * Supplies listFuel, which initObserve watches, and getCompletedFuelLog, which fills it.
     */
    private val viewModel: ServMaintService by viewModels()

    /**
     * Main-thread handler for the delayed dialog dismissal and the delayed move to login;
     * onDestroy clears its queue.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Views must be bound before initObserve and initValues touch them, and the observer is
     * attached before fillFuelList starts the request that feeds it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_fuel_log_list)
            initControls()
            initObserve()
            initValues()
            // A non-empty token means a session exists, so logs can be fetched; otherwise
            // startScreens routes to relogin or login.
            if (SharedUtilityFunctions.pvtToken != "") {
                fillFuelList()
            } else {
                startScreens()
            }
        } catch (_: Exception) {
        }
    }

    fun initControls() {
        try {
            val toolbar = findViewById<Toolbar>(R.id.toolbarFuelLogList)
            toolbar.setNavigationIcon(R.drawable.ic_left_arrow)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            setSupportActionBar(toolbar)
            titleFuelLog = findViewById(R.id.titleFuelLog)
            subtitleFuellog = findViewById(R.id.subtitleFuellog)
            lvFuelList = findViewById(R.id.lvFuelList)
            layoutServRemndr = findViewById(R.id.layoutServRemndr)
            layoutRenwlRemndr = findViewById(R.id.layoutRenwlRemndr)
            layoutServLog = findViewById(R.id.layoutServLog)
            fabNew = findViewById(R.id.fabNew)

            toolbar.setNavigationOnClickListener { toolbar_NavigationClick() }

            layoutServLog.setOnClickListener { btnServMaintOption_Click("ServiceLog") }

            layoutServRemndr.setOnClickListener { btnServMaintOption_Click("ServRemndr") }

            layoutRenwlRemndr.setOnClickListener { btnServMaintOption_Click("RenRemndr") }

            lvFuelList.setOnItemClickListener { _: AdapterView<*>?, _: View?, i: Int, _: Long ->
                lvFuelListItem_Click(
                    i
                )
            }

            fabNew.setOnClickListener { fabNew_Click() }
        } catch (_: Exception) {
        }
    }


    /**
     * A null result only sets the empty view and keeps the previous fuelLogs; both branches close
     * the progress dialog that fillFuelList opened.
     */
    fun initObserve() {
        viewModel.listFuel.observe(this, Observer { fuels ->
            if (fuels != null) {
                fuelLogs = fuels
                showInListView(fuelLogs!!)
                dismissProgress()
            } else {
                lvFuelList.emptyView = findViewById(R.id.emptyElement)
                dismissProgress()
            }
        })
    }

    fun initValues() {
        try {
            if (SharedUtilityFunctions.gCurrentVehicle != null) {
                subtitleFuellog.text = SharedUtilityFunctions.gCurrentVehicle?.vehicleName
            }
            titleFuelLog.text = getString(R.string.lang_deletfuel)
            lvFuelList.divider = null
            bill_current = 0 //default
        } catch (_: Exception) {
        }
    }

    /**
     * Reassigns the activity's intent property, then finishes this screen and opens the dashboard.
     */
    private fun toolbar_NavigationClick() {
        intent = Intent(this, Dashboard::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * With no network the user goes to the no-internet screen and nothing is requested; otherwise
     * the dialog opens first and the observer closes it.
     */
    fun fillFuelList() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val strMessage = resources.getString(R.string.lang_fetching)
                showProgress(strMessage)
                viewModel.getCompletedFuelLog()
            }
        } catch (_: Exception) {
        }
    }

    fun showProgress(msg: String) {
        dialog = GeneralUtil.setProgressDialog(this, msg)
        dialog.show()
    }

    private fun dismissProgress() {
        // The dialog closes one second after the result rather than at once.
        handler.postDelayed({ dialog.dismiss() }, 1000)
    }

    /**
     * Mutates the passed entries: each gets a month label parsed from displayrefuelDate, then that
     * label is cleared again, so only the added header rows end up with a non-null month_year.
     * Example: two March entries and one February entry, sorted newest first, give the rows [March
     * header, March entry, March entry, February header, February entry], five rows in all. An
     * unparsable date throws, the catch swallows it and the list is left unchanged.
     */
    fun showInListView(fuelLogs: List<FuelEntry>) {
        try {
            fuelLogs.forEach {
                tempDate = it.displayrefuelDate
                val date = SharedUtilityFunctions.dateFomat_Slash.parse(tempDate)
                it.month_year = SharedUtilityFunctions.dateFomatMonthYear.format(date!!)
            }

            // Sorting by the parsed date rather than the string keeps days and years in true
            // order; groupBy then keeps this order both for groups and within each group.
            val sortedList = fuelLogs.sortedByDescending { SharedUtilityFunctions.dateFomat_Slash.parse(it.displayrefuelDate) }

            val groupedLogs = sortedList.groupBy { it.month_year }

            var previousMonth: String? = null

            // each month group starts with a header row that carries only the month label
            val entryList = groupedLogs.map {
                val monthLabel =
                    if (previousMonth != it.key) {
                        it.key
                    } else {
                        ""
                    }
                previousMonth = it.key
                var list = listOf<FuelEntry>()
                if (previousMonth != null) {
                    // A blank FuelEntry carrying just the label is the month's header row.
                    val item = FuelEntry()
                    item.month_year = monthLabel
                    list += item
                }
                it.value.forEach { entry ->
                    entry.month_year = null
                    list += entry
                }
                return@map list
            }

            // Adapter positions count header rows too, so click positions index this flattened
            // list, not fuelLogs.
            adapter = FuelLogAdapter(this, entryList.flatten())
            lvFuelList.adapter = adapter
            lvFuelList.emptyView = findViewById(R.id.emptyElement)
        } catch (_: Exception) {
        }
    }

    /**
     * Both query callbacks filter; onQueryTextChange filters on every keystroke and returns true
     * to mark the change handled, while submit returns false to let the search view's default
     * submit handling run.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {
            menuInflater.inflate(R.menu.menu_search, menu)
            val searchItem: MenuItem = menu.findItem(R.id.menu_search)
            searchView = searchItem.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    if (query != null) {
                        filterFuelLog(query)
                    }
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    val newCursor = MatrixCursor(arrayOf("_id", SearchManager.SUGGEST_COLUMN_TEXT_1))
                    if (newText != null) {
                        filterFuelLog(newText)
                    }
                    return true
                }
            })
        } catch (_: Exception) {
        }
        return true
    }

    /**
     * Matching is a case-insensitive substring test in the default locale against displayDesc, so
     * an empty query matches every entry and redraws the full list. Because showInListView
     * recomputes month labels from dates, entries whose labels an earlier render cleared are
     * grouped correctly again.
     */
    fun filterFuelLog(query: String) {
        try {
            if (fuelLogs != null) {
                val filteredList = mutableListOf<FuelEntry>()
                fuelLogs?.forEach {
                    val desc = it.displayDesc(this)
                    if (desc.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) {
                        filteredList.add(it)
                    }
                }
                // An empty result still sets a fresh adapter, so the list empties and the empty
                // view shows.
                showInListView(filteredList)
            } else {
                lvFuelList.emptyView = findViewById(R.id.emptyElement)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * A failed privilege check returns before finish, so the user stays on this screen.
     */
    fun btnServMaintOption_Click(listType: String) {
        try {
            if (listType == "ServiceLog") {
                if (SharedUtilityFunctions.hasPrivilege(MenuTypes.sServiceLog, this, true)) {
                    intent = Intent(this, ServiceLogAdd::class.java)
                } else return
            } else if (listType == "ServRemndr") {
                if (SharedUtilityFunctions.hasPrivilege(MenuTypes.sServiceReminder, this, true)) {
                    intent = Intent(this, ServiceReminderList::class.java)
                } else return
            } else if (listType == "RenRemndr") {
                if (SharedUtilityFunctions.hasPrivilege(MenuTypes.sRenewalReminder, this, true)) {
                    intent = Intent(this, RenewalReminderList::class.java)
                } else return
            }
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (_: Exception) {
        }
    }

    /**
     * Passes the entry's fields as strings to the add screen in edit mode; tapping a header row
     * sends a blank entry's defaults.
     */
    fun lvFuelListItem_Click(position: Int) {
        try {
            val selectedItem = adapter.getItem(position)!!
            intent = Intent(this, FuelLogAdd::class.java)
            intent.putExtra("EXTRA_ACTION", "edit")
            intent.putExtra("EXTRA_AMOUNT", selectedItem.amount.toString())
            intent.putExtra("EXTRA_PRICEPERLITER", selectedItem.fuelCostPerLitre.toString())
            intent.putExtra("EXTRA_LITERS", selectedItem.fuelinLitre.toString())
            intent.putExtra("EXTRA_ODO", selectedItem.odometer.toString())
            intent.putExtra("EXTRA_DATE", selectedItem.displayrefuelDate ?: "")
            // The time is everything from index 11 onward of the display date; a shorter string
            // throws, the catch swallows it and the tap does nothing.
            intent.putExtra("EXTRA_TIME", selectedItem.displayrefuelDate?.substring(11) ?: "")
            intent.putExtra("EXTRA_FULL", selectedItem.isFull ?: "")
            intent.putExtra("EXTRA_FLDATETIME", selectedItem.refuelTime?.toString() ?: "")
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (_: Exception) {
        }
    }

    fun fabNew_Click() {
        intent = Intent(this, FuelLogAdd::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * super finishes the activity first; the chosen screen is then started, so back leads to the
     * info view, the alerts list or, by default, the dashboard.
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
     * Decides where a user without a token goes: stored credentials lead to the launcher, and
     * anything else leads to login.
     */
    fun startScreens() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val prefs: SharedPreferences = getSharedPreferences(
                    ConstantValues.PREF_DEFAULT,
                    MODE_PRIVATE
                )
                val prefsLang: SharedPreferences = this.getSharedPreferences(
                    ConstantValues.PREF_LANG, Context.MODE_PRIVATE
                )
                // Restores the saved language globally, with country code falling back to GB when
                // none is stored.
                SharedUtilityFunctions.lang = prefsLang.getString("lang", "")
                SharedUtilityFunctions.langCountryCode =
                    prefsLang.getString("countrycode", "GB")
                val userInfo = prefs.getString(
                    "userinfo",
                    ""
                )
                val orgCode = prefs.getString(
                    "accorg",
                    ""
                )
                if (!userInfo.isNullOrEmpty()) {
                    // Credentials are kept as a user name and password joined by one tilde; "a~b"
                    // splits into two parts and is passed on, while "a~b~c" or "ab" does not.
                    val parts = userInfo.split("~").toTypedArray()
                    if (parts.size == 2) {
                        intent = Intent(this, Launcher::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", parts[0])
                        intent.putExtra("EXTRA_PASSWORD", parts[1])
                        intent.putExtra("EXTRA_ORG_CODE", orgCode)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        // Malformed credentials are overwritten with an empty string, so the next
                        // start takes the login path.
                        val mEditor = prefs.edit()
                        mEditor.putString("userinfo", "")
                        mEditor.apply()
                        mEditor.commit()
                        intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    // On first run the language is taken from the device locale only when it is
                    // Arabic, French, Spanish or Chinese; any other, such as German, is stored as
                    // English.
                    if (prefsLang.getString("lang", "").isNullOrEmpty()) {
                        val editor = prefsLang.edit()
                        val locale = Locale.getDefault()
                        val language = locale.language
                        if (language != "ar" && language != "fr" && language != "es" && language != "zh") {
                            editor.putString("lang", "en")
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = "en"
                        } else {
                            editor.putString("lang", language)
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = language
                        }
                    }
                    // Login opens one second later through the handler; onDestroy drops this if
                    // the screen closes first.
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    },1000)
                }
            }
        } catch (_: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
        // The dialog is lateinit and only set by showProgress, so the check avoids touching it
        // when no fetch started.
        if (::dialog.isInitialized) dialog.dismiss()
    }
}
