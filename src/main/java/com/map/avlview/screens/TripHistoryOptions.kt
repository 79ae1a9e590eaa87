/*
 * Lets the user pick a time window for vehicle trip history, fetches the trips through the shared
 * VehicleService view model, and moves on to TripHistoryList or shows a "no history" alert. Each
 * preset row (last 1, 2 or 4 hours, today, yesterday) and the custom panel do the same three
 * things. They set a date in dtHistory, build the query bounds frm and to, and record the choice
 * in SharedUtilityFunctions.hist_opt. The LiveData observer then reads hist_opt, frm, to and
 * dtHistory to pick the next screen, the date format and the alert text. Without a private token
 * the screen never shows its options and sends the user to the login or launcher flow.
 */
package com.map.avlview.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.TrackListMob
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.VehicleService

import java.text.DateFormat
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements both picker listener interfaces, so every DatePickerDialog and TimePickerDialog it
 * opens calls back into onDateSet or onTimeSet here. Both time pickers share a single callback.
 */
class TripHistoryOptions : AppCompatActivity(), DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener {
    lateinit var ll_one_hr: LinearLayout
    lateinit var ll_two_hr: LinearLayout
    lateinit var ll_four_hr: LinearLayout
    lateinit var ll_today: LinearLayout
    lateinit var ll_yesterday: LinearLayout
    lateinit var ll_date: LinearLayout
    lateinit var ll_start_time: LinearLayout
    lateinit var ll_end_time: LinearLayout
    lateinit var ll_close: LinearLayout
    lateinit var txt_one_hr_time: TextView
    lateinit var txt_two_hr_time: TextView
    lateinit var txt_four_hr_time: TextView
    lateinit var txt_today_dt: TextView
    lateinit var txt_today_mnth: TextView
    lateinit var txt_today_time: TextView
    lateinit var txt_ystrday_dt: TextView
    lateinit var txt_ystrday_mnth: TextView
    lateinit var txt_ystrday_time: TextView
    lateinit var edt_history_date: EditText
    lateinit var edt_history_time_from: EditText
    lateinit var edt_history_time_to: EditText

    lateinit var ll_cutom_history_time_panel: LinearLayout
    lateinit var ll_custom: LinearLayout

    lateinit var txt_done: TextView
    lateinit var txt_clear: TextView
    lateinit var dialog: AlertDialog
    lateinit var mTimePickerStart: TimePickerDialog
    lateinit var mTimePickerEnd: TimePickerDialog
    /**
     * Scoped to this activity. initObserve subscribes to its track list, and the click handlers
     * start the fetch on it.
     */
    private val viewModel by viewModels<VehicleService>()
    /**
     * Runs on the main looper, so the delayed dialog dismissal and the delayed login start both
     * touch views on the UI thread. onDestroy clears its queue.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Written by the time pickers and by btnCustom_Click. The custom query itself is built from
     * the edit-text strings, not from these two dates.
     */
    var historyTimeFrom: Date? = Date()
    var historyTimeTo: Date = Date()
    /**
     * Defaults for the preset clock bounds; btnHistoryDayHour_Click overwrites both before each
     * preset query.
     */
    var fromtme: String= "00:00:00"
    var totme: String = "23:59:50"
    var origin: String = ""
    var tracklist: List<TrackListMob>? = null
    /**
     * Query bounds from SharedUtilityFunctions.getDBDateTime. They are sent to
     * getVehicleTripHistory and later passed to TripHistoryList as EXTRA_FROM and EXTRA_TO.
     */
    var frm:String? = ""
    var to: String? = ""
    /**
     * Day of the current query. Presets set it to now or, for Yesterday, to one day back;
     * onDateSet sets it to midnight of the picked day. The observer formats it into EXTRA_DATE.
     */
    var dtHistory: Date? = null
    var isFromClicked: Boolean = false
    /**
     * Order matters here. The layout must be set before initControls looks up views, and the
     * observer must be attached before any click can start a fetch. initValues writes into those
     * views, so it runs last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // Called before setContentView so the layout direction applies to the views as they
            // are inflated.
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_trip_history_options)


            initControls()
            initObserve()

            // An empty private token means no session, so the options stay unfilled and
            // startScreens sends the user to log in or re-launch instead.
            if( SharedUtilityFunctions.pvtToken != "") {
                initValues()
            } else {
                startScreens()
            }
        }
        catch (e:Exception) {
            println("Exception occurred: $e")
        }
    }

    /**
     * Binds every view and wires the clicks. The five preset rows share one handler, which tells
     * them apart by the view passed in. Each date and time row and its edit text open the same
     * picker.
     */
    fun initControls() {
        try {
            ll_one_hr = findViewById(R.id.ll_one_hr)
            ll_two_hr = findViewById(R.id.ll_two_hr)
            ll_four_hr = findViewById(R.id.ll_four_hr)
            ll_today = findViewById(R.id.ll_today)
            ll_yesterday = findViewById(R.id.ll_yesterday)
            ll_close = findViewById(R.id.ll_close)
            ll_date = findViewById(R.id.ll_date)
            ll_start_time = findViewById(R.id.ll_start_time)
            ll_end_time = findViewById(R.id.ll_end_time)
            ll_custom = findViewById(R.id.ll_custom)
            ll_cutom_history_time_panel = findViewById(R.id.ll_cutom_history_time_panel)
            txt_one_hr_time = findViewById(R.id.txt_one_hr_time)
            txt_two_hr_time = findViewById(R.id.txt_two_hr_time)
            txt_four_hr_time = findViewById(R.id.txt_four_hr_time)
            txt_today_dt = findViewById(R.id.txt_today_dt)
            txt_today_mnth = findViewById(R.id.txt_today_mnth)
            txt_today_time = findViewById(R.id.txt_today_time)
            txt_ystrday_dt = findViewById(R.id.txt_ystrday_dt)
            txt_ystrday_mnth = findViewById(R.id.txt_ystrday_mnth)
            txt_ystrday_time = findViewById(R.id.txt_ystrday_time)
            txt_done = findViewById(R.id.txt_done)
            txt_clear = findViewById(R.id.txt_clear)

            edt_history_date = findViewById(R.id.edt_history_date)
            edt_history_time_from = findViewById(R.id.edt_history_time_from)
            edt_history_time_to = findViewById(R.id.edt_history_time_to)


            ll_close.setOnClickListener { btnClose_Click() }
            // The row itself is passed in, and btnHistoryDayHour_Click compares its id against
            // each row's id.
            ll_one_hr.setOnClickListener{btnHistoryDayHour_Click(ll_one_hr)}
            ll_two_hr.setOnClickListener{btnHistoryDayHour_Click(ll_two_hr)}
            ll_four_hr.setOnClickListener{btnHistoryDayHour_Click(ll_four_hr)}
            ll_today.setOnClickListener{btnHistoryDayHour_Click(ll_today)}
            ll_yesterday.setOnClickListener{btnHistoryDayHour_Click(ll_yesterday)}

            ll_date.setOnClickListener { btnDate_Click() }
            // Tapping either the row or the edit text opens the same picker, so both paths set
            // isFromClicked the same way.
            ll_start_time.setOnClickListener { btnStarTime_Click() }
            ll_end_time.setOnClickListener{btnEndTime_Click()}
            edt_history_date.setOnClickListener { btnDate_Click() }
            edt_history_time_from.setOnClickListener { btnStarTime_Click() }
            edt_history_time_to.setOnClickListener { btnEndTime_Click() }
            ll_custom.setOnClickListener { btnCustom_Click() }
            txt_done.setOnClickListener { btnDone_Click() }
            txt_clear.setOnClickListener { btnClear_Click() }

        }
        catch (e:Exception){
            println("Exception occurred: $e")
        }
    }

    /**
     * Handles every fetch result. A non-empty list opens TripHistoryList and ends this screen. An
     * empty list shows the alert that matches hist_opt, as set by the last preset or by Done. A
     * null value is ignored, so no alert appears for it.
     */
    fun initObserve(){
        viewModel.listTrackListMob.observe(this, Observer {
            if (it != null) {
                tracklist = it
                if (tracklist!!.size >0 ) {
                    // Assigning intent replaces this activity's own intent (setIntent). Any later
                    // read of intent in this activity sees the TripHistoryList intent.
                    intent = Intent(this@TripHistoryOptions, TripHistoryList::class.java)
                    intent.putExtra("EXTRA_FROM", frm)
                    intent.putExtra("EXTRA_TO", to)
                    // A custom query ("C") formats the date with dateFormatSimple; every preset
                    // uses the slash format instead.
                    if( SharedUtilityFunctions.hist_opt == "C") {
                        intent.putExtra("EXTRA_DATE", SharedUtilityFunctions.dateFormatSimple.format(dtHistory))
                    }
                    else {
                        intent.putExtra("EXTRA_DATE",SharedUtilityFunctions.dateFomat_Slash.format(dtHistory))
                    }
                    // finish() comes before startActivity, so this screen does not stay on the
                    // back stack under the list.
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }
                else {
                    if( SharedUtilityFunctions.hist_opt == "1") {
                        val msg: String = resources.getString(R.string.lang_err_no_hist_1_hr)
                        val buttonText: String = resources.getString(R.string.lang_ok)
                        GeneralUtil.ShowAlertDialogOnError(this@TripHistoryOptions, "", msg, buttonText)
                    }
                    // The "@[hour]" placeholder is filled with the hist_opt text itself. For
                    // example, the 4-hour preset substitutes "4".
                    if( SharedUtilityFunctions.hist_opt == "2" || SharedUtilityFunctions.hist_opt =="4") {
                        var msg: String = resources.getString(R.string.lang_err_no_hist_2_4_hr)
                        msg = msg.replace("@[hour]",SharedUtilityFunctions.hist_opt)
                        val buttonText: String = resources.getString(R.string.lang_ok)
                        GeneralUtil.ShowAlertDialogOnError(this@TripHistoryOptions, "", msg, buttonText)
                    }
                    if( SharedUtilityFunctions.hist_opt == "T") {
                        var msg: String = resources.getString(R.string.lang_err_no_hist_date)
                        // The date is built from the Today tiles as month, space, day number, as
                        // in a three-letter month followed by a two-digit day.
                        msg = msg.replace("@[date]",txt_today_mnth.text.toString() + " " + txt_today_dt.text )
                        val buttonText: String = resources.getString(R.string.lang_ok)
                        GeneralUtil.ShowAlertDialogOnError(this@TripHistoryOptions, "", msg, buttonText)
                    }
                    if( SharedUtilityFunctions.hist_opt == "Y") {
                        var msg: String = resources.getString(R.string.lang_err_no_hist_date)
                        msg = msg.replace("@[date]",txt_ystrday_mnth.text.toString() + " " + txt_ystrday_dt.text )
                        val buttonText: String = resources.getString(R.string.lang_ok)
                        GeneralUtil.ShowAlertDialogOnError(this@TripHistoryOptions, "", msg, buttonText)
                    }
                    if( SharedUtilityFunctions.hist_opt == "C") {
                        var msg: String = resources.getString(R.string.lang_err_no_hist_cust_date)
                        val buttonText: String = resources.getString(R.string.lang_ok)
                        GeneralUtil.ShowAlertDialogOnError(this@TripHistoryOptions, "", msg, buttonText)
                    }
                }
            }
        })
    }

    /**
     * Fills the preset tiles from the current clock and sets the default state: dtHistory is now,
     * the custom panel is hidden and the close button is shown. The texts written here are parsed
     * back later, so they double as the preset query data.
     */
    fun initValues() {
        try {
            val extras = intent.extras
            if (extras != null) {
                // If extras exist but the key is missing, get returns null and toString() gives
                // the text "null". btnClose_Click then falls through to VehicleList.
                origin = extras["EXTRA_ORIGIN"].toString()
            }
            // Each preset label is "start-end" joined by '-'. btnHistoryDayHour_Click later cuts
            // the label at the first '-' to get fromtme and totme. So timeDispalyFomat must not
            // output a '-' inside a time, or the split goes wrong.
            txt_one_hr_time.text = SharedUtilityFunctions.timeDispalyFomat.format(SharedUtilityFunctions.addHours(Date(), -1)).uppercase(Locale.getDefault()) + "-" + SharedUtilityFunctions.timeDispalyFomat.format(SharedUtilityFunctions.addHours(Date(), 0)).uppercase(Locale.getDefault())
            txt_two_hr_time.text = SharedUtilityFunctions.timeDispalyFomat.format(SharedUtilityFunctions.addHours(Date(), -2)).uppercase(Locale.getDefault()) + "-" + SharedUtilityFunctions.timeDispalyFomat.format(SharedUtilityFunctions.addHours(Date(), 0)).uppercase(Locale.getDefault())
            txt_four_hr_time.text = SharedUtilityFunctions.timeDispalyFomat.format(SharedUtilityFunctions.addHours(Date(), -4)).uppercase(Locale.getDefault()) + "-" + SharedUtilityFunctions.timeDispalyFomat.format(SharedUtilityFunctions.addHours(Date(), 0)).uppercase(Locale.getDefault())
            // Today always starts at the fixed text "12:00 AM". Yesterday's range is fixed to the
            // whole day.
            txt_today_time.text = "12:00 AM-"+ SharedUtilityFunctions.timeDispalyFomat.format(SharedUtilityFunctions.addHours(Date(), 0)).uppercase(Locale.getDefault())
            txt_ystrday_time.text = "12:00 AM-11:59 PM"

            val calendar = Calendar.getInstance()
            calendar.time = Date()
            var formatDate: Format = SimpleDateFormat("MMM", Locale.getDefault())
            var currentDateString :String = formatDate.format(Date())

            var formatDatenumber: Format = SimpleDateFormat("dd", Locale.getDefault())
            var currentDateNumberString:String = formatDatenumber.format(Date())
            // The "dd" pattern already yields two digits, so padStart leaves the value unchanged.
            txt_today_dt.text =  currentDateNumberString.padStart(2,'0')
            txt_today_mnth.text = currentDateString


            var ystrDateString:String = formatDatenumber.format(SharedUtilityFunctions.addDay(Date(),-1))
            txt_ystrday_dt.text = ystrDateString.padStart(2,'0')

            calendar.add(Calendar.DAY_OF_YEAR, -1)
            var ystrDateNumberString:String = calendar.time.day.toString().padStart(2,'0')
            var ystrMonthString:String = formatDate.format(SharedUtilityFunctions.addDay(Date(),-1))
            txt_ystrday_mnth.text =  ystrMonthString

            // Gives the observer a date even if a result arrives before any preset or picker has
            // set one.
            dtHistory = Date()

            // The custom date/time panel starts hidden; btnCustom_Click shows it and
            // btnClear_Click hides it again.
            ll_cutom_history_time_panel.visibility = View.GONE
            ll_close.visibility = View.VISIBLE


        }
        catch (e:Exception ) {
            println("Exception occurred: $e")
        }
    }

    /**
     * Returns to the screen named by EXTRA_ORIGIN. "HISTORY" goes to TripHistoryList, "MAPLIVE"
     * goes to MapInfoLive, and any other value, "null" included, goes to VehicleList. This screen
     * is always finished.
     */
    fun btnClose_Click() {
        try {
            // The hist_opt_close flag is set on the shared object just before reopening the list.
            if( origin == "HISTORY" ) {
                SharedUtilityFunctions.hist_opt_close = true
                intent = Intent(this, TripHistoryList::class.java)
            }
            else if( origin == "MAPLIVE" ) {
                intent = Intent(this, MapInfoLive::class.java)
            }
            else {
                intent = Intent(this, VehicleList::class.java)
            }
            // Here startActivity comes before finish(), which is the reverse of the other
            // transitions in this class.
            startActivity(intent)
            finish()
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
        catch (e:Exception) {

        }
    }
    
    /**
     * Runs a preset query. Without a network it swaps to NoInternetPage. Otherwise it sets
     * hist_opt and the clock bounds from the tapped tile's label, builds frm and to, and starts
     * the fetch; the observer handles the result.
     */
    fun btnHistoryDayHour_Click(llButton: LinearLayout){
        try {

            // This activity is finished whenever NoInternetPage is shown.
            if (!GeneralUtil.isNetworkAvailable(this@TripHistoryOptions)) {
                intent = Intent(this@TripHistoryOptions, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                // Clears the previous result before a new fetch. The observer later replaces
                // tracklist with the list it receives.
                tracklist = ArrayList()
                dtHistory = Date()
                if (llButton.id == ll_one_hr.id) {
                    SharedUtilityFunctions.hist_opt = "1"
                    // For a label such as "01:15 PM-02:15 PM", fromtme becomes "01:15 PM" (the
                    // text before the first '-') and totme becomes "02:15 PM".
                    fromtme = txt_one_hr_time.text.subSequence(0, txt_one_hr_time.text.indexOf('-')).toString()
                    totme = txt_one_hr_time.text.subSequence(
                        txt_one_hr_time.text.indexOf('-') + 1,
                        txt_one_hr_time.text.length
                    )
                        .toString()
                } else if (llButton.id == ll_two_hr.id) {
                    SharedUtilityFunctions.hist_opt = "2"
                    fromtme = txt_two_hr_time.text.subSequence(0, txt_two_hr_time.text.indexOf('-')).toString()
                    totme = txt_two_hr_time.text.subSequence(
                        txt_two_hr_time.text.indexOf('-') + 1,
                        txt_two_hr_time.text.length
                    )
                        .toString()
                } else if (llButton.id == ll_four_hr.id) {
                    SharedUtilityFunctions.hist_opt = "4"
                    fromtme = txt_four_hr_time.text.subSequence(0, txt_four_hr_time.text.indexOf('-')).toString()
                    totme = txt_four_hr_time.text.subSequence(
                        txt_four_hr_time.text.indexOf('-') + 1,
                        txt_four_hr_time.text.length
                    )
                        .toString()
                }
                // Today and Yesterday use separate ifs rather than joining the else-if chain. Row
                // ids are distinct, so only one branch matches per tap.
                if (llButton.id == ll_today.id) {
                    SharedUtilityFunctions.hist_opt = "T"
                    fromtme = txt_today_time.text.subSequence(0, txt_today_time.text.indexOf('-')).toString()
                    totme = txt_today_time.text.subSequence(
                        txt_today_time.text.indexOf('-') + 1,
                        txt_today_time.text.length
                    )
                        .toString()
                }
                if (llButton.id == ll_yesterday.id) {
                    SharedUtilityFunctions.hist_opt = "Y"
                    fromtme = txt_ystrday_time.text.subSequence(0, txt_ystrday_time.text.indexOf('-')).toString()
                    totme = txt_ystrday_time.text.subSequence(
                        txt_ystrday_time.text.indexOf('-') + 1,
                        txt_ystrday_time.text.length
                    )
                        .toString()
                    // Only "Yesterday" moves the date back a day. The hour presets and "Today"
                    // keep dtHistory as the current date and combine it with the parsed clock
                    // times; an hour preset that reaches back past midnight starts the day before.
                    dtHistory = SharedUtilityFunctions.addDay(Date(), -1)
                }

                // Kept in the shared object along with hist_opt, so other screens can read the
                // last chosen day.
                SharedUtilityFunctions.hist_dt = dtHistory
                // Hour presets carry their hour count in hist_opt. "1", "2" and "4" parse to 1, 2
                // and 4. "T" and "Y" do not parse, so toIntOrNull returns null and the offset is
                // 0.
                val hours = SharedUtilityFunctions.hist_opt.toIntOrNull() ?: 0
                // The start moves the date back by the preset's hours before it is joined with
                // fromtme. For example, the 4-hour preset at 02:00 passes a date four hours
                // earlier, on the day before. The end always uses dtHistory itself.
                frm = dtHistory?.let { SharedUtilityFunctions.getDBDateTime(SharedUtilityFunctions.addHours(it, -hours), fromtme) }
                to = dtHistory?.let { SharedUtilityFunctions.getDBDateTime(it, totme) }

                // The progress dialog is shown and then dismissed on a fixed one-second delay
                // (dismissProgress). Its closing is not tied to the fetch result.
                showProgress(resources.getString(R.string.lang_fetching))
                val from = frm
                val until = to
                if (from != null && until != null) {
                    viewModel.getVehicleTripHistory(from, until)
                }
                // Runs even when frm or to is null and no fetch was started.
                dismissProgress()
            }
        }
        catch (e: Exception) {

        }
    }

    /**
     * Opens a date picker set to today. The picked date comes back through onDateSet on this
     * activity.
     */
    fun btnDate_Click() {
        try {
            val calender: Calendar = Calendar.getInstance()
            val day = calender.get(Calendar.DAY_OF_MONTH)
            val month = calender.get(Calendar.MONTH)
            val year = calender.get(Calendar.YEAR)
            // This activity is passed as the listener, so the result goes to onDateSet below.
            val datePickerDialog = DatePickerDialog(this,R.style.DateTimePickerDialogTheme, this@TripHistoryOptions, year,month,day)
            datePickerDialog.show()
        }
        catch (e:Exception) {

        }
    }

    /**
     * Shows the picked date and stores it as dtHistory, set to midnight of that day.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        try {

            var dateInString:String
            // The month is zero-based from the picker and is used directly as the index into
            // MONTHS. The text reads month name, space, unpadded day, comma, year, with no space
            // after the comma.
            edt_history_date.setText(SharedUtilityFunctions.MONTHS.get(month) + " " + dayOfMonth.toString() + "," + year.toString())
            val c: Calendar = Calendar.getInstance()
            c.set(year, month, dayOfMonth)
            // Formatting to "dd-MM-yyyy" and parsing back drops the time of day that
            // Calendar.getInstance() carried over from now. What is left is midnight of the chosen
            // day in the default time zone.
            val dateFormat: DateFormat = SimpleDateFormat("dd-MM-yyyy")
            dateInString = dateFormat.format(c.getTime())
            val formatter = dateFormat.parse(dateInString)
            dtHistory = formatter

        }
        catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    fun btnStarTime_Click() {
        try {
            val c = Calendar.getInstance()
            val hour = c[Calendar.HOUR_OF_DAY]
            val minute = c[Calendar.MINUTE]
            // Both time pickers report to this activity's onTimeSet. This flag tells it the start
            // picker is open, and onTimeSet clears it once the start time is written. The end
            // picker clears it too, as a cancelled start picker leaves it set.
            isFromClicked = true
            mTimePickerStart = TimePickerDialog(this,R.style.DateTimePickerDialogTheme, this@TripHistoryOptions, hour, minute, false)
            mTimePickerStart.show()
        }
        catch (e : Exception) {
        println("Exception occurred: $e")
        }
    }

    /**
     * Writes the chosen clock time into either the start or the end field. The date part comes
     * from Calendar.getInstance(), so it is today, and seconds keep their current value. The
     * 12-hour formatted string is what btnDone_Click later sends.
     */
    override fun onTimeSet(view: TimePicker?, hh:Int, mm: Int) {
        try {
            var selectedTime:Date? = null
            if (isFromClicked) {
                // isFromClicked decides which field this callback fills; when it is false the time
                // goes to the end field.
                var calendar = Calendar.getInstance()
                calendar.set(Calendar.HOUR_OF_DAY, hh)
                calendar.set(Calendar.MINUTE, mm)
                historyTimeFrom = calendar.time
                selectedTime = calendar.time
                edt_history_time_from.setText(SharedUtilityFunctions.timeDispalyFomat.format(selectedTime).uppercase(Locale.getDefault()))
                isFromClicked = false
            }
            else {

                var calendarTo = Calendar.getInstance()
                calendarTo.set(Calendar.HOUR_OF_DAY, hh)
                calendarTo.set(Calendar.MINUTE, mm)
                historyTimeTo = calendarTo.time
                selectedTime = calendarTo.time
                edt_history_time_to.setText(SharedUtilityFunctions.timeDispalyFomat.format(selectedTime).uppercase(Locale.getDefault()))
            }

        }
        catch(e: Exception) {
            println("Exception occurred: $e")
        }
    }

    /**
     * Opens the end picker with the current time in 12-hour mode. The result arrives in
     * onTimeSet's end branch because the flag is cleared first.
     */
    fun btnEndTime_Click() {
        try {
            val c = Calendar.getInstance()
            val hour = c[Calendar.HOUR_OF_DAY]
            val minute = c[Calendar.MINUTE]
            isFromClicked = false
            mTimePickerEnd = TimePickerDialog(this,R.style.DateTimePickerDialogTheme, this@TripHistoryOptions, hour, minute, false)
            mTimePickerEnd.show()
        }
        catch (e : Exception) {
            println("Exception occurred: $e")
        }
    }

    /**
     * Pre-fills the custom panel with today's date and a one-hour window ending now, and shows the
     * panel. These default times are formatted without uppercase, unlike times set by a picker.
     */
    fun btnCustom_Click() {
        try {
            // Sets dtHistory back to today, dropping any date picked earlier.
            edt_history_date.setText(SharedUtilityFunctions.dateDispalyFomatMonthName.format(Date()))
            edt_history_time_to.setText(SharedUtilityFunctions.timeDispalyFomat.format(Date()))
            edt_history_time_from.setText(SharedUtilityFunctions.timeDispalyFomat.format(SharedUtilityFunctions.addHours(Date(), -1)))
            dtHistory = Date()
            historyTimeFrom = SharedUtilityFunctions.addHours(Date(), -1)
            historyTimeTo =  Date()
            ll_cutom_history_time_panel.visibility = View.VISIBLE
        }
        catch (e: Exception) {
            println(e)
        }
    }

    /**
     * Runs the custom query from the panel's current texts. Without a network it goes to
     * NoInternetPage instead.
     */
    fun btnDone_Click() {
        try {

            if (!GeneralUtil.isNetworkAvailable(this@TripHistoryOptions)) {
                intent = Intent(this@TripHistoryOptions, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
            else {
                tracklist = ArrayList()

                // The edit-text strings, not historyTimeFrom or historyTimeTo, go to
                // getDBDateTime, so whatever the fields show is what gets queried. No hour offset
                // is applied here.
                frm = dtHistory?.let { SharedUtilityFunctions.getDBDateTime(it,edt_history_time_from.text.toString()) }
                to = dtHistory?.let { SharedUtilityFunctions.getDBDateTime(it,edt_history_time_to.text.toString()) }

                // Setting "C" makes the observer use dateFormatSimple and the custom-date alert.
                // The shared hist_frm/hist_to and *_disp fields store the same texts for other
                // screens.
                SharedUtilityFunctions.hist_opt = "C"
                SharedUtilityFunctions.hist_dt = dtHistory
                SharedUtilityFunctions.hist_frm = edt_history_time_from.text.toString()
                SharedUtilityFunctions.hist_to = edt_history_time_to.text.toString()
                SharedUtilityFunctions.frmtme_disp = edt_history_time_from.text.toString()
                SharedUtilityFunctions.totme_disp = edt_history_time_to.text.toString()

                // Same fixed-delay progress as the presets; if dtHistory is null no fetch starts,
                // but the dialog still shows for a second.
                showProgress(resources.getString(R.string.lang_fetching))
                val from = frm
                val until = to
                if (from != null && until != null) {
                    viewModel.getVehicleTripHistory(from, until)
                }
                dismissProgress()
            }
        }
        catch (e:Exception ) {

        }
    }

    /**
     * Only hides the panel. The date and time texts and dtHistory keep their values until the
     * panel is reopened, which resets them.
     */
    fun btnClear_Click() {
        ll_cutom_history_time_panel.visibility = View.GONE
    }

    /**
     * Creates a fresh progress dialog on each call.
     */
    fun showProgress(msg:String){
        // A dialog still showing is closed before its reference is replaced.
        if (::dialog.isInitialized) dialog.dismiss()
        dialog = GeneralUtil.setProgressDialog(this@TripHistoryOptions,msg)
        dialog.show()
    }

    /**
     * Closes the most recently created dialog one second after this call. showProgress must have
     * run first or the lateinit dialog is unset.
     */
    private fun dismissProgress(){
        handler.postDelayed(Runnable { dialog.dismiss() },1000)
    }

    override fun onDestroy() {
        // The delayed dismiss and log-in start end with the screen.
        handler.removeCallbacksAndMessages(null)
        if (::dialog.isInitialized) dialog.dismiss()
        super.onDestroy()
    }

    /**
     * Always goes to VehicleList and finishes, whatever EXTRA_ORIGIN was, unlike btnClose_Click.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        intent = Intent(this@TripHistoryOptions, VehicleList::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * Chooses where to send a user without a token. With no network it goes to NoInternetPage.
     * With no saved userinfo it picks a default language and opens LoginUserName after one second.
     * With a two-part userinfo it opens Launcher with those credentials; any other userinfo is
     * cleared and the user goes to the login screen.
     */
    fun startScreens() {
        try {

            if (!GeneralUtil.isNetworkAvailable(this@TripHistoryOptions)) {
                intent = Intent(this@TripHistoryOptions, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {

                // Two preference files are used: PREF_DEFAULT holds userinfo and accorg, PREF_LANG
                // holds lang and countrycode (countrycode defaults to "GB").
                var sharedPref =
                    getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
                var sharedPrefLang =
                    getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)


                SharedUtilityFunctions.lang =
                    sharedPrefLang.getString(
                        "lang",
                        ""
                    )
                SharedUtilityFunctions.langCountryCode =
                    sharedPrefLang.getString(
                        "countrycode",
                        "GB"
                    )
                val userDetails = sharedPref.getString("userinfo", "")
                val orgCode = sharedPref.getString("accorg", "")

                // The device language is stored only when no language is saved yet. Only ar, fr,
                // es and zh are kept; any other value, such as "de", is stored as "en".
                if (userDetails.isNullOrEmpty()) {
                    if (sharedPrefLang.getString("lang", "").isNullOrEmpty()) {
                        val appLang =
                            getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)
                        val edit = appLang.edit()

                        val lang: String = Locale.getDefault().getLanguage()
                        if (lang == "ar" || lang == "fr" || lang == "es" || lang == "zh") {
                            edit.putString("lang", lang)
                            edit.apply()
                            edit.commit()
                            SharedUtilityFunctions.lang = lang
                        } else {
                            edit.putString("lang", "en")
                            edit.apply()
                            edit.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                    }
                    // The login screen opens one second later through handler, and onDestroy
                    // removes this callback if the screen ends first.
                    handler.postDelayed(Runnable {
                        intent = Intent(this@TripHistoryOptions, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)

                } else {
                    // userinfo is split on '~'. "a~b" gives two parts, used as user name and
                    // password. "a~b~c" or a text with no '~' gives another count and falls to the
                    // else branch.
                    val login = userDetails.split("~")
                    if (login.size == 2) {

                        intent = Intent(this@TripHistoryOptions, Launcher::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", login.get(0))
                        intent.putExtra("EXTRA_PASSWORD", login.get(1))
                        intent.putExtra("EXTRA_ORG_CODE", orgCode)

                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        // Empties userinfo, so the next visit without a token takes the
                        // empty-userinfo path above.
                        val editor: SharedPreferences.Editor = sharedPref.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()

                        intent = Intent(this@TripHistoryOptions, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                }
            }
        }
        catch (e:Exception) {
            println("Exception occurred: $e")
        }
    }
}
