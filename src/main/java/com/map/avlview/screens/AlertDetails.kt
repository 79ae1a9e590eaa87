/*
 * Shows the alert records for one vehicle, alert key and day, and lets the user pick another day.
 * onCreate binds the views, reads the intent extras and the shared selected date into vehId, keyId
 * and date, then registers an observer on the view model's list before fillAlertDetails shows a
 * progress dialog and asks the view model for that day's records. Each list the observer receives
 * becomes a new adapter and schedules the dialog's dismissal, while choosing a date rewrites the
 * shared selected date and fetches again. Leaving depends on origin: "PUSH" goes to Dashboard with
 * the task cleared, and any other value returns to a list screen carrying gparent.
 * attachBaseContext fixes the app language before any of this runs.
 */
package com.map.avlview.screens

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.modeladapter.AlertDetailsAdapter
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.VehicleService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Also serves as its own date picker listener, so the dialog opened in btnSelectDate_Click reports
 * back to onDateSet here.
 */
class AlertDetails : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    lateinit var lvAlertDetails: ListView
    lateinit var adapter: AlertDetailsAdapter
    /**
     * Obtained through viewModels(), so the same view model, and the list it publishes, belongs to
     * this activity and survives configuration changes.
     */
    private val viewModel: VehicleService by viewModels()
    /**
     * Assigned only in showProgress; dismissProgress and onDestroy act on whichever dialog it
     * holds at that moment.
     */
    lateinit var dialog: AlertDialog
    /**
     * Bound to the main looper so the delayed dismiss and the delayed login start run on the UI
     * thread.
     */
    val handler : Handler = Handler(Looper.getMainLooper())
    /**
     * Only the value "PUSH" matters: it selects the Dashboard exit path in btnClose_Click and
     * onBackPressed.
     */
    var origin: String = ""
    /**
     * Read only when origin is not "PUSH", and handed back as EXTRA_ORIGIN to the screen this one
     * returns to.
     */
    var gparent: String = ""
    lateinit var vehId: String
    /**
     * The selected day in the dateFomatYYMMdd_en format; this is the form sent to getAlertDetails,
     * separate from the text shown in edtDate.
     */
    lateinit var date: String
    var alertName: String = ""
    lateinit var keyId: String

    lateinit var datePicker : ImageView
    lateinit var edtDate : TextView
    lateinit var toolbar_title : TextView
    lateinit var toolbar_subtitle : TextView
    lateinit var btn_close : LinearLayout
    lateinit var llDate : LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_alert_details)
            // Must run before initValues, which writes into toolbar_title and edtDate; one try
            // covers all four steps, so an exception in any of them silently skips the steps after
            // it.
            initControls()

            initValues()

            // The observer is registered before fillAlertDetails sends the request, so the reply
            // always has a listener.
            initObserve()
            fillAlertDetails()
        } catch (e : Exception){

        }
    }

    fun initControls(){
        try{
            val toolbar: Toolbar = findViewById(R.id.toolbarAlertDetails)
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.setNavigationIcon(R.drawable.ic_go_back_left_arrow)
            setSupportActionBar(toolbar)
            val actionBar = supportActionBar
            // The built-in title is hidden; toolbar_title and toolbar_subtitle are the views that
            // carry the text.
            actionBar?.setDisplayShowTitleEnabled(false)
            toolbar.title = ""
            toolbar.subtitle = ""
            toolbar.setNavigationOnClickListener {
                toolbar_NavigationClick()
            }

            toolbar_title = findViewById(R.id.toolbar_title)
            toolbar_subtitle = findViewById(R.id.toolbar_subtitle)
            lvAlertDetails = findViewById(R.id.lvAlertDetails)
            edtDate = findViewById(R.id.edtDate)
            llDate = findViewById(R.id.llDate)
            btn_close = findViewById(R.id.btn_close)
            datePicker = findViewById(R.id.datePicker)

            // A null divider removes the separator lines between alert rows.
            lvAlertDetails.divider = null
            // Both the calendar icon and the date text open the same picker.
            datePicker.setOnClickListener{
                btnSelectDate_Click()
            }

            edtDate.setOnClickListener{
                btnSelectDate_Click()
            }

            btn_close.setOnClickListener{
                btnClose_Click()
            }
        }catch (ex : Exception){

        }
    }

    fun initObserve(){
        // Each emission builds a fresh adapter, so the list shows only the latest day's records. A
        // null list leaves the previous adapter in place. Both branches dismiss the progress
        // dialog, so it closes whether or not data arrived.
        viewModel.getListAlertDetails().observe(this, Observer { list ->
            if(list != null){
                if (list != null) {
                            adapter = AlertDetailsAdapter(this, list)
                            lvAlertDetails.adapter = adapter
                            // The ListView shows emptyElement in place of rows whenever the
                            // adapter holds no items.
                            lvAlertDetails.emptyView = findViewById(R.id.emptyElement)
                        }
                dismissProgress()
            }
            else {
                lvAlertDetails.emptyView = findViewById(R.id.emptyElement)
                dismissProgress()
            }
        })
    }

    fun initValues(){
        try {
            val bundle = intent.extras
            if (bundle != null) {
                // A missing extra becomes the string "null", not an exception.
                origin = "${bundle.get("EXTRA_ORIGIN")}"
                // A push opening carries no grandparent screen, so gparent keeps its empty
                // default.
                if (origin != "PUSH") {
                    gparent = bundle.get("EXTRA_GPARENT").toString()
                }
                vehId = bundle.get("EXTRA_VEH_ID").toString()
                alertName = bundle.get("EXTRA_ALERT_NAME").toString()
                keyId = bundle.get("EXTRA_KEY_ID").toString()
            }

            // The title and the date come from shared state, not from the extras; the same stored
            // Date yields both the shown text and the request value.
            toolbar_title.text=SharedUtilityFunctions.alertCurrentName
            edtDate.text = SharedUtilityFunctions.dateDispalyFomat.format(SharedUtilityFunctions.alertSelectedDate)
            date = SharedUtilityFunctions.dateFomatYYMMdd_en.format(SharedUtilityFunctions.alertSelectedDate)

        }catch (e : Exception){

        }
    }

    /**
     * Always returns to Alerts, whatever origin is; the close button and the back key choose by
     * origin instead.
     */
    fun toolbar_NavigationClick() {
        try {
            intent = Intent(this, Alerts::class.java)
            startActivity(intent)
            finish() //remove current activity from stack
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }catch (ex : Exception){

        }
    }

    /**
     * Called from onCreate and again from onDateSet. Without a network this screen is swapped for
     * NoInternetPage; otherwise the progress dialog goes up and the request is made when a current
     * user exists. With no user, startScreens sends the user into the login flow.
     */
    fun fillAlertDetails(){

        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish() //remove current activity from stack
                startActivity(intent) //start a new activity
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val msg = resources.getString(R.string.lang_fetching)
                showProgress(msg)
                if (SharedUtilityFunctions.currentUser != null) {
                    viewModel.getAlertDetails(vehId, date , keyId)
                } else {
                    startScreens()
                }
            }
        }catch (ex : Exception){

        }
    }

    /**
     * Each call creates a new dialog and replaces the reference in dialog.
     */
    fun showProgress(msg:String) {
        try {

            dialog= GeneralUtil.setProgressDialog(this,msg)
            dialog.show()
        }catch (e : Exception){

        }
    }

    private fun dismissProgress(){
        try {
            // The dialog stays up 1000 ms after the data arrives, unless the screen is destroyed first.
            handler.postDelayed({
                dialog.dismiss()
            }, 1000)
        }catch (e : Exception){

        }
    }

    override fun onDestroy() {
        // The dialog goes with the screen; the delayed dismiss then finds it closed.
        if (::dialog.isInitialized) dialog.dismiss()
        super.onDestroy()
    }


    /**
     * The picker always opens on today's date, not on the day already selected.
     */
    fun btnSelectDate_Click(){
        try {
            val c = Calendar.getInstance()
            val day = c.get(Calendar.DAY_OF_MONTH)
            val month = c.get(Calendar.MONTH)
            val year = c.get(Calendar.YEAR)
            val datepickerDialog = DatePickerDialog(this,R.style.DateTimePickerDialogTheme, this, year, month, day)
            datepickerDialog.show()
        }catch (e : Exception){

        }
    }

    /**
     * DatePicker months are zero-based, so the third month arrives as 2 and indexes MONTHS[2];
     * with day 5 the text becomes that month name, "5," and the year.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth : Int) {
        try{
            edtDate.text = SharedUtilityFunctions.MONTHS[month]+dayOfMonth.toString()+","+year.toString()
            val newCalendar = Calendar.getInstance()
            newCalendar.set(year, month, dayOfMonth)

            // Calendar.getInstance keeps the current time of day after set; formatting to
            // dd-MM-yyyy and parsing back yields the chosen day at midnight, so the stored date
            // carries no clock time.
            val sDate = SimpleDateFormat("dd-MM-yyyy").format(newCalendar.time)

            val dateFormat_en = SimpleDateFormat("dd-MM-yyyy")
            SharedUtilityFunctions.alertSelectedDate = dateFormat_en.parse(sDate)
            // Recomputed from the new stored date so the fetch below asks for the chosen day.
            date = SharedUtilityFunctions.dateFomatYYMMdd_en.format(SharedUtilityFunctions.alertSelectedDate)
            fillAlertDetails()
        }catch (e : Exception){

        }
    }

    /**
     * For a push opening, Dashboard starts in a cleared task and finishAffinity closes this task's
     * activities; otherwise AlertsVehiclelist opens with gparent and only this screen finishes.
     */
    fun btnClose_Click(){
        try {
            if(origin !=null && origin.equals("PUSH")) {
                intent = Intent(this, Dashboard::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finishAffinity() //remove current activity from stack
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
            else {
                intent = Intent(this, AlertsVehiclelist::class.java)
                intent.putExtra("EXTRA_ORIGIN", gparent)
                startActivity(intent)
                finish() //remove current activity from stack
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        }catch (e : Exception){

        }
    }

    override fun onBackPressed() {
        // The default back handling runs first and finishes this activity; the redirect below
        // still starts the next screen.
        super.onBackPressed()
        try{
            if (origin != null && origin.equals("PUSH")) {
                intent = Intent(this, Dashboard::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // Only the push path adds EXIT, and the back key differs from the close button
                // here: non-push returns go to Alerts rather than AlertsVehiclelist.
                intent.putExtra("EXIT", true)
                startActivity(intent)
                finish() //remove current activity from stack
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
            else {
                intent = Intent(this, Alerts::class.java)
                intent.putExtra("EXTRA_ORIGIN", gparent)
                startActivity(intent)
                finish() //remove current activity from stack
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        }catch (ex : Exception){

        }
    }

    /**
     * Runs when no current user is set. Stored "userinfo" splits on "~": exactly two parts, as in
     * "x~y", start Launcher with them and the stored org code; any other count, as in "x~y~z",
     * clears userinfo and opens LoginUserName. Empty userinfo first makes sure a language is
     * saved, then opens LoginUserName after 1000 ms.
     */
    fun startScreens() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish() //remove current activity from stack
                startActivity(intent) //start a new activity
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val sharedPreferences = this.getSharedPreferences(
                    ConstantValues.PREF_DEFAULT,
                    Context.MODE_PRIVATE
                )
                val pref_lang = getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)
                val languagePref = pref_lang.getString("lang", "")
                // Without a stored country code the country defaults to "GB".
                SharedUtilityFunctions.langCountryCode = pref_lang.getString("countrycode", "GB")
                SharedUtilityFunctions.lang = languagePref
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) //remove all above activities from stack

                val value = sharedPreferences.getString("userinfo", "")
                val accOrg = sharedPreferences.getString("accorg", "")
                if (value != null && value.isNotEmpty()) {
                    val separated = value.split("~".toRegex()).toTypedArray()
                    if (separated != null && separated.size == 2) {
                        intent = Intent(this, Launcher::class.java)
                        intent.putExtra("EXTRA_USER_NAME", separated[0])
                        intent.putExtra("EXTRA_PASSWORD", separated[1])
                        intent.putExtra("EXTRA_ORG_CODE", accOrg)
                        finish() //remove current activity from stack
                        startActivity(intent) //start a new activity
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        val editor = sharedPreferences.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        intent = Intent(this, LoginUserName::class.java)
                        startActivity(intent) //start a new activity
                        finish() //remove current activity from stack
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    if (languagePref == null || languagePref.length == 0) {
                        val editor = pref_lang.edit()

                        val locale = Locale.getDefault().language
                        // Only ar, fr, es and zh are kept from the device; any other device
                        // language is saved as "en".
                        if (locale != "ar" && locale != "fr" && locale != "es" && locale != "zh") {
                            editor.putString("lang", "en")
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = "en"
                        } else {
                            editor.putString("lang", locale)
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = locale
                        }
                    }
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java)
                        startActivity(intent) //start a new activity
                        finish() //remove current activity from stack
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)
                }
            }
        }catch (e : Exception){

        }
    }

    /**
     * Builds the locale from the shared language, falling back to "en" when it is null, and the
     * shared country code, makes it the process default, and returns a context whose resources use
     * it.
     */
    private fun updateResources(context: Context): Context {
        val cLang = SharedUtilityFunctions.lang
        val language =  cLang ?: "en"
        val locale = Locale(language, SharedUtilityFunctions.langCountryCode)
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    /**
     * Runs before onCreate, so strings and layouts are resolved in the chosen language. A stored
     * language is used with its stored country code, defaulting to "". Otherwise the device
     * language is taken if it is ar, fr, es or zh, with the device country; a device set to
     * German, for example, gets "en" and "GB". The result is saved so later screens find a stored
     * language.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            val languagePref = newBase.getSharedPreferences(
                ConstantValues.PREF_LANG,
                ConstantValues.PRIVATE_MODE
            )
            val lang = languagePref.getString("lang", "")
            if (lang != "") {
                SharedUtilityFunctions.lang = lang
                SharedUtilityFunctions.langCountryCode = languagePref.getString("countrycode", "")
            } else {
                val locale = Locale.getDefault().language
                if (locale != "ar" && locale != "fr" && locale != "es" && locale != "zh") {
                    SharedUtilityFunctions.lang = "en"
                    SharedUtilityFunctions.langCountryCode = "GB"
                } else {
                    SharedUtilityFunctions.lang = locale
                    SharedUtilityFunctions.langCountryCode = Locale.getDefault().country
                }
                val editor = languagePref.edit()
                editor.putString("lang", SharedUtilityFunctions.lang)
                editor.putString("countrycode", SharedUtilityFunctions.langCountryCode)
                editor.apply()
            }
        }
        // A null base context is passed on unchanged, without the locale applied.
        super.attachBaseContext(newBase?.let { updateResources(it) })
    }
}
