/*
 * Lets the user add, edit or delete one completed-service log entry for the current vehicle.
 * onCreate binds the views, registers the LiveData observers, and then takes one of two paths.
 * With a private token it fills add-mode defaults and reads the launch extras; without one,
 * startScreens routes to login. Submit, odometer update and delete each check the network, show a
 * progress dialog and call a view model. The observers then either offer to update the vehicle
 * odometer or reopen ServiceLogList. The fields sid, selectedDate, servDatetime and _id are filled
 * by the extras, the pickers and submitData, and are read back by submitData and the observers.
 */
package com.map.avlview.screens

import android.app.DatePickerDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputLayout
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.ServMaintService
import com.map.avlview.viewModel.VehicleService
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ServiceLogAdd : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    lateinit var btnSubmit: Button
    lateinit var edtNextServOn: EditText
    lateinit var edtEngineHrReadng: EditText
    lateinit var edtServAmount: EditText
    lateinit var edtServType : EditText
    lateinit var edtServOdo : EditText
    lateinit var txtServAmount: TextInputLayout
    lateinit var txtServType : TextInputLayout
    lateinit var txtNextServOn : TextInputLayout
    lateinit var txtServOdo : TextInputLayout
    lateinit var txtEngineHrReadng : TextInputLayout
    lateinit var ServLog_subtitle: TextView
    /**
     * View model whose strServices and strServdel LiveData carry the result codes of submit and
     * delete, handled in initObserve.
     */
    private val viewModel: ServMaintService by viewModels()
    /**
     * Second view model, used only for the odometer update; its strOdometer LiveData reports the
     * outcome.
     */
    private val viewModelVehicleService: VehicleService by viewModels()
    /**
     * Main-thread handler for the delayed progress dismissal and the delayed login redirect;
     * onDestroy clears everything still pending on it.
     */
    val handler = Handler(Looper.getMainLooper())
    lateinit var layoutNote: LinearLayout
    lateinit var ll_odometer: LinearLayout
    /**
     * Filled from EXTRA_ORIGIN through a string template, so a missing extra becomes the text
     * "null" rather than Kotlin null.
     */
    var origin: String?=null
    /**
     * Set only in edit mode from EXTRA_COMP_SID; submitData converts it to a Long and stores it in
     * _id.
     */
    var comp_serv_id: String?=null
    /**
     * Description shown in the service-type field; the picker's cancel path writes this value back
     * unchanged.
     */
    var servTypeDesc:String = ""
    /**
     * Service type id from the edit extras or the picker; submitData refuses to send while it is
     * empty.
     */
    var sid:String = ""
    /**
     * Starts as today in fillData and is replaced by the edit extra or by onDateSet; submitData
     * formats it with dateFomat_Slash.
     */
    var selectedDate: Date? = null
    /**
     * "add" unless EXTRA_ACTION says otherwise; "edit" loads the extras, shows the delete menu and
     * makes submitData take _id from comp_serv_id.
     */
    var action:String="add"
    /**
     * 0 for a new entry; in edit mode it holds EXTRA_SERV_DATETIME. It is passed to
     * setCompletedServices and is the key given to deleteCompletedServices.
     */
    var servDatetime:Long? = 0
    /**
     * Current progress dialog; it is lateinit, so onDestroy checks isInitialized before dismissing
     * it.
     */
    lateinit var dialog: AlertDialog
    /**
     * 0 for a new entry; the strServices observer offers the odometer update only when _id is
     * exactly 0.
     */
    var _id:Long? = 0
    /**
     * Odometer text sent by updateOdometer; the strOdometer observer parses it into gOdometer on
     * success.
     */
    var _odo:String = "0"

    /**
     * Registered in a property initializer, so registration happens while the activity is
     * constructed, before it starts, as the Activity Result API requires. On RESULT_OK the
     * description and id come from the returned extras, and a missing extra becomes "null". On any
     * other result the previous description is written back. Exceptions are swallowed.
     */
    var resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        try {
            if (result.resultCode == RESULT_OK) {
                servTypeDesc = "${result.data?.getStringExtra("EXTRA_DESC")}"
                sid = "${result.data?.getStringExtra("EXTRA_ID")}"
                edtServType.setText(servTypeDesc)
            } else{
                edtServType.setText(servTypeDesc)
            }
        }catch (e:Exception){ }
    }

    /**
     * The order matters here. initControls must run first because initObserve, fillData and
     * initValues all touch the lateinit views. fillData runs before initValues so that the
     * edit-mode extras overwrite the add-mode defaults of today's date and the stored odometer.
     * Any exception is printed and the screen stays as far as it got.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this@ServiceLogAdd)
            setContentView(R.layout.activity_service_log_add)
            initControls()
            initObserve()

            // An empty private token means no session, so the form is left unfilled and
            // startScreens decides between Launcher and the login screen.
            if (SharedUtilityFunctions.pvtToken != "") {
                fillData()
                initValues()
            } else {
                this@ServiceLogAdd.startScreens()
            }

        } catch (ex: Exception) {
            println("Exception occurred: $ex")
        }

    }

    /**
     * Binds every view and wires the listeners. An exception partway through leaves the later
     * lateinit fields unset, and touching one of them afterwards throws
     * UninitializedPropertyAccessException.
     */
    fun initControls() {
        try {

            val toolbar = findViewById<Toolbar>(R.id.toolbarServLogAdd)

            toolbar.setNavigationIcon(R.drawable.ic_left_arrow)
            // supportActionBar is read before setSupportActionBar(toolbar) runs, so the title flag
            // goes to whatever bar existed at this point.
            val ab = supportActionBar
            if(ab!=null)
            {
                ab.setDisplayShowTitleEnabled(false)
            }
            setSupportActionBar(toolbar)

            edtEngineHrReadng = findViewById<EditText>(R.id.edtEngineHrReadng)
            edtNextServOn = findViewById<EditText>(R.id.edtNextServOn)
            edtServAmount = findViewById<EditText>(R.id.edtServAmount)
            edtServType = findViewById<EditText>(R.id.edtServType)
            edtServOdo = findViewById<EditText>(R.id.edtServOdo)
            ServLog_subtitle = findViewById<TextView>(R.id.ServLog_subtitle)
            txtServAmount = findViewById<TextInputLayout>(R.id.txtServAmount)
            btnSubmit = findViewById<Button>(R.id.btnSubmit)
            txtServType = findViewById<TextInputLayout>(R.id.txtServType)
            txtNextServOn = findViewById<TextInputLayout>(R.id.txtNextServOn)
            txtServOdo = findViewById<TextInputLayout>(R.id.txtServOdo)
            txtEngineHrReadng = findViewById<TextInputLayout>(R.id.txtEngineHrReadng)
            layoutNote = findViewById(R.id.layoutNote)
            ll_odometer = findViewById(R.id.ll_odometer)

            toolbar.setNavigationOnClickListener(View.OnClickListener {
                toolbar_NavigationClick()
            })

            // Tapping the date field opens a DatePickerDialog; the chosen date comes back through
            // onDateSet.
            edtNextServOn.setOnClickListener(View.OnClickListener{
                btnSelectDate_Click()
            })

            // Tapping the service-type field launches ServiceTypeListMulti through resultLauncher;
            // the result fills sid and servTypeDesc.
            edtServType.setOnClickListener(View.OnClickListener{
                edtServType_Click()
            })


            edtServOdo.setOnClickListener(View.OnClickListener { edtServOdo_FocusChange() })

            layoutNote.setOnClickListener(View.OnClickListener{
                layoutNote_Click()
            })
            // for engine_hr
            edtEngineHrReadng.setOnClickListener {
                // These trimming handlers are click listeners, so each one trims the field's
                // current text when the field is tapped, not on every keystroke.
                edtEngineHrReadng_TextChanged()
            }
            // for odometer; replaces the focus listener set above
            edtServOdo.setOnClickListener {
                edtServOdo_TextChanged()
            }
            // The amount field gets the same tap-triggered trimming, with its own upper limit and
            // two decimal places.
            edtServAmount.setOnClickListener {
                edtServAmount_TextChanged()
            }
            // Submit validates the form and sends it; the outcome arrives later through the
            // strServices observer.
            btnSubmit.setOnClickListener(View.OnClickListener {
                submitData()
            })

        }
        catch (ex: Exception) {
            println("Exception occurred: $ex")
        }
    }

    /**
     * Every observer ignores null, so nothing reacts until a view model posts a result.
     */
    fun initObserve() {
        // Observe results of complete services. Submit/delete
        viewModel.strServices.observe(this@ServiceLogAdd, Observer {
            if (it != null) {
                val data = it.toString()
                when (data) {
                    "S" -> {

                        // Both values have their commas turned into dots and are parsed with
                        // numFormat before being compared as doubles. For example, a typed "15000"
                        // against a stored 14800 counts as changed, while equal readings go
                        // straight back to the list.
                        if (SharedUtilityFunctions.numFormat.parse(edtServOdo.text.toString().replace(",", ".")).toDouble()
                            != SharedUtilityFunctions.numFormat.parse(SharedUtilityFunctions.gOdometer.toString().replace(",", ".")).toDouble()) {
                            // Only a new entry (_id exactly 0) with a changed odometer asks
                            // whether to update the vehicle odometer. Edit mode, where _id comes
                            // from comp_serv_id, and a null _id both go straight back to the list.
                            if(_id == null || _id != 0L){
                                loadServiceLogList()
                            } else {
                                this@ServiceLogAdd.buildAlertDialogUpdateOdo(
                                    this@ServiceLogAdd.resources.getString(R.string.lang_Servicelog), this@ServiceLogAdd.resources.getString(R.string.lang_addfuel_odoreading1) + SharedUtilityFunctions.gOdometer + this@ServiceLogAdd.resources.getString(R.string.lang_adfuel_odoreading2), this@ServiceLogAdd.resources.getString(R.string.lang_text_yes), this@ServiceLogAdd.resources.getString(R.string.lang_text_no))
                            }
                        } else {
                            loadServiceLogList()
                        }
                    }
                    "E" -> {
                        // "E" shows the data-error message; every other code apart from "S" falls
                        // through to the generic failure message below.
                        GeneralUtil.ShowAlertDialogOnError(
                            this@ServiceLogAdd,
                            this@ServiceLogAdd.resources.getString(R.string.lang_Servicelog),
                            this@ServiceLogAdd.resources.getString(R.string.lang_cm_dataerr),
                            this@ServiceLogAdd.resources.getString(R.string.lang_ok)
                        )
                    }
                    else -> {
                        GeneralUtil.ShowAlertDialogOnError(
                            this@ServiceLogAdd,
                            this@ServiceLogAdd.resources.getString(R.string.lang_Servicelog),
                            this@ServiceLogAdd.resources.getString(R.string.lang_feedback_failed),
                            this@ServiceLogAdd.resources.getString(R.string.lang_ok)
                        )
                    }
                }
            }
        })

        // Fires after updateOdometer. On "S" (after trimming) the global odometer takes the value
        // that was sent, parsed with the same comma-to-dot rule. The list is reopened either way,
        // so a failed update also closes the form.
        viewModelVehicleService.strOdometer.observe(this@ServiceLogAdd, Observer {
            if (it != null) {
                val res: String = it.toString()
                if (res.trim() == "S") {
                    SharedUtilityFunctions.gOdometer =  SharedUtilityFunctions.numFormat.parse(_odo.replace(",", ".")).toDouble()
                }
                loadServiceLogList()
            }
        })

        // For the delete result, any code other than "E", including "S", reopens the list; only
        // "E" shows an error.
        viewModel.strServdel.observe(this@ServiceLogAdd, Observer{
            if(it!=null){ // Delete result
                if (it != "E") {
                    loadServiceLogList()
                } else {
                    GeneralUtil.ShowAlertDialogOnError(
                        this@ServiceLogAdd,
                        this@ServiceLogAdd.resources.getString(R.string.lang_Servicelog),
                        this@ServiceLogAdd.resources.getString(R.string.lang_addSerLog_error),
                        this@ServiceLogAdd.resources.getString(R.string.lang_ok)
                    )
                }
            }
        })
    }

    /**
     * Each extra is read through "$extra", so a missing key becomes the text "null". A missing
     * EXTRA_ACTION therefore yields "null", which is neither empty nor "edit", and fillData's
     * add-mode defaults stay in place.
     */
    fun initValues() {
        try {
            val intent = intent
            val extras = intent.extras
            var extra: Any?
            if (extras != null) {
                extra = extras.get("EXTRA_ORIGIN")
                origin = "$extra"

                extra = extras.get("EXTRA_ACTION")
                action = "$extra"

                // Covers only an extra that is present but empty; that case resets to add mode
                // with servDatetime 0.
                if(action.isEmpty()){
                    action= "add"
                    servDatetime = 0
                }
                // In edit mode all fields come from the extras. servDatetime is converted with
                // toLong before any field is set, so a missing or non-numeric value throws and is
                // caught. The form then keeps fillData's defaults, but sid, comp_serv_id and
                // servTypeDesc are already set.
                if(action =="edit"){
                    extra = extras.get("EXTRA_SID")
                    sid = "$extra"
                    extra = extras.get("EXTRA_AMOUNT")
                    val amount = "$extra"
                    extra = extras.get("EXTRA_ODO")
                    val odometer = "$extra"
                    extra = extras.get("EXTRA_COMP_SID")
                    comp_serv_id = "$extra"
                    extra = extras.get("EXTRA_LAST_SERV_DATE")
                    val last_serv_date = "$extra"
                    extra = extras.get("EXTRA_ENG_HR")
                    val engine_hr = "$extra"
                    extra = extras.get("EXTRA_STYPE_DESC")
                    servTypeDesc = "$extra"
                    extra = extras.get("EXTRA_SERV_DATETIME")
                    var servDatetimeee = "$extra"
                    servDatetime = servDatetimeee.toLong()
                    // The stored date arrives in dateFomatYYMMdd form and is shown in
                    // dateDispalyFomat; selectedDate keeps the parsed Date for submitData.
                    selectedDate = SharedUtilityFunctions.dateFomatYYMMdd.parse(last_serv_date)
                    edtNextServOn.setText(SharedUtilityFunctions.dateDispalyFomat.format(selectedDate))
                    edtServAmount.setText(amount)
                    edtServOdo.setText(odometer)
                    edtEngineHrReadng.setText(engine_hr)
                    edtServType.setText(servTypeDesc)
                }
            }
        }
        catch(ex: Exception){
            println("Exception occurred: $ex")
        }
    }

    /**
     * Installs a ServiceLogList Intent with setIntent, so getIntent() returns it for
     * startActivity. This screen is finished and a fresh list is opened with the slide animation.
     * The same pattern appears in the other navigation methods.
     */
    fun toolbar_NavigationClick() {
        setIntent(Intent(this, ServiceLogList::class.java))
        finish()
        startActivity(getIntent())
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }


    /**
     * Sets the add-mode defaults: vehicle subtitle, currency in the amount hint, the stored
     * odometer and today's date. Exceptions are silently ignored, so a failure part way leaves the
     * later defaults unset, selectedDate included.
     */
    private fun fillData(){
        try {
            if (SharedUtilityFunctions.gCurrentVehicle != null) {
                ServLog_subtitle.setText(SharedUtilityFunctions.gCurrentVehicle!!.vehicleName)
            }

            // For example, if lang_amount is "Amount" and gCurrency is "USD", the hint reads
            // "Amount (USD)".
            txtServAmount.hint = this@ServiceLogAdd.resources.getString(R.string.lang_amount)+ " (" + SharedUtilityFunctions.gCurrency+ ")"
            edtServOdo.setText(SharedUtilityFunctions.gOdometer.toString())

            selectedDate =  Date()
            edtNextServOn.setText(SharedUtilityFunctions.dateDispalyFomat.format(selectedDate))
        }
        catch (e:Exception){

        }
    }

    /**
     * A fresh Calendar is read, so the picker always opens at today's date, not at the currently
     * selected one. This activity is the listener, so the pick is delivered to onDateSet.
     */
    fun btnSelectDate_Click() {
        try {
            val cal = Calendar.getInstance()
            val day = cal[Calendar.DAY_OF_MONTH]
            val month = cal[Calendar.MONTH]
            val year = cal[Calendar.YEAR]
            val datepickerdialog = DatePickerDialog(
                this@ServiceLogAdd,
                R.style.DateTimePickerDialogTheme,
                this@ServiceLogAdd,
                year,
                month,
                day
            )
            datepickerdialog.show()
        }
        catch (ex: Exception) {
            println("Exception occurred: $ex")
        }
    }

    /**
     * month is zero-based (0 is January), which matches both the MONTHS index and Calendar.set.
     * The first setText is overwritten a few lines later. Formatting and reparsing through
     * dateDispalyFomat keeps only the fields that pattern shows, so selectedDate drops the current
     * time of day if the pattern has none.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        try{
            edtNextServOn.setText(SharedUtilityFunctions.MONTHS[month] + dayOfMonth.toString() + "," + year)

            var calendar = Calendar.getInstance()
            calendar.set(year, month, dayOfMonth)
            var strDate = SharedUtilityFunctions.dateDispalyFomat.format(calendar.time)
            selectedDate =  SharedUtilityFunctions.dateDispalyFomat.parse(strDate)
            edtNextServOn.setText(strDate)

        }
        catch(e:Exception) {
            println("Exception occurred: $e")
        }
    }

    /**
     * The picker Intent replaces the activity's intent through setIntent before launch. From here
     * on getIntent() returns it; initValues has already read the original extras by then.
     */
    fun edtServType_Click() {
        setIntent(Intent(this, ServiceTypeListMulti::class.java))
        resultLauncher.launch(intent)
    }

    /**
     * Gives the odometer row a blue bottom border while the field has focus and the normal bottom
     * border otherwise.
     */
    fun edtServOdo_FocusChange() {
        try{
            if(edtServOdo.isFocused){
                ll_odometer.setBackgroundResource(R.drawable.border_bottom_blue)
            }else {
                ll_odometer.setBackgroundResource(R.drawable.border_bottom_edttxt)
            }
        }
        catch(e:Exception) {
            println("Exception occurred: $e")
        }
    }

    /**
     * Shows an informational dialog about odometer updates through the ShowAlertDialogOnError
     * helper, under the lang_FuelLog title.
     */
    fun layoutNote_Click(){
        try {
            GeneralUtil.ShowAlertDialogOnError(
                this,
                this@ServiceLogAdd.resources.getString(R.string.lang_FuelLog),
                this@ServiceLogAdd.resources.getString(R.string.lang_update_odo_msg),
                this@ServiceLogAdd.resources.getString(R.string.lang_ok)
            )
        }
        catch (ex:Exception){
            println("Exception occurred: $ex")
        }
    }

    /**
     * Trims at most one character per call. A trailing separator of the other kind ("," when the
     * separator is ".", otherwise ".") is removed, and the method returns. A lone separator gets a
     * leading "0". The value is then limited to 9,999,999,999 and two decimals, for example
     * "12.345" becomes "12.34" and "99999999999" becomes "9999999999". strtemp keeps the text from
     * before the "0" prefix. Parse failures are swallowed and leave the text as it is.
     */
    fun edtEngineHrReadng_TextChanged() {
        try {
            if (edtEngineHrReadng.text.toString() != "") {
                val strtemp = edtEngineHrReadng.text.toString()
                val sep = SharedUtilityFunctions.getDecimalSeperatorSymbol(this)
                if (sep == '.') {
                    if (edtEngineHrReadng.text.subSequence(edtEngineHrReadng.text.length - 1, edtEngineHrReadng.text.length)
                            .toString() == ","
                    ) {
                        edtEngineHrReadng.setText(
                            edtEngineHrReadng.text.removeRange(
                                edtEngineHrReadng.text.length - 1, edtEngineHrReadng.text.length
                            )
                        )
                        edtEngineHrReadng.setSelection(edtEngineHrReadng.text.length)
                        return
                    }
                } else {
                    if (edtEngineHrReadng.text.subSequence(edtEngineHrReadng.text.length - 1, edtEngineHrReadng.text.length)
                            .toString() == "."
                    ) {
                        edtEngineHrReadng.setText(
                            edtEngineHrReadng.text.removeRange(
                                edtEngineHrReadng.text.length - 1, edtEngineHrReadng.text.length
                            )
                        )
                        edtEngineHrReadng.setSelection(edtEngineHrReadng.text.length)
                        return
                    }
                }
                if (edtEngineHrReadng.text.toString() == sep.toString()) {
                    edtEngineHrReadng.setText(
                        "0" + edtEngineHrReadng.text.toString()
                    )
                    edtEngineHrReadng.setSelection(edtEngineHrReadng.text.length)
                }
                val formatter = NumberFormat.getInstance(Locale.getDefault())
                // Parsed with the device's default locale through NumberFormat, so grouping and
                // decimal marks follow that locale; unparseable text throws and is caught below.
                val number = BigDecimal(formatter.parse(edtEngineHrReadng.text.toString()).toString())
                val max_value = BigDecimal.valueOf(9999999999L)
                if (number.compareTo(max_value) > 0) {
                    if (strtemp.contains(sep)) {
                        val sepData = edtEngineHrReadng.text.toString().split(sep)
                            .toTypedArray()
                        // sepData[1] is the text after the first separator; more than two digits
                        // there drops the newest character.
                        if (sepData[1].length > 2) {
                            edtEngineHrReadng.setText(
                                strtemp.removeRange(strtemp.length - 1, strtemp.length)
                            )
                            edtEngineHrReadng.setSelection(edtEngineHrReadng.text.length)
                        }
                    } else {
                        edtEngineHrReadng.setText(
                            strtemp.removeRange(strtemp.length - 1, strtemp.length)
                        )
                        edtEngineHrReadng.setSelection(edtEngineHrReadng.text.length)
                    }
                } else {
                    if (strtemp.contains(sep)) {
                        val sepData = edtEngineHrReadng.text.split(sep)
                            .toTypedArray()
                        // The same decimal check applies under the limit, so "5.123" becomes
                        // "5.12" while "5.12" is left alone.
                        if (sepData[1].length > 2) {
                            edtEngineHrReadng.setText(
                                strtemp.removeRange(strtemp.length - 1, strtemp.length)
                            )
                            edtEngineHrReadng.setSelection(edtEngineHrReadng.text.length)
                        }
                    }
                }
            }
        } catch (ex: java.lang.Exception) {
        }
    }

    /**
     * Follows the same steps as the engine-hour handler, but with a limit of 9,999,999 and a
     * single decimal digit. For example "12345.67" becomes "12345.6", and "12345678" (above the
     * limit, no separator) becomes "1234567".
     */
    fun edtServOdo_TextChanged() {
        try {
            if (edtServOdo.text.toString() != "") {
                val strtemp = edtServOdo.text.toString()
                val sep = SharedUtilityFunctions.getDecimalSeperatorSymbol(this)
                if (sep == '.') {
                    if (edtServOdo.text.subSequence(edtServOdo.text.length - 1, edtServOdo.text.length)
                            .toString() == ","
                    ) {
                        edtServOdo.setText(
                            edtServOdo.text.toString().removeRange(
                                edtServOdo.text.length - 1, edtServOdo.text.length
                            )
                        )
                        edtServOdo.setSelection(edtServOdo.text.length)
                        return
                    }
                } else {
                    if (edtServOdo.text.subSequence(edtServOdo.text.length - 1, edtServOdo.text.length)
                            .toString() == "."
                    ) {
                        edtServOdo.setText(
                            edtServOdo.text.removeRange(
                                edtServOdo.text.length - 1, edtServOdo.text.length
                            )
                        )
                        edtServOdo.setSelection(edtServOdo.text.length)
                        return
                    }
                }
                if (edtServOdo.text.toString() == sep.toString()) {
                    edtServOdo.setText(
                        ("0" + edtServOdo.text)
                    )
                    edtServOdo.setSelection(edtServOdo.text.length)
                }
                val formatter = NumberFormat.getInstance(Locale.getDefault())
                val number = BigDecimal(formatter.parse(edtServOdo.text.toString()).toString())
                val max_value = BigDecimal.valueOf(9999999L)
                if (number.compareTo(max_value) > 0) {
                    if (strtemp.contains(sep)) {
                        val sepData = edtServOdo.text.toString().split(sep)
                            .toTypedArray()
                        // Above the limit with a separator, only a second decimal digit is
                        // trimmed; an integer part that is too long is kept.
                        if (sepData[1].length > 1) {
                            edtServOdo.setText(
                                strtemp.removeRange(strtemp.length - 1, strtemp.length)
                            )
                            edtServOdo.setSelection(edtServOdo.text.length)
                        }
                    } else {
                        edtServOdo.setText(
                            strtemp.removeRange(strtemp.length - 1, strtemp.length)
                        )
                        edtServOdo.setSelection(edtServOdo.text.length)
                    }
                } else {
                    if (strtemp.contains(sep)) {
                        val sepData = edtServOdo.text.toString().split(sep)
                            .toTypedArray()
                        if (sepData[1].length > 1) {
                            edtServOdo.setText(
                                strtemp.removeRange(strtemp.length - 1, strtemp.length)
                            )
                            edtServOdo.setSelection(edtServOdo.text.length)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Follows the same steps again, with a limit of 999,999,999 and two decimals. For example
     * "1000000000" becomes "100000000" and "49.999" becomes "49.99".
     */
    fun edtServAmount_TextChanged() {
        try {
            if (edtServAmount.text.toString() != "") {
                val strtemp = edtServAmount.text.toString()
                val sep = SharedUtilityFunctions.getDecimalSeperatorSymbol(this)
                if (sep == '.') {
                    if (edtServAmount.text.subSequence(edtServAmount.text.length - 1, edtServAmount.text.length)
                            .toString() == ","
                    ) {
                        edtServAmount.setText(
                            edtServAmount.text.removeRange(
                                edtServAmount.text.length - 1, edtServAmount.text.length
                            )
                        )
                        edtServAmount.setSelection(edtServAmount.text.length)
                        return
                    }
                } else {
                    if (edtServAmount.text.subSequence(edtServAmount.text.length - 1, edtServAmount.text.length)
                            .toString() == "."
                    ) {
                        edtServAmount.setText(
                            edtServAmount.text.removeRange(
                                edtServAmount.text.length - 1, edtServAmount.text.length
                            )
                        )
                        edtServAmount.setSelection(edtServAmount.text.length)
                        return
                    }
                }
                if (edtServAmount.text.toString() == sep.toString()) {
                    edtServAmount.setText(
                        ("0" + edtServAmount.text)
                    )
                    edtServAmount.setSelection(edtServAmount.text.length)
                }
                val formatter = NumberFormat.getInstance(Locale.getDefault())
                val number = BigDecimal(formatter.parse(edtServAmount.text.toString()).toString())
                val max_value = BigDecimal.valueOf(999999999L)
                if (number.compareTo(max_value) > 0) {
                    if (strtemp.contains(sep)) {
                        val sepData = edtServAmount.text.toString().split(sep)
                            .toTypedArray()
                        if (sepData[1].length > 2) {
                            edtServAmount.setText(
                                strtemp.removeRange(strtemp.length - 1, strtemp.length)
                            )
                            edtServAmount.setSelection(edtServAmount.text.length)
                        }
                    } else {
                        edtServAmount.setText(
                            strtemp.removeRange(strtemp.length - 1, strtemp.length)
                        )
                        edtServAmount.setSelection(edtServAmount.text.length)
                    }
                } else {
                    if (strtemp.contains(sep)) {
                        val sepData = edtServAmount.text.toString().split(sep)
                            .toTypedArray()
                        if (sepData[1].length > 2) {
                            edtServAmount.setText(
                                strtemp.removeRange(strtemp.length - 1, strtemp.length)
                            )
                            edtServAmount.setSelection(edtServAmount.text.length)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Without a network it opens NoInternetPage and closes. Otherwise it checks amount, service
     * type (sid) and odometer in that order and shows only the first message that applies. Empty
     * engine hours are sent as "0". Commas in odometer, amount and engine hours become dots, so
     * "1250,50" is sent as "1250.50".
     */
    fun submitData() {
       try {
           if (!GeneralUtil.isNetworkAvailable(this)) {
               setIntent(Intent(this, NoInternetPage::class.java))
               finish()
               startActivity(getIntent())
               overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
           } else {

               // The date is formatted before validation runs, taking whichever value fillData,
               // initValues or onDateSet left in selectedDate.
               var strDate = SharedUtilityFunctions.dateFomat_Slash.format(selectedDate)
               var ENG_HR =  ""

               if( !edtEngineHrReadng.text.isNullOrEmpty()) {
                   ENG_HR = edtEngineHrReadng.text.toString().replace(",", ".")
               }
               else {
                   ENG_HR = edtEngineHrReadng.text.toString()
               }

               if(action=="edit") {
                   // Converts the edit-mode id; a null comp_serv_id gives a null _id, which skips
                   // the send further down.
                   _id = comp_serv_id?.toLong()
               }

               if(edtServAmount.text.toString().isNullOrBlank()){
                   GeneralUtil.ShowAlertDialogOnError(this@ServiceLogAdd, this@ServiceLogAdd.resources.getString(R.string.lang_Servicelog), this@ServiceLogAdd.resources.getString(R.string.lang_addSerLog_amount), this@ServiceLogAdd.resources.getString(R.string.lang_ok))
               }
               else  if(sid==""){

                   GeneralUtil.ShowAlertDialogOnError(this@ServiceLogAdd, this@ServiceLogAdd.resources.getString(R.string.lang_Servicelog), this@ServiceLogAdd.resources.getString(R.string.lang_addSerRem_servctype), this@ServiceLogAdd.resources.getString(R.string.lang_ok))

               }  else  if(edtServOdo.text.toString().isNullOrBlank()){
                   GeneralUtil.ShowAlertDialogOnError(this@ServiceLogAdd, this@ServiceLogAdd.resources.getString(R.string.lang_Servicelog), this@ServiceLogAdd.resources.getString(R.string.lang_addSerLog_odometer), this@ServiceLogAdd.resources.getString(R.string.lang_ok))
               }
               else {
                   if(edtEngineHrReadng.text.toString().isNullOrBlank()){
                       ENG_HR = "0"
                   }

                   val progressMessage:String = this@ServiceLogAdd.resources.getString(R.string.lang_update_progress)
                   showProgress(progressMessage)

                   var odo = edtServOdo.text.toString().replace(",", ".")
                   var amnt = edtServAmount.text.toString().replace(",", ".")

                   // A new entry sends servDatetime 0, and an edit resends its original timestamp.
                   // The progress dialog closes a second after the call is issued, not when the
                   // result arrives; the strServices observer handles the outcome.
                   if (_id != null) {
                       val datetime = servDatetime
                       if (datetime != null) {
                           viewModel.setCompletedServices(
                               datetime, strDate, odo, amnt, sid, ENG_HR, datetime
                           )
                           dismissProgress()
                       }
                   }
               }

           }
       }
        catch(e:Exception){
           println(e)
        }


    }

    /**
     * Each call replaces the dialog field, so only the latest dialog can be reached by
     * dismissProgress and onDestroy.
     */
    fun showProgress(msg:String) {
        dialog = GeneralUtil.setProgressDialog(this, msg)
        dialog.show()
    }

    /**
     * Dismisses the current dialog 1000 ms later on the main handler; onDestroy removes the post
     * if the screen goes first.
     */
    private fun dismissProgress() {
        handler.postDelayed(Runnable { dialog.dismiss() }, 1000)
    }

    /**
     * Builds a non-cancelable yes/no dialog. Yes runs updateOdometer, and No only closes the
     * dialog, leaving this screen open. The method always returns true.
     */
    fun buildAlertDialogUpdateOdo(title: String, msg: String, buttonAcceptText: String, buttonCancelText: String): Boolean {
        try {
            val alertDialogBuilder: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(this@ServiceLogAdd)
            alertDialogBuilder.setTitle(title)
            alertDialogBuilder.setMessage(msg)
            alertDialogBuilder.setPositiveButton(buttonAcceptText) { dialog, which ->
                updateOdometer()
                dialog.cancel()
            }
            alertDialogBuilder.setNegativeButton(buttonCancelText) { dialog, which ->
                dialog.cancel()
            }
            val alertDialog: android.app.AlertDialog? = alertDialogBuilder.create()
            alertDialog?.setCancelable(false)
            alertDialog?.show()
        } catch (ex: Exception) {
            println("Exception occurred: $ex")
        }
        return true
    }

    /**
     * The raw odometer text is kept in _odo before the call, so the strOdometer observer can store
     * that same value in gOdometer on success. Exceptions are swallowed.
     */
    fun updateOdometer() {
        try{
            if (!GeneralUtil.isNetworkAvailable(this)) {
                setIntent(Intent(this, NoInternetPage::class.java))
                finish()
                startActivity(getIntent())
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val progressMessage:String = this@ServiceLogAdd.resources.getString(R.string.lang_update_progress)
                showProgress(progressMessage)
                _odo = edtServOdo.text.toString()
                viewModelVehicleService.updateOdometer(_odo)
                dismissProgress()
            }
        } catch(e:Exception){

        }
    }


    /**
     * Reached from every observer path that ends the form; it finishes this screen and opens a
     * fresh ServiceLogList.
     */
    fun loadServiceLogList() {
        setIntent(Intent(this, ServiceLogList::class.java))
        finish()
        startActivity(getIntent())
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * The delete item is added only in edit mode; returning true shows the menu either way.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (action == "edit") {
            menuInflater.inflate(R.menu.menu_delete, menu)
        }
        return true // return true to display menu
    }

    /**
     * Only the delete item is handled here. It opens a confirmation dialog, and everything else
     * goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            if (item.getItemId() == R.id.menu_delete) // R.id.menu_delete for delete buttonID
            {
                this@ServiceLogAdd.buildAlertDialogDelete(
                    this@ServiceLogAdd.resources.getString(R.string.lang_Delete),
                    this@ServiceLogAdd.resources.getString(R.string.lang_delete_confirmmsg),
                    this@ServiceLogAdd.resources.getString(R.string.lang_text_yes),
                    this@ServiceLogAdd.resources.getString(R.string.lang_text_no)
                )
                return true
            }
        } catch (ex: java.lang.Exception) {
            println("Exception occurred: $ex")
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a non-cancelable confirmation; Yes runs acceptDelete_Click and No only closes the
     * dialog. The method always returns true.
     */
    fun buildAlertDialogDelete(title: String, msg: String, buttonAcceptText: String, buttonCancelText: String): Boolean {
        try {
            val alertDialogBuilder: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(this@ServiceLogAdd)
            alertDialogBuilder.setTitle(title)
            alertDialogBuilder.setMessage(msg)
            alertDialogBuilder.setPositiveButton(buttonAcceptText) { dialog, which ->
                acceptDelete_Click()
                dialog.cancel()
            }
            alertDialogBuilder.setNegativeButton(buttonCancelText) { dialog, which ->
                dialog.cancel()
            }
            val alertDialog: android.app.AlertDialog? = alertDialogBuilder.create()
            alertDialog?.setCancelable(false)
            alertDialog?.show()
        } catch (ex: Exception) {
            println("Exception occurred: $ex")
        }
        return true
    }

    /**
     * The entry is identified by servDatetime, which is 0 in add mode and the original timestamp
     * in edit mode. The result arrives through the strServdel observer.
     */
    fun acceptDelete_Click() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                setIntent(Intent(this, NoInternetPage::class.java))
                finish()
                startActivity(getIntent())
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val progressMessage:String = this@ServiceLogAdd.resources.getString(R.string.lang_fetching)
                showProgress(progressMessage)

                viewModel.deleteCompletedServices(servDatetime!!)

                dismissProgress()
            }
        } catch (ex: java.lang.Exception) {
        }

    }

    /**
     * super.onBackPressed() finishes this activity by default; the lines after it then open a
     * fresh ServiceLogList.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        setIntent(Intent(this, ServiceLogList::class.java))
        finish()
        startActivity(getIntent())
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * Used when there is no session. Saved "userinfo" is split on "~", and exactly two parts (for
     * example "name~pass") go to Launcher together with the saved org code. Any other count, such
     * as a "~" inside one part, clears the saved value and opens LoginUserName. With no saved
     * userinfo, it picks a language and opens the login after a second.
     */
    fun startScreens() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                setIntent(Intent(this, NoInternetPage::class.java))
                finish()
                startActivity(getIntent())
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {

                // Read the locally stored login and language data
                val pref: SharedPreferences = getSharedPreferences(ConstantValues.PREF_DEFAULT, MODE_PRIVATE)
                val prefLang: SharedPreferences = getSharedPreferences(ConstantValues.PREF_LANG, MODE_PRIVATE)
                val lang: String? = prefLang.getString("lang", "")
                SharedUtilityFunctions.lang = lang
                // The country code falls back to "GB" when none is saved.
                SharedUtilityFunctions.langCountryCode = prefLang.getString("countrycode", "GB")
                val userInfo: String? = pref.getString("userinfo", "")
                val accorg: String? = pref.getString("accorg", "")
                if (!userInfo.isNullOrEmpty()) {
                    val userData: List<String> = userInfo.split("~")
                    if (userData.size == 2) {
                        setIntent(Intent(this, Launcher::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        getIntent().putExtra("EXTRA_USER_NAME", userData[0])
                        getIntent().putExtra("EXTRA_PASSWORD", userData[1])
                        getIntent().putExtra("EXTRA_ORG_CODE", accorg)
                        finish()
                        startActivity(getIntent())
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        // The cleared value is written with apply and then commit; commit blocks
                        // until the write finishes.
                        val editor: SharedPreferences.Editor = pref.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        setIntent(Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        startActivity(getIntent())
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    if (lang.isNullOrEmpty()) {
                        val editor: SharedPreferences.Editor = prefLang.edit()
                        // A language is chosen only when none is saved yet; ar, fr, es and zh are
                        // kept, and anything else is saved as "en".
                        val currentLanguage: String = Locale.getDefault().language
                        // Fall back to "en" when the device language is not supported
                        if (currentLanguage == "ar" || currentLanguage == "fr" || currentLanguage == "es" || currentLanguage == "zh") {
                            editor.putString("lang", currentLanguage)
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = currentLanguage
                        } else {
                            editor.putString("lang", "en")
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                    }
                    // The login screen opens after 1000 ms; the post goes through handler, so
                    // onDestroy cancels it if this screen is destroyed first.
                    handler.postDelayed({
                        setIntent(Intent(
                            this,
                            LoginUserName::class.java
                        ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        startActivity(getIntent())
                        finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    }, 1000)

                }
            }
        } catch (ex: java.lang.Exception) {
            println("Exception occurred: $ex")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
        // Only dismissed if showProgress ever ran, since the lateinit field is unset until then.
        if (::dialog.isInitialized) dialog.dismiss()
    }
}
