/*
 * Runs a form for creating or editing a periodic service reminder for the current vehicle, and
 * sends it through the ServMaintService view model. onCreate binds the views and hides every
 * optional panel, registers LiveData observers, and reads intent extras into plain string fields.
 * It then either fills the form or sends the user to login or the launcher. Choosing a service
 * type, either from the ServiceTypeList result or from the fetched type list, sets the shared
 * interval fields and shows only the panels whose frequency flag is "Y". submitData reads those
 * panel visibilities back to decide what it sends, and the view model's result LiveData drives
 * navigation back to the reminder list.
 */
package com.map.avlview.screens

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.PeriodicService
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.ServMaintService
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Also acts as the date picker's listener, so the dialog opened from the next-service field
 * reports back through onDateSet.
 */
class ServiceReminderAdd : AppCompatActivity(), DatePickerDialog.OnDateSetListener {
    lateinit var toolbar_title: TextView
    lateinit var toolbar_subtitle: TextView
    lateinit var txtServType: TextInputLayout
    lateinit var edtServType: EditText
    lateinit var llNextOdoOn: LinearLayout
    lateinit var txtodometer: TextInputLayout
    lateinit var edtodometer: EditText
    lateinit var llNextserviceon: LinearLayout
    lateinit var txtNextserviceon: TextInputLayout
    lateinit var edtNextserviceon: EditText
    lateinit var txtNxtServDuratn: TextView
    lateinit var llNextEngHrDue: LinearLayout
    lateinit var txttNextEngHrDue: TextInputLayout
    lateinit var edtNextEngHrDue: EditText
    lateinit var llRemndrMode: LinearLayout
    lateinit var schEmail: Switch
    lateinit var schSms: Switch

    lateinit var llCurrOdoEngHr: LinearLayout
    lateinit var pnlOdometerDue_b: LinearLayout
    lateinit var txtodometer_b: TextInputLayout
    lateinit var edtodometer_b: EditText
    lateinit var pnlServiceDtDue_b: LinearLayout
    lateinit var txtNextserviceon_b: TextInputLayout
    lateinit var edtNextserviceon_b: EditText
    lateinit var pnlEngineHrDue_b: LinearLayout
    lateinit var txtNextEngHrDue_b: TextInputLayout
    lateinit var edtNextEngHrDue_b: EditText
    lateinit var btnSubmit: Button
    lateinit var pnlReminder: LinearLayout
    lateinit var imgDueArrow: ImageView
    lateinit var pnlDue_b: LinearLayout
    lateinit var llLineSwitch: LinearLayout
    lateinit var txtodoReadng: TextView
    lateinit var txtEngHrValue: TextView
    lateinit var llDueArrow: LinearLayout
    /**
     * Main-looper handler for the 2000 ms progress dismissal and the 1000 ms login redirect;
     * onDestroy clears every pending callback on it.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Stays "add" unless initValues reads EXTRA_ACTION. The value "edit" turns on the delete menu
     * and loading of stored values. A missing extra becomes the text "null", because toString on
     * null returns that in Kotlin.
     */
    var action: String = "add"
    var origin: String? = null
    var comp_serv_id: String? = null
    var servDatetime: Long? = 0
    /**
     * Id of the chosen periodic service type. Empty means nothing is chosen yet: submitData
     * refuses to send, and the type-list observer only stops the progress dialog.
     */
    var sid: String = ""
    /**
     * "Y" turns on the date panels. timeUnit selects years for "Y", months for "M", and days for
     * anything else.
     */
    var time_based_frequency: String = ""
    var timeUnit:String =""
    /**
     * Number of timeUnit steps added to today when showFields computes the next service date; it
     * is also sent as the time interval.
     */
    var timeInterval: Long = 0
    var mileage_based_frequency: String = ""
    /**
     * Added to SharedUtilityFunctions.gOdometer to propose the next odometer reading when
     * mileage_based_frequency is "Y".
     */
    var distanceInterval: Long = 0
    var engineHr_based_frequency: String = ""
    /**
     * Added to the current vehicle's engineHr to propose the next engine-hour value when
     * engineHr_based_frequency is "Y".
     */
    var engineHrInterval: Long = 0

    //For Editing
    var engine_hr: String = ""
    /**
     * Like the fields below, this is copied as raw text from the edit extras. fillData puts these
     * values into the form unchanged.
     */
    var odo: String = ""
    var serv_due_date: String = ""
    var eng_hr_threshold: String = ""
    var remn_dist: String = ""
    var remn_days: String = ""
    /**
     * "Y" makes fillData show pnlDue_b. submitData reads that panel's visibility as the
     * manual-reminder flag.
     */
    var manuallySetNextReminder: String = ""
    /**
     * Stored flags use "Y" for email and "S" for SMS. submitData rewrites them from the switches
     * as "Y"/"N" and "S"/"".
     */
    var email: String = ""
    var sms: String = ""
    private val serv_desc: String = ""

    /**
     * Most recent service type list delivered by the view model's listPeriodicService LiveData.
     */
    var periodicServices: List<PeriodicService>? = null
    var periodicService: PeriodicService? = null
    var servTypeDesc:String=""
    private val viewModel by viewModels<ServMaintService>()
    /**
     * Date sent as the next service date, but only when the date panel is visible. It is set by
     * fillData, showFields and onDateSet.
     */
    var selectedDate: Date? = null
    /**
     * Registered while the activity is being constructed, because registerForActivityResult must
     * be called before the activity reaches STARTED.
     */
    var resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult(),
        ActivityResultCallback { result ->
            if (result.resultCode == Activity.RESULT_OK){
                // On RESULT_OK, every extra returned by ServiceTypeList replaces the matching
                // field before showFields recomputes the proposed due values.
                servTypeDesc= result.data?.getStringExtra("EXTRA_DESC").toString()
                sid= result.data?.getStringExtra("EXTRA_ID").toString()
                time_based_frequency= result.data?.getStringExtra("TIME_BASD_FREQ").toString()
                timeUnit= result.data?.getStringExtra("TIME_UNIT").toString()
                mileage_based_frequency= result.data?.getStringExtra("MILEAGE_BASD_FREQ").toString()
                engineHr_based_frequency= result.data?.getStringExtra("ENGINE_HR_BASD_FREQ").toString()
                // A missing interval extra gives 0; a present one is parsed with toLong.
                timeInterval= if(result.data?.getStringExtra("TIME_INTERVAL") != null) result.data?.getStringExtra("TIME_INTERVAL")!!.toLong() else 0
                distanceInterval= if(result.data?.getStringExtra("DISTANCE_INTERVAL") != null) result.data?.getStringExtra("DISTANCE_INTERVAL")!!.toLong() else 0
                engineHrInterval= if(result.data?.getStringExtra("ENGINE_HR_INTERVAL") != null) result.data?.getStringExtra("ENGINE_HR_INTERVAL")!!.toLong() else 0
                // Descriptions of 26 or more characters are cut to their first 25. A 30-character
                // name shows 25 characters; a 25-character name is shown whole.
                if (servTypeDesc.length >= 26)
                    edtServType.setText(servTypeDesc.substring(0,25))
                else
                    edtServType.setText(servTypeDesc)
                showFields()
            }
            else {
                // On cancel, the previously stored description is shown again and the fields stay
                // as they were.
                if (servTypeDesc.length >= 26)
                    edtServType.setText(servTypeDesc.substring(0,25))
                else
                    edtServType.setText(servTypeDesc)
            }
        })
    /**
     * Order matters here. initControls must bind the lateinit views before the observers or
     * fillData touch them, and initValues must read the extras before fillData uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_service_reminder_add)
            initControls()
            initObserve()
            initValues()
            // With a non-empty SharedUtilityFunctions.pvtToken the form is filled. Otherwise
            // startScreens reroutes to login or the launcher.
            if (SharedUtilityFunctions.pvtToken != "")
                fillData()
            else
                startScreens()
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    fun initControls() {
        try {
            val toolbar = findViewById<Toolbar>(R.id.toolbarServRemndrAdd)
            toolbar.setNavigationIcon(R.drawable.ic_left_arrow)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            setSupportActionBar(toolbar)
            toolbar_title=findViewById<TextView>(R.id.toolbar_title)
            toolbar_subtitle=findViewById<TextView>(R.id.toolbar_subtitle)
            txtServType = findViewById(R.id.txtServType)
            llNextOdoOn = findViewById(R.id.llNextOdoOn)
            txtodometer = findViewById(R.id.txtodometer)
            llNextserviceon = findViewById(R.id.llNextserviceon)
            txtNextserviceon = findViewById(R.id.txtNextserviceon)
            txtNxtServDuratn = findViewById(R.id.txtNxtServDuratn)
            llNextEngHrDue = findViewById(R.id.llNextEngHrDue)
            txttNextEngHrDue = findViewById(R.id.txttNextEngHrDue)
            llRemndrMode = findViewById(R.id.llRemndrMode)
            schEmail = findViewById(R.id.schEmail)
            schSms = findViewById(R.id.schSms)
            llCurrOdoEngHr = findViewById(R.id.llCurrOdoEngHr)

            pnlOdometerDue_b = findViewById(R.id.pnlOdometerDue_b)
            txtodometer_b = findViewById(R.id.txtodometer_b)
            pnlServiceDtDue_b = findViewById(R.id.pnlServiceDtDue_b)
            txtNextserviceon_b = findViewById(R.id.txtNextserviceon_b)
            pnlEngineHrDue_b = findViewById(R.id.pnlEngineHrDue_b)
            txtNextEngHrDue_b = findViewById(R.id.txtNextEngHrDue_b)
            pnlReminder = findViewById(R.id.pnlReminder)
            txtodoReadng = findViewById(R.id.txtodoReadng)
            txtEngHrValue = findViewById(R.id.txtEngHrValue)
            llDueArrow = findViewById(R.id.llDueArrow)
            pnlDue_b = findViewById(R.id.pnlDue_b)
            imgDueArrow = findViewById(R.id.imgDueArrow)
            llLineSwitch = findViewById(R.id.llLineSwitch)
            btnSubmit = findViewById(R.id.btnSubmit)

            toolbar_title.text =getResources().getString(R.string.lang_ServiceReminder)
            // The editors come from each TextInputLayout's child. A layout without one makes !!
            // throw, and the catch below ends setup there.
            edtServType = txtServType.editText!!
            edtodometer = txtodometer.editText!!
            edtNextserviceon = txtNextserviceon.editText!!
            edtNextEngHrDue = txttNextEngHrDue.editText!!
            edtodometer_b = txtodometer_b.editText!!
            edtNextserviceon_b = txtNextserviceon_b.editText!!
            edtNextEngHrDue_b = txtNextEngHrDue_b.editText!!

            if (SharedUtilityFunctions.gCurrentVehicle != null) {
                toolbar_subtitle.text=SharedUtilityFunctions.gCurrentVehicle?.vehicleName
            }

            // Every optional panel starts hidden. Only showFields, the type-list observer,
            // fillData and the arrow toggle reveal them.
            llNextOdoOn.visibility = View.GONE
            llNextserviceon.visibility = View.GONE
            llNextEngHrDue.visibility = View.GONE
            llRemndrMode.visibility = View.GONE
            llCurrOdoEngHr.visibility = View.GONE
            pnlReminder.visibility = View.GONE
            pnlServiceDtDue_b.visibility = View.GONE
            pnlOdometerDue_b.visibility = View.GONE
            pnlEngineHrDue_b.visibility = View.GONE
            llLineSwitch.visibility = View.GONE

            edtServType.setOnClickListener { edtServType_Click() }
            btnSubmit.setOnClickListener { submitData() }
            // Both odometer watchers call setText inside their handlers, which fires
            // afterTextChanged again. Each pass either removes a character or changes nothing, so
            // the chain ends.
            edtodometer.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    edtOdometer_TextChanged()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
            edtodometer_b.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    edtodometer_b_TextChanged()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
            // The date field opens a picker instead of taking typed input.
            edtNextserviceon.setOnClickListener { btnSelectDate_Click() }
            llDueArrow.setOnClickListener { llDueArrow_Click() }
            toolbar.setNavigationOnClickListener { toolbar_NavigationClick() }
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    fun initObserve() {
        // Handles the type list requested by showFieldsEdit. When sid matches an entry, that
        // entry's frequency flags and intervals replace the shared fields, so submitData sends the
        // stored service type's intervals.
        viewModel.listPeriodicService.observe(this@ServiceReminderAdd) { listPeriodicService ->
            if (listPeriodicService != null) {
                periodicServices=listPeriodicService
                // In add mode sid is still empty at this point, so the only work is to close the
                // progress dialog.
                if (sid == "") {
                    dismissProgress()
                    return@observe
                }
                    for (i in listPeriodicService.indices) {
                        if (listPeriodicService[i].periodicServiceId == sid) {
                            periodicService= listPeriodicService[i]
                            time_based_frequency = periodicService?.time_based_frequency ?: ""
                            timeUnit = periodicService?.timeUnit ?: ""
                            timeInterval = periodicService?.timeInterval ?: 0
                            mileage_based_frequency = periodicService?.mileage_based_frequency ?: ""
                            distanceInterval = periodicService?.distanceInterval ?: 0
                            engineHr_based_frequency = periodicService?.engineHr_based_frequency ?: ""
                            engineHrInterval = periodicService?.engineHrInterval ?: 0
                            edtServType.setText(listPeriodicService[i].periodicServiceDesc)
                            // All six due panels are hidden first, so the flags below alone decide
                            // which ones are visible.
                            llNextserviceon.visibility = View.GONE
                            pnlServiceDtDue_b.visibility = View.GONE
                            llNextOdoOn.visibility = View.GONE
                            pnlOdometerDue_b.visibility = View.GONE
                            llNextEngHrDue.visibility = View.GONE
                            pnlEngineHrDue_b.visibility = View.GONE
                            pnlReminder.visibility = View.VISIBLE
                            llLineSwitch.visibility = View.VISIBLE

                            if (periodicService?.time_based_frequency == "Y") {
                                llNextserviceon.visibility = View.VISIBLE
                                pnlServiceDtDue_b.visibility = View.VISIBLE
                                // Maps "Y" to years, "M" to months and anything else to days. For
                                // example, interval 6 with unit "M" shows "every 6 months" in the
                                // current language.
                                val tUnit: String = when(periodicService?.timeUnit){
                                    "Y"->{
                                        resources.getString(R.string.lang_years)
                                    }
                                    "M"->{
                                        resources.getString(R.string.lang_months)
                                    }
                                    else->{
                                        resources.getString(R.string.lang_days)
                                    }
                                }
                                txtNxtServDuratn.text =
                                    resources.getString(R.string.lang_every) + " "+periodicService?.timeInterval+" "+tUnit
                            }
                            if (periodicService?.mileage_based_frequency == "Y") {
                                llNextOdoOn.visibility = View.VISIBLE
                                pnlOdometerDue_b.visibility = View.VISIBLE
                                txtodoReadng.text =
                                    resources.getString(R.string.lang_every) + " "+periodicService?.distanceInterval+" "+resources.getString(
                                        R.string.lang_kms
                                    )
                            }
                            if (periodicService?.engineHr_based_frequency == "Y") {
                                llNextEngHrDue.visibility = View.VISIBLE
                                pnlEngineHrDue_b.visibility = View.VISIBLE
                                val engHrVal = periodicService?.engineHrInterval
                                txtEngHrValue.text =
                                    resources.getString(R.string.lang_every) + " "+engHrVal+" "+resources.getString(
                                        R.string.lang_hrs
                                    )
                            }
                            pnlDue_b.visibility = View.VISIBLE
                            pnlReminder.visibility = View.VISIBLE
                            llCurrOdoEngHr.visibility = View.VISIBLE
                            llRemndrMode.visibility = View.VISIBLE
                        }
                    }
                }
            }

        // Any non-null result other than "E" counts as a saved reminder and returns to the list.
        // "E" keeps the user on the form with an error dialog.
        viewModel.strSReminder.observe(this@ServiceReminderAdd) {strSrvRemdr->
            if (strSrvRemdr != null) {
                if (strSrvRemdr != "E")
                    startServiceReminderList()
                else if (strSrvRemdr == "E") {
                    val strErrMsg = resources.getString(R.string.lang_cm_dataerr)
                    val strErrOk = resources.getString(R.string.lang_ok)
                    val strErrTitle = resources.getString(R.string.lang_ServiceReminder)
                    GeneralUtil.Factory_2.ShowAlertDialogOnError(this, strErrTitle, strErrMsg, strErrOk)
                }
            }
        }

        // Handles the delete result the same way: anything but "E" returns to the list.
        viewModel.strSReminderdel.observe(this@ServiceReminderAdd) {strSrvRemdr->
            if (strSrvRemdr != null) {
                if (strSrvRemdr != "E")
                    startServiceReminderList()
                else if (strSrvRemdr == "E") {
                    val strErrMsg = resources.getString(R.string.lang_addfuel_error)
                    val strErrOk = resources.getString(R.string.lang_ok)
                    val strErrTitle = resources.getString(R.string.lang_ServiceReminder)
                    GeneralUtil.Factory_2.ShowAlertDialogOnError(this, strErrTitle, strErrMsg, strErrOk)
                }
            }
        }
    }

    fun initValues() {
        try {
            val b = intent.extras
            if (b != null) {
                // A string template turns a missing origin extra into the text "null" instead of a
                // Kotlin null.
                origin = "${b["EXTRA_ORIGIN"]}"
                action = b["EXTRA_ACTION"].toString()
                // Stored reminder values are read only in edit mode. In add mode these fields keep
                // their empty defaults.
                if (action == "edit") {
                    sid = b["EXTRA_SID"].toString()
                    servTypeDesc = b["EXTRA_SERV_DESC"].toString()
                    engine_hr = b["EXTRA_ENG_HR"].toString()
                    odo = b["EXTRA_ODO"].toString()
                    serv_due_date = b["EXTRA_SERV_DUE_DATE"].toString()
                    eng_hr_threshold = b["EXTRA_ENG_HR_THRESHOLD"].toString()
                    remn_dist = b["EXTRA_REMN_DIST"].toString()
                    remn_days = b["EXTRA_REMN_DAYS"].toString()
                    manuallySetNextReminder = b["EXTRA_MANLY_SET_REMNDR"].toString()
                    email = b["EXTRA_EMAIL"].toString()
                    sms = b["EXTRA_SMS"].toString()
                }
            }
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    /**
     * In add mode with a token, this runs with empty strings: the editors clear, the date shows
     * today, and pnlDue_b stays hidden.
     */
    fun fillData() {
        try {
            edtNextEngHrDue.setText(engine_hr)
            edtodometer.setText(odo)
            // Today's date is the default, and a stored due date replaces it. The stored date is
            // parsed with dateFomatYYMMdd and shown with dateDispalyFomat.
            edtNextserviceon.setText(SharedUtilityFunctions.dateDispalyFomat.format(Date()))
            if (serv_due_date.isNotEmpty()){
                selectedDate= SharedUtilityFunctions.dateFomatYYMMdd.parse(serv_due_date)
                edtNextserviceon.setText(SharedUtilityFunctions.dateDispalyFomat.format(selectedDate))
            }
            edtNextEngHrDue_b.setText(eng_hr_threshold)
            edtodometer_b.setText(remn_dist)
            edtNextserviceon_b.setText(remn_days)
            // The panel's visibility is the only record of the manual-reminder choice. submitData
            // derives "Y" or "N" from it.
            if (manuallySetNextReminder == "Y")
                pnlDue_b.visibility = View.VISIBLE
            else
                pnlDue_b.visibility = View.GONE
            if (email == "Y")
                schEmail.isChecked = true
            else
                schEmail.isChecked = false
            if (sms == "S")
                schSms.isChecked = true
            else
                schSms.isChecked = false
            if (servTypeDesc.length >= 26)
                edtServType.setText(servTypeDesc.substring(0,25))
            else
                edtServType.setText(servTypeDesc)
            // Ends by fetching the type list, so the observer can show the panels for the stored
            // sid.
            showFieldsEdit()
        } catch (_: Exception) {

        }
    }

    fun showFieldsEdit() {
        try {
            // When offline, this screen is replaced by NoInternetPage and finished, and no fetch
            // is made.
            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
            else {
                val str=resources.getString(R.string.lang_fetching)
                showProgress(str)
                // The fetch result arrives later through listPeriodicService. dismissProgress
                // closes the dialog after 2000 ms, independently of that result.
                viewModel.getServiceTypeList()
                dismissProgress()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Holds the progress dialog most recently shown. A delayed dismiss closes whichever dialog
     * this refers to when it runs.
     */
    lateinit var dialog: AlertDialog
    fun showProgress(msg:String){
        dialog = GeneralUtil.Factory_2.setProgressDialog(this,msg)
        dialog.show()
    }

    private fun dismissProgress() {
        // Posted on the shared handler, so onDestroy's removeCallbacksAndMessages cancels a
        // pending dismissal.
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

    fun edtServType_Click() {
        try {
           // Assigning intent calls setIntent, so the activity's own intent is replaced by this
           // request from here on.
           intent = Intent(this, ServiceTypeList::class.java)
            intent.putExtra("EXTRA_ORIGIN","SERV_REMNDR_ADD")
            resultLauncher.launch(intent)
        } catch (_: Exception) {
        }
    }

    /**
     * Called after a service type is picked. It first resets the date to today, the odometer to
     * gOdometer and engine hours to the vehicle's engineHr, then adds the intervals for each
     * frequency flagged "Y".
     */
    fun showFields() {
        try {
            pnlDue_b.visibility = View.VISIBLE
            pnlReminder.visibility = View.VISIBLE
            llCurrOdoEngHr.visibility = View.VISIBLE
            llLineSwitch.visibility = View.VISIBLE
            llRemndrMode.visibility = View.VISIBLE
            selectedDate=Date()
            edtNextserviceon.setText(SharedUtilityFunctions.dateDispalyFomat.format(selectedDate))
            edtodometer.setText(SharedUtilityFunctions.gOdometer.toString())
            edtNextEngHrDue.setText(SharedUtilityFunctions.gCurrentVehicle?.engineHr.toString())
            if (time_based_frequency == "Y") {
                llNextserviceon.visibility = View.VISIBLE
                pnlServiceDtDue_b.visibility = View.VISIBLE
                val dt=Date()
                var serviceDate:Date?=null
                // Adds timeInterval in the chosen unit. With unit "Y" and interval 2, the proposed
                // date is two years from today and the label reads "every 2 years".
                val tUnit: String = when(timeUnit){
                    "Y"->{
                        serviceDate=SharedUtilityFunctions.addYear(dt,timeInterval.toInt())
                        resources.getString(R.string.lang_years)
                    }
                    "M"->{
                        serviceDate=SharedUtilityFunctions.addMonth(dt,timeInterval.toInt())
                        resources.getString(R.string.lang_months)
                    }
                    else->{
                        serviceDate=SharedUtilityFunctions.addDay(dt,timeInterval.toInt())
                        resources.getString(R.string.lang_days)
                    }
                }
                selectedDate=serviceDate
                edtNextserviceon.setText(SharedUtilityFunctions.dateDispalyFomat.format(serviceDate))
                txtNxtServDuratn.text =
                    resources.getString(R.string.lang_every)+ " "+ timeInterval+" "+tUnit
            }

            if (mileage_based_frequency == "Y") {
                llNextOdoOn.visibility = View.VISIBLE
                pnlOdometerDue_b.visibility = View.VISIBLE
                // With an odometer of 12000 and an interval of 5000, the field shows 17000,
                // written with that sum's toString.
                edtodometer.setText((SharedUtilityFunctions.gOdometer?.plus(distanceInterval)).toString())
                txtodoReadng.text =
                    resources.getString(R.string.lang_every)+ " " + distanceInterval+" "+resources.getString(
                        R.string.lang_kms
                    )
            }
            if (engineHr_based_frequency == "Y") {
                llNextEngHrDue.visibility = View.VISIBLE
                pnlEngineHrDue_b.visibility = View.VISIBLE
                // Proposes the vehicle's engine hours plus engineHrInterval; 350 plus 250 shows
                // 600.
                edtNextEngHrDue.setText((SharedUtilityFunctions.gCurrentVehicle?.engineHr?.plus(engineHrInterval)).toString())
                txtEngHrValue.text =
                    resources.getString(R.string.lang_every) + " " +engineHrInterval+" "+ resources.getString(
                        R.string.lang_hrs
                    )
            }
        } catch (_: Exception) {

        }
    }

    /**
     * Validates the form, normalizes the numbers and calls setServiceReminder. Success and failure
     * come back through strSReminder, and the dialog closes after the usual 2000 ms delay.
     */
    fun submitData() {
        try {
            var servdDt = ""
            var strManuallySetNextReminder: String = "N"
            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
            else {
                // The manual-reminder flag is "Y" only while pnlDue_b is expanded. That can come
                // from the arrow toggle, showFields, or a stored "Y" in edit mode.
                if (pnlDue_b.visibility == View.VISIBLE) {
                    strManuallySetNextReminder = "Y"
                }
                if (schSms.isChecked) {
                    sms = "S"
                } else {
                    sms = ""
                }
                if (schEmail.isChecked) {
                    email = "Y"
                } else {
                    email = "N"
                }
                // A service type must be chosen; without sid nothing is sent.
                if (sid == "") {
                    val strErrMsg = resources.getString(R.string.lang_addSerRem_servctype)
                    val strErrOk = resources.getString(R.string.lang_ok)
                    val strErrTitle = resources.getString(R.string.lang_ServiceReminder)
                    GeneralUtil.Factory_2.ShowAlertDialogOnError(this, strErrTitle, strErrMsg, strErrOk)
                    return
                }
                // A blank odometer is rejected only while the mileage panel is visible; otherwise
                // blank is allowed and sent as "".
                if (edtodometer.text.trim().isEmpty()) {
                    if (llNextOdoOn.visibility == View.VISIBLE) {
                        val strErrMsg = resources.getString(R.string.lang_addSerRem_servctype)
                        val strErrOk = resources.getString(R.string.lang_ok)
                        val strErrTitle = resources.getString(R.string.lang_ServiceReminder)
                        GeneralUtil.Factory_2.ShowAlertDialogOnError(this, strErrTitle, strErrMsg, strErrOk)
                        return
                    }
                }
                var rodo = ""
                if (edtodometer.text.isNotEmpty()) {
                    rodo = edtodometer.text.trim().toString()
                    // A comma decimal is turned into a dot before the length limits below are
                    // applied.
                    rodo=rodo.replace(",",".")
                }
                // Decimal readings longer than 9 characters keep at most 7 integer characters and
                // 1 fraction character. "12345678.95" becomes "1234567.9"; "123.456" is only 7
                // characters long and passes unchanged.
                if (rodo.contains(".")) {
                    if (rodo.length > 9) {
                        val od = rodo.split('.')
                        if (od.size >= 2) {
                            if (od[0].length > 7) {
                                rodo = od[0].trim().substring(0, 7)
                            } else {
                                rodo = od[0].trim()
                            }
                            if (od[1].length > 1) {
                                rodo += "." + od[1].trim().substring(0, 1)
                            } else {
                                rodo += "." + od[1].trim()
                            }
                        }
                    }
                } else {
                    // Whole readings longer than 7 characters are cut to their first 7, so
                    // "123456789" becomes "1234567".
                    if (rodo.length > 7) {
                        rodo = rodo.substring(0, 7)
                    }
                }
                if (edtNextEngHrDue.text.trim().isEmpty()) {
                    if (llNextEngHrDue.visibility == View.VISIBLE) {
                        val strErrMsg = resources.getString(R.string.lang_addSerRem_servctype)
                        val strErrOk = resources.getString(R.string.lang_ok)
                        val strErrTitle = resources.getString(R.string.lang_ServiceReminder)
                        GeneralUtil.Factory_2.ShowAlertDialogOnError(this, strErrTitle, strErrMsg, strErrOk)
                        return
                    }
                }
                var nxtEngHrDue = ""
                if (edtNextEngHrDue.text.isNotEmpty()){
                    nxtEngHrDue = edtNextEngHrDue.text.trim().toString()
                    nxtEngHrDue=nxtEngHrDue.replace(",",".")
                }
                // The date is sent only while the date panel is visible; otherwise servdDt stays
                // "".
                if (llNextserviceon.visibility == View.VISIBLE) {
                    servdDt = SharedUtilityFunctions.dateFomat_Slash.format(selectedDate)
                }
                // Each threshold comes from its _b field only while its panel is visible, and "0"
                // otherwise. The odometer threshold also has its comma turned into a dot.
                var strThrOdo = if (pnlOdometerDue_b.visibility == View.VISIBLE) {
                    if (edtodometer_b.text.isNotEmpty())
                    {
                        var s=edtodometer_b.text.trim().toString()
                        s=s.replace(",",".")
                       s
                    }
                    else {
                        "0"
                    }
                } else {
                    "0"
                }
                   var strThrEngHrs = if (pnlEngineHrDue_b.visibility == View.VISIBLE) {
                    edtNextEngHrDue_b.text.toString()
                        .trim()
                } else {
                    "0"
                }
                var strThrDays = if (pnlServiceDtDue_b.visibility == View.VISIBLE) {
                    edtNextserviceon_b.text.toString()
                        .trim()
                } else {
                    "0"
                }
                // Without the manual flag, all three thresholds are forced to "0" whatever was
                // typed. With it, blank thresholds become "0".
                if (strManuallySetNextReminder == "N") {
                    strThrDays = "0"
                    strThrOdo = "0"
                    strThrEngHrs = "0"
                }else{
                    if (strThrOdo.trim().isEmpty()) {
                        strThrOdo = "0"
                    }
                    if (strThrEngHrs.trim().isEmpty()) {
                        strThrEngHrs = "0"
                    }
                    if (strThrDays.trim().isEmpty()) {
                        strThrDays = "0"
                    }
                }
                val str=resources.getString(R.string.lang_update_progress)
                showProgress(str)
                // Arguments are positional strings; their order must match setServiceReminder's
                // parameter order.
                viewModel.setServiceReminder(
                    sid,
                    timeInterval.toString(),
                    timeUnit,
                    distanceInterval.toString(),
                    engineHrInterval.toString(),
                    strManuallySetNextReminder,
                    rodo,
                    nxtEngHrDue,
                    sms,
                    email,
                    strThrDays,
                    strThrOdo,
                    strThrEngHrs,
                    servdDt
                )
                dismissProgress()
            }
        } catch (_: Exception) {
        }
    }
    /**
     * Finishes this screen and opens a new list screen. Both save and delete success end here.
     */
    fun startServiceReminderList() {
        intent = Intent(this, ServiceReminderList::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try{
            // menu_delete is inflated only in edit mode, so this branch can run only for an
            // existing reminder.
            if (item.itemId == R.id.menu_delete)
            {
                val confirmmsg = resources.getString(R.string.lang_delete_confirmmsg)
                val txtyes = resources.getString(R.string.lang_text_yes)
                val txtno = resources.getString(R.string.lang_text_no)
                val title = resources.getString(R.string.lang_Delete)
                buildAlertDialogDelete(title, confirmmsg, txtyes,txtno)
                return true
            }
        }catch (e:Exception){
            println("Exception occurred: $e")
        }
        return super.onOptionsItemSelected(item)
    }

    fun buildAlertDialogDelete(title:String, msg:String, buttonAcceptText:String, buttonCancelText:String): Boolean {
        try {
            // Uses the framework AlertDialog builder, not the AppCompat AlertDialog imported for
            // the progress dialog.
            val builder =  android.app.AlertDialog.Builder(this)
            builder.setTitle(title)
            builder.setMessage(msg)
            builder.setPositiveButton(buttonAcceptText,{dialogInterface,it->acceptDelete_Click()
                dialogInterface.cancel()
            })
            builder.setNegativeButton(buttonCancelText) { dialogInterface, _ ->
                dialogInterface.cancel()
            }
            val alert = builder.create()
            // Not cancelable, so only Yes or No can close it. Only Yes calls acceptDelete_Click.
            alert.setCancelable(false)
            alert.show()
        }
        catch (e: Exception) {
            println("Exception occurred: $e")
        }
        return true
    }

    fun acceptDelete_Click() {
        try {
            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val str=resources.getString(R.string.lang_fetching)
                showProgress(str)
                // Deletes the reminder with the current sid. The outcome arrives through
                // strSReminderdel.
                viewModel.deleteServiceReminder(sid)
                dismissProgress()
            }
        } catch (_: Exception) {

        }
    }

    /**
     * Limits odometer input to values up to 9999999 with one fraction digit, using the device's
     * decimal separator.
     */
    fun edtOdometer_TextChanged() {
        try {
            if (edtodometer.text.toString() != "") {
                val rdngTxt = edtodometer.text.toString()
                val decimalseperatorSymbol=SharedUtilityFunctions.getDecimalSeperatorSymbol(this)
                // If the user types the separator the locale does not use (a comma where the
                // separator is '.', a dot otherwise), it is removed and the method returns. The
                // resulting setText runs the watcher again on the shorter text.
                if (decimalseperatorSymbol=='.'){
                    if (edtodometer.text.subSequence(edtodometer.text.length -1,edtodometer.text.length).toString()==",") {
                        edtodometer.setText(edtodometer.text.toString().removeRange(edtodometer.text.length -1,edtodometer.text.length))
                        edtodometer.setSelection(edtodometer.text.length)
                        return
                    }
                }
                else{
                    if (edtodometer.text.subSequence(edtodometer.text.length - 1,edtodometer.text.length).toString()==".") {
                        edtodometer.setText(edtodometer.text.removeRange(edtodometer.text.length -1,edtodometer.text.length))
                        edtodometer.setSelection(edtodometer.text.length)
                        return
                    }
                }
                // A lone separator gets a leading zero, so "." becomes "0." and can be parsed.
                if (edtodometer.text.toString()==decimalseperatorSymbol.toString()){
                    edtodometer.setText("0"+ edtodometer.text.toString())
                    edtodometer.setSelection(edtodometer.text.length)
                }
                val df: NumberFormat = NumberFormat.getInstance(Locale.getDefault())
                // Parsed with the default locale's NumberFormat so the separator matches the one
                // the checks above accept.
                val d2: BigDecimal = BigDecimal(df.parse(edtodometer.text.toString()).toString())
                val unitDigit = BigDecimal.valueOf(9999999)
                // Above 9999999, a whole number loses its last character ("12345678" becomes
                // "1234567"). In either branch, a second fraction digit is removed: "123.45"
                // becomes "123.4".
                if (d2.compareTo(unitDigit) > 0) {
                    if (rdngTxt.contains(decimalseperatorSymbol)) {
                        val od = edtodometer.text.toString().split(decimalseperatorSymbol)
                        if (od[1].length > 1) {
                            edtodometer.setText(rdngTxt.removeRange(rdngTxt.length -1,rdngTxt.length))
                            edtodometer.setSelection(edtodometer.text.length)
                        }
                    }
                    else {
                        edtodometer.setText(rdngTxt.removeRange(rdngTxt.length -1,rdngTxt.length))
                        edtodometer.setSelection(edtodometer.text.length)
                    }
                }
                else {
                    if (rdngTxt.contains(decimalseperatorSymbol)) {
                        val od = edtodometer.text.toString().split(decimalseperatorSymbol)
                        if (od[1].length > 1) {
                            edtodometer.setText(rdngTxt.removeRange(rdngTxt.length -1,rdngTxt.length))
                            edtodometer.setSelection(edtodometer.text.length)
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Works like edtOdometer_TextChanged on the threshold field, but allows two fraction digits.
     * "50.123" becomes "50.12".
     */
    fun edtodometer_b_TextChanged() {
        try {
            if (edtodometer_b.text.toString() != "") {
                val rdngTxt = edtodometer_b.text.toString()
                val decimalseperatorSymbol=SharedUtilityFunctions.getDecimalSeperatorSymbol(this)
                if (decimalseperatorSymbol=='.'){
                    if (edtodometer_b.text.subSequence(edtodometer_b.text.length -1,edtodometer_b.text.length).toString()==",") {
                        edtodometer_b.setText(edtodometer_b.text.toString().removeRange(edtodometer_b.text.length -1,edtodometer_b.text.length))
                        edtodometer_b.setSelection(edtodometer_b.text.length)
                        return
                    }
                }
                else{
                    if (edtodometer_b.text.subSequence(edtodometer_b.text.length - 1,edtodometer_b.text.length).toString()==".") {
                        edtodometer_b.setText(edtodometer_b.text.removeRange(edtodometer_b.text.length - 1,edtodometer_b.text.length))
                        edtodometer_b.setSelection(edtodometer_b.text.length)
                        return
                    }
                }
                if (edtodometer_b.text.toString()==decimalseperatorSymbol.toString()){
                    edtodometer_b.setText("0"+ edtodometer_b.text.toString())
                    edtodometer_b.setSelection(edtodometer_b.text.length)
                }
                val df: NumberFormat = NumberFormat.getInstance(Locale.getDefault())
                val d2: BigDecimal = BigDecimal(df.parse(edtodometer_b.text.toString()).toString())
                val unitDigit = BigDecimal.valueOf(9999999)
                if (d2.compareTo(unitDigit) > 0) {
                    if (rdngTxt.contains(decimalseperatorSymbol)) {
                        val od = edtodometer_b.text.toString().split(decimalseperatorSymbol)
                        if (od[1].length > 2) {
                            edtodometer_b.setText(rdngTxt.removeRange(rdngTxt.length -1,rdngTxt.length))
                            edtodometer_b.setSelection(edtodometer_b.text.length)
                        }
                    }
                    else {
                        edtodometer_b.setText(rdngTxt.removeRange(rdngTxt.length -1,rdngTxt.length))
                        edtodometer_b.setSelection(edtodometer_b.text.length)
                    }
                }
                else {
                    if (rdngTxt.contains(decimalseperatorSymbol)) {
                        val od = edtodometer_b.text.toString().split(decimalseperatorSymbol)
                        if (od[1].length > 2) {
                            edtodometer_b.setText(rdngTxt.removeRange(rdngTxt.length -1,rdngTxt.length))
                            edtodometer_b.setSelection(edtodometer_b.text.length)
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Returns true in both modes, so the menu is always shown; only edit mode adds the delete
     * item.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (action=="edit") {
            val inflater: MenuInflater = this.menuInflater
            inflater.inflate(R.menu.menu_delete, menu)
            return true
        }
        return true
    }

    /**
     * The picker always opens on today's date, not on selectedDate.
     */
    fun btnSelectDate_Click() {
        try {
            val c = Calendar.getInstance()
            val day = c.get(Calendar.DATE)
            val month = c.get(Calendar.MONTH)
            val year = c.get(Calendar.YEAR)
            val dialog = DatePickerDialog(this,R.style.DateTimePickerDialogTheme,
                this, year, month, day)
            dialog.show()
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        try {
            val cal = Calendar.getInstance()
            // Calendar months are zero-based, and the picker also reports them that way, so they
            // pass straight through.
            cal.set(year, month, dayOfMonth)
            val dateFormat = SharedUtilityFunctions.dateDispalyFomat
            val sltdt = dateFormat.format(cal.time)
            // Formatting and then parsing back with the display format keeps only the fields that
            // format holds. This way selectedDate matches what the field shows.
            selectedDate = SharedUtilityFunctions.dateDispalyFomat.parse(sltdt)
            edtNextserviceon.setText(sltdt)
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    /**
     * Expanding or collapsing pnlDue_b is also what sets the manual-reminder flag in submitData,
     * so collapsing it sends all thresholds as "0".
     */
    fun llDueArrow_Click() {
        try {
          if (pnlDue_b.visibility==View.GONE){
             imgDueArrow.setImageResource(R.drawable.ic_up_arrow)
             pnlDue_b.visibility = View.VISIBLE
          }else {
              imgDueArrow.setImageResource(R.drawable.ic_down_arrow)
              pnlDue_b.visibility = View.GONE
          }
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    fun toolbar_NavigationClick() {
        intent = Intent(this, ServiceReminderList::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * Like the toolbar arrow, back always lands on a new reminder list screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        intent = Intent(this, ServiceReminderList::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * Reached only when pvtToken is empty. It sets the language globals from preferences (country
     * code defaults to "GB"), then routes by the stored userinfo.
     */
    fun startScreens() {
        try {
            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val prefs: SharedPreferences = getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE)
                val prefs_Lang: SharedPreferences = getSharedPreferences(ConstantValues.PREF_LANG, ConstantValues.PRIVATE_MODE)
                val getLang: String = prefs_Lang.getString("lang", "").toString()
                SharedUtilityFunctions.lang = getLang
                SharedUtilityFunctions.langCountryCode =
                    prefs_Lang.getString("countrycode", "GB").toString()
                val sessionInfo = prefs.getString("userinfo", "").toString()
                val accorg_Code = prefs.getString("accorg", "").toString()
                if (sessionInfo.isNullOrEmpty()) {
                    // With no saved language, the system language is kept if it is ar, fr, es or
                    // zh; anything else saves "en".
                    if (getLang.isNullOrEmpty()) {
                        var editorLang = prefs_Lang.edit()
                        val sys_lang: String = Locale.getDefault().language;
                        if (sys_lang == "ar" || sys_lang == "fr" || sys_lang == "es" || sys_lang == "zh") {
                            editorLang.putString("lang", sys_lang)
                            editorLang.apply()
                            editorLang.commit()
                            SharedUtilityFunctions.lang = sys_lang
                        } else {
                            editorLang.putString("lang", "en")
                            editorLang.apply()
                            editorLang.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                    }
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)
                } else {
                    // Stored userinfo must split on "~" into exactly two parts, such as "u~p",
                    // which are passed to Launcher. Any other shape, such as "a~b~c", is cleared
                    // and sends the user to login.
                    val value = sessionInfo.split("~").toTypedArray()
                    if (value.size == 2) {
                        intent = Intent(this, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", value[0])
                        intent.putExtra("EXTRA_PASSWORD", value[1])
                        intent.putExtra("EXTRA_ORG_CODE", accorg_Code)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        // Invalid key
                        val editor = prefs.edit()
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
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }
}
