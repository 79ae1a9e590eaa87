package com.map.avlview.screens

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions.Companion.gCurrentVehicle
import com.map.avlview.data.SharedUtilityFunctions.Companion.gOdometer
import com.map.avlview.data.SharedUtilityFunctions.Companion.gVehicleDetails
import com.map.avlview.data.SharedUtilityFunctions.Companion.gVehicleList
import com.map.avlview.model.KeyValuePair
import com.map.avlview.model.VehicleLite
import com.map.avlview.modeladapter.TemperatureAdapter
import com.map.avlview.utils.GeneralUtil.Factory
import android.widget.ImageView
import android.widget.TextView

class MapInfoLive : AppCompatActivity(), OnMapReadyCallback {

    lateinit var mMap: GoogleMap

    //region .byViews
    lateinit var txt_odo_last_updtd: TextView

    lateinit var btn_map_traffic: ImageView
    //endregion .byViews

    fun initObserve() {

        var photoBitmap: Bitmap? = null
        viewModelUserService.mapStaffImage.observe(this) { response: Map<String, Any?>? ->
            if (response != null) {
                if (response != null) {
                    // Only a PNG data-URI prefix is stripped. Any other prefix is left in the
                    // string passed to StringToBitMap.
                    val base64ImageString =
                            response["status"].toString()
                                    .replace("data:image/png;base64,", "")
                    if (base64ImageString.isNotEmpty()) {
                        photoBitmap = StringToBitMap(base64ImageString)
                        val bImage: Bitmap? = photoBitmap?.let { getRoundedRectBitmap(it, 54) }
                        img_driver.setImageBitmap(bImage)
                    } else {
                        img_driver.setImageResource(R.drawable.ic_person_circle)
                    }
                } else {
                    img_driver.setImageResource(R.drawable.ic_person_circle)
                }
            }
        }

        // Any non-null park-fence result, whatever its content, only closes the progress dialog.
        viewModelVehicleService.strParkFence.observe(this) { response: String? ->
            if (response != null) {
                dismissProgress()
            }
        }

        // These lists are shared across emissions and cleared on each non-null one. In the null
        // branch, entries are added without redrawing the chart.
        val pieentries: MutableList<PieEntry> = mutableListOf()
        val colors: MutableList<Int> = mutableListOf()
        viewModelVehicleService.listVehicleUsage.observe(this) { response: MutableList<KeyValuePair>? ->
            if (response != null) {
                pieentries.clear()
                colors.clear()

                if (response.size != 0) {
                    // The list must hold at least three entries, in the order moving, idling,
                    // stopped. Each colour is added in the same order because PieDataSet pairs
                    // colours with entries by index.
                    var itmmov: PieEntry = PieEntry(response[0].keyValue.toFloat(), response[0].keyName)
                    pieentries.add(itmmov)
                    colors.add(Color.parseColor(resources.getString(R.string.colorMoving)))

                    var itmidl: PieEntry = PieEntry(response[1].keyValue.toFloat(), response[1].keyName)
                    pieentries.add(itmidl)
                    colors.add(Color.parseColor(resources.getString(R.string.colorIdling)))

                    var itmstop: PieEntry = PieEntry(response[2].keyValue.toFloat(), response[2].keyName)
                    pieentries.add(itmstop)
                    colors.add(Color.parseColor(resources.getString(R.string.colorStopped)))

                } else {
                    // An empty list shows as a single full slice, using the disconnected colour.
                    var itmdisconnect: PieEntry = PieEntry(100.toFloat(), "Disconnected")
                    pieentries.add(itmdisconnect)
                    colors.add(Color.parseColor(resources.getString(R.string.colorDisconnected)))
                }


                pchartUsages.setUsePercentValues(true)
                pchartUsages.getDescription().setText("");
                pchartUsages.setDrawHoleEnabled(false)
                pchartUsages.setTouchEnabled(false)
                pchartUsages.setRotationEnabled(false)

                val pieDataSet = PieDataSet(pieentries, "")
                val pieData = PieData(pieDataSet)
                pieData.setValueFormatter(PercentFormatter())

                pieDataSet.colors = colors

                pchartUsages.setData(pieData)
                pchartUsages.setDrawEntryLabels(false)

                // This overrides the earlier setDrawHoleEnabled(false), so the final chart has a
                // transparent hole.
                pchartUsages.setDrawHoleEnabled(true)
                pchartUsages.setHoleColor(Color.TRANSPARENT)
                pchartUsages.getDescription().isEnabled = false
                pchartUsages.getLegend().setEnabled(false)
                // Values are hidden, so setUsePercentValues and PercentFormatter have no visible
                // effect while this stays false.
                pchartUsages.getData().setDrawValues(false)
                // The chart must recompute from the new data before invalidate redraws it.
                pchartUsages.notifyDataSetChanged()
                pchartUsages.invalidate()
            } else {
                dismissProgress()
                if (!Factory.isNetworkAvailable(this)) {
                    // Assigning intent replaces this activity's own intent before it finishes and
                    // starts the no-internet screen.
                    intent = Intent(this, NoInternetPage::class.java)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }
                var itmdisconnect: PieEntry = PieEntry(100.toFloat(), "Disconnected")
                pieentries.add(itmdisconnect)
                colors.add(Color.parseColor(resources.getString(R.string.colorDisconnected)))
            }

        }

        viewModelVehicleService.strOdometer.observe(this) { response: String? ->
            if (response != null) {
                // Only a trimmed "S" counts as success. Blank or any other text shows the error
                // dialog.
                if (response.isBlank() || response.trim() != "S") {
                    Factory.ShowAlertDialogOnError(
                            this, resources.getString(R.string.lang_dash_odomtrupdate_error),
                            resources.getString(R.string.lang_dash_odomtrupdate),
                            resources.getString(R.string.lang_ok))
                } else {
                    gOdometer = edtOdo.text.toString().trim().toDouble()
                    gOdometer?.let {
                        gCurrentVehicle?.odometer_reading = it
                    }
                    // The odometer edit area is hidden only after the server confirms the update.
                    ll_ododetails.visibility = View.GONE
                    // The reading is split at the decimal point, and only a two-part result fills
                    // the decimal field. For example, 12345.6 gives integer part "12345" and
                    // decimal part "6".
                    val parts: List<String> = gCurrentVehicle?.odometer_reading.toString().split(".")
                    if (parts.size == 2) {
                        this.txt_ododec.text = parts[1]
                    }

                    if (parts[0] != null) {
                        var number = parts[0].length
                        // Padding to 8 and reversing puts the units digit at index 0. For example,
                        // "12345" becomes "00012345", then "54321000", so txt_odo0 shows 5 and
                        // txt_odo4 shows 0. Only the lowest eight digits are ever shown.
                        val value: String = parts[0].padStart(8, '0')
                        val odos: CharArray = value.toCharArray()
                        odos.reverse()
                        this.txt_odo0.text = odos[0].toString()
                        this.txt_odo1.text = odos[1].toString()
                        this.txt_odo2.text = odos[2].toString()
                        this.txt_odo3.text = odos[3].toString()
                        this.txt_odo4.text = odos[4].toString()
                        ll_odo5.visibility = View.GONE
                        ll_odo6.visibility = View.GONE
                        ll_odo7.visibility = View.GONE
                        // Digits 5 to 7 are shown only when the integer part is long enough to
                        // need them. Six digits show slot 5, seven show slots 5 and 6, and eight
                        // or more show all three.
                        if (number >= 8) {

                            this.txt_odo5.text = odos[5].toString()
                            this.txt_odo6.text = odos[6].toString()
                            this.txt_odo7.text = odos[7].toString()

                            ll_odo7.visibility = View.VISIBLE
                            ll_odo6.visibility = View.VISIBLE
                            ll_odo5.visibility = View.VISIBLE
                        }

                        else if (number >= 7) {

                            this.txt_odo5.text = odos[5].toString()
                            this.txt_odo6.text = odos[6].toString()

                            ll_odo7.visibility = View.GONE
                            ll_odo6.visibility = View.VISIBLE
                            ll_odo5.visibility = View.VISIBLE
                        }

                        else if (number >= 6) {
                            this.txt_odo5.text = odos[5].toString()
                            ll_odo7.visibility = View.GONE
                            ll_odo6.visibility = View.GONE
                            ll_odo5.visibility = View.VISIBLE
                        }
                    }
                    this.txt_odo_last_updtd.text =
                            " " + gVehicleDetails?.odoUpdated
                }
            }
        }

        viewModelVehicleService.listTripFuel.observe(this) { response: MutableList<MutableList<KeyValuePair>>? ->
            if (response != null) {
                // Trip mode reads response[0] and fuel mode reads response[1], so the response
                // must hold both lists.
                if (isfuelortrip.equals("trip")) {
                    txt_fuel_dist.text = resources.getString(R.string.lang_tripdistance)
                    createTripFuelChart(response[0])
                } else {
                    txt_fuel_dist.text = resources.getString(R.string.lang_text_fuel)
                    createTripFuelChart(response[1])
                }
            } else {
                if (!Factory.isNetworkAvailable(this)) {
                    intent = Intent(this, NoInternetPage::class.java)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }
            }
        }

        viewModelVehicleService.listTemperature.observe(this) { response: MutableList<KeyValuePair>? ->
            if (response != null) {
                this.lvTemp.adapter = TemperatureAdapter(this, response)
            }
        }

        viewModelVehicleService.mapmobilise.observe(this) { response: Map<String, Any?>? ->
            if (response != null) {
                if (response!= null){
                    // The immobilise button text is cleared while the mobilise request is shown as
                    // pending.
                    txt_immobilise.text = ""
                    txt_imm_curstatus.text = resources.getString(R.string.lang_mobilized_txt)
                    txt_time.text = resources.getString(R.string.lang_mobilize_pending)
                }
            }
        }

        viewModelVehicleService.mapimMobilise.observe(this) { response: Map<String, Any?>? ->
            if (response != null) {
                if (response!= null) {
                    // The immobilise button text is cleared while the immobilise request is shown
                    // as pending.
                    txt_immobilise.text = ""
                    txt_imm_curstatus.text = resources.getString(R.string.lang_immobilized_txt)
                    txt_time.text = resources.getString(R.string.lang_immobilize_pending)
                }
            }
        }

        viewModelVehicleService.vehicleLite.observe(this) { vehicleLite: VehicleLite? ->
            if (vehicleLite != null) {
                // Success is detected only by this exact server message text.
                if (vehicleLite.message == "User update successfully!") {
                    if (gVehicleDetails != null) {
                        gVehicleDetails!!.selectedIcon = vehicleLite.selectedDefaultIcon
                        gVehicleDetails!!.edtColor = vehicleLite.edtColor
                    }
                    gVehicleList?.let {
                        // The loop breaks right after removing from the list it is iterating, so
                        // the iterator is never advanced past a modification. The updated entry is
                        // appended at the end, so the list order changes.
                        for (i in it) {
                            if (i.vinNumber == gVehicleDetails!!.vinNumber) {
                                gVehicleList!!.remove(i)
                                val vle: VehicleLite =
                                        gVehicleDetails ?: return@let
                                gVehicleList!!.add(vle)
                                break
                            }
                        }
                    }
                    // The map screen is restarted with the "traffic" flag after the icon and
                    // colour are saved.
                    val i = Intent(this, MapActivity::class.java)
                    i.putExtra("flag", "traffic")
                    finish()
                    startActivity(i)
                    overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right)
                }
            }
        }

        viewModelVehicleService.vehicleLocator.observe(this) { response: String? ->
            if (response != null) {
                // Any response other than these two error codes is treated as success and asks the
                // user to confirm activation.
                when (response) {
                    "SERVERROR" -> {
                        dismissProgress()
                        Factory.ShowAlertDialogOnError(
                                this@MapInfoLive,
                                resources.getString(R.string.lang_pswd_confirm_reset),
                                resources.getString(R.string.lang_pswd_reset_problem),
                                resources.getString(R.string.lang_ok)
                        )
                    }
                    "INVALIDVEH" -> {
                        dismissProgress()
                        Factory.ShowAlertDialogOnError(
                                this@MapInfoLive,
                                resources.getString(R.string.lang_pswd_confirm_reset),
                                resources.getString(R.string.lang_invalid_vehicle_movemap),
                                resources.getString(R.string.lang_ok)
                        )
                    }
                    else -> {
                        dismissProgress()
                        val builder = AlertDialog.Builder(this@MapInfoLive)
                        builder.setTitle(resources.getString(R.string.lang_password_reset_title))
                        builder.setMessage(resources.getString(R.string.lang_charge_active_resources))
                        builder.setPositiveButton(resources.getString(R.string.lang_ok)) { dialog, which ->
                            protocol = Vehicle?.deviceProviderDetails!![0].protocol_name.toString()
                            // "SOLARA MG1" is treated as "SOLARA" for the rest of this handler.
                            if (protocol == "SOLARA MG1") {
                                protocol = "SOLARA"
                            }
                            // Every protocol except "AIS140-CHN" uses the locator activation.
                            if (protocol != "AIS140-CHN") {
                                activateDeviceProvLocator()
                            } else {
                                activateDeviceProvAIS()
                            }
                        }
                        builder.setNegativeButton(resources.getString(R.string.lang_cancel), null)
                        builder.create().show()
                    }
                }
            }
        }
    }

    fun btnSelectMapType_Click() {
        try {
            val arrOptions: Array<CharSequence> = arrayOf(
                resources.getString(R.string.lang_street),
                resources.getString(R.string.lang_satellite)
            )
            val builder: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(this)
            builder.setTitle(resources.getString(R.string.lang_maptype))
            // opt is the index into arrOptions: 0 for street, 1 for satellite.
            builder.setItems(arrOptions, DialogInterface.OnClickListener { dialog, opt ->
                changeMapType(opt)
            })
            builder.show()
        } catch (ex: Exception) {
        }
    }


    fun changeMapType(opt: Int) {
        try {
            // Street maps to the normal type and satellite to hybrid, which is satellite imagery
            // with labels. Other values are ignored.
            when (opt) {
                0 -> {
                    mMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                }
                1 -> {
                    mMap!!.mapType = GoogleMap.MAP_TYPE_HYBRID
                }
            }
        } catch (ex: Exception) {
        }
    }

    fun btnMapTraffic_Click() {
        try {
            if (mMap != null) {
                // This toggles the current traffic layer and stores the new state as "Y" or "N"
                // under "trafficEnabled". apply writes the preference asynchronously.
                val isTrafficEnabled = mMap.isTrafficEnabled
                mMap.isTrafficEnabled = !isTrafficEnabled
                val pref: SharedPreferences =
                        getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE)
                val editor = pref.edit()
                if (mMap.isTrafficEnabled) {
                    editor.putString("trafficEnabled", "Y")
                    editor.apply()
                    btn_map_traffic.setImageResource(R.drawable.ic_traffic_icon_active)
                } else {
                    editor.putString("trafficEnabled", "N")
                    editor.apply()
                    btn_map_traffic.setImageResource(R.drawable.ic_traffic_icon)
                }
            }
        } catch (ex: Exception) {
        }
    }

    fun googleDirection(lat: Double, lon: Double) {
        try {
            val intent = Intent(
                    android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lon))
            // If no app can handle the URL, the exception is caught and nothing happens.
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (ex: Exception) {
        }
    }

}
