/*
 * Lists the alerts set for one vehicle on one selected day, or forwards straight to the
 * alert-details screen when it is opened from a push notification. onCreate runs a fixed chain:
 * handleNotification stores the push payload, initValues reads the extras and the shared selected
 * date into date, initObserve subscribes to viewModel.listAlert, and fillAlerts either routes the
 * push or shows a progress dialog and calls viewModel.getAllSetAlerts. Each delivered list is
 * sorted by alertCount, kept in oAlertsD and shown through a fresh adapter; the search box and the
 * date picker narrow or reload it. Vehicle, date, alert and language state are shared with other
 * screens through SharedUtilityFunctions fields.
 */
package com.map.avlview.screens

import android.app.Activity
import android.app.ActivityManager
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.MatrixCursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.BaseColumns
import android.view.Menu
import android.view.MenuItem
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.Alert
import com.map.avlview.model.PushMessage
import com.map.avlview.modeladapter.AlertListAdapter
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.VehicleService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The activity is its own date listener: btnSelectDate_Click passes this to DatePickerDialog, so
 * every picked date arrives in onDateSet.
 */
class Alerts : AppCompatActivity(), DatePickerDialog.OnDateSetListener {
    /**
     * Assigned only in showProgress; each call replaces the reference, so a delayed dismiss closes
     * whichever dialog is current when it runs.
     */
    lateinit var dialog: AlertDialog
    lateinit var btn_close: LinearLayout
    lateinit var lvAlertList: ListView
    lateinit var datePicker: ImageView
    lateinit var txtvehiclename: TextView
    lateinit var edtDate: TextView
    private val viewModel: VehicleService by viewModels()
    /**
     * Bound to the main looper, so the delayed dismiss and the delayed move to LoginUserName run
     * on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Filled either from the part before "-" in a push id or from alertCurrentVehicleId, then sent
     * on as EXTRA_VEH_ID.
     */
    var vehId = ""
    /**
     * Start of the selected day as the dateFomat_Slash text plus " 00:00:00"; it is the second
     * argument to getAllSetAlerts.
     */
    var date = ""
    /**
     * Only "INFOVIEW" changes behaviour: back, close and toolbar navigation then return RESULT_OK
     * instead of opening another screen.
     */
    var origin: String = ""
    /**
     * A non-null value switches fillAlerts from loading the list to routing the push to
     * AlertDetails.
     */
    var vidPush: String? = null
    /**
     * Full sorted list from the last load; filterAlerts always filters this list, not the shown
     * one, so clearing the query restores every row.
     */
    var oAlertsD: List<Alert>? = null
    /**
     * Replaced on each load and each filter, so a clicked position always indexes the rows
     * currently shown.
     */
    var adapter: AlertListAdapter? = null
    lateinit var searchView: SearchView
    /**
     * Order matters: initControls must bind the lateinit views before initValues writes them, and
     * initObserve must subscribe before fillAlerts starts the fetch; an exception skips all
     * remaining steps.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_alerts)
            initControls()
            handleNotification()
            initValues()
            initObserve()
            fillAlerts()
        } catch (ex: Exception) {

        }
    }

    /**
     * Binds the views and wires every click handler; the toolbar title is blanked so only the
     * layout's vehicle name text is shown.
     */
    fun initControls() {
        try {
            val toolbar: Toolbar = findViewById(R.id.toolbarAlerts)
            toolbar.setTitleTextColor(android.graphics.Color.BLACK)
            toolbar.setNavigationIcon(R.drawable.ic_go_back_left_arrow)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbar.title = ""
            toolbar.subtitle = ""
            toolbar.setNavigationOnClickListener {
                toolbar_NavigationClick()
            }

            txtvehiclename = findViewById(R.id.txtvehiclename)
            lvAlertList = findViewById(R.id.lvAlertList)
            edtDate = findViewById(R.id.edtDate)
            datePicker = findViewById(R.id.datePicker)
            btn_close = findViewById(R.id.btn_close)
            // A null divider removes the separator lines between rows.
            lvAlertList.setDivider(null)
            datePicker.setOnClickListener { btnSelectDate_Click() }
            edtDate.setOnClickListener { btnSelectDate_Click() }
            btn_close.setOnClickListener { btnClose_Click() }
            // Only the position is used; the click handler looks up the alert in the current
            // adapter.
            lvAlertList.setOnItemClickListener { adapter, v, position, id ->
                lvAlertListItem_Click(
                    position
                )
            }
        } catch (ex: Exception) {

        }
    }

    fun initValues() {
        try {
            // Without extras, origin stays "" and vidPush stays null, so the screen loads
            // normally.
            if (intent.extras != null) {
                // A missing EXTRA_ORIGIN makes get return null and toString yields "null", which
                // never equals "INFOVIEW".
                origin = intent.extras!!.get("EXTRA_ORIGIN").toString()
                vidPush = intent.extras!!.get("vid")?.toString()
            }
            txtvehiclename.text = SharedUtilityFunctions.alertCurrentVehicleName
            // alertSelectedDate must be set before this screen opens; if it is null the !! throws,
            // the catch swallows it, and date stays "".
            edtDate.text =
                SharedUtilityFunctions.dateDispalyFomat.format(
                    SharedUtilityFunctions.alertSelectedDate!!
                )
            date =
                SharedUtilityFunctions.dateFomat_Slash
                    .format(SharedUtilityFunctions.alertSelectedDate!!) + " 00:00:00"

        } catch (ex: Exception) {

        }
    }

    /**
     * LiveData delivers only while this activity is active, and on subscribe it redelivers the
     * last value.
     */
    fun initObserve() {
        viewModel.listAlert.observe(this) {
            // A null value keeps any previous adapter, leaves the progress dialog open, and only
            // sets the empty view.
            if (it != null) {
                dismissProgress()
                oAlertsD = it
                // Highest count first: counts 5, 2, 9 are shown as 9, 5, 2.
                oAlertsD = oAlertsD?.sortedByDescending { it.alertCount }
                if (oAlertsD != null) {
                    adapter = AlertListAdapter(this, oAlertsD!!)
                    lvAlertList.setAdapter(adapter)
                    lvAlertList.setEmptyView(findViewById(R.id.emptyElementAlert))
                } else {
                    lvAlertList.setEmptyView(findViewById(R.id.emptyElementAlert))
                }
            } else {
                lvAlertList.setEmptyView(findViewById(R.id.emptyElementAlert))
            }
        }
    }

    fun showProgress(msg: String) {
        try {
            dialog =
                GeneralUtil.setProgressDialog(
                    this, msg
                )
            dialog.show()
        } catch (ex: Exception) {

        }
    }

    /**
     * Dismisses one second later instead of at once; onDestroy also dismisses, so the delayed call
     * finds the dialog already closed.
     */
    private fun dismissProgress() {
        try {
            handler.postDelayed({
                dialog.dismiss()
            }, 1000)
        } catch (ex: Exception) {

        }
    }

    override fun onDestroy() {
        // The dialog goes with the screen; the delayed dismiss then finds it closed.
        if (::dialog.isInitialized) dialog.dismiss()
        super.onDestroy()
    }

    /**
     * Called from onCreate and again from onDateSet, so it must cope with being re-run on the same
     * screen.
     */
    fun fillAlerts() {
        try {
            // Without a network it swaps to NoInternetPage and stops here.
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                if (vidPush != null) {
                    // A push id may carry "vehicleId-alertKey"
                    var vidtrim: String
                    if (vidPush!!.contains("-")) {
                        var arrVid = vidPush!!.trim().split("-").toTypedArray()
                        // "123-45" sets vehId "123" and key "45"; "1-2-3" gives three parts, so
                        // the key becomes "0" and nothing is opened.
                        if (arrVid.size == 2) {
                            vidtrim = arrVid[1].trim()
                            vehId = arrVid[0].trim()
                        } else {
                            vidtrim = "0"
                        }
                    } else {
                        // Without "-", the whole id is the key and vehId keeps whatever value it
                        // already had, "" on a fresh screen.
                        vidtrim = vidPush!!.trim()
                    }

                    // Key "0" opens nothing, and no list is fetched in this branch, so the screen
                    // stays empty.
                    if (vidtrim != "0") {
                        if (SharedUtilityFunctions.inPipMode) {
                            // When the app is in picture-in-picture mode, its task is brought to
                            // the front before the details screen starts.
                            moveLauncherTaskToFront(this)
                        }
                        val alertName = resources.getString(R.string.lang_alerts)
                        SharedUtilityFunctions.alertCurrentName = alertName
                        intent = Intent(this, AlertDetails::class.java)
                        intent.putExtra("EXTRA_VEH_ID", vehId)
                        intent.putExtra("EXTRA_ALERT_NAME", alertName)
                        intent.putExtra("EXTRA_KEY_ID", vidtrim)
                        intent.putExtra("EXTRA_ORIGIN", "PUSH")
                        // NEW_TASK together with CLEAR_TASK starts AlertDetails in a fresh task
                        // that replaces every activity already in it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        var notificationManager =
                            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // Clears every notification posted by this app, not only the one that was
                        // tapped.
                        notificationManager.cancelAll()
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    val alertLang = resources.getString(R.string.lang_fetching)
                    showProgress(alertLang)
                    // With no current vehicle, it falls back to startScreens, which decides
                    // between the Launcher and the login flow.
                    if (SharedUtilityFunctions.alertCurrentVehicleId != null) {
                        vehId = SharedUtilityFunctions.alertCurrentVehicleId!!
                        viewModel.getAllSetAlerts(
                            vehId,
                            date
                        )
                    } else {
                        startScreens()
                    }
                }
            }
        } catch (ex: Exception) {

        }
    }

    /**
     * INFOVIEW callers get RESULT_OK back; every other origin is sent to AlertsVehiclelist.
     */
    private fun toolbar_NavigationClick() {
        try {
            if (origin == "INFOVIEW") {
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                intent = Intent(this, AlertsVehiclelist::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        } catch (ex: Exception) {

        }
    }

    /**
     * The picker always opens on today's date, not on the date that is currently selected.
     */
    fun btnSelectDate_Click() {
        try {
            val c = Calendar.getInstance()
            val day = c[Calendar.DATE]
            val month = c[Calendar.MONTH]
            val year = c[Calendar.YEAR]
            val dp = DatePickerDialog(
                this,
                R.style.DateTimePickerDialogTheme, this, year, month, day
            )
            dp.show()
        } catch (ex: Exception) {
        }
    }

    /**
     * month is zero-based, so it indexes MONTHS directly: month 2, day 7 shows MONTHS[2] + "7," +
     * year.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        try {
            val months = SharedUtilityFunctions.MONTHS
            edtDate.text = months[month] + dayOfMonth.toString() + "," + year.toString()
            val cal = Calendar.getInstance()
            cal[year, month] = dayOfMonth
            // Formatting to "dd-MM-yyyy" and parsing back drops the time of day, so the stored
            // date is midnight of the picked day.
            val ft = SimpleDateFormat("dd-MM-yyyy")
            val date = ft.format(cal.time)
            val curdate: Date = ft.parse(date)
            SharedUtilityFunctions.alertSelectedDate = curdate
            // this.date is written here because the local date above shadows the field.
            this.date =
                SharedUtilityFunctions.dateFomat_Slash
                    .format(SharedUtilityFunctions.alertSelectedDate!!) + " 00:00:00"
            fillAlerts()
        } catch (ex: Exception) {
        }
    }

    /**
     * Behaves the same as toolbar navigation: a result for INFOVIEW, AlertsVehiclelist otherwise.
     */
    fun btnClose_Click() {
        try {
            if (origin == "INFOVIEW") {
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                intent = Intent(this, AlertsVehiclelist::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Stores the clicked alert's code and name in SharedUtilityFunctions, then replaces this
     * screen with AlertDetails.
     */
    fun lvAlertListItem_Click(position: Int) {
        try {
            val oAlert = adapter?.getItem(position)
            if (oAlert != null) {
                SharedUtilityFunctions.alertCurrentAlertId = oAlert.alertTypeCode
                SharedUtilityFunctions.alertCurrentName = oAlert.alertTypeName
            }
            val intent = Intent(this, AlertDetails::class.java)
            intent.putExtra("EXTRA_VEH_ID", vehId)
            // With no adapter or item, the name extra is "" and the key extra becomes the text
            // "null".
            intent.putExtra("EXTRA_ALERT_NAME", oAlert?.alertTypeName ?: "")
            intent.putExtra("EXTRA_KEY_ID", oAlert?.alertTypeCode.toString())
            // Passes this screen's origin on as EXTRA_GPARENT.
            intent.putExtra("EXTRA_GPARENT", origin)
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (ex: Exception) {
        }
    }

    /**
     * The search box filters the list on every keystroke and again on submit; returning true lets
     * the menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {
            menuInflater.inflate(R.menu.menu_search, menu)
            val menuItem: MenuItem = menu.findItem(R.id.menu_search)
            val item: MenuItem = menu.findItem(R.id.menu_search)
            searchView = item.getActionView() as SearchView

            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    if (query != null)
                        filterAlerts(query)
                    // Returning false on submit leaves the SearchView to run its default action
                    // after filtering.
                    return false
                }

                override fun onQueryTextChange(query: String?): Boolean {
                    val suggestions: MatrixCursor =
                        MatrixCursor(arrayOf(BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1))
                    if (query != null)
                        filterAlerts(query)
                    return true
                }
            })
        } catch (ex: Exception) {
        }
        return true
    }

    /**
     * Stores the push payload in SharedUtilityFunctions.pushMessage; if message is missing or not
     * a String, the cast throws and nothing is stored.
     */
    fun handleNotification() {
        try {
            if (intent.extras != null) {
                val vidPush = intent.extras!!.get("vid")
                val message = intent.extras!!.get("message")
                if (vidPush != null) {
                    SharedUtilityFunctions.pushMessage = PushMessage(
                            vidPush as String, message as String
                        )
                }
            }
        } catch (ex: Exception) {
        }
    }

    fun filterAlerts(str: String) {
        try {
            if (oAlertsD != null) {
                // The match is a case-insensitive substring match on alertTypeName under the
                // default locale, which updateResources may have changed.
                var lstFiltered =
                    oAlertsD!!.filter { item1 ->
                        item1.alertTypeName.lowercase(Locale.getDefault())
                            .contains(str.lowercase(Locale.getDefault()))
                    }.toList()
                // A new adapter over the filtered list, so item clicks resolve against the
                // filtered rows.
                adapter = AlertListAdapter(this, lstFiltered)
                lvAlertList.setAdapter(adapter)
                lvAlertList.setEmptyView(findViewById(R.id.emptyElementAlert))
            } else {
                lvAlertList.setEmptyView(findViewById(R.id.emptyElementAlert))
            }
        } catch (ex: Exception) {
        }
    }

    override fun onBackPressed() {
        // The branch below decides which screen opens next, and sets the result before the
        // default back handling finishes the screen.
        try {
            if (origin == "INFOVIEW") {
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                intent = Intent(this, Dashboard::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        } catch (ex: Exception) {
        }
        // Runs after the branch above has already called finish.
        super.onBackPressed()
    }

    /**
     * Used only by the push branch while in picture-in-picture mode; it acts on the first AppTask
     * of this app and does nothing if there are none.
     */
    fun moveLauncherTaskToFront(context: Context) {
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the first app task is brought to the front
        for (task in activityManager.appTasks) {
            val intent: Intent = task.taskInfo.baseIntent
            intent.categories
            task.moveToFront()
            return
        }
    }

    /**
     * A null lang falls back to "en"; Locale.setDefault changes the process-wide default that
     * filterAlerts lowercases with.
     */
    private fun updateResources(context: Context): Context {
        var lang = SharedUtilityFunctions.lang ?: "en"
        val locale = Locale(lang, SharedUtilityFunctions.langCountryCode)
        Locale.setDefault(locale)

        val res = context.resources
        val config = res.configuration
        config.setLocale(locale)
        // The returned context carries the chosen locale, so resources load in that language.
        return context.createConfigurationContext(config)
    }

    /**
     * Runs before onCreate. A saved language wins; otherwise the device language is kept only if
     * it is ar, fr, es or zh, so a device set to "de" gets en with GB.
     */
    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            val sharedPreferences =
                it.getSharedPreferences(
                    ConstantValues.PREF_LANG,
                    ConstantValues.PRIVATE_MODE
                )
            val lang = sharedPreferences.getString("lang", "")
            if (lang != "") {
                SharedUtilityFunctions.lang = lang
                SharedUtilityFunctions.langCountryCode = sharedPreferences.getString("countrycode", "")
            } else {
                val langCode = Locale.getDefault().language
                if (langCode == "ar" || langCode == "fr" || langCode == "es" || langCode == "zh") {
                    SharedUtilityFunctions.lang = langCode
                    SharedUtilityFunctions.langCountryCode = Locale.getDefault().country
                } else {
                    SharedUtilityFunctions.lang = "en"
                    SharedUtilityFunctions.langCountryCode = "GB"
                }
                // Saves the chosen language, so later launches take the stored branch above.
                val editor = sharedPreferences.edit()
                editor.putString("lang", SharedUtilityFunctions.lang)
                editor.putString("countrycode", SharedUtilityFunctions.langCountryCode)
                editor.apply()
            }
        }
        super.attachBaseContext(newBase?.let { updateResources(it) })
    }

    /**
     * Reached when there is no current vehicle, and routes by the stored userinfo value.
     */
    fun startScreens() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                var accOrgArray: Array<String>
                var username: String
                val sharedPreferences: SharedPreferences =
                    this.getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
                val sharedPreferencesLang =
                    this.getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)
                // An empty stored language is filled in below only when no user is stored.
                var lang: String =
                    sharedPreferencesLang.getString("lang",
                        ""
                    ) ?: ""
                SharedUtilityFunctions.lang = lang
                SharedUtilityFunctions.langCountryCode = sharedPreferencesLang.getString("countrycode", "GB")
                this.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                username =
                    sharedPreferences.getString("userinfo",
                        ""
                    )!!
                val accorg = sharedPreferences.getString("accorg", "")!!
                var lProceed = false
                if (!username.isNullOrEmpty()) {
                    // "a~b" splits into two parts and opens the Launcher with both; "a~b~c" has
                    // three parts, so userinfo is cleared and login opens.
                    accOrgArray = username.split("~").toTypedArray()
                    lProceed = accOrgArray.size == 2
                    if (lProceed) {
                        intent = Intent(this, Launcher::class.java)
                        intent.putExtra("EXTRA_USER_NAME", accOrgArray[0])
                        intent.putExtra("EXTRA_PASSWORD", accOrgArray[1])
                        intent.putExtra("EXTRA_ORG_CODE", accorg)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        val editor = sharedPreferences.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        intent = Intent(this, LoginUserName::class.java)

                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    // Seeds the language preference from the device language in the same way as
                    // attachBaseContext, but without a country code.
                    if (lang.isNullOrEmpty()) {
                        var editor = sharedPreferencesLang.edit()
                        val langCode = Locale.getDefault().language
                        if (langCode == "ar" || langCode == "fr" || langCode == "es" || langCode == "zh") {
                            editor.putString("lang", langCode)
                            editor.apply()
                            editor.commit()

                            lang = langCode
                            SharedUtilityFunctions.lang = lang
                        } else {
                            lang = "en"
                            editor.putString("lang", lang)
                            editor.apply()
                            editor.commit()

                            SharedUtilityFunctions.lang = lang
                        }
                    }

                    // The move to LoginUserName waits one second on the main handler.
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)
                }
            }
        } catch (ex: Exception) {
        }
    }
}
