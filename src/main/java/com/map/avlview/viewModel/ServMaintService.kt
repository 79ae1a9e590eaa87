/*
 * Builds one server request per service or maintenance action and hands it to the inherited load
 * or status helpers, or to post below, which post the outcome to the matching LiveData field.
 * Reads fill a list or a single entry, and writes fill a status string that a screen observes.
 * Fuel writes send the whole FuelEntry as a JSON body. Service and reminder writes instead pack
 * every field into the query string through encode. Every call except the service type list reads
 * vehicleId() at the moment it is invoked, so the selected vehicle must be set first.
 */
package com.map.avlview.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.map.avlview.model.FuelEntry
import com.map.avlview.model.PeriodicService
import com.map.avlview.model.VehicleRenewalType
import com.map.avlview.model.VehicleServiceSchedule
import com.map.avlview.services.APIService
import kotlinx.coroutines.launch

/**
 * Service and maintenance calls for the selected vehicle (SharedUtilityFunctions.gCurrentVehicle):
 * fuel log, completed services, service reminders and renewal reminders. Each action posts the
 * parsed reply, or the status ("S", "E", "" on a failed call).
 */
class ServMaintService : ApiViewModel() {
    val listFuel = MutableLiveData<List<FuelEntry>?>()
    val strFuelupdte = MutableLiveData<String?>()
    val strFueldel = MutableLiveData<String?>()
    val fuelEntry = MutableLiveData<FuelEntry?>()
    val listSSchedule = MutableLiveData<List<VehicleServiceSchedule>?>()
    val strServices = MutableLiveData<String?>()
    val strServdel = MutableLiveData<String?>()
    val listSReminder = MutableLiveData<List<VehicleServiceSchedule>?>()
    val strSReminder = MutableLiveData<String?>()
    val strSReminderdel = MutableLiveData<String?>()
    /**
     * Renames the property's JVM getter so that it does not share the name getListPeriodicService
     * with the function below.
     */
    @get:JvmName("getListPeriodicServiceData")
    val listPeriodicService = MutableLiveData<List<PeriodicService>?>()
    /**
     * Being private, this property gets no generated getter, so getListRReminder() needs no
     * JvmName. Other code sees the list only read-only, through that function.
     */
    private val listRReminder = MutableLiveData<List<VehicleRenewalType>?>()
    val strRReminder = MutableLiveData<String?>()
    val strRReminderdel = MutableLiveData<String?>()

    fun getListPeriodicService(): LiveData<List<PeriodicService>?> = listPeriodicService

    fun getListRReminder(): LiveData<List<VehicleRenewalType>?> = listRReminder

    fun getCompletedFuelLog() = load(listFuel, "mobile_getCompletedFuelLog_v1?vehicleId=" + vehicleId())

    /**
     * Update and delete both send the full entry as JSON and differ only in the method name. The
     * trimmed reply goes to strFuelupdte or strFueldel.
     */
    fun updateFuelEntry(entry: FuelEntry) = post(strFuelupdte, "mobile_updateFuelEntry_v1?vehicleId=" + vehicleId(), entry)

    fun deleteCompletedFuelLog(entry: FuelEntry) = post(strFueldel, "mobile_deleteCompletedFuelLog_v1?vehicleId=" + vehicleId(), entry)

    /**
     * refuelTime goes in unencoded, since a Long prints only digits and a minus sign. It picks
     * which entry's bill image fills fuelEntry.
     */
    fun getFuelEntriesBillImage(refuelTime: Long) =
        load(fuelEntry, "mobile_getFuelEntriesBillImage_v1?vehicleId=" + vehicleId() + "&refuelTime=" + refuelTime)

    fun getCompletedServices() = load(listSSchedule, "mobile_getCompletedServices_v1?vehicleId=" + vehicleId())

    /**
     * id goes in raw, and every other value passes through encode. servDatetime is typed Any, so
     * it is first turned to text with toString(): a Long such as 42 is sent as "42".
     */
    fun setCompletedServices(id: Long, date: String, odometer: String, amount: String, serviceIds: String, engineHours: String, servDatetime: Any) =
        status(strServices, "mobile_setCompletedServices_v1?vehicleId=" + vehicleId() + "&id=" + id + "&date=" + encode(date) +
                "&odometer=" + encode(odometer) + "&amount=" + encode(amount) + "&serviceIds=" + encode(serviceIds) +
                "&engineHours=" + encode(engineHours) + "&servDatetime=" + encode(servDatetime.toString()))

    /**
     * A completed service is deleted by its servDatetime alone, not by the id that
     * setCompletedServices sends.
     */
    fun deleteCompletedServices(servDatetime: Long) =
        status(strServdel, "mobile_deleteCompletedServices_v1?vehicleId=" + vehicleId() + "&servDatetime=" + servDatetime)

    fun getServiceReminder() = load(listSReminder, "mobile_getServiceReminder_v1?vehicleId=" + vehicleId())

    /**
     * Each value is encoded and appended in parameter order. Adding a field means a new argument
     * and a new "&name=" pair here, and callers pass numbers as text.
     */
    fun setServiceReminder(serviceId: String, timeInterval: String, timeUnit: String, distanceInterval: String, engineHrInterval: String,
                           manuallySetNextReminder: String, odometer: String, nextEngineHrDue: String, sms: String, email: String,
                           thresholdDays: String, thresholdOdometer: String, thresholdEngineHrs: String, serviceDate: String) =
        status(strSReminder, "mobile_setServiceReminder_v1?vehicleId=" + vehicleId() + "&serviceId=" + encode(serviceId) +
                "&timeInterval=" + encode(timeInterval) + "&timeUnit=" + encode(timeUnit) + "&distanceInterval=" + encode(distanceInterval) +
                "&engineHrInterval=" + encode(engineHrInterval) + "&manuallySetNextReminder=" + encode(manuallySetNextReminder) +
                "&odometer=" + encode(odometer) + "&nextEngineHrDue=" + encode(nextEngineHrDue) + "&sms=" + encode(sms) +
                "&email=" + encode(email) + "&thresholdDays=" + encode(thresholdDays) + "&thresholdOdometer=" + encode(thresholdOdometer) +
                "&thresholdEngineHrs=" + encode(thresholdEngineHrs) + "&serviceDate=" + encode(serviceDate))

    fun deleteServiceReminder(serviceId: String) =
        status(strSReminderdel, "mobile_deleteServiceReminder_v1?vehicleId=" + vehicleId() + "&serviceId=" + encode(serviceId))

    /**
     * This is the only call here without a vehicleId, so it does not depend on gCurrentVehicle.
     * The trailing "?" keeps the method string in the same form as the others.
     */
    fun getServiceTypeList() = load(listPeriodicService, "mobile_getServiceTypeList_v1?")

    fun getRenewalReminder() = load(listRReminder, "mobile_getRenewalReminder_v1?vehicleId=" + vehicleId())

    fun setRenewalReminder(serviceId: String, validTo: String, manuallySet: String, remindDays: String, renewedValidTo: String,
                           cost: String, sms: String, email: String) =
        status(strRReminder, "mobile_setRenewalReminder_v1?vehicleId=" + vehicleId() + "&serviceId=" + encode(serviceId) +
                "&validTo=" + encode(validTo) + "&manuallySet=" + encode(manuallySet) + "&remindDays=" + encode(remindDays) +
                "&renewedValidTo=" + encode(renewedValidTo) + "&cost=" + encode(cost) + "&sms=" + encode(sms) + "&email=" + encode(email))

    /**
     * Like service reminders, a renewal reminder is deleted by serviceId within the selected
     * vehicle.
     */
    fun deleteRenewalReminder(serviceId: String) =
        status(strRReminderdel, "mobile_deleteRenewalReminder_v1?vehicleId=" + vehicleId() + "&serviceId=" + encode(serviceId))

    /**
     * Serialises body into JSON with a fresh Gson, sends it with onPostAPI and posts the reply
     * with surrounding whitespace trimmed, so "S\n" arrives as "S". postValue hands the value to
     * observers on the main thread.
     */
    private fun post(live: MutableLiveData<String?>, method: String, body: Any) {
        viewModelScope.launch { live.postValue(APIService.onPostAPI(method, Gson().toJson(body)).trim()) }
    }
}
