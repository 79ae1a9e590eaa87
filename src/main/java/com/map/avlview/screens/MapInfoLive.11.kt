package com.map.avlview.screens

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.google.android.gms.maps.OnMapReadyCallback
import com.map.avlview.R
import com.map.avlview.data.MenuTypes
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.KeyValuePair
import com.map.avlview.utils.GeneralUtil
import java.math.BigDecimal

class MapInfoLive : AppCompatActivity(), OnMapReadyCallback {

    lateinit var lvTemp: ListView
    lateinit var txt_alert_yest: TextView
    lateinit var ll_alerts: LinearLayout
    lateinit var txt_alert_today: TextView
    lateinit var txt_poi_zones: TextView
    lateinit var txt_fen_poizones: TextView

    lateinit var bchartTripFuel: BarChart

    // UI controls
    //Odometer
    lateinit var ll_ododetails: LinearLayout
    lateinit var edtOdo: EditText

    lateinit var ll_trip_fuel_details: LinearLayout
    private lateinit var isfuelortrip: String

    //region Alerts
    fun showAlertDetails() {
        try {
            if (SharedUtilityFunctions.gVehicleDetails != null) {
                txt_alert_today.text = (SharedUtilityFunctions.gVehicleDetails?.cnt).toString()
                txt_alert_yest.text =
                    (SharedUtilityFunctions.gVehicleDetails?.yesterDayAlertCount).toString()
            }

            // The click handler is attached even when there are no vehicle details.
            ll_alerts.setOnClickListener(object : View.OnClickListener {
                override fun onClick(viewAlert: View) {
                    btnViewAlert_Click()
                }

            })
        } catch (ex: Exception) {

        }
    }
    //endregion

    //region POI
    fun showPOIDetails() {
        try {
            txt_poi_zones.text = SharedUtilityFunctions.gVehicleDetails?.poiZoneCount.toString()
            txt_fen_poizones.text =
                SharedUtilityFunctions.gVehicleDetails?.fencedPoiZoneCount.toString()
        } catch (ex: Exception) {

        }
    }
    //endregion

    //region Usage
    fun loadVehicleUsge() {
        try {
            getViewModelVehicleService().getVehicleUsage(1)
            dismissProgress()
        } catch (ex: Exception) {

        }
    }
    //endregion

    //region Odometer

    fun btnOdoUpdateNow_Click() {
        try {
            restartTimer()
            // With no vehicle details and no network, the user is sent to the offline page. With
            // no details but a working network, nothing happens.
            if (SharedUtilityFunctions.gVehicleDetails == null) {
                if (!GeneralUtil.isNetworkAvailable(this@MapInfoLive)) {
                    val i: Intent = Intent(this, NoInternetPage::class.java)
                    intent = i
                    finish()
                    startActivity(intent)
                    // This is called after startActivity so the custom transition applies to this
                    // switch.
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left) // animation
                    return
                }
            } else {
                // The editor opens only when the user holds the odometer-update privilege. It is
                // pre-filled with the current odometer value.
                if (SharedUtilityFunctions.hasPrivilege(
                        MenuTypes.sInfoOdoUpdate,
                        this@MapInfoLive,
                        true
                    )
                ) {
                    edtOdo.setText((SharedUtilityFunctions.gOdometer).toString())
                    ll_ododetails.visibility = View.VISIBLE
                }
            }
        } catch (ex: java.lang.Exception) {

        }
    }

    fun btnOdoClose_Click() {
        try {
            ll_ododetails.visibility = View.GONE
            restartTimer()
        } catch (ex: Exception) {

        }
    }

    fun fabDoneOdo_Click() {
        try {
            updateOdoData()
            restartTimer()
        } catch (ex: Exception) {

        }
    }

    fun updateOdoData() {
        try {


            // A blank entry shows an error dialog and sends nothing.
            if (edtOdo.text.isNullOrBlank()) {
                GeneralUtil.ShowAlertDialogOnError(
                    this@MapInfoLive,
                    resources.getString(R.string.lang_dash_enterodomtr),
                    resources.getString(R.string.lang_dash_odomtrupdate),
                    resources.getString(R.string.lang_ok)
                )
            } else {
                showProgress(resources.getString(R.string.lang_update_progress))
                // Surrounding whitespace is trimmed before the value is sent.
                getViewModelVehicleService().updateOdometer(edtOdo.text.trim().toString())
                dismissProgress()
            }


        } catch (ex: Exception) {

        }
    }

    fun edtOdo_TextChanged() {
        try {
            // Empty text is skipped because BigDecimal cannot parse an empty string.
            if (edtOdo.text.toString() != "") {
                val previousStr =
                    edtOdo.text.toString()
                val sing = SharedUtilityFunctions.getDecimalSeperatorSymbol(this)
                // The value must stay at or below 9999999 and keep at most one digit after the
                // separator. When a keystroke breaks either rule, the last character is dropped
                // and the cursor is moved back to the end. For example, with "." as the separator,
                // "123.45" becomes "123.4" and "99999990" becomes "9999999".
                if (BigDecimal(edtOdo.text.toString())
                        .compareTo(BigDecimal.valueOf((9999999).toLong())) == 1
                ) {
                    if (previousStr.contains(sing)) {
                        val lst: List<String> =
                            edtOdo.text.toString()
                                .split(sing)
                        // Index 1 is the fraction part. It exists here because the text contains
                        // the separator.
                        if (lst.get(1).length > 1) {
                            val str = previousStr
                                .removeRange(previousStr.length - 1, previousStr.length).toString()
                            edtOdo.setText(str)
                            edtOdo.setSelection(edtOdo.getText().length)
                        }
                    } else {
                        val str = previousStr
                            .removeRange(previousStr.length - 1, previousStr.length).toString()
                        edtOdo.setText(str)
                        edtOdo.setSelection(edtOdo.getText().length)
                    }
                } else {
                    // Within the range, only the fraction length is limited, to a single digit.
                    if (previousStr.contains(sing)) {
                        val lst: List<String> =
                            edtOdo.text.split(sing)
                        if (lst.get(1).length > 1) {
                            val str = previousStr
                                .removeRange(previousStr.length - 1, previousStr.length).toString()
                            edtOdo.setText(str)
                            edtOdo.setSelection(edtOdo.getText().length)
                        }
                    }
                }
            }
        } catch (ex: Exception) {

        }
    }
    //endregion

    //region Trip and Fuel
    fun btnTripFuel_Click(isfueltrip: String) {
        try {
            restartTimer()
            ll_trip_fuel_details.visibility = View.VISIBLE
            getTripFuelDetails(isfueltrip)
        } catch (ex: Exception) {

        }
    }

    fun btnCloseTripFuel_Click() {
        try {
            restartTimer()
            ll_trip_fuel_details.visibility = View.GONE
        } catch (ex: Exception) {

        }
    }

    fun getTripFuelDetails(isfueltrip: String) {
        try {
            showProgress(resources.getString(R.string.lang_fetching))
            // Stored in a field because getVehicleTripFuel takes no argument saying whether fuel
            // or trip data was requested.
            isfuelortrip = isfueltrip
            getViewModelVehicleService().getVehicleTripFuel()
            dismissProgress()
        } catch (ex: Exception) {
            // Hides the progress indicator when the request throws, so it does not stay on screen.
            dismissProgress()
        }
    }

    fun createTripFuelChart(objTripFuel: List<KeyValuePair>) {
        try {
            bchartTripFuel.clear()

            val entries: java.util.ArrayList<BarEntry> = java.util.ArrayList<BarEntry>()
            val labels = java.util.ArrayList<String?>()
            var colors: java.util.ArrayList<Int?> = java.util.ArrayList<Int?>()
            // The max starts at -1.0. Values at or below -1 never replace it, so if every value is
            // at or below -1, no bar matches and all bars stay gray.
            var sMaxValue: Double = -1.0

            if (objTripFuel.size > 0) {

                //Max Value
                for (iCount2 in 0 until objTripFuel.size) {
                    if (sMaxValue < objTripFuel[iCount2].keyValue) {
                        sMaxValue = objTripFuel[iCount2].keyValue
                    }
                }

                for (iCount in 0 until objTripFuel.size) {
                    // The x value is the list index, which IndexAxisValueFormatter maps back to
                    // labels[i].
                    entries.add(
                        BarEntry(
                            iCount.toFloat(),
                            objTripFuel[iCount].keyValue.toFloat(),
                            iCount
                        )
                    )
                    labels.add(objTripFuel[iCount].keyName)
                    // Every bar equal to the max is highlighted, so ties all get the app colour.
                    // Colours are added in the same order as entries, so index i colours bar i.
                    if (sMaxValue == objTripFuel[iCount].keyValue) {
                        colors.add(ContextCompat.getColor(this, R.color.colorApp))
                    } else {
                        colors.add(ContextCompat.getColor(this, R.color.colorGray))
                    }

                }


            }


            val barDataSet = BarDataSet(entries, "Cells")
            barDataSet.setColors(colors)
            bchartTripFuel.getXAxis()
                .setValueFormatter(IndexAxisValueFormatter(labels)) // set the labels

            val data = BarData(barDataSet)
            // Bars sit one unit apart on x, so a width of 0.9 leaves a 0.1 gap between neighbours.
            data.barWidth = 0.9f // set custom bar width
            bchartTripFuel.setData(data)

            val xAxis = bchartTripFuel.getXAxis()
            xAxis.position = XAxis.XAxisPosition.BOTTOM

            bchartTripFuel.getXAxis().enableGridDashedLine(5f, 5f, 0f)
            bchartTripFuel.getAxisRight().enableGridDashedLine(5f, 5f, 0f)
            bchartTripFuel.getAxisLeft().enableGridDashedLine(5f, 5f, 0f)
            bchartTripFuel.getDescription().setEnabled(false)
            bchartTripFuel.getLegend().setEnabled(false)

            bchartTripFuel.setPinchZoom(true); // enable scaling and dragging
            (bchartTripFuel.getData() as BarData).setDrawValues(false);

            // This pads the x range so the first and last bars are not cut in half at the edges.
            bchartTripFuel.setFitBars(true);

        } catch (ex: Exception) {

        }
    }
    //endregion

    //region Temperature
    fun fillTemperatureList() {
        // Runs outside the try, so list dividers are removed even if the request fails.
        lvTemp.setDivider(null)

        try {

            getViewModelVehicleService().getTemperatureList()

        } catch (ex: Exception) {

        }
    }
    //endregion
}
