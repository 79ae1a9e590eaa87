/*
 * Lets the user mark a service reminder as done. It reads the reminder and service-type ids from
 * the launching intent, pre-fills odometer, engine hours and next-service date from the shared
 * globals in SharedUtilityFunctions, checks the form, then passes it to the ServMaintService view
 * model. Results come back through the LiveData that initObserve watches. On "S", if the odometer
 * the user entered differs from the stored global, the user is asked whether to update it through
 * VehicleService, and every path ends on ServiceReminderList. Without a private token the form is
 * skipped and startScreens sends the user to the launcher or login instead, based on stored
 * preferences.
 */
package com.map.avlview.screens

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.ServMaintService
import com.map.avlview.viewModel.VehicleService
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements OnDateSetListener so the picker built in btnSelectDate_Click reports the chosen date
 * straight back to onDateSet.
 */
class ServiceReminderDone : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    private val viewModel: ServMaintService by viewModels()
    private val viewModelVehicleService: VehicleService by viewModels()
    /**
     * Next-service date: initValues sets it to the current moment, onDateSet replaces it, and
     * submitData formats it with the slash pattern for the request.
     */
    private var selectedDate: Date? = null
    /**
     * Main-looper handler used for the delayed progress dismiss and the delayed login redirect, so
     * both callbacks run on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Reminder id, sent as a Long on submit, while sid must parse as an Int and zero means no
     * service type; a missing extra becomes the text "null" through toString.
     */
    var id: String = ""
    var sid = ""
    /**
     * Set to 0 by initValues; submitData only calls setCompletedServices while this is non-null.
     */
    var servDatetime: Any? = null
    /**
     * Odometer text captured at submit or update time; both observers read it, so it must be set
     * before the matching request is sent.
     */
    var _odo: String = ""
    /**
     * Progress dialog, replaced by each showProgress call and dismissed by dismissProgress or
     * onDestroy.
     */
    lateinit var dialog: AlertDialog
    lateinit var txtServOdo: TextInputLayout
    lateinit var edtServOdo: EditText
    lateinit var txtServAmount: TextInputLayout
    lateinit var edtServAmount: EditText
    lateinit var txtEngineHr: TextInputLayout
    lateinit var edtEngineHrReadng: EditText
    lateinit var txtNextServOn: TextInputLayout
    lateinit var edtNextServOn: EditText
    lateinit var btnSubmit: Button
    lateinit var ServDone_title: TextView
    lateinit var ServDone_subtitle: TextView
    lateinit var layoutNote: LinearLayout
    lateinit var ll_odometer: LinearLayout

    /**
     * Order matters: the layout must exist before initControls binds the lateinit views, and
     * observers are registered before any request can answer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_service_reminder_done)
            initControls()
            initObserve()
            // An empty token skips the form entirely and lets startScreens route to the launcher
            // or login screen.
            if (SharedUtilityFunctions.pvtToken != "") {
                initValues()
            } else {
                startScreens()
            }
        } catch (ex: Exception) {
            println("Exception occurred: $ex")
        }
    }

    fun initControls() {
        try {
            val toolbar: Toolbar = findViewById(R.id.toolbarServRemDone)
            toolbar.setNavigationIcon(R.drawable.ic_left_arrow)
            this.supportActionBar?.setDisplayShowTitleEnabled(false)
            setSupportActionBar(toolbar)
            ServDone_title = findViewById(R.id.ServDone_title)
            ServDone_subtitle = findViewById(R.id.ServDone_subtitle)
            txtServAmount = findViewById(R.id.txtServAmount)
            txtEngineHr = findViewById(R.id.txtEngineHr)
            txtNextServOn = findViewById(R.id.txtNextServOn)
            txtServOdo = findViewById(R.id.txtServOdo)
            btnSubmit = findViewById(R.id.btnSubmit)
            layoutNote = findViewById(R.id.layoutNote)
            ll_odometer = findViewById(R.id.ll_odometer)
            // editText!! throws if a TextInputLayout has no child edit text; the catch then leaves
            // the remaining lateinit fields unbound.
            edtServAmount = txtServAmount.editText!!
            edtEngineHrReadng = txtEngineHr.editText!!
            edtNextServOn = txtNextServOn.editText!!
            edtServOdo = txtServOdo.editText!!
            edtNextServOn.setOnClickListener { btnSelectDate_Click() }
            btnSubmit.setOnClickListener { submitData() }
            toolbar.setNavigationOnClickListener { toolbar_NavigationClick() }
            layoutNote.setOnClickListener { layoutNote_Click() }
            // The listener ignores its arguments and reads isFocused itself to switch the row's
            // bottom border between the focused and normal drawables.
            edtServOdo.setOnFocusChangeListener { _, _ -> edtServOdo_FocusChange() }
        } catch (ex: Exception) {
            println("Exception occurred: $ex")
        }
    }

    fun initObserve() {
        // Null values are ignored; "S" is success, "E" a data error, and any other string a failed
        // request.
        viewModel.strServices.observe(this) { response ->
            if (response != null) {
                if (response == "S") {
                    // Decimal commas become dots before comparing, e.g. "1234,5" gives 1234.5,
                    // which differs from a stored 1234.0 and raises the prompt; unparseable text
                    // yields null, which never equals the Double, so it prompts too.
                    if (_odo.replace(",", ".").toDoubleOrNull() != SharedUtilityFunctions.gOdometer) {
                        val strMessage =
                            this.resources.getString(R.string.lang_addfuel_odoreading1) +
                                    SharedUtilityFunctions.gOdometer.toString() +
                                    this.resources.getString(R.string.lang_adfuel_odoreading2)
                        val strTitle = this.resources.getString(R.string.lang_Servicelog)
                        val btnAccept = this.resources.getString(R.string.lang_text_yes)
                        val btnCancel = this.resources.getString(R.string.lang_text_no)
                        buildAlertDialogUpdateOdo(strTitle, strMessage, btnAccept, btnCancel)
                    } else {
                        loadServiceReminderList()
                    }
                } else if (response == "E") {
                    val errorMessage = this.resources.getString(R.string.lang_cm_dataerr)
                    val buttonText = this.resources.getString(R.string.lang_ok)
                    val title = this.resources.getString(R.string.lang_Servicelog)
                    GeneralUtil.Factory.ShowAlertDialogOnError(
                        this,
                        title,
                        errorMessage,
                        buttonText
                    )
                } else {
                    val errorMessage = this.resources.getString(R.string.lang_feedback_failed)
                    val buttonText = this.resources.getString(R.string.lang_ok)
                    val title = this.resources.getString(R.string.lang_Servicelog)
                    GeneralUtil.Factory.ShowAlertDialogOnError(
                        this,
                        title,
                        errorMessage,
                        buttonText
                    )
                }
            }
        }
        // Whatever the odometer update returns, the screen moves on to the list; only a trimmed
        // "S" copies the entered value into the global odometer.
        viewModelVehicleService.strOdometer.observe(this) { response ->
            if (response != null) {
                if (response.trim() == "S") {
                    SharedUtilityFunctions.gOdometer =
                        SharedUtilityFunctions.numFormat.parse(_odo.replace(",", "."))
                            .toDouble()
                }
                loadServiceReminderList()
            }
        }
    }

    fun initValues() {
        try {
            // Extras are read by key and stringified, so absent keys leave "null" in id or sid
            // rather than an empty string.
            val bundle = intent.extras
            if (bundle != null) {
                id = bundle["EXTRA_ID"].toString()
                sid = bundle["EXTRA_SID"].toString()
            }
            edtServOdo.setBackgroundResource(R.color.colorWindowBackground)
            layoutNote.setBackgroundResource(R.color.colorWindowBackground)
            if (SharedUtilityFunctions.gCurrentVehicle != null) {
                ServDone_subtitle.text = SharedUtilityFunctions.gCurrentVehicle?.vehicleName
            }
            txtServAmount.hint =
                this.resources.getString(R.string.lang_amount) + " (" + SharedUtilityFunctions.gCurrency + ")"
            txtEngineHr.hint =
                txtEngineHr.hint.toString() + " (" + SharedUtilityFunctions.gCurrency + ")"
            // The field starts at the global odometer, so submitting it unchanged skips the update
            // prompt after success.
            edtServOdo.setText(SharedUtilityFunctions.gOdometer.toString())
            edtEngineHrReadng.setText(SharedUtilityFunctions.gCurrentVehicle?.engineHr.toString())
            selectedDate = Date()
            // Shown with the display pattern, while submitData sends the same Date with the slash
            // pattern.
            edtNextServOn.setText(SharedUtilityFunctions.dateDispalyFomat.format(selectedDate as Date))
            servDatetime = 0
        } catch (ex: Exception) {
            println("Exception occurred: $ex")
        }
    }

    /**
     * Each call builds a new dialog and overwrites the field, so only the latest one is reachable
     * for dismissal.
     */
    fun showProgress(msg: String) {
        dialog = GeneralUtil.setProgressDialog(this, msg)
        dialog.show()
    }

    /**
     * Closes the dialog two seconds after the request is started, whatever the response is or when
     * it arrives.
     */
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
     * Offline, the screen is swapped for NoInternetPage; otherwise the checks run in order
     * (service type, amount, odometer) and the first failure shows an alert and returns before any
     * progress dialog appears.
     */
    fun submitData() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                var amount = edtServAmount.text.toString()
                _odo = edtServOdo.text.toString()
                // Formatted before validation, so the cast to Date needs initValues to have run.
                var nextON = SharedUtilityFunctions.dateFomat_Slash.format(selectedDate as Date)
                val enghr = edtEngineHrReadng.text.toString()

                // toInt throws on a non-numeric sid such as "null"; the outer catch only prints
                // it.
                if (sid.toInt() == 0) {
                    val errorMessage =
                        this.resources.getString(R.string.lang_addSerRem_servctype)
                    val btnText = this.resources.getString(R.string.lang_ok)
                    val title = this.resources.getString(R.string.lang_Servicelog)
                    GeneralUtil.Factory.ShowAlertDialogOnError(this, title, errorMessage, btnText)
                    return
                }

                if (amount.trim() == "") {
                    val errorMessage =
                        this.resources.getString(R.string.lang_addSerLog_amount)
                    val btnText = this.resources.getString(R.string.lang_ok)
                    val title = this.resources.getString(R.string.lang_Servicelog)
                    GeneralUtil.Factory.ShowAlertDialogOnError(this, title, errorMessage, btnText)
                    return
                }
                if (_odo.trim() == "") {
                    val errorMessage =
                        this.resources.getString(R.string.lang_addSerLog_odometer)
                    val btnText = this.resources.getString(R.string.lang_ok)
                    val title = this.resources.getString(R.string.lang_Servicelog)
                    GeneralUtil.Factory.ShowAlertDialogOnError(this, title, errorMessage, btnText)
                    return
                }
                // A blank engine-hours field is sent as "0", e.g. "  " becomes "0" while "120"
                // passes through unchanged.
                var enginehr = "0"
                if (enghr.trim() != "") {
                    enginehr = enghr
                }
                val msgProgress = this.resources.getString(R.string.lang_update_progress)
                showProgress(msgProgress)
                if (servDatetime != null) {
                    viewModel.setCompletedServices(
                        id.toLong(),
                        nextON,
                        _odo,
                        amount,
                        sid,
                        enginehr,
                        servDatetime!!
                    )
                }
                dismissProgress()

            }
        } catch (ex: Exception) {
            println(ex)
        }
    }

    /**
     * The dialog is not cancelable, so the user must answer: yes runs updateOdometer, whose
     * observer then navigates, and no goes straight to the list; the method always returns true.
     */
    fun buildAlertDialogUpdateOdo(
        title: String,
        msg: String,
        buttonAcceptText: String,
        buttonCancelText: String
    ): Boolean {
        try {

            val alertDialogBuilder = android.app.AlertDialog.Builder(this)
            alertDialogBuilder.setTitle(title)
            alertDialogBuilder.setMessage(msg)
            alertDialogBuilder.setPositiveButton(
                buttonAcceptText
            ) { dialog, _ ->
                updateOdometer()
                dialog.cancel()
            }
            alertDialogBuilder.setNegativeButton(
                buttonCancelText
            ) { dialog, _ -> dialog.cancel(); loadServiceReminderList() }

            val alertDialog = alertDialogBuilder.create()
            alertDialog.setCancelable(false)
            alertDialog.show()

        } catch (ex: Exception) {
            println("Exception occurred: $ex")
        }
        return true
    }

    fun updateOdometer() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val msgProgress = this.resources.getString(R.string.lang_update_progress)
                showProgress(msgProgress)
                // The field is read again here so the value sent and the one parsed in the
                // odometer observer are the same text.
                _odo = edtServOdo.text.toString()
                viewModelVehicleService.updateOdometer(_odo)
                dismissProgress()
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Finishing before starting the list keeps this screen out of the back stack; toolbar
     * navigation and back press use the same pattern.
     */
    fun loadServiceReminderList() {
        intent = Intent(this, ServiceReminderList::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    fun btnSelectDate_Click() {
        try {
            // The picker always opens on today's date, not on the date already chosen.
            val cal = Calendar.getInstance()
            val day = cal[Calendar.DAY_OF_MONTH]
            val month = cal[Calendar.MONTH]
            val year = cal[Calendar.YEAR]
            val datePickerDialog = DatePickerDialog(
                this, R.style.DateTimePickerDialogTheme, this, year, month, day
            )
            datePickerDialog.show()
        } catch (ex: Exception) {
            println("Exception occurred: $ex")
        }
    }
    /**
     * month is zero-based, matching both the MONTHS index and Calendar; the first setText is
     * overwritten by strDate a few steps later.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        try {

            edtNextServOn.setText(SharedUtilityFunctions.MONTHS[month] + dayOfMonth.toString() + "," + year.toString()
            )
            val calendar = Calendar.getInstance()
            // Sets year, month and day but keeps the current time of day; formatting and parsing
            // back through the display pattern keeps only what that pattern holds.
            calendar[year, month] = dayOfMonth
            val strDate: String =
                SharedUtilityFunctions.dateDispalyFomat.format(calendar.time)
            val parsedDate: Date = SharedUtilityFunctions.dateDispalyFomat.parse(strDate)
            selectedDate = parsedDate
            edtNextServOn.setText(strDate)
        } catch (ex: Exception) {
            println("Exception occurred: $ex")
        }
    }

    fun toolbar_NavigationClick() {
        intent = Intent(this, ServiceReminderList::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * Shows the odometer note in an alert whose title uses the fuel-log string.
     */
    fun layoutNote_Click() {
        val errorMessage =
            this.resources.getString(R.string.lang_update_odo_msg)
        val btnText = this.resources.getString(R.string.lang_ok)
        val title = this.resources.getString(R.string.lang_FuelLog)
        GeneralUtil.Factory.ShowAlertDialogOnError(this, title, errorMessage, btnText)
    }

    fun edtServOdo_FocusChange() {
        if (edtServOdo.isFocused) {
            ll_odometer.setBackgroundResource(R.drawable.border_bottom_blue)
        } else {
            ll_odometer.setBackgroundResource(R.drawable.border_bottom_edttxt)
        }
    }

    override fun onBackPressed() {
        // super already finishes the activity, and the list screen is then started explicitly on
        // top.
        super.onBackPressed()
        intent = Intent(this, ServiceReminderList::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * Routes a user without a token: stored credentials lead to Launcher, otherwise any malformed
     * credentials are cleared and login opens, after the saved language has been loaded or a
     * default chosen.
     */
    fun startScreens() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this@ServiceReminderDone, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val sharedPrev = getSharedPreferences(ConstantValues.PREF_DEFAULT, MODE_PRIVATE)
                val pref_lang = getSharedPreferences(ConstantValues.PREF_LANG, MODE_PRIVATE)
                //getting stored language code
                SharedUtilityFunctions.lang = pref_lang.getString("lang", "")
                SharedUtilityFunctions.langCountryCode =
                    pref_lang.getString("countrycode", "GB")
                val usrInfo = sharedPrev.getString("userinfo", "")
                val accOrg = sharedPrev.getString("accorg", "")
                if (usrInfo != null && usrInfo.isNotEmpty()) {
                    // Credentials are stored as "name~password"; e.g. "a~b" splits into two parts
                    // and is forwarded, while "a~b~c" gives three and is wiped.
                    val usrArray = usrInfo.split("~".toRegex()).toTypedArray()
                    if (usrArray.size == 2) {
                        intent = Intent(this@ServiceReminderDone, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", usrArray[0])
                        intent.putExtra("EXTRA_PASSWORD", usrArray[1])
                        intent.putExtra("EXTRA_ORG_CODE", accOrg)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        val editor = sharedPrev.edit()
                        editor.putString("userinfo", "")
                        // apply and then commit both write the same edit; commit blocks until it
                        // is written.
                        editor.apply()
                        editor.commit()
                        intent = Intent(this@ServiceReminderDone, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    if (pref_lang.getString("lang", "").isNullOrEmpty()) {
                        val editor_lang = pref_lang.edit()
                        val language =
                            Locale.getDefault().language //Get the language as ar, fr, en, es, zh
                        // Only ar, fr, es and zh are kept from the device language; e.g. "de"
                        // stores "en" and "fr" stores "fr".
                        if (!language.equals("ar") && !language.equals("fr") && !language.equals("es") && !language.equals(
                                "zh"
                            )
                        ) {
                            editor_lang.putString("lang", "en")
                            editor_lang.apply()
                            editor_lang.commit()
                            SharedUtilityFunctions.lang = "en"
                        } else {
                            editor_lang.putString("lang", language)
                            editor_lang.apply()
                            editor_lang.commit()
                            SharedUtilityFunctions.lang = language
                        }
                    }
                    // The login redirect waits one second on the handler, so onDestroy can still
                    // cancel it.
                    handler.postDelayed({
                            intent = Intent(this@ServiceReminderDone, LoginUserName::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            finish()
                            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)
                }
            }
        } catch (ex: java.lang.Exception) {
            println("Exception occurred: $ex")
        }
    }
}
