/*
 * Wraps each fleet or vehicle action as a vehicleService request handed to the inherited load or
 * status helpers, which post the result to the named LiveData field. Most per-vehicle calls read
 * vehicleId() when invoked, but the alert calls take the vehicle as an argument. Reverse geocoding
 * and other web services bypass the API: getGoogleLocationName and fnDownloadString fetch a URL
 * with OkHttp through the private download helper. Some fields are private and exposed read-only
 * through get functions. Two public ones carry JvmName so their getters do not clash with those
 * functions.
 */
package com.map.avlview.viewModel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.map.avlview.R
import com.map.avlview.model.Alert
import com.map.avlview.model.DashBoardView
import com.map.avlview.model.KeyValuePair
import com.map.avlview.model.TrackListMob
import com.map.avlview.model.VehicleAlertCount
import com.map.avlview.model.VehicleLite
import com.map.avlview.model.VehicleLocator
import com.map.avlview.model.WayPoint
import com.map.avlview.services.APIService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fleet and vehicle calls: each action asks the vehicleService with the session's token and
 * posts the parsed reply (null when the call or the parse fails). Calls about one vehicle are for
 * the selected one, SharedUtilityFunctions.gCurrentVehicle.
 */
class VehicleService : ApiViewModel() {
    val dashBoardView = MutableLiveData<DashBoardView?>()
    /**
     * Renames the JVM getter so that the property does not clash with getVehicleLite() below.
     */
    @get:JvmName("getVehicleLiteData")
    val vehicleLite = MutableLiveData<VehicleLite?>()
    val vehicleLocator = MutableLiveData<VehicleLocator?>()
    /**
     * For the same reason, renames this getter away from getStrLocationName() below.
     */
    @get:JvmName("getStrLocationNameData")
    val strLocationName = MutableLiveData<String?>()
    private val strSavePoi = MutableLiveData<String?>()
    val strPlaces = MutableLiveData<String?>()
    val strPlaceDetails = MutableLiveData<String?>()
    val listAlertCount = MutableLiveData<List<VehicleAlertCount>?>()
    val listAlert = MutableLiveData<List<Alert>?>()
    private val listAlertDetails = MutableLiveData<List<KeyValuePair>?>()
    val listVehicleUsage = MutableLiveData<MutableList<KeyValuePair>?>()
    val strOdometer = MutableLiveData<String?>()
    val listTripFuel = MutableLiveData<MutableList<MutableList<KeyValuePair>>?>()
    val listTemperature = MutableLiveData<MutableList<KeyValuePair>?>()
    val strParkFence = MutableLiveData<String?>()
    val mapimMobilise = MutableLiveData<Map<String, Any?>?>()
    val mapmobilise = MutableLiveData<Map<String, Any?>?>()
    val mapVehStatus = MutableLiveData<Map<String, Any?>?>()
    val listFence = MutableLiveData<List<KeyValuePair>?>()
    val strSpotFence = MutableLiveData<String?>()
    val listPOIType = MutableLiveData<List<KeyValuePair>?>()
    val wayPoint = MutableLiveData<WayPoint?>()
    val listTrackListMob = MutableLiveData<List<TrackListMob>?>()

    /**
     * The cast only changes the static type. Generic types are erased, so it cannot fail at
     * runtime and returns the same object as vehicleLite.
     */
    @Suppress("UNCHECKED_CAST")
    fun getVehicleLite(): LiveData<VehicleLite> = vehicleLite as LiveData<VehicleLite>

    fun getStrLocationName(): LiveData<String?> = strLocationName

    fun getStrSavePoi(): LiveData<String?> = strSavePoi

    fun getListAlertDetails(): LiveData<List<KeyValuePair>?> = listAlertDetails

    fun getDashBoard() = load(dashBoardView, "mobile_getDashBoard_v1?")

    fun getVehicleInfoLiteNew() = load(vehicleLite, "mobile_getVehicleInfoLiteNew_v1?vehicleId=" + vehicleId())

    fun getVehicleLoc() = load(vehicleLocator, "mobile_getVehicleLoc_v1?vehicleId=" + vehicleId())

    fun getAllVehiclesWithAlertCount(date: String) =
        load(listAlertCount, "mobile_getAllVehiclesWithAlertCount_v1?date=" + encode(date))

    /**
     * These alert calls take vehicleId as an encoded string argument, so they can ask about any
     * vehicle, not just the selected one.
     */
    fun getAllSetAlerts(vehicleId: String, date: String) =
        load(listAlert, "mobile_getAllSetAlerts_v1?vehicleId=" + encode(vehicleId) + "&date=" + encode(date))

    /**
     * keyId is sent under the name alertTypeCode.
     */
    fun getAlertDetails(vehicleId: String, date: String, keyId: String) =
        load(listAlertDetails, "mobile_getAlertDetails_v1?vehicleId=" + encode(vehicleId) + "&date=" + encode(date) + "&alertTypeCode=" + encode(keyId))

    /** period: 1 yesterday, 2 this week, 3 this month; the list holds moving, idling and stopped time as h.mm (3.25 = 3 h 25 min). */
    fun getVehicleUsage(period: Int) =
        load(listVehicleUsage, "mobile_getVehicleUsage_v1?vehicleId=" + vehicleId() + "&period=" + period)

    fun getVehicleTripFuel() =
        load(listTripFuel, "mobile_getVehicleTripFuel_v1?vehicleId=" + vehicleId())

    fun getTemperatureList() =
        load(listTemperature, "mobile_getTemperatureList_v1?vehicleId=" + vehicleId())

    fun updateOdometer(odometer: String) =
        status(strOdometer, "mobile_updateOdometer_v1?vehicleId=" + vehicleId() + "&odometer=" + encode(odometer))

    fun setParkFenceEnable(status: String) =
        status(strParkFence, "mobile_setParkFenceEnable_v1?vehicleId=" + vehicleId() + "&status=" + encode(status))

    /**
     * Immobilise, mobilise and status replies are read as loose maps, so their keys are whatever
     * the server sends.
     */
    fun imMobiliseVehicle() = load(mapimMobilise, "mobile_imMobiliseVehicle_v1?vehicleId=" + vehicleId())

    fun mobiliseVehicle() = load(mapmobilise, "mobile_mobiliseVehicle_v1?vehicleId=" + vehicleId())

    fun checkStatusOfVehicleNew() = load(mapVehStatus, "mobile_checkStatusOfVehicleNew_v1?vehicleId=" + vehicleId())

    fun getFenceList() = load(listFence, "mobile_getFenceList_v1?")

    /**
     * No vehicleId is sent here: the fence is picked by keyId, sent as wayPointId.
     */
    fun setSpotFenceEnable(status: String, keyId: String) =
        status(strSpotFence, "mobile_setSpotFenceEnable_v1?status=" + encode(status) + "&wayPointId=" + encode(keyId))

    fun getPOITypes() = load(listPOIType, "mobile_getPOITypes_v1?")

    /**
     * radius is appended through Double.toString without encode, so 250 goes out as
     * "&radius=250.0".
     */
    fun saveAsPOI(name: String, lat: String, lon: String, poiTypeId: String, radius: Double) =
        status(strSavePoi, "mobile_saveAsPOI_v1?vehicleId=" + vehicleId() + "&name=" + encode(name) + "&lat=" + encode(lat) +
                "&lon=" + encode(lon) + "&poiTypeId=" + encode(poiTypeId) + "&radius=" + radius)

    fun getWayPointDetails(wayPointId: Long) = load(wayPoint, "mobile_getWayPointDetails_v1?wayPointId=" + wayPointId)

    /** from and to as "dd/MM/yyyy HH:mm:ss". */
    fun getVehicleTripHistory(from: String, to: String) =
        load(listTrackListMob, "mobile_getVehicleTripHistory_v1?vehicleId=" + vehicleId() + "&from=" + encode(from) + "&to=" + encode(to))

    /** The address of a point, from the reverse-geocoding service. */
    fun getGoogleLocationName(lat: String, lon: String, context: Context) {
        // The URL and key are read when called, before launching. lat and lon go in unencoded, so
        // "51.47" and "-2.57" give "latlng=51.47,-2.57".
        val url = APIService.googleBaseUrl + "maps/api/geocode/json?latlng=" + lat + "," + lon + "&key=" + context.getString(R.string.google_maps_key)
        viewModelScope.launch {
            val name = try {
                // Takes the first result's formatted_address. An empty results array, a missing
                // field or a reply that is not JSON throws here and is posted as "".
                JsonParser.parseString(download(url, context.packageName)).asJsonObject["results"].asJsonArray[0]
                    .asJsonObject["formatted_address"].asString
            } catch (e: Exception) { "" }
            strLocationName.postValue(name)
        }
    }

    /** Fetches a web service's reply as text into live (strPlaces unless given); "Exception" when the call fails. */
    fun fnDownloadString(url: String, packageName: String, live: MutableLiveData<String?> = strPlaces) {
        viewModelScope.launch {
            // On failure the literal "Exception" is posted, which is what observers compare
            // against. A successful reply is posted as the raw body text.
            live.postValue(try { download(url, packageName) } catch (e: Exception) { "Exception" })
        }
    }

    /**
     * Runs on Dispatchers.IO because execute() blocks until the reply arrives.
     */
    private suspend fun download(url: String, packageName: String): String = withContext(Dispatchers.IO) {
        // The X-Android-Package header names the calling app's package, which is what an API key
        // restricted to Android apps is checked against.
        val request = Request.Builder().url(url).header("X-Android-Package", packageName).build()
        // execute() returns normally for HTTP error statuses, so an error page also comes back as
        // text. use closes the response once the body has been read in full.
        OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

}
