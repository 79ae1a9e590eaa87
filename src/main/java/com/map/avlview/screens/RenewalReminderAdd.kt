/*
 * Creates or edits a renewal reminder for the vehicle in SharedUtilityFunctions.gCurrentVehicle,
 * backed by the ServMaintService view model. onCreate binds the views and date pickers and
 * registers the LiveData observers. It then either fills the form from the launching Intent's
 * extras or, when SharedUtilityFunctions.pvtToken is empty, hands over to startScreens to route
 * the user to the launcher or login screens. Submitting turns the two selected dates, the cost,
 * the reminder days and the Y/N email and SMS flags into strings for setRenewalReminder; in edit
 * mode a menu item deletes the reminder by its sid. The observers react to the view model's status
 * strings: "E" shows an error alert and anything else returns to RenewalReminderList.
 */
package com.map.avlview.screens

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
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
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Acts as the OnDateSetListener for both of its date pickers, so onDateSet has to tell them apart
 * by the DatePicker it receives.
 */
class RenewalReminderAdd : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    lateinit var toolbar_title: TextView
    lateinit var toolbar_subtitle: TextView
    lateinit var txtRenewalType: TextInputLayout
    lateinit var edtRenewalType: EditText
    lateinit var txtrenrem_valid_f: TextInputLayout
    lateinit var edt_renrem_valid_f: EditText
    lateinit var txt_renrem_valid: TextInputLayout
    lateinit var edt_renrem_valid: EditText
    lateinit var datePickerDialog_f: DatePickerDialog
    lateinit var datePickerDialog: DatePickerDialog
    lateinit var llrenrem_valid_f: LinearLayout
    lateinit var ll_renrem_valid: LinearLayout
    lateinit var txt_renrem_cost: TextInputLayout
    lateinit var edt_renrem_cost: EditText
    lateinit var schEmail: Switch
    lateinit var schSms: Switch
    lateinit var txt_renrem_reminder: TextInputLayout
    lateinit var edt_renrem_reminder: EditText
    lateinit var btnSubmit: Button

    /**
     * Progress dialog built through GeneralUtil; it is assigned only in showProgress, which is why
     * onDestroy checks isInitialized before dismissing it.
     */
    lateinit var dialog: AlertDialog
    /**
     * Main-thread handler used for the delayed progress dismissal and the delayed jump to login;
     * onDestroy clears every pending callback on it.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Stays "add" unless EXTRA_ACTION carries another value; only "edit" loads the extras into the
     * form and adds the delete menu item.
     */
    var action: String = "add"
    var rtype_desc: String =""
    /**
     * Dates actually sent on submit, while the text fields only display them; both start as today
     * in initControls and change in fillValues or onDateSet.
     */
    var renrem_valid: Date? = null
    var renrem_valid_f: Date? = null

    var cost: String =""
    var valid_dt: String =""
    var valid_dt_f: String =""
    var email: String =""
    var sms: String =""
    /**
     * Id of the reminder being edited, read only from EXTRA_SID; while it is still "0", submitData
     * shows an alert instead of calling the view model.
     */
    var sid: String ="0"


    private val viewModel: ServMaintService by viewModels()



    /**
     * Order matters here: the layout direction is set before inflating, and fillValues writes into
     * views that initControls must have bound first. A non-empty pvtToken is taken as a live
     * session; otherwise the form is skipped and startScreens redirects.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            SharedUtilityFunctions.setLayOutDirection(this)

            setContentView(R.layout.activity_renewal_reminder_add)

            initControls()

            initObserve()

            if(SharedUtilityFunctions.pvtToken != "")
            {
                fillValues()
            }
            else
            {
                startScreens()
            }
        } catch (ex: Exception) {

        }
    }

    /**
     * Binds the views, pulls the inner EditText out of each TextInputLayout, sets both dates to
     * today and attaches the click, text and toolbar handlers.
     */
    fun initControls() {
        try {

            toolbar_title = findViewById(R.id.toolbar_title)
            toolbar_subtitle = findViewById(R.id.toolbar_subtitle)
            txtRenewalType = findViewById(R.id.txtRenewalType)
            txtrenrem_valid_f = findViewById(R.id.txtrenrem_valid_f)
            txt_renrem_valid = findViewById(R.id.txt_renrem_valid)
            llrenrem_valid_f = findViewById(R.id.llrenrem_valid_f)
            ll_renrem_valid = findViewById(R.id.ll_renrem_valid)
            txt_renrem_cost = findViewById(R.id.txt_renrem_cost)
            schEmail = findViewById(R.id.schEmail)
            schSms = findViewById(R.id.schSms)
            txt_renrem_reminder = findViewById(R.id.txt_renrem_reminder)
            btnSubmit = findViewById(R.id.btnSubmit)


            // editText is nullable on TextInputLayout; !! throws if a layout holds no EditText,
            // and the catch at the end then stops the setup at that point.
            edtRenewalType = txtRenewalType.editText!!
            edt_renrem_valid_f = txtrenrem_valid_f.editText!!
            edt_renrem_valid = txt_renrem_valid.editText!!
            edt_renrem_cost = txt_renrem_cost.editText!!
            edt_renrem_reminder = txt_renrem_reminder.editText!!

            // Both dates default to today, so submitting without opening a picker still has a Date
            // to format for each.
            edt_renrem_valid.setText(SharedUtilityFunctions.dateDispalyFomat.format(Date()))
            renrem_valid = Date()

            edt_renrem_valid_f.setText(SharedUtilityFunctions.dateDispalyFomat.format(Date()))
            renrem_valid_f = Date()

            toolbar_title.text = resources.getString(R.string.lang_renealrem)

            // The text field and its surrounding LinearLayout both open the same picker, so a tap
            // anywhere on the row works.
            edt_renrem_valid.setOnClickListener {
                edt_renrem_valid_Click()
            }
            edt_renrem_valid_f.setOnClickListener {
                edt_renrem_valid_f_Click()
            }
            llrenrem_valid_f.setOnClickListener {
                edt_renrem_valid_f_Click()
            }

            ll_renrem_valid.setOnClickListener {
                edt_renrem_valid_Click()
            }

            if (SharedUtilityFunctions.gCurrentVehicle != null) {
                toolbar_subtitle.text = SharedUtilityFunctions.gCurrentVehicle?.vehicleName
            }

            // Only afterTextChanged does work; it runs after every edit, including the setText
            // calls made inside edt_renrem_cost_TextChanged itself.
            edt_renrem_cost.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }
                override fun afterTextChanged(s: Editable?) {
                    edt_renrem_cost_TextChanged()
                }
            })

            btnSubmit.setOnClickListener {
                submitData()
            }


            // The navigation arrow leads to toolbar_NavigationClick, which reopens
            // RenewalReminderList.
            val toolbar: Toolbar = findViewById(R.id.toolbarRenwlRemndrAdd)
            toolbar.setNavigationIcon(R.drawable.ic_left_arrow)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            setSupportActionBar(toolbar)
            toolbar.setNavigationOnClickListener { toolbar_NavigationClick() }


            // Both pickers open on today's date and both report to this activity's onDateSet.
            val calendar: Calendar = Calendar.getInstance()
            val day: Int = calendar.get(Calendar.DAY_OF_MONTH)
            val month: Int = calendar.get(Calendar.MONTH)
            val year: Int = calendar.get(Calendar.YEAR)
            datePickerDialog_f = DatePickerDialog(
                this,
                R.style.DateTimePickerDialogTheme,
                this,
                year,
                month,
                day
            )
            datePickerDialog = DatePickerDialog(
                this,
                R.style.DateTimePickerDialogTheme,
                this,
                year,
                month,
                day
            )

        } catch (ex: Exception) {

        }
    }

    /**
     * Observers are tied to this activity's lifecycle, so updates arrive only while it is at least
     * started; null values are dropped by the let blocks.
     */
    fun initObserve() {

        // Result of setRenewalReminder: exactly "E" means failure and raises an alert, while every
        // other non-null string counts as success and returns to the list, finishing this screen.
        viewModel.strRReminder.observe(this, { strista ->
            strista?.let { sta ->
                if (sta != "E")
                {
                    startRenewalReminderList()
                }
                else if (sta == "E")
                {
                    val dataError = resources.getString(R.string.lang_cm_dataerr)
                    val ok = resources.getString(R.string.lang_ok)
                    val title = resources.getString(R.string.lang_renealrem)
                    GeneralUtil.Factory.ShowAlertDialogOnError(this@RenewalReminderAdd, title, dataError, ok)

                }
            }
        })
        // Result of deleteRenewalReminder, handled the same way but with the lang_addfuel_error
        // text in the alert.
        viewModel.strRReminderdel.observe(this, { strsta ->
            strsta?.let { sts ->
                if (sts != "E") {

                    startRenewalReminderList()

                } else {
                    val error = resources.getString(R.string.lang_addfuel_error)
                    val ok = resources.getString(R.string.lang_ok)
                    val title = resources.getString(R.string.lang_renealrem)
                    GeneralUtil.Factory.ShowAlertDialogOnError(this@RenewalReminderAdd, title, error, ok)
                }
            }
        })

    }

    /**
     * Fills the form from the launching Intent's extras; nothing is read unless EXTRA_ACTION is
     * "edit". Bundle values go through Any?.toString(), so a missing key arrives as the text
     * "null" rather than an empty string.
     */
    fun fillValues() {
        try {

            val data = intent.extras

            if (data != null) {
                action = data["EXTRA_ACTION"].toString()

                if (action == "edit") {
                    rtype_desc = data["EXTRA_RTYPE_DESC"].toString()
                    edtRenewalType.setText(rtype_desc)

                    sid = data["EXTRA_SID"].toString()
                    cost = data["EXTRA_COST"].toString()
                    edt_renrem_cost.setText(cost)

                    // Incoming dates use the dateFomatYYMMdd pattern; each is parsed into the Date
                    // used on submit and shown again in the display pattern. An empty string keeps
                    // today's default.
                    valid_dt = data["EXTRA_VALID_DT"].toString()
                    if(valid_dt.isNotEmpty()){
                        renrem_valid = SharedUtilityFunctions.dateFomatYYMMdd.parse(valid_dt)
                        edt_renrem_valid.setText(SharedUtilityFunctions.dateDispalyFomat.format(renrem_valid))
                    }

                    valid_dt_f = data["EXTRA_VALID_F"].toString()
                    if(valid_dt_f.isNotEmpty()){
                        renrem_valid_f = SharedUtilityFunctions.dateFomatYYMMdd.parse(valid_dt_f)
                        edt_renrem_valid_f.setText(SharedUtilityFunctions.dateDispalyFomat.format(renrem_valid_f))
                    }

                    // Reminder-days field; if it is left empty, submitData later sends "30".
                    var EXTRA_TIME_THRESHOLD = data["EXTRA_TIME_THRESHOLD"].toString()
                    edt_renrem_reminder.setText(EXTRA_TIME_THRESHOLD)

                    // Overwrites the text that EXTRA_COST put into the cost field, so the field
                    // shows EXTRA_RENEWAL_COST while the cost property keeps EXTRA_COST. Each
                    // setText here also runs the cost TextWatcher.
                    var EXTRA_RENEWAL_COST = data["EXTRA_RENEWAL_COST"].toString()
                    edt_renrem_cost.setText(EXTRA_RENEWAL_COST)

                    // Only the exact string "Y" turns a switch on; any other value, including a
                    // missing extra read as "null", leaves it off.
                    email = data["EXTRA_EMAIL"].toString()
                    if (email == "Y") {
                        schEmail.isChecked = true
                    } else {
                        schEmail.isChecked = false
                    }
                    sms = data["EXTRA_SMS"].toString()
                    if (sms == "Y") {
                        schSms.isChecked = true
                    } else {
                        schSms.isChecked = false
                    }

                }


            }

        } catch (ex: Exception) {

        }
    }

    /**
     * Opens the picker for renrem_valid; its result arrives in the else branch of onDateSet.
     */
    fun edt_renrem_valid_Click() {
        datePickerDialog.show()
    }

    /**
     * Shared callback for both pickers: a DatePicker from datePickerDialog_f updates
     * renrem_valid_f, and anything else updates renrem_valid.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        try {
            if (view == datePickerDialog_f.datePicker) {

                val date: String =
                    SharedUtilityFunctions.MONTHS[month] + dayOfMonth.toString() + "," + year.toString()
                edt_renrem_valid_f.setText(date)
                val calendar = Calendar.getInstance()
                // Kotlin indexing maps this to Calendar.set(year, month, day); the month is
                // zero-based in both the picker and Calendar, and the time of day stays at the
                // current time.
                calendar[year, month] = dayOfMonth
                // Formatting and then parsing through dateDispalyFomat stores a Date holding only
                // what that pattern keeps, matching what the field shows.
                val _date: String = SharedUtilityFunctions.dateDispalyFomat.format(calendar.time)
                renrem_valid_f = SharedUtilityFunctions.dateDispalyFomat.parse(_date)
                edt_renrem_valid_f.setText(_date)

            } else {
                val date: String =
                    SharedUtilityFunctions.MONTHS[month] + dayOfMonth.toString() + "," + year.toString()
                edt_renrem_valid.setText(date)
                val calendar = Calendar.getInstance()
                calendar[year, month] = dayOfMonth
                val _date: String = SharedUtilityFunctions.dateDispalyFomat.format(calendar.time)
                renrem_valid = SharedUtilityFunctions.dateDispalyFomat.parse(_date)
                edt_renrem_valid.setText(_date)

            }

        } catch (ex: Exception) {

        }
    }

    /**
     * Opens the picker for renrem_valid_f; onDateSet recognises it by its DatePicker.
     */
    fun edt_renrem_valid_f_Click() {
        datePickerDialog_f.show()
    }

    /**
     * Keeps the cost text a number in the locale's decimal style with at most two decimals. Each
     * setText here re-enters this method through the TextWatcher, so every correction removes one
     * character and the next pass checks again; setSelection puts the cursor back at the end.
     */
    fun edt_renrem_cost_TextChanged() {
        try {
            if (edt_renrem_cost.text.toString().isNotEmpty()) {

                val strFuelCost = edt_renrem_cost.text.toString()
                // Decimal separator for the current locale; if the opposite symbol is the last
                // character typed, it is deleted.
                val charFormat = SharedUtilityFunctions.getDecimalSeperatorSymbol(this)

                // With '.' as the separator, typing "12," leaves "12"; with ',' as the separator,
                // typing "12." leaves "12".
                if (charFormat == '.') {
                    if (edt_renrem_cost.text.subSequence(
                            edt_renrem_cost.text.length - 1,
                            edt_renrem_cost.text.length
                        ).toString() == ","
                    ) {

                        edt_renrem_cost.setText(
                            edt_renrem_cost.text.removeRange(
                                edt_renrem_cost.text.length - 1,
                                edt_renrem_cost.text.length
                            )
                        )
                        edt_renrem_cost.setSelection(edt_renrem_cost.text.length)
                        return

                    }
                } else {
                    if (edt_renrem_cost.text.subSequence(
                            edt_renrem_cost.text.length - 1,
                            edt_renrem_cost.text.length
                        ).toString() == "."
                    ) {

                        edt_renrem_cost.setText(
                            edt_renrem_cost.text.removeRange(
                                edt_renrem_cost.text.length - 1,
                                edt_renrem_cost.text.length
                            )
                        )
                        edt_renrem_cost.setSelection(edt_renrem_cost.text.length)
                        return

                    }
                }
                // A lone separator gets a leading zero, so "." becomes "0."; the nested pass
                // triggered by setText then sees "0." and carries on.
                if (edt_renrem_cost.text.toString() == charFormat.toString()) {
                    edt_renrem_cost.setText("0" + edt_renrem_cost.text)
                    edt_renrem_cost.setSelection(edt_renrem_cost.text.length)
                }
                if (edt_renrem_cost.text.toString() != charFormat.toString()) {
                    val nf = NumberFormat.getInstance(Locale.getDefault())
                    // NumberFormat yields Long or Double, so convert rather than cast
                    val curAmount =
                        BigDecimal(nf.parse(edt_renrem_cost.text.toString()).toString());
                    // Above 999999999 a whole-number entry loses its last digit, so "1234567890"
                    // becomes "123456789"; with a separator present, only a third decimal is cut.
                    if (curAmount > java.math.BigDecimal.valueOf(999999999)) {
                        if (strFuelCost.contains(charFormat)) {
                            val a_amount =
                                edt_renrem_cost.text.split(charFormat)
                            // split yields the integer and fraction parts; index 1 exists because
                            // the text contains the separator.
                            if (a_amount[1].length > 2) {
                                val newStr =
                                    strFuelCost.removeRange(strFuelCost.length - 1, strFuelCost.length)
                                edt_renrem_cost.setText(newStr)
                                edt_renrem_cost.setSelection(edt_renrem_cost.text.length)

                            }
                        } else {
                            val newStr =
                                strFuelCost.removeRange(strFuelCost.length - 1, strFuelCost.length)
                            edt_renrem_cost.setText(newStr)
                            edt_renrem_cost.setSelection(edt_renrem_cost.text.length)
                        }
                    } else {
                        // Within the limit only the decimals are checked: "12.345" with '.' as the
                        // separator has three digits after the point and becomes "12.34".
                        if (strFuelCost.contains(charFormat)) {
                            val a_amount =
                                edt_renrem_cost.text.split(charFormat)
                            if (a_amount[1].length > 2) {
                                val newStr =
                                    strFuelCost.removeRange(strFuelCost.length - 1, strFuelCost.length)
                                edt_renrem_cost.setText(newStr)
                                edt_renrem_cost.setSelection(edt_renrem_cost.text.length)

                            }
                        }
                    }
                }
            }

        } catch (ex: Exception) {

        }
    }

    /**
     * Without a network connection it finishes and opens NoInternetPage; otherwise it gathers the
     * form into strings for setRenewalReminder. The outcome comes back through the strRReminder
     * observer, not as a return value.
     */
    fun submitData() {
        try {

            if (!GeneralUtil.Factory.isNetworkAvailable(this@RenewalReminderAdd)) {
                intent = Intent(this, NoInternetPage::class.java)
                this.finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            } else {

                var remind_days = edt_renrem_reminder.text.toString()

                var measurementValue = ""
                // An empty cost is sent as "0"; otherwise a comma is turned into a point, so
                // "12,50" is sent as "12.50".
                if (edt_renrem_cost.text == null || edt_renrem_cost.text.isEmpty()) {
                    measurementValue = "0"
                } else {
                    measurementValue = edt_renrem_cost.text.toString().replace(",", ".")
                }

                // Both dates go out in dateFomat_Slash form: renrem_valid as the second argument
                // and renrem_valid_f as the fifth.
                val str_v_ed = SharedUtilityFunctions.dateFomat_Slash.format(renrem_valid)
                val str_rv_ed = SharedUtilityFunctions.dateFomat_Slash.format(renrem_valid_f)

                var str_esms: String = "N"
                var str_eemail: String = "N"

                // Switch states become the same "Y" or "N" letters that fillValues reads back from
                // the extras.
                if (schSms.isChecked) {
                    str_esms = "Y"
                } else {
                    str_esms = "N"
                }

                if (schEmail.isChecked) {
                    str_eemail = "Y"
                } else {
                    str_eemail = "N"
                }

                if (sid == "0"){
                    var msg = resources.getString(R.string.lang_addSerRem_servctype)
                    var ok = resources.getString(R.string.lang_ok)
                    var title = resources.getString(R.string.lang_renealrem)
                    GeneralUtil.Factory.ShowAlertDialogOnError(this@RenewalReminderAdd, title, msg, ok)
                }
                else
                {
                    if (measurementValue == ""){
                        measurementValue = "0"
                    }
                    // An empty reminder-days field is sent as "30".
                    if (remind_days == ""){
                        remind_days = "30"
                    }


                    var msg = resources.getString(R.string.lang_update_progress)
                    showProgress(msg)
                    // The third argument is always "N" on this screen.
                    viewModel.setRenewalReminder(sid,str_v_ed,"N",remind_days,str_rv_ed,measurementValue,str_esms,str_eemail)
                    // dismissProgress only schedules the dialog to close one second later; it does
                    // not wait for the view model's answer.
                    dismissProgress()
                }
            }
        } catch (ex: Exception) {

        }
    }

    /**
     * Builds a new dialog through GeneralUtil and keeps it in dialog, so dismissProgress and
     * onDestroy can close it.
     */
    fun showProgress(msg:String) {
        dialog = GeneralUtil.Factory.setProgressDialog(this@RenewalReminderAdd, msg)
        dialog.show()
    }

    /**
     * Closes the dialog after 1000 ms on the main thread; if the activity is destroyed first,
     * onDestroy removes this pending runnable and dismisses the dialog itself.
     */
    private fun dismissProgress() {
        handler.postDelayed({
            dialog.dismiss()
        }, 1000)
    }

    /**
     * Finishes this screen before starting the list, so it is not left in the back stack; the
     * override sets the slide animation for the change.
     */
    fun startRenewalReminderList(){

        intent = Intent(this@RenewalReminderAdd, RenewalReminderList::class.java)
        this.finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * The delete item is added only in edit mode, the one mode in which sid comes from the extras.
     * Returning true shows the menu even when nothing was inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (action == "edit") {
            menuInflater.inflate(R.menu.menu_delete, menu)
        }
        return true
    }

    /**
     * Delete asks for confirmation first; the catch falls back to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return try {
            when (item.itemId) {
                R.id.menu_delete -> {
                    val delConfirm = resources.getString(R.string.lang_delete_confirmmsg)
                    val btnyestxt = resources.getString(R.string.lang_text_yes)
                    val btnnotxt = resources.getString(R.string.lang_text_no)

                    val btnDelete = resources.getString(R.string.lang_Delete)
                    buildAlertDialogDelete(btnDelete, delConfirm, btnyestxt, btnnotxt)
                    true
                }

                else -> super.onOptionsItemSelected(item)
            }
        } catch (ex: Exception) {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Uses the framework AlertDialog rather than the AppCompat one imported above, and makes it
     * non-cancelable so only its two buttons close it. Always returns true.
     */
    fun buildAlertDialogDelete(title: String, msg: String, buttonAcceptText: String, buttonCancelText: String): Boolean {
        try {
            val builder = android.app.AlertDialog.Builder(this)
            builder.setTitle(title)
            builder.setMessage(msg)

            // Yes starts the delete request and closes the prompt; No only closes it.
            builder.setPositiveButton(buttonAcceptText) { dialog, id ->
                acceptDelete_Click()
                dialog.cancel()
            }
            builder.setNegativeButton(buttonCancelText) { dialog, id ->
                dialog.cancel()
            }
            val alertDialog = builder.create()
            alertDialog.setCancelable(false)
            alertDialog.show()
        } catch (ex: Exception) {
        }

        return true
    }

    /**
     * Uses the same network check as submitData; the delete result arrives through
     * strRReminderdel, which either navigates to the list or shows an alert.
     */
    fun acceptDelete_Click() {
        try {

            if (!GeneralUtil.Factory.isNetworkAvailable(this@RenewalReminderAdd)) {
                intent = Intent(this, NoInternetPage::class.java)
                this.finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            } else {

                var msg = resources.getString(R.string.lang_fetching)
                showProgress(msg)
                viewModel.deleteRenewalReminder(sid)
                dismissProgress()
            }
        } catch (ex: Exception) {

        }
    }

    /**
     * Toolbar back arrow: finishes this screen and opens RenewalReminderList explicitly rather
     * than relying on the back stack.
     */
    fun toolbar_NavigationClick() {
        intent = Intent(this, RenewalReminderList::class.java)
        this.finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * super.onBackPressed already finishes the activity; the explicit start then opens a fresh
     * RenewalReminderList.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        intent = Intent(this, RenewalReminderList::class.java)
        this.finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Runs when pvtToken is empty. Offline it goes to NoInternetPage; otherwise it restores the
     * language settings and routes by the saved userinfo entry.
     */
    fun startScreens(){
        try {
            if (!GeneralUtil.Factory.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                this.finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            } else {
                var sharedPref: SharedPreferences = this.getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)

                val sharedLang: SharedPreferences = this.getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)
                // Language and country code are copied from PREF_LANG into SharedUtilityFunctions;
                // the country code defaults to "GB".
                SharedUtilityFunctions.lang = sharedLang.getString("lang", "")
                SharedUtilityFunctions.langCountryCode = sharedLang.getString("countrycode", "GB")

                val user_info = sharedPref.getString("userinfo","")
                val org_code = sharedPref.getString("accorg","")

                if (user_info != null && user_info.isNotEmpty()) {

                    // userinfo must split on "~" into exactly two parts, which go to Launcher as
                    // the user-name and password extras together with the saved org code. Any
                    // other shape is cleared and the user goes to LoginUserName.
                    val array = user_info.split("~")
                    if (array.size == 2) {
                        intent = Intent(this@RenewalReminderAdd, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", array[0])
                        intent.putExtra("EXTRA_PASSWORD",array[1] )
                        intent.putExtra("EXTRA_ORG_CODE",org_code )
                        this.finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

                    } else {
                        val editor = sharedPref.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        intent = Intent(this@RenewalReminderAdd, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        this.finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    }

                } else {


                    // With no stored language, the device language is kept only if it is ar, fr,
                    // es or zh, and anything else is stored as "en"; for example, a de device
                    // stores "en".
                    if (SharedUtilityFunctions.lang == null || SharedUtilityFunctions.lang!!.isEmpty()) {

                        val editor = sharedLang.edit()
                        var language = Locale.getDefault().getLanguage()

                        if (language != "ar" && language != "fr" && language != "es" && language != "zh") {
                            editor.putString("lang", "en")
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang="en"
                        } else {
                            editor.putString("lang", language)
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang=language
                        }
                      
                    }

                    handler.postDelayed({                // Go to the login screen after a short delay

                        intent = Intent(this@RenewalReminderAdd, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        this.finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    }, 1000)


                }
            }
        }
        catch (ex: Exception) {

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
        // dialog is lateinit and assigned only by showProgress, so this check avoids reading it
        // before it has been assigned.
        if (::dialog.isInitialized) dialog.dismiss()
    }
}
