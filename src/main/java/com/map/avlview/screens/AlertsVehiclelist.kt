/*
 * Shows the vehicles that have alerts for one chosen day, sorted by alert count from highest to
 * lowest, and opens the Alerts screen for a vehicle the user taps. onCreate builds the views, sets
 * which drawer menu items are visible from privileges, takes the start day from the shared
 * alertSelectedDate and registers observers. It then either requests the list from VehicleService
 * or, when pvtToken is empty, routes through startScreens to the launcher or the login screen. The
 * result arrives through the listAlertCount observer, which fills the adapter that search
 * filtering and item clicks then read. Most navigation finishes this activity before starting the
 * next, and several steps write shared SharedUtilityFunctions fields that outlive the screen.
 */
package com.map.avlview.screens

import android.app.DatePickerDialog
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.MatrixCursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.BaseColumns
import android.view.Menu
import android.view.MenuItem
import android.view.View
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
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.map.avlview.R
import com.map.avlview.data.ConstantValues.Companion.PREF_DEFAULT
import com.map.avlview.data.ConstantValues.Companion.PREF_LANG
import com.map.avlview.data.ConstantValues.Companion.PREF_ORG
import com.map.avlview.data.ConstantValues.Companion.PREF_SUBSCRI
import com.map.avlview.data.ConstantValues.Companion.PRIVATE_MODE
import com.map.avlview.data.MenuTypes
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.data.SharedUtilityFunctions.Companion.MONTHS
import com.map.avlview.data.SharedUtilityFunctions.Companion.alertCurrentVehicleId
import com.map.avlview.data.SharedUtilityFunctions.Companion.alertCurrentVehicleName
import com.map.avlview.data.SharedUtilityFunctions.Companion.alertSelectedDate
import com.map.avlview.data.SharedUtilityFunctions.Companion.currentUser
import com.map.avlview.data.SharedUtilityFunctions.Companion.dateDispalyFomat
import com.map.avlview.data.SharedUtilityFunctions.Companion.dateFomat_Slash
import com.map.avlview.data.SharedUtilityFunctions.Companion.gCurrentVehicle
import com.map.avlview.data.SharedUtilityFunctions.Companion.gOrgList
import com.map.avlview.data.SharedUtilityFunctions.Companion.gsubCountryList
import com.map.avlview.data.SharedUtilityFunctions.Companion.hasPrivilege
import com.map.avlview.data.SharedUtilityFunctions.Companion.lang
import com.map.avlview.data.SharedUtilityFunctions.Companion.langCountryCode
import com.map.avlview.data.SharedUtilityFunctions.Companion.pvtToken
import com.map.avlview.data.SharedUtilityFunctions.Companion.setLayOutDirection
import com.map.avlview.data.SharedUtilityFunctions.Companion.veh_filtertype
import com.map.avlview.model.VehicleAlertCount
import com.map.avlview.modeladapter.AlertVehicleListAdapter
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.UserService
import com.map.avlview.viewModel.VehicleService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Is its own DatePickerDialog listener, so the picker opened by btnSelectDate_Click reports the
 * chosen day back to onDateSet.
 */
class AlertsVehiclelist : AppCompatActivity(),DatePickerDialog.OnDateSetListener {

    /**
     * Activity-scoped view model created lazily on first use; its getAllVehiclesWithAlertCount
     * request is answered through listAlertCount.
     */
    private val viewModel : VehicleService by viewModels()
    /**
     * Used only for logout: removePushNotificationKey is called here, and the strIsRemovePushKey
     * observer does the actual sign-out.
     */
    private val viewModelUserService : UserService by viewModels()

    /**
     * Full list from the last fetch, already sorted by alertCount descending. filterVehicles
     * always filters this list, not the adapter's current subset. It stays uninitialized until the
     * first non-null result arrives.
     */
    lateinit var vehicleList: List<VehicleAlertCount>

    lateinit var lstVehicle : ListView
    lateinit var adapter: AlertVehicleListAdapter
    lateinit var searchView: SearchView
    lateinit var edtDate : TextView
    lateinit var datePicker: ImageView
    /**
     * Request parameter for getAllVehiclesWithAlertCount: the selected day formatted with
     * dateFomat_Slash plus " 00:00:00". It is rebuilt in initValues and in onDateSet, so every
     * fetch asks for the start of the chosen day.
     */
    lateinit var date :String
    lateinit var pullToRefresh: SwipeRefreshLayout
    lateinit var btn_close : LinearLayout

    //for menu
    lateinit var mDrawerLayout: DrawerLayout
    lateinit var navigationView: NavigationView
    lateinit var navHeader: View
    /**
     * Index of the saved language in the order en, ar, fr, es, zh. It is the same order as the
     * items in openLanguageMenu and the branches in changeAppLanguage, so the dialog preselects
     * the current language.
     */
    var lang_selected = 0


    /**
     * Holds only the latest dialog created by showProgress. dismissProgress and changeAppLanguage
     * dismiss whichever dialog is stored at the moment their delayed task runs.
     */
    lateinit var dialog: AlertDialog
    /**
     * Bound to the main looper, so the delayed dismiss and navigation tasks run on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())


    /**
     * Set from EXTRA_ORIGIN in initValues and read only by onBackPressed to choose where back
     * leads.
     */
    var origin = ""

    /**
     * Order matters: initControls must run first, because the menu setup, initValues and the
     * observers all use the views it looks up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // Applies the layout direction before setContentView, so the inflated layout follows
            // it.
            setLayOutDirection(this)
            setContentView(R.layout.activity_alerts_vehiclelist)
            initControls()
            initializeDefaultMenuItems()
            initValues()
            initObserve()

            // A non-empty pvtToken means a session exists and the list can be fetched. Otherwise
            // startScreens rebuilds the session from stored credentials or sends the user to
            // login.
            if (pvtToken != "") {
                fillVehicles()
            }else{
                startScreens()
            }

        }catch (e:Exception){
        }
    }

    /**
     * Looks up the views and connects every listener. The date icon and the date text both open
     * the same picker.
     */
    fun initControls(){
        try {
            val toolbar : Toolbar = findViewById(R.id.toolbar_vehicle_list)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)

            mDrawerLayout = findViewById(R.id.drawer_layout)
            navigationView = findViewById(R.id.nav_view)
            navHeader = navigationView.getHeaderView(0);

            lstVehicle = findViewById(R.id.lvVehicleList)
            edtDate = findViewById(R.id.edtDate)
            datePicker = findViewById(R.id.datePicker)
            pullToRefresh = findViewById(R.id.pullToRefresh)
            lstVehicle.setDivider(null)
            btn_close = findViewById(R.id.btn_close)

            datePicker.setOnClickListener{
                btnSelectDate_Click()
            }

            edtDate.setOnClickListener{
                btnSelectDate_Click()
            }

            btn_close.setOnClickListener{
                btnClose_Click()
            }

            lstVehicle.setOnItemClickListener { parent, view, i, l ->
                lstVehicleItem_Click(i)
            }

            // Clears the swipe spinner at once, because fillVehicles shows its own progress dialog
            // while the request runs.
            pullToRefresh.setOnRefreshListener {
                fillVehicles()
                pullToRefresh.isRefreshing = false
            }

            // After any item, including unknown ids, the drawer closes, and returning true marks
            // the item as selected.
            navigationView.setNavigationItemSelectedListener { menuItem ->
                when(menuItem.itemId) {
                    R.id.nav_vehicleInfo-> openVehicleInfo()
                    R.id.nav_alerts -> showAlerts()
                    R.id.nav_serv_maint-> btnServMaintenance_Click()
                    R.id.nav_feedback-> feedback()
                    R.id.nav_help-> help()
                    R.id.nav_language-> openLanguageMenu()
                    R.id.nav_logout -> logout()
                    R.id.nav_accountSwitch -> switchAccount()
                    R.id.nav_countrySwitch -> switchCountry()
                    R.id.nav_about-> aboutUs()
                    else -> {

                    }
                }
                mDrawerLayout.closeDrawer(GravityCompat.START)
                true
            }

        }catch (e:Exception){

        }
    }

    /**
     * If EXTRA_ORIGIN is missing but other extras exist, the template turns the null into the text
     * "null". That matches no case in onBackPressed, so back then leads to Dashboard.
     */
    fun initValues(){
        try {

            val extras = intent.extras
            if (extras != null) {
                origin = "${extras["EXTRA_ORIGIN"]}"
            }

            val sharedPref: SharedPreferences = this.getSharedPreferences(
                PREF_DEFAULT, Context.MODE_PRIVATE)

            // Shows the stored first name in the drawer header; an absent value shows as empty.
            val name = sharedPref.getString("fname","")
            val navHeaderText: TextView = navHeader.findViewById(R.id.txtNaveHeader)
            navHeaderText.text = name

            // Replaces the up arrow with a menu icon. The home button then toggles the drawer in
            // onOptionsItemSelected.
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_menu)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            // Both values come from the shared alertSelectedDate, so the screen reopens on the
            // last day picked until btnClose_Click or changeAppLanguage resets it to the current
            // time.
            edtDate.text = dateDispalyFomat.format(alertSelectedDate)
            date = dateFomat_Slash.format(alertSelectedDate) +" 00:00:00"

            showLangSelected()

        }catch (e:Exception){

        }

    }

    /**
     * Registers both observers. Owned by this activity, they stop delivering once it is destroyed.
     */
    fun initObserve(){
        viewModel.listAlertCount.observe(this){
            // Only a non-null result rebuilds the list and schedules the progress dismiss.
            it?.let {
                // Sorting happens once here, so filtered views keep this order. For example,
                // counts 2, 7, 0 become 7, 2, 0.
                vehicleList = it.sortedByDescending { it.alertCount }
                if(vehicleList != null) {
                    adapter = AlertVehicleListAdapter(this, vehicleList)
                    lstVehicle.adapter = adapter
                    // Setting the empty view makes the ListView show emptyVehicleList whenever the
                    // adapter has no rows.
                    lstVehicle.emptyView = findViewById(R.id.emptyVehicleList)
                }else{
                    lstVehicle.emptyView = findViewById(R.id.emptyVehicleList)
                }
                dismissProgress()
            }
        }


        // Any emission counts as a finished logout: shared state and stored session keys are
        // cleared, and login opens with empty credentials.
        viewModelUserService.strIsRemovePushKey.observe(this){
            SharedUtilityFunctions.clear()
            clearPrefs()
            intent = Intent(this, LoginUserName::class.java)

            intent.putExtra("EXTRA_USER_NAME","")
            intent.putExtra("EXTRA_PASSWORD","")
            // finishAffinity closes every activity of this task below this one, so back from login
            // cannot return to a signed-in screen.
            finishAffinity()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }

    /**
     * Visibility of each module item follows hasPrivilege. The switch items start hidden and
     * appear only under the list-size checks below.
     */
    fun initializeDefaultMenuItems() {
        try{

            val menu = navigationView.menu
            navigationView.itemIconTintList = null;

            if (!hasPrivilege(MenuTypes.mVehicleInfo, this, false)) {
                menu.findItem(R.id.nav_vehicleInfo).setVisible(false)
            } else menu.findItem(R.id.nav_vehicleInfo).setVisible(true)

            if (!hasPrivilege(MenuTypes.mAlerts, this, false)) {
                menu.findItem(R.id.nav_alerts).setVisible(false)
            } else menu.findItem(R.id.nav_alerts).setVisible(true)

            if (!hasPrivilege(MenuTypes.mServiceMaintanance, this, false)) {
                menu.findItem(R.id.nav_serv_maint).setVisible(false)
            } else menu.findItem(R.id.nav_serv_maint).setVisible(true)



            menu.findItem(R.id.nav_countrySwitch).setVisible(false)
            menu.findItem(R.id.nav_accountSwitch).setVisible(false)

            //org selection

            if(gOrgList != null) {
                if (gOrgList!!.size > 1) {
                    menu.findItem(R.id.nav_accountSwitch).setVisible(true)
                } else {
                    menu.findItem(R.id.nav_accountSwitch).setVisible(false)
                }
            }

            //country selection
            if(gsubCountryList != null) {
                if (gsubCountryList!!.size > 1) {
                    menu.findItem(R.id.nav_countrySwitch).setVisible(true)
                    // Country switching needs both more than one country and a known country code
                    // on currentUser. Without a code the item stays hidden.
                    if(currentUser != null && currentUser!!.countryCode != null) {
                        // Builds the flag drawable name from the lowercased code; for example "SA"
                        // gives "ic_flag_sa", looked up by name in this package.
                        val flag = ("ic_flag_" + "${currentUser!!.countryCode}".lowercase(Locale.ROOT))
                        menu.findItem(R.id.nav_countrySwitch).setIcon(
                            resources.getIdentifier(flag, "drawable", this.packageName)
                        )
                    }else{
                        menu.findItem(R.id.nav_countrySwitch).setVisible(false)
                    }
                } else {
                    menu.findItem(R.id.nav_countrySwitch).setVisible(false)
                }
            }

        }catch (e:Exception){

        }
    }

    /**
     * Handles only the home button, toggling the drawer. Every item still goes on to the
     * superclass, whose return value is used.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try{
            when (item.itemId) {
                android.R.id.home -> {
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        mDrawerLayout.openDrawer(GravityCompat.START);
                    }
                }
            }
        }catch (e: java.lang.Exception){

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The picker always opens on today's date, not on the currently selected alertSelectedDate.
     */
    fun btnSelectDate_Click(){
        try{
            var cal = Calendar.getInstance()
            var day = cal.get(Calendar.DAY_OF_MONTH)
            var month = cal.get(Calendar.MONTH)
            var year = cal.get(Calendar.YEAR)

            var dialog = DatePickerDialog(this,R.style.DateTimePickerDialogTheme,this,year,month,day)
            dialog.show()
        }catch (e: java.lang.Exception){
        }
    }

    /**
     * mMonth is zero-based as in Calendar, so it indexes MONTHS directly. For example, day 5 gives
     * MONTHS[mMonth] + "5," + year.
     */
    override fun onDateSet(view: DatePicker?, mYear: Int, mMonth: Int, mDay: Int) {
        try{
            edtDate.text = MONTHS[mMonth] + mDay.toString() + "," + mYear.toString()
            // The calendar keeps the current time of day. Formatting with dd-MM-yyyy and parsing
            // it back drops that time, so alertSelectedDate becomes midnight of the chosen day in
            // the default time zone.
            val calendar = Calendar.getInstance()
            calendar[Calendar.YEAR] = mYear
            calendar[Calendar.MONTH] = mMonth
            calendar[Calendar.DATE] = mDay
            val df = SimpleDateFormat("dd-MM-yyyy")
            val slctedDate = df.format(calendar.time)
            val sdf = SimpleDateFormat("dd-MM-yyyy")
            val selectDate = sdf.parse(slctedDate)
            // Writing the shared field keeps the choice for later screens and for initValues the
            // next time this screen opens.
            alertSelectedDate = selectDate
            date = dateFomat_Slash.format(alertSelectedDate) +" 00:00:00"
            fillVehicles()
        }catch (e: java.lang.Exception){
        }
    }

    /**
     * Without a network this activity is replaced by NoInternetPage, and the return skips the
     * progress dialog and the request.
     */
    fun fillVehicles(){
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(
                    R.anim.left_to_right,
                    R.anim.right_to_left
                )
                return
            }

            var msg = resources.getString(R.string.lang_fetching)
            showProgress(msg)
            // The call returns at once; the list arrives later through the listAlertCount
            // observer, which also dismisses the progress dialog.
            viewModel.getAllVehiclesWithAlertCount(date)
        }catch (e: java.lang.Exception){
        }
    }

    /**
     * Creates a new dialog on each call and overwrites the stored reference.
     */
    fun showProgress(msg : String){
        try {
            dialog = GeneralUtil.setProgressDialog(this, msg)
            dialog.show()
        }catch (e: java.lang.Exception){
        }
    }

    /**
     * Waits one second before closing the dialog.
     */
    private fun dismissProgress(){
        try {
            handler.postDelayed({
                dialog.dismiss()
            }, 1000L)
        }catch (e:Exception){

        }
    }

    override fun onDestroy() {
        // The dialog goes with the screen; the delayed dismiss then finds it closed.
        if (::dialog.isInitialized) dialog.dismiss()
        super.onDestroy()
    }

    /**
     * Resets the shared date to now, so the next visit starts on today, then returns to Dashboard.
     */
    fun btnClose_Click(){
        try {

            alertSelectedDate = Date()
            intent = Intent(this, Dashboard::class.java)
            finish()
            startActivity(intent)
            overridePendingTransition(
                R.anim.left_to_right,
                R.anim.right_to_left
            )
        }catch (e: java.lang.Exception){

        }
    }

    /**
     * The position indexes the adapter that is showing, so after a search it refers to the
     * filtered list, not to vehicleList.
     */
    fun lstVehicleItem_Click(position : Int){
        try {
            var vehicle = adapter.getItem(position)
            // Both shared fields are set before switching to Alerts, which starts after this
            // activity finishes.
            alertCurrentVehicleId = vehicle.plateCode
            alertCurrentVehicleName = vehicle.vehicleName
            var intent = Intent(this, Alerts::class.java)
            finish()
            startActivity(intent)
            overridePendingTransition(
                R.anim.left_to_right,
                R.anim.right_to_left
            )
        }catch (e: java.lang.Exception){

        }
    }

    /**
     * Inflates the search action and connects its text listener. Returning true makes the menu
     * show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {
            menuInflater.inflate(R.menu.menu_search, menu)
            val searchItem = menu.findItem(R.id.menu_search)
            searchView = menu.findItem(R.id.menu_search).actionView as SearchView

            searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?) : Boolean {
                    // filter
                    if(query != null) filterVehicles(query)
                    // Returning false lets SearchView go on with its default submit handling after
                    // filtering.
                    return false
                }

                // Filters on every keystroke. Clearing the text passes "", which every name
                // contains, so the full list comes back.
                override fun onQueryTextChange(newText: String?) : Boolean {
                    val cursor = MatrixCursor(
                        arrayOf(
                            BaseColumns._ID,
                            SearchManager.SUGGEST_COLUMN_TEXT_1
                        )
                    )
                    if(newText != null) filterVehicles(newText)
                    return true
                }
            })


        }catch (e:Exception){

        }

        return true
    }

    /**
     * Case-insensitive substring match on vehicleName using the default locale; for example "ab"
     * matches "Cab 1". Before the first result arrives, vehicleList is uninitialized, so reading
     * it throws, the catch swallows the exception, and the list stays unchanged.
     */
    fun filterVehicles(str:String){
        try {
            if(vehicleList != null) {
                val list = vehicleList?.filter { it.vehicleName.lowercase(Locale.getDefault()).contains(str.lowercase(Locale.getDefault())) }

                if (list != null) {
                    // Builds a new adapter for each query, so lstVehicleItem_Click reads the
                    // filtered rows.
                    adapter = AlertVehicleListAdapter(this, list)
                    lstVehicle.adapter = adapter
                    lstVehicle.emptyView = findViewById(R.id.emptyVehicleList)
                } else {
                    lstVehicle.emptyView = findViewById(R.id.emptyVehicleList)
                }
            }
        }catch (e:Exception){

        }
    }

    /**
     * super.onBackPressed runs first and finishes this activity. The replacement screen is then
     * chosen from origin: "ALERTS" leads to Alerts, "INFOVIEW" to VehicleInfoInit, and any other
     * value to Dashboard.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        try {
            if(origin == "ALERTS"){
                intent = Intent(this, Alerts::class.java)
            }else if(origin == "INFOVIEW"){
                intent = Intent(this, VehicleInfoInit::class.java)
            }else{
                intent = Intent(this, Dashboard::class.java)
            }
            startActivity(intent)
            finish()
            overridePendingTransition(
                R.anim.left_to_right,
                R.anim.right_to_left
            )
        }catch (e: Exception){
        }
    }

    /**
     * Maps the saved language code to the dialog index. A missing or unknown code falls back to 0,
     * English.
     */
    fun showLangSelected(){
        try{
            val sharedPrefs = this.getSharedPreferences(PREF_LANG,PRIVATE_MODE)
            val lang = sharedPrefs.getString("lang","")
            if(lang == "en"){
                lang_selected = 0
            }else if(lang == "ar"){
                lang_selected = 1
            }else if(lang == "fr"){
                lang_selected = 2
            }else if(lang == "es"){
                lang_selected = 3
            }else if(lang == "zh"){
                lang_selected = 4
            }else{
                lang_selected = 0
            }
        }catch (e:Exception){

        }
    }

    /**
     * The order of the four options sets the index passed to serviceMenuAction: 0 refuel, 1
     * service log, 2 service reminder, 3 renewal reminder.
     */
    fun btnServMaintenance_Click(){
        try{

            val options = arrayOf<CharSequence>(
                resources.getString(R.string.lang_AddRefuel),
                resources.getString(R.string.lang_servcelog),
                resources.getString(R.string.lang_SetReminderService),
                resources.getString(R.string.lang_SetReminderRenewal)
            )
            val builder = android.app.AlertDialog.Builder(this)
            builder.setTitle(resources.getString(R.string.lang_servicemaintenance))

            builder.setItems(options,
                DialogInterface.OnClickListener { dialog, item ->
                    serviceMenuAction(item)
                })
            builder.show()
        }catch (e: Exception){

        }
    }

    /**
     * Each option first checks its own privilege and does nothing if the check fails. With a
     * current vehicle it opens the target screen directly; otherwise it opens VehicleList with
     * filter "All" and an EXTRA_ORIGIN tag that names the requested action.
     */
    fun serviceMenuAction(opt: Int){
        try{

            if(opt == 0){
                if(hasPrivilege(MenuTypes.sFuelLog,this,true)) {
                    if (gCurrentVehicle != null) {
                        intent = Intent(this, FuelLogAdd::class.java)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        intent = Intent(this, VehicleList::class.java)
                        // Sets the shared filter type before VehicleList starts, because this path
                        // sends no filter extra.
                        veh_filtertype = "All"
                        intent.putExtra("EXTRA_ORIGIN", "FUEL_ADD");
                        startActivity(intent)
                        finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    }
                }
            }

            if(opt == 1){
                if(hasPrivilege(MenuTypes.sServiceLog,this,true)) {
                    if (gCurrentVehicle != null) {
                        intent = Intent(this, ServiceLogAdd::class.java)
                        finish()
                        startActivity(intent)
                    } else {
                        intent = Intent(this, VehicleList::class.java)
                        veh_filtertype = "All"
                        intent.putExtra("EXTRA_ORIGIN", "SERVICE_ADD");
                        startActivity(intent)
                        finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    }
                }
            }

            if(opt == 2){
                if(hasPrivilege(MenuTypes.sServiceReminder,this,true)) {
                    if (gCurrentVehicle != null) {
                        intent = Intent(this, ServiceReminderList::class.java)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        intent = Intent(this, VehicleList::class.java)
                        veh_filtertype = "All"
                        intent.putExtra("EXTRA_ORIGIN", "SERVICE_REMINDER");
                        startActivity(intent)
                        finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    }
                }
            }

            if(opt == 3){
                if(hasPrivilege(MenuTypes.sRenewalReminder,this,true)) {
                    if (gCurrentVehicle != null) {
                        intent = Intent(this, RenewalReminderList::class.java)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    } else {
                        intent = Intent(this, VehicleList::class.java)
                        veh_filtertype = "All"
                        intent.putExtra("EXTRA_ORIGIN", "RENEWAL_REMINDER");
                        startActivity(intent)
                        finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    }
                }
            }

        }catch (e: java.lang.Exception){

        }
    }

    /**
     * Opens vehicle info only when a vehicle is already selected. Otherwise isCurrentVehicle has
     * already moved to VehicleList.
     */
    fun openVehicleInfo(){
        try{
            if(isCurrentVehicle()){
                intent = Intent(this, VehicleInfoInit::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left)
            }
        }catch (e:Exception){
        }
    }

    /**
     * Not a pure check: when gCurrentVehicle is null, it also finishes this screen and opens
     * VehicleList before returning false.
     */
    fun isCurrentVehicle() : Boolean{
        var isExist = false
        try{
            if(gCurrentVehicle != null){
                isExist = true
            }else{
                loadSelectVehicle()
            }
        }catch (e:Exception){
        }
        return isExist
    }

    /**
     * Passes the filter as the EXTRA_FILTER_TYPE extra rather than through the shared
     * veh_filtertype field.
     */
    fun loadSelectVehicle(){
        try {
            intent = Intent(this, VehicleList::class.java)
            intent.putExtra("EXTRA_FILTER_TYPE","All")
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left)
        }catch (e:Exception){}
    }

    /**
     * Restarts this same screen with origin "ALERTS". Finishing first leaves only one instance,
     * and back from it leads to Alerts.
     */
    fun showAlerts(){
        try{
            if(hasPrivilege(MenuTypes.mAlerts, this, true)){
                intent = Intent(this, AlertsVehiclelist::class.java)
                intent.putExtra("EXTRA_FILTER_TYPE", "All")
                intent.putExtra("EXTRA_ORIGIN", "ALERTS")
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        }catch (e: java.lang.Exception){
        }
    }

    /**
     * Only starts the request; clearing and navigation wait for the strIsRemovePushKey observer in
     * initObserve.
     */
    fun logout(){
        try {
            viewModelUserService.removePushNotificationKey()
        }catch (e:Exception){

        }
    }

    /**
     * Removes session, organization and subscription entries. PREF_LANG is not touched, so the
     * chosen language survives logout. apply writes asynchronously.
     */
    fun clearPrefs(){
        try{
            val sharedPrefs = this.getSharedPreferences(PREF_DEFAULT,Context.MODE_PRIVATE)
            sharedPrefs.edit().apply {
                remove("userinfo")
                remove("accorg")
                remove("pvtToken")
                remove("updateCheckdate")
                remove("sub_check_success")
                remove("trafficEnabled")
                remove("adminErrorCheck")
                apply()
            }

            val orgPrefs = this.getSharedPreferences(PREF_ORG, PRIVATE_MODE)
            orgPrefs.edit().apply {
                remove("orgDetails")
                apply()
            }

            val subPref = this.getSharedPreferences(PREF_SUBSCRI, PRIVATE_MODE)
            subPref.edit().apply {
                remove("SubscriptionList")
                apply()
            }
        }catch (e:Exception){
        }

    }

    /**
     * Opens organization selection; this screen is finished first, so back from it does not return
     * here.
     */
    fun switchAccount(){
        intent = Intent(this, OrganizationPage::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left)
    }

    fun switchCountry(){
        intent = Intent(this, CountrySwitcher::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * The feedback, help and about screens all receive origin "DASHBOARD", whatever screen they
     * are opened from.
     */
    fun feedback(){
        intent = Intent(this, FeedBack::class.java)
        intent.putExtra("EXTRA_ORIGIN", "DASHBOARD");
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left)
    }

    fun help(){
        intent = Intent(this, HelpScreen::class.java)
        intent.putExtra("EXTRA_ORIGIN", "DASHBOARD");
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left)
    }

    fun aboutUs(){
        intent = Intent(this, AboutUs::class.java)
        intent.putExtra("EXTRA_ORIGIN", "DASHBOARD");
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left)
    }

    //Language
    fun openLanguageMenu(){
        try{

            // Items must stay in this order, because the selected index is passed straight to
            // changeAppLanguage and compared with lang_selected.
            val lang = arrayOf<CharSequence>(
                resources.getString(R.string.lang_english),
                resources.getString(R.string.lang_arabic),
                resources.getString(R.string.lang_french),
                resources.getString(R.string.lang_spanish),
                resources.getString(R.string.lang_chineese)
            )

            var builder = android.app.AlertDialog.Builder(this, R.style.MaterialThemeDialog)
            builder.setSingleChoiceItems(lang, lang_selected,
                DialogInterface.OnClickListener { dialog, item ->
                    changeAppLanguage(item)
                })
            builder.show()

        } catch (e: Exception) {
        }
    }

    /**
     * Starts from the saved code, so an index outside 0 to 4 keeps the current language. Index 0
     * keeps the country "GB".
     */
    fun changeAppLanguage(item: Int){
        try{
            var langCode : String
            val sharedPrefs = this.getSharedPreferences(PREF_LANG,PRIVATE_MODE)
            langCode = sharedPrefs.getString("lang","")!!

            if(item == 0) {
                langCode = "en"
                lang_selected = 0
            }

            // This local shadows the imported shared langCountryCode, so here only the
            // "countrycode" preference receives the new value.
            var langCountryCode = "GB"
            if(item == 1){
                langCode = "ar"
                langCountryCode = "SA"
                lang_selected = 1
            }

            if(item == 2) {
                langCode = "fr"
                langCountryCode = "FR"
                lang_selected = 2
            }

            if(item == 3) {
                langCode = "es"
                langCountryCode = "ES"
                lang_selected = 3
            }

            if(item == 4) {
                langCode = "zh"
                langCountryCode = "CN"
                lang_selected = 4
            }


            // Shows a progress dialog with an empty message during the two-second wait before
            // relaunch.
            var msg = ""
            showProgress(msg)
            lang = langCode

            val editor = sharedPrefs.edit()
            editor.putString("lang",lang)
            editor.putString("countrycode",langCountryCode)
            editor.apply()

            // Resets the shared date so the relaunched app starts on today.
            alertSelectedDate = Date()

            // The launch intent clears the existing task and carries LANG_CHANGED "Y". If the
            // package has no launch intent, the call returns null and the flag calls are skipped.
            val pm = baseContext.packageManager
            val launchIntent = pm.getLaunchIntentForPackage(baseContext.packageName)
            launchIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            launchIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            launchIntent?.putExtra("LANG_CHANGED", "Y");

            // After two seconds the dialog closes, this screen finishes and the app starts again
            // from its launcher entry, so resources reload in the saved language.
            handler.postDelayed({
                dialog.dismiss()
                finish()
                startActivity(launchIntent)
                overridePendingTransition(
                    R.anim.left_to_right,
                    R.anim.right_to_left
                )
            }, 2000L)


        }
        catch (e:Exception){

        }
    }

    /**
     * Runs when no token is held: it restores the language globals from preferences, then
     * continues with stored credentials or goes to login.
     */
    fun startScreens(){
        try{
            if(!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                return
            }

            val sharedPrefs = this.getSharedPreferences(PREF_DEFAULT,MODE_PRIVATE)
            val sharedPrefs_Lang = this.getSharedPreferences(PREF_LANG,MODE_PRIVATE)
            lang = sharedPrefs_Lang.getString("lang","")!!
            // A missing country code defaults to "GB", the same default changeAppLanguage uses for
            // English.
            langCountryCode = sharedPrefs_Lang.getString("countrycode","GB")!!

            intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            val userinfo = sharedPrefs.getString("userinfo", "")
            val selectedOrg = sharedPrefs.getString("accorg", "")

            if(!userinfo.isNullOrEmpty()){
                // Stored credentials must split into exactly two parts on "~". For example, "a~b"
                // gives two parts and opens Launcher, while "a~b~c" gives three, so the entry is
                // blanked and login opens.
                val info = userinfo.split("~")
                if(info.size == 2) {
                    intent = Intent(this, Launcher::class.java)
                    intent.putExtra("EXTRA_USER_NAME", info[0])
                    intent.putExtra("EXTRA_PASSWORD", info[1])
                    intent.putExtra("EXTRA_ORG_CODE", selectedOrg)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }else{
                    val editor = sharedPrefs.edit()
                    editor.putString("userinfo", "")
                    editor.apply()
                    editor.commit()
                    intent = Intent(this, LoginUserName::class.java)
                    startActivity(intent)
                    finish()
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }
            }else{
                // With no saved language, the system language is kept if it is ar, fr, es or zh;
                // any other language becomes "en". The result is written to prefs and to the
                // shared lang field.
                if(lang.isNullOrEmpty()){
                    val editor = sharedPrefs_Lang.edit()
                    var sysLang = Locale.getDefault().getLanguage()
                    if(sysLang == "ar" || sysLang=="fr" || sysLang=="es" || sysLang=="zh"){
                        editor.putString("lang",sysLang)
                        editor.apply()
                        editor.commit()
                        lang = sysLang
                    }else{
                        editor.putString("lang","en")
                        editor.apply()
                        editor.commit()
                        lang = "en"
                    }
                }

                // Opens the login screen after a one-second delay; this activity finishes only
                // when that posted task runs.
                handler.postDelayed({
                    intent = Intent(this, LoginUserName::class.java)
                    startActivity(intent)
                    finish()
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }, 1000L)
            }
        }catch (e: Exception){

        }
    }
}
