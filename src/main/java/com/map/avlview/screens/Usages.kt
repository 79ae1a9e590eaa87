/*
 * Shows how a selected vehicle's time splits between moving, idling and stopped for yesterday,
 * this week or this month, as a ring chart plus three hour-and-minute texts. onCreate inflates the
 * layout, binds the views and registers the observer. It then either loads data or, when the
 * shared token is empty, routes the user toward login. A period click sets prdUsage, resets the
 * texts, shows a progress dialog and asks VehicleService for data. The result arrives through the
 * observer, which rebuilds the chart, sets the labels from prdUsage and closes the dialog after a
 * delay; network checks before requests send the user to NoInternetPage instead.
 */
package com.map.avlview.screens

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil.Factory
import com.map.avlview.viewModel.VehicleService
import java.util.Locale

/**
 * The views below are all assigned in initControls, and dialog is assigned in showProgress, so any
 * code that reads them must run after those calls.
 */
class Usages : AppCompatActivity() {

    private val viewModel: VehicleService by viewModels()
    /**
     * Main-thread handler that carries both the delayed dialog dismiss and the delayed start of
     * the user-name login.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Set only by showProgress; dismissProgress and onDestroy both act on whatever dialog it
     * holds.
     */
    lateinit var dialog: AlertDialog

    lateinit var toolbar: Toolbar
    lateinit var toolbar_subtitle: TextView
    lateinit var p_usages: PieChart
    lateinit var txtMiddleText: TextView
    lateinit var txtMoving: TextView
    lateinit var txtMovingVal: TextView
    lateinit var txtIdling: TextView
    lateinit var txtIdlingVal: TextView
    lateinit var txtStoppage: TextView
    lateinit var txtStoppageVal: TextView

    lateinit var llPopOut1: LinearLayout
    lateinit var llYesterday: LinearLayout
    lateinit var llWeek: LinearLayout
    lateinit var llMonth: LinearLayout
    lateinit var llPopOut2: LinearLayout
    lateinit var txtYesterday: TextView
    lateinit var txtthisWeek: TextView
    lateinit var txtthisMonth: TextView
    lateinit var pnlDayList: LinearLayout
    lateinit var pnlDayText: LinearLayout
    lateinit var txtDayText: TextView

    /**
     * Filled from the EXTRA_ORIGIN extra; only "INFOVIEW" loads data on open and makes closing
     * return to the screen beneath instead of VehicleInfoInit.
     */
    var origin : String? = ""
    /**
     * Selected period code passed to getUsages: 1 is yesterday, 2 this week and 3 this month,
     * matching the labels the observer picks.
     */
    var prdUsage = 1;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_usages)

            // initControls has to come before initObserve and initValues, since the observer and
            // initValues both read the views it binds.
            initControls()
            initObserve()

            // An empty shared token sends the user through startScreens, to a saved login or the
            // login screen, instead of loading usage.
            if (SharedUtilityFunctions.pvtToken != "") {
                initValues()
            } else {
                startScreens()
            }

        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    fun initControls() {
        try {
            toolbar = findViewById(R.id.toolbarUsages)
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.setNavigationIcon(R.drawable.ic_close)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbar.title = ""                          // to avoid app name in tool bar
            toolbar.subtitle = ""
            toolbar.setNavigationOnClickListener { toolbar_NavigationClick() }
            toolbar_subtitle = findViewById(R.id.toolbar_subtitle)

            p_usages = findViewById(R.id.plot_view_usages)
            txtMiddleText = findViewById(R.id.txtMiddleText)
            txtMovingVal = findViewById(R.id.txtMovingVal)
            txtMoving = findViewById(R.id.txtMoving)
            txtIdlingVal = findViewById(R.id.txtIdlingVal)
            txtIdling = findViewById(R.id.txtIdling)
            txtStoppageVal = findViewById(R.id.txtStoppageVal)
            txtStoppage = findViewById(R.id.txtStoppage)

            llPopOut1 = findViewById(R.id.llPopOut1)
            llYesterday = findViewById(R.id.llYesterday)
            llWeek = findViewById(R.id.llthisWeek)
            llMonth = findViewById(R.id.llthisMonth)
            llPopOut2 = findViewById(R.id.llPopOut2)
            txtYesterday = findViewById(R.id.txtYesterday)
            txtthisWeek = findViewById(R.id.txtthisWeek)
            txtthisMonth = findViewById(R.id.txtthisMonth)
            pnlDayList = findViewById(R.id.pnlDayList)
            pnlDayText = findViewById(R.id.pnlDayText)
            txtDayText = findViewById(R.id.txtDayText)

            // The screen starts collapsed, with the period list hidden and only the current
            // period's text shown; the two pop-out handlers swap these panels.
            pnlDayList.visibility = View.GONE
            pnlDayText.visibility = View.VISIBLE


            llPopOut2.setOnClickListener{llPopOut2_Click()}
            llPopOut1.setOnClickListener{llPopOut1_Click()}
            llYesterday.setOnClickListener{llYesterday_Click()}
            llMonth.setOnClickListener{llMonth_Click()}
            llWeek.setOnClickListener{llWeek_Click()}

        } catch (_ex: Exception) {
        }
    }

    fun initObserve() {
        // Both lists are created once and captured by the observer, which clears and refills them
        // on each emission; entries and colors pair up by index.
        val listPie = ArrayList<PieEntry>()
        val listColors = ArrayList<Int>()
        viewModel.listVehicleUsage.observe(this, { listWSVehicleUsage ->
            listPie.clear()
            listColors.clear();
            if (listWSVehicleUsage != null) {
                // A non-empty list is read as three items in fixed order (moving, idling,
                // stopped), and each gives a slice size and a duration text.
                if (listWSVehicleUsage.size != 0) {
                    listPie.add(PieEntry(listWSVehicleUsage[0].keyValue.toFloat(), listWSVehicleUsage[0].keyName))
                    listColors.add(Color.parseColor(resources.getString(R.string.colorMoving)))
                    listPie.add(PieEntry(listWSVehicleUsage[1].keyValue.toFloat(), listWSVehicleUsage[1].keyName))
                    listColors.add(Color.parseColor(resources.getString(R.string.colorIdling)))
                    listPie.add(PieEntry(listWSVehicleUsage[2].keyValue.toFloat(), listWSVehicleUsage[2].keyName))
                    listColors.add(Color.parseColor(resources.getString(R.string.colorStopped)))

                    // The value's string form goes through getParseTime, so for example a value of
                    // 2.3 is shown as "2h 30m".
                    txtMovingVal.text = getParseTime(listWSVehicleUsage[0].keyValue.toString())
                    txtIdlingVal.text = getParseTime(listWSVehicleUsage[1].keyValue.toString())
                    txtStoppageVal.text = getParseTime(listWSVehicleUsage[2].keyValue.toString())
                } else {
                    listPie.add(PieEntry(100.0f, "Disconnected"))
                    listColors.add(Color.parseColor(resources.getString(R.string.colorDisconnected)))
                }

                // Labels follow prdUsage as it stands when the result arrives; a null list skips
                // this block, so the labels keep their previous text.
                when(prdUsage) {
                    1 -> {
                        txtDayText.text = resources.getString(R.string.lang_yesterday1)
                        txtMiddleText.text = resources.getString(R.string.lang_yesterday1)
                    }
                    2 -> {
                        txtDayText.text = resources.getString(R.string.lang_This_week)
                        txtMiddleText.text = resources.getString(R.string.lang_This_week)
                    }
                    3 -> {
                        txtDayText.text = resources.getString(R.string.lang_This_month)
                        txtMiddleText.text = resources.getString(R.string.lang_This_month)
                    }
                }
            }
            else {
                listColors.clear()

                // if network is not connected, then redirect user to Network issue
                if (!Factory.isNetworkAvailable(this)) {
                    intent = Intent(this, NoInternetPage::class.java)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }

                // The redirect above does not end this callback, so the chart is still drawn with
                // a single "Disconnected" slice.
                listPie.add(PieEntry(100.0f, "Disconnected"))
                listColors.add(Color.parseColor(resources.getString(R.string.colorDisconnected)))
            }

            // using percentage as values instead of amount
            with(p_usages) { setUsePercentValues(true) }

            //remove the center description label
            p_usages.description.text = ""

            // disable user touch interaction for a static view
            p_usages.setTouchEnabled(false);
            p_usages.setRotationEnabled(false)

            // configure the DataSet for the values that should be visible in the pie slices
            val set = PieDataSet(listPie, "")

            // add the percent sign to the actual value on each slice
            val data = PieData(set)
            // With percent values on, each slice value is taken as its share of the total, so
            // moving 6, idling 2 and stopped 2 are formatted as 60%, 20% and 20%.
            data.setValueFormatter(PercentFormatter())

            // create a list of colours, so that each slice has a different colour in the pie chart
            set.colors = listColors

            // set all chart values to the pie data
            p_usages.data = data

            p_usages.setDrawEntryLabels(false);

            // transparent hole in the middle of the pie
            p_usages.setDrawHoleEnabled(true);
            p_usages.setHoleColor(Color.TRANSPARENT);
            p_usages.description.isEnabled = false
            p_usages.legend.isEnabled = false;

            // Slice values are not drawn, so the chart shows the split only through slice sizes
            // and colors, while the durations appear in the three texts.
            p_usages.data.setDrawValues(false);

            // force view reload
            p_usages.invalidate()

            // Closes the dialog opened by getUsages 1.5 seconds after the chart is updated.
            dismissProgress()
        })
    }

    fun toolbar_NavigationClick() {
        // An "INFOVIEW" caller gets a plain finish back to the screen beneath; any other origin is
        // replaced by VehicleInfoInit.
        if (origin == "INFOVIEW") {
            finish()
        } else {
            intent = Intent(this, VehicleInfoInit::class.java)
            // finish only schedules the close, so startActivity on the next line still runs from
            // this activity.
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }

    fun initValues() {
        try {
            val value = SharedUtilityFunctions.gCurrentVehicle
            // A missing current vehicle leaves the subtitle blank.
            val extra = value?.vehicleName ?: ""
            toolbar_subtitle.text = extra

            val bundle = this.intent.extras
            if (bundle != null) {
                // A missing key yields null, whose toString is "null", so origin then does not
                // match "INFOVIEW".
                origin = bundle["EXTRA_ORIGIN"].toString()
            }

            // Only an INFOVIEW origin fetches yesterday's usage at once; otherwise the middle
            // label is hidden and nothing is requested until a period is chosen.
            if (origin == "INFOVIEW") {
                prdUsage = 1;
                getUsages(1)
                txtYesterday.text = (resources.getString(R.string.lang_yesterday1))
            } else {
                txtMiddleText.visibility = View.GONE
            }

        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    /**
     * Checks the network, then clears the three durations so the previous period's values are not
     * shown while loading, shows the dialog and starts the request. The result comes back through
     * listVehicleUsage to the observer set up in initObserve.
     */
    fun getUsages(period: Int) {
        try {
            if (!Factory.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                txtMovingVal.text = "0h0m"
                txtIdlingVal.text = "0h0m"
                txtStoppageVal.text = "0h0m"

                showProgress(resources.getString(R.string.lang_fetching))
                viewModel.getVehicleUsage(period)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            println("Exception occurred: $ex")
        }
    }

    /**
     * Turns a decimal-looking string into hours and minutes; the digits after the point are read
     * as minutes, not as a fraction of an hour. For example "3.25" gives "3h 25m", "3.5" (3.50, the
     * trailing zero lost to the number) gives "3h 50m" and "3" gives "3h 00m".
     */
    fun getParseTime(_num : String): String {
        val tempVal : Array<String>
        var k: String
        // Only a point after at least one character counts, so a string beginning with "." has
        // index 0 and takes the whole-hours branch.
        if (_num.indexOf(".") > 0) {
            tempVal = _num.split(".").toTypedArray()
            // For "12.45" the split gives "12" and "45", so the result is "12h 45m"; a single
            // digit after the point gets a trailing 0.
            if (tempVal[1].length > 1) k = tempVal[0] + "h " + tempVal[1] + "m"
            else k = tempVal[0] + "h " + tempVal[1] + "0m"
        }
        else
            k = _num + "h 00m"

        return k
    }

    fun showProgress(msg: String) {
        // A dialog still showing from an earlier period is closed before its reference is replaced.
        if (::dialog.isInitialized) dialog.dismiss()
        dialog = Factory.setProgressDialog(this, msg)
        dialog.show()
    }

    private fun dismissProgress() {
        // The dismiss runs on the main handler after 1500 ms, against whichever dialog the field
        // holds at that moment.
        handler.postDelayed({ dialog.dismiss()}, 1500)
    }

    /**
     * Collapses the period list back to the single current-period text.
     */
    fun llPopOut2_Click() {
        pnlDayList.visibility = View.GONE
        pnlDayText.visibility = View.VISIBLE
    }

    /**
     * Expands the period list and hides the current-period text; choosing a period leaves the list
     * open.
     */
    fun llPopOut1_Click() {
        pnlDayList.visibility = View.VISIBLE
        pnlDayText.visibility = View.GONE
    }

    /**
     * Each period handler stores the code before requesting, so the observer labels the incoming
     * result with the new period.
     */
    fun llYesterday_Click() {
        prdUsage = 1;
        getUsages(1)
    }

    fun llMonth_Click() {
        prdUsage = 3;
        getUsages(3)
    }

    fun llWeek_Click() {
        prdUsage = 2;
        getUsages(2)
    }

    override fun onDestroy() {
        // The delayed dismiss and log-in start end with the screen.
        handler.removeCallbacksAndMessages(null)
        if (::dialog.isInitialized) dialog.dismiss()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // super.onBackPressed finishes the activity by default, and then the same routing as the
        // toolbar close runs.
        super.onBackPressed()
        if (origin == "INFOVIEW") {
            finish()
        } else {
            intent = Intent(this, VehicleInfoInit::class.java)
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }

    /**
     * Chooses where to go when there is no token: NoInternetPage without a network, Launcher when
     * the saved user info has two parts, and LoginUserName otherwise.
     */
    fun startScreens() {
        try {
            if (!Factory.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                var sharedPreferences = getSharedPreferences(
                    ConstantValues.PREF_DEFAULT,
                    Context.MODE_PRIVATE
                )

                val prefLang = getSharedPreferences(
                    ConstantValues.PREF_LANG,
                    Context.MODE_PRIVATE
                )
                // Loads the saved language and country code into SharedUtilityFunctions, with the
                // country code defaulting to "GB".
                SharedUtilityFunctions.lang = prefLang.getString("lang", "")
                SharedUtilityFunctions.langCountryCode = prefLang.getString("countrycode", "GB")

                var data = sharedPreferences.getString("userinfo", "")
                val org = sharedPreferences.getString("accorg", "")

                if (!data.isNullOrEmpty()) {
                    // "userinfo" holds two values joined by "~": "a~b" splits into "a" and "b",
                    // which are passed on as user name and password, with the "accorg" value as
                    // the org code.
                    val info = data.split("~")
                    if (info.size == 2) {
                        intent = Intent(this, Launcher::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", info[0])
                        intent.putExtra("EXTRA_PASSWORD", info[1])
                        intent.putExtra("EXTRA_ORG_CODE", org)

                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        val editor = sharedPreferences.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                }
                else {
                    // With no saved user info and no saved language, the device language is kept
                    // if it is en, fr, es, zh or ar and is otherwise stored as "en"; for example,
                    // "de" becomes "en".
                    if (prefLang.getString("lang", "").isNullOrEmpty()) {
                        val editor = prefLang.edit()
                        var defaultLanguage = Locale.getDefault().language
                        when (defaultLanguage) {
                            "en", "fr", "es", "zh", "ar" -> {
                                editor.putString("lang", defaultLanguage)
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = defaultLanguage
                            }
                            else -> {
                                defaultLanguage = "en"
                                editor.putString("lang", defaultLanguage)
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = defaultLanguage
                            }
                        }

                    }

                    // LoginUserName opens after a one-second delay posted on the main handler.
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)

                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)
                }
            }
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

}
