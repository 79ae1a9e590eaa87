/*
 * Shows the current vehicle's completed service log as a list grouped by month, with a search box
 * and links to related screens. onCreate binds the views, subscribes to the view model's
 * listSSchedule LiveData and reads the origin extra. It then either requests completed services,
 * when a token exists, or routes through startScreens to the launcher or login. Each observed list
 * is reversed, stored in vehicleServiceSchedules and passed to showInListView, which the search
 * box also calls with a filtered subset; that method builds ServiceLogAdapter rows with a month
 * header before each group. Row taps, the FAB and the option layouts start another screen and
 * finish this one, while back and toolbar navigation return to the screen named by origin.
 */
package com.map.avlview.screens

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.BaseColumns
import android.view.Menu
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
import com.map.avlview.model.VehicleServiceSchedule
import com.map.avlview.modeladapter.ServiceLogAdapter
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.ServMaintService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ServiceLogList : AppCompatActivity() {

    /**
     * Rebuilt on every showInListView call; lvServLogList_ItemClick reads the tapped row from it,
     * header rows included.
     */
    lateinit var adapter: ServiceLogAdapter
    /**
     * Holds the full, reversed list from the last observer update. filterServiceLog always filters
     * this list rather than the displayed one, so an empty query, which every description
     * contains, brings back all entries.
     */
    lateinit var vehicleServiceSchedules: List<VehicleServiceSchedule>
    lateinit var searchView: SearchView
    /**
     * Only written inside showInListView's loop, as the date text of the entry being parsed.
     */
    lateinit var tempDate: String
    /**
     * viewModels() scopes the view model to this activity and creates it on first access, which
     * happens in initObserve.
     */
    private val viewModel: ServMaintService by viewModels()
    /**
     * Main-looper handler for the timed dialog dismissal and the delayed login navigation;
     * onDestroy clears anything still queued on it.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Set from EXTRA_ORIGIN in initValues. "INFOVIEW" and "ALERTS" choose the return screen. Any
     * other value goes to Dashboard, including the text "null" that toString gives when extras
     * exist without that key.
     */
    var origin: String=""
    /**
     * Assigned only in showProgress, so onDestroy checks isInitialized before dismissing it.
     */
    lateinit var dialog: AlertDialog
    /**
     * Order matters here: initControls binds the views that initObserve and initValues use, and
     * the observer must be registered before fetching so the result is delivered. Exceptions are
     * only printed, so a failure here leaves a partly set up screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_service_log_list)
            initControls()
            initObserve()
            initValues()
            // An empty pvtToken means no session, so startScreens sends the user to the launcher
            // or login instead of fetching.
            if(SharedUtilityFunctions.pvtToken!="")
                fillServiceLogList()
            else
                startScreens()

        } catch (e: Exception) {
            println("Exception occurred: $e")
        }

    }

    lateinit var layoutAddRefuel:LinearLayout
    lateinit var layoutServRemndr:LinearLayout
    lateinit var layoutRenwlRemndr:LinearLayout
    lateinit var lvServLogList:ListView
    lateinit var subtitleServListlog:TextView
    lateinit var titleServListLog:TextView
    lateinit var fabNew:FloatingActionButton
    //initialize Variables
    fun initControls(){
        try{
            var toolbar=findViewById<Toolbar>(R.id.toolbarServLogList)
            toolbar.setNavigationIcon(R.drawable.ic_left_arrow)
            supportActionBar?.setDisplayShowTitleEnabled(false)   //Hide original toolbar title

            setSupportActionBar(toolbar)
            layoutAddRefuel=findViewById(R.id.layoutAddRefuel)
            layoutRenwlRemndr=findViewById(R.id.layoutRenwlRemndr)
            layoutServRemndr=findViewById(R.id.layoutServRemndr)
            lvServLogList=findViewById(R.id.lvServLogList)
            subtitleServListlog=findViewById(R.id.subtitleServListlog)
            titleServListLog=findViewById(R.id.titleServListLog)
            fabNew=findViewById(R.id.fabNew)
            // Each listener hands off to a named handler. The three option layouts share one
            // handler, keyed by a string that btnServMaintOption_Click matches exactly.
            toolbar.setNavigationOnClickListener { toolbar_NavigationClick() }
            lvServLogList.setOnItemClickListener { _, _, position, _ -> lvServLogList_ItemClick(position) }
            layoutAddRefuel.setOnClickListener { btnServMaintOption_Click("FuelLog") }
            layoutServRemndr.setOnClickListener { btnServMaintOption_Click("ServRemndr") }
            layoutRenwlRemndr.setOnClickListener { btnServMaintOption_Click("RenRemndr") }
            fabNew.setOnClickListener { fabNew_Click() }


        }catch (e: Exception)
        {
            println("Exception occurred: $e")
        }
    }
    fun initObserve(){

        // LiveData calls this on the main thread for each new list, and again with the latest
        // value when a new observer subscribes. A null value leaves the current list and screen as
        // they are.
        viewModel.listSSchedule.observe(this, Observer {

            if(it!=null) {
                vehicleServiceSchedules = it
                // showInListView re-sorts by date, but that sort is stable, so this reversal still
                // decides the order of entries that share a date.
                vehicleServiceSchedules = vehicleServiceSchedules.reversed()
                if(vehicleServiceSchedules!=null)
                    showInListView(vehicleServiceSchedules)
                else
                    lvServLogList.emptyView = findViewById(R.id.emptyElement)
            }
        })

    }
    /**
     * Same origin-to-screen mapping as onBackPressed; finishing stops this screen from staying
     * under the one it opens.
     */
    private fun toolbar_NavigationClick() {
        if (origin == "INFOVIEW")
            intent= Intent(this, VehicleInfoInit::class.java)
        else if (origin == "ALERTS")
            intent= Intent(this, AlertsVehiclelist::class.java)
        else
            intent= Intent(this, Dashboard::class.java)
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    //set Initial Values
    fun initValues(){

        try {
            val extras=intent.extras
            if(extras!=null)
                origin=extras.get("EXTRA_ORIGIN").toString()
            // Dividers are removed because the month header rows inserted by showInListView mark
            // the grouping.
            lvServLogList.setDivider(null)
            lvServLogList.dividerHeight=0

            titleServListLog.text=resources.getString(R.string.lang_servcelog)
            // With no current vehicle the subtitle keeps whatever text the layout gives it.
            val currentVehicle = SharedUtilityFunctions.gCurrentVehicle
            if (currentVehicle != null) {
                subtitleServListlog.text=currentVehicle.vehicleName
            }
        }catch (e: Exception)
        {
            println("Exception occurred: $e")
        }
    }

    fun fillServiceLogList() {
        try {
            // When offline, NoInternetPage replaces this screen and no fetch is made.
            if(!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish();
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }else{
                val msg=resources.getString(R.string.lang_fetching)

                // The dialog's dismissal is timed by dismissProgress, two seconds after the
                // request call, and is not tied to the observer receiving data.
                showProgress(msg)
                viewModel.getCompletedServices()
                dismissProgress()
            }
        }catch (e: Exception)
        {

        }
    }

    /**
     * Keeps the dialog in the field so dismissProgress and onDestroy can close it.
     */
    fun showProgress(msg: String){
        dialog=GeneralUtil.setProgressDialog(this,msg)
        dialog.show()

    }
    private fun dismissProgress() {
        // Runs on the main looper after 2000 ms; onDestroy removes it if the screen goes first.
        handler.postDelayed({
            dialog.dismiss()
        }, 2000)
    }
    //Fill The Service Log List
    fun showInListView(vehicleServiceSchedules: List<VehicleServiceSchedule>) {
        try {
            var lastservicerDate:Date
            var month_year:String? = null
            // Rebuilt on each call by appending; it ends as header, entries, header, entries, and
            // so on.
            var myList: List<VehicleServiceSchedule> = listOf<VehicleServiceSchedule>()
            //Date splitting and adding new value for spliiting with month, year
            for (service in vehicleServiceSchedules) {
                tempDate = service.lastServiceDateStr
                // The same "dd-MMM-yyyy" format as the sort below, so both read a month
                // abbreviation alike. One entry that fails to parse throws, and the catch below
                // skips rebuilding the whole list.
                val inputFormat = SharedUtilityFunctions.dateFomat_Hyphon
                lastservicerDate = inputFormat.parse(tempDate)
                // Entries in the same month get the same month_year text, which groupBy below uses
                // as the key, so they land in one group.
                service.month_year=SharedUtilityFunctions.dateFomatMonthYear.format(lastservicerDate)
            }

            //Grouping by specific month and inserting a design element to show a Sperating line
            val tempList = vehicleServiceSchedules.sortedWith { o1, o2 ->
                compareValues(
                    SharedUtilityFunctions.dateFomat_Hyphon.parse(o2.lastServiceDateStr),
                    SharedUtilityFunctions.dateFomat_Hyphon.parse(o1.lastServiceDateStr)
                )
            }
                .groupBy { it.month_year }
                .toList()
            // Each pair is a month key and its entries. Every key was just set by format and
            // groupBy keys are distinct, so the check below is true for every group and each
            // header gets its month text.
            for((index,item) in tempList) {
                var currentmonth: String? = ""
                if (month_year != index) {
                    currentmonth = index
                    month_year=index
                }
                //add a seperator to display groups
                var objInfo= VehicleServiceSchedule()
                objInfo.month_year=currentmonth
                myList=myList + objInfo

                for(schedule in item)
                {
                    // Clearing month_year is what marks a real entry as a row rather than a
                    // header. It changes the shared objects in vehicleServiceSchedules, and the
                    // next call recomputes the field at the top.
                    schedule.month_year=null
                    myList=myList + schedule
                }

            }

            // A new adapter on every call, so a search keystroke rebuilds the whole list.
            adapter = ServiceLogAdapter(this, myList)
            lvServLogList.adapter = adapter
            // The ListView shows this view whenever the adapter is empty, for example when a
            // search matches nothing.
            lvServLogList.emptyView = findViewById(R.id.emptyElement)
        } catch (e: Exception) {
            println("Exception" + e)
        }


    }

    //Overriding Menu to Add Search Option
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {
            val inflater = menuInflater
            inflater.inflate(R.menu.menu_search, menu)
            var item=menu.findItem(R.id.menu_search)
            searchView= menu.findItem(R.id.menu_search).actionView as SearchView

            if(searchView!=null) {
                //Handling Click on Query Text
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    //Event for Search and Text Change
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        // Returning false lets the SearchView also run its default submit action.
                        if(query!=null)
                        filterServiceLog(query)
                        return false
                    }
                    override fun onQueryTextChange(newText: String?): Boolean {
                        var cursor: Cursor = MatrixCursor(
                            arrayOf(
                                BaseColumns._ID,
                                SearchManager.SUGGEST_COLUMN_TEXT_1
                            )
                        )
                        // Filters on every keystroke; returning true marks the change as handled.
                        if(newText!=null)
                        filterServiceLog(newText)
                        return true
                    }

                })
            }

        } catch (e: Exception) {
            println("Exception occurred: $e")
        }

        return true
    }

    /**
     * Case-insensitive substring match on displayDesc, using the default locale for both sides. If
     * no list has arrived yet, reading the lateinit field throws, the catch prints it and the
     * displayed list stays as it is.
     */
    fun filterServiceLog(query:String)
    {
        try {
            if(vehicleServiceSchedules!=null) {
                var serviceLogList = vehicleServiceSchedules
                var filterList = serviceLogList.filter {
                    it.displayDesc(this).lowercase(Locale.getDefault())
                        .contains(query.lowercase(Locale.getDefault()))
                }.toList()
                if (filterList != null)
                    showInListView(filterList)
                else
                    lvServLogList.emptyView = findViewById(R.id.emptyElement)
            }
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }

    }

    //when Row Clicked
    fun lvServLogList_ItemClick(position: Int) {
        try {
            // position counts the header rows too; a header's separator object carries month_year
            // and opens nothing.
            var item = adapter.getItem(position)
            if (item.month_year != null) return
            // Opens ServiceLogAdd in edit mode for the tapped entry.
            intent = Intent(this, ServiceLogAdd::class.java)
            intent.putExtra("EXTRA_ACTION", "edit")
            intent.putExtra("EXTRA_COMP_SID", item.completedServiceId)
            // Null fields are sent as empty strings, so the receiver always finds a String for
            // these keys.
            intent.putExtra(
                "EXTRA_SID",
                if (item.periodicServiceIds == null) "" else item.periodicServiceIds
            )
            // Unlike the other values this one is put as a Double, so it has to be read with the
            // matching type.
            intent.putExtra("EXTRA_AMOUNT", item.amountSpentDouble)
            intent.putExtra(
                "EXTRA_ODO",
                if (item.odometerValue == null) "" else item.odometerValueDouble.toString()
            )
            intent.putExtra(
                "EXTRA_LAST_SERV_DATE",
                if (item.lastServiceDate == null) "" else item.lastServiceDate.toString()
            )
            intent.putExtra(
                "EXTRA_ENG_HR",
                if (item.engineHrValue == null) "" else item.engineHrValueDouble.toString()
            )
            intent.putExtra(
                "EXTRA_STYPE_DESC",
                if (item.periodicServiceDesc == null) "" else item.periodicServiceDesc
            )
            intent.putExtra(
                "EXTRA_SERV_DATETIME",
                if (item.servDatetime == null) "" else item.servDatetime.toString()
            )
            // This screen is finished before ServiceLogAdd starts, so returning here depends on
            // the next screen opening it again.
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }

    }

    //Event for Fuel Icon, Renewal, and Service Remainder
    fun btnServMaintOption_Click(listType: String) {
        try {
            // When hasPrivilege returns false, it shows its message and this screen stays.
            if (listType == "FuelLog") {
                if(SharedUtilityFunctions.hasPrivilege(MenuTypes.sFuelLog,this,true))
                    intent = Intent(this, FuelLogAdd::class.java)
                else return
            } else if (listType == "ServRemndr") {
                if(SharedUtilityFunctions.hasPrivilege(MenuTypes.sServiceReminder,this,true))
                    intent = Intent(this, ServiceReminderList::class.java)
                else return
            } else if (listType == "RenRemndr") {
                if(SharedUtilityFunctions.hasPrivilege(MenuTypes.sRenewalReminder,this,true))
                    intent = Intent(this, RenewalReminderList::class.java)
                else return
            }

            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)

        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    //When FAB New Clicked
    fun fabNew_Click() {
        // No EXTRA_ACTION is sent, unlike the row tap's "edit", so ServiceLogAdd opens without an
        // entry to edit.
        intent = Intent(this, ServiceLogAdd::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    //Override When Back Button Pressed
    override fun onBackPressed() {
        // The base call finishes this activity, and the origin screen is then started with the
        // same mapping as the toolbar arrow.
        super.onBackPressed()
        if (origin == "INFOVIEW")
            intent= Intent(this, VehicleInfoInit::class.java)
        else if (origin == "ALERTS")
            intent= Intent(this, AlertsVehiclelist::class.java)
        else
            intent= Intent(this, Dashboard::class.java)
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }


    /**
     * Used when there is no token. Saved user info is expected as two parts joined by "~": "a~b"
     * splits into two parts and goes to Launcher, while "a~b~c" has three, so the saved value is
     * cleared and Login opens.
     */
    fun startScreens() {
        try {
            if(!GeneralUtil.isNetworkAvailable(this)) {
                intent= Intent(this, NoInternetPage::class.java)
                finish();
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }else {
                val pref = getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
                val editor = pref.edit()
                val prefLang = getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)
                val langEditor = prefLang.edit()
                var lang = prefLang.getString("lang", "")
                SharedUtilityFunctions.lang = lang
                // The country code falls back to "GB" when none is stored.
                SharedUtilityFunctions.langCountryCode = prefLang.getString("countrycode", "GB")
                //gets the data from the pref file
                var userinfo = pref.getString("userinfo", "")
                var accorg = pref.getString("accorg", "")
                //check for valid userinfo to navigate to next screen
                if (!userinfo.isNullOrEmpty()) {
                    var str = userinfo.split("~")
                    if (str.size == 2) {
                        //Get the UserName and Password in this intent
                        //Clear all previous activities
                        intent = Intent(this, Launcher::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", str[0])
                        intent.putExtra("EXTRA_PASSWORD", str[1])
                        intent.putExtra("EXTRA_ORG_CODE", accorg)
                        finish();
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        //If invalid UserName and Password
                        editor.putString(
                            "userinfo",
                            ""
                        )
                        editor.apply()
                        editor.commit()
                        intent =
                            Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()

                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    //If Preference is Empty  i.e., If the User is new
                    if (lang.isNullOrEmpty()) {

                        val obLang = Locale.getDefault()
                        var defLang = obLang.getLanguage()
                        if (defLang == "ar" || defLang == "fr" || defLang == "es" || defLang == "zh") {
                            langEditor.putString("lang", defLang)
                            langEditor.apply()// As using apply() update will be faster when we don't need to know result
                            langEditor.commit() //As using editor.commit() return true or false
                            SharedUtilityFunctions.lang = defLang
                        } else {
                            langEditor.putString("lang", "en")
                            langEditor.apply()
                            langEditor.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                    }
                    // Login opens after 1000 ms; onDestroy removes this callback if the screen is
                    // destroyed first.
                    handler.postDelayed({
                        intent =
                            Intent(
                                this,
                                LoginUserName::class.java
                            ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)

                    }, 1000)
                }
            }
        }catch (e: Exception)
        {
            println("Exception occurred: $e")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
        // Dismissed only when showProgress has created it.
        if (::dialog.isInitialized) dialog.dismiss()
    }
}
