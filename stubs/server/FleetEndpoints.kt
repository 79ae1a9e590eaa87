// The tracking service's fleet and live-vehicle endpoints (part of the backend stand-in, see
// StubServer.kt): the selected vehicle's details and live position, usage and trip/fuel summaries
// computed from its stored positions, odometer and park-fence state, immobilisation commands and
// their status, temperature sensors and staff photos.
package com.map.avlview.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong

/** Answers the fleet actions; null for the actions of other parts. */
fun StubServer.fleet(action: String, q: Map<String, String>, user: JsonObject, body: String): String? {
    if (action == "getStaffImage") {
        val photo = store["staff"]?.asJsonArray?.map { it.asJsonObject }?.firstOrNull { it["hrCode"].asString == q["staffHrCode"] }?.get("photo")?.asString
        return Gson().toJson(mapOf("status" to if (photo == null) "" else "data:image/png;base64,$photo"))
    }
    if (action !in FLEET_ACTIONS) return null
    val vehicle = vehicles(user).firstOrNull { it["vehicleID"].asString == q["vehicleId"] } ?: return "E"
    val reply: Any = when (action) {
        "getVehicleInfoLiteNew" -> vehicleLite(user, vehicle)
        "getVehicleLoc" -> vehicleLocator(user, vehicle)
        "getVehicleUsage" -> usage(vehicle, q["period"]?.toIntOrNull() ?: 1).map { (name, ms) -> pair(name, hoursMinutes(ms)) }
        "getVehicleTripFuel" -> tripFuel(vehicle)
        "getTemperatureList" -> vehicle["temperatures"]?.asJsonArray?.map { pair(it.asJsonObject["sensor"].asString, it.asJsonObject["celsius"].asDouble) }.orEmpty()
        "updateOdometer" -> {
            val reading = q["odometer"]?.toDoubleOrNull() ?: return "E"
            vehicle.addProperty("odometer", reading)
            vehicle.addProperty("odoUpdatedAt", System.currentTimeMillis())
            return "S"
        }
        "setParkFenceEnable" -> {
            if (q["status"] != "Y" && q["status"] != "N") return "E"
            vehicle.addProperty("parkfence", q["status"])
            return "S"
        }
        "imMobiliseVehicle", "mobiliseVehicle" -> {
            if (vehicle["immobiliser"]?.asString != "Y") return "E"
            val command = JsonObject()
            command.addProperty("status", if (action == "imMobiliseVehicle") "I_P" else "M_P")
            command.addProperty("at", System.currentTimeMillis())
            vehicle.add("immobilisation", command)
            mapOf("status" to command["status"].asString)
        }
        // "I" when the vehicle may be immobilised now: it is not moving and no command is pending.
        else -> mapOf("status" to if (state(vehicle) != "M" && !immobilisation(vehicle).orEmpty().endsWith("_P")) "I" else "M")
    }
    return Gson().toJson(reply)
}

private val FLEET_ACTIONS = setOf("getVehicleInfoLiteNew", "getVehicleLoc", "getVehicleUsage", "getVehicleTripFuel", "getTemperatureList",
    "updateOdometer", "setParkFenceEnable", "imMobiliseVehicle", "mobiliseVehicle", "checkStatusOfVehicleNew")

private fun pair(name: String, value: Double) = mapOf("keyName" to name, "keyValue" to value)

/** The vehicle's state now: its latest position's, or "D" once no position came for an hour. */
private fun StubServer.state(vehicle: JsonObject): String {
    val last = positions(vehicle).lastOrNull() ?: return "D"
    return if (status(vehicle) == "") "D" else positionState(last)
}

/** The stored immobilisation status: I_P/M_P pending, I_S/M_S done, I_F/M_F failed; null when none was sent. */
private fun immobilisation(vehicle: JsonObject): String? = vehicle["immobilisation"]?.asJsonObject?.get("status")?.asString

/** Milliseconds since the latest positions started to show the same value of key(position). */
private fun StubServer.sinceChange(vehicle: JsonObject, key: (JsonObject) -> String): Long? {
    val shown = positions(vehicle)
    val since = shown.takeLastWhile { key(it) == key(shown.last()) }.firstOrNull() ?: return null
    return System.currentTimeMillis() - since["at"].asLong
}

/** "25 min", "2 hr 5 min". */
private fun durationText(ms: Long?): String? {
    if (ms == null) return null
    val minutes = ms / StubServer.MINUTE
    return if (minutes < 60) "$minutes min" else "${minutes / 60} hr ${minutes % 60} min"
}

/** A duration as hours and minutes written h.mm, the form the usage screens read (3 h 25 min = 3.25). */
private fun hoursMinutes(ms: Long): Double {
    val minutes = ms / StubServer.MINUTE
    return (minutes / 60 * 100 + minutes % 60) / 100.0
}

/**
 * Each position's state lasts until the next position, the latest one's until now, but no longer
 * than an hour: after that without a position the vehicle counts as disconnected.
 */
private fun StubServer.intervals(vehicle: JsonObject): List<Triple<Long, Long, String>> {
    val shown = positions(vehicle)
    return shown.mapIndexed { i, p ->
        val next = shown.getOrNull(i + 1)?.get("at")?.asLong ?: System.currentTimeMillis()
        Triple(p["at"].asLong, minOf(next, p["at"].asLong + StubServer.DISCONNECTED_AFTER), positionState(p))
    }
}

/** Moving, idling and stopped time within [from, to). */
private fun StubServer.timeIn(vehicle: JsonObject, from: Long, to: Long): Map<String, Long> {
    val time = linkedMapOf("M" to 0L, "I" to 0L, "S" to 0L)
    for ((start, end, state) in intervals(vehicle)) {
        val overlap = minOf(end, to) - maxOf(start, from)
        if (overlap > 0) time[state] = time.getValue(state) + overlap
    }
    return time
}

/** The start of today, of yesterday (days = -1) and so on, in the server's time zone. */
private fun dayStart(days: Int): Long {
    val day = Calendar.getInstance()
    day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0); day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0)
    day.add(Calendar.DAY_OF_YEAR, days)
    return day.timeInMillis
}

/** Moving, idling and stopped time for period 1 yesterday, 2 this week, 3 this month. */
fun StubServer.usage(vehicle: JsonObject, period: Int): List<Pair<String, Long>> {
    val start = Calendar.getInstance()
    start.timeInMillis = dayStart(0)
    when (period) {
        2 -> start.set(Calendar.DAY_OF_WEEK, start.firstDayOfWeek)
        3 -> start.set(Calendar.DAY_OF_MONTH, 1)
    }
    val time = if (period == 1) timeIn(vehicle, dayStart(-1), dayStart(0)) else timeIn(vehicle, start.timeInMillis, System.currentTimeMillis())
    return listOf("Moving" to time.getValue("M"), "Idling" to time.getValue("I"), "Stopped" to time.getValue("S"))
}

/** Kilometres between two positions (haversine). */
private fun km(a: JsonObject, b: JsonObject): Double =
    StubServer.metres(a["lat"].asDouble, a["lon"].asDouble, b["lat"].asDouble, b["lon"].asDouble) / 1000

private fun round1(value: Double) = (value * 10).roundToLong() / 10.0

/** Kilometres driven over the legs that end within [from, to). */
private fun StubServer.distance(vehicle: JsonObject, from: Long, to: Long): Double =
    positions(vehicle).zipWithNext().filter { (_, b) -> b["at"].asLong in from until to }.sumOf { (a, b) -> km(a, b) }

/** Trips started within [from, to): a trip starts at a moving position that follows one that was not. */
private fun StubServer.trips(vehicle: JsonObject, from: Long, to: Long): Int {
    val shown = positions(vehicle)
    return shown.indices.count { i -> shown[i]["at"].asLong in from until to && positionState(shown[i]) == "M" && (i == 0 || positionState(shown[i - 1]) != "M") }
}

/** Moving positions over the vehicle's speed limit within [from, to): the over-speed alerts. */
private fun StubServer.overSpeed(vehicle: JsonObject, from: Long, to: Long): List<JsonObject> {
    val limit = vehicle["speedLimit"]?.asDouble ?: return emptyList()
    return positions(vehicle).filter { it["at"].asLong in from until to && it["speed"].asDouble > limit }
}

/** Km per day ([0]) and litres per day ([1]) over the last seven days, oldest first. */
private fun StubServer.tripFuel(vehicle: JsonObject): List<List<Map<String, Any>>> {
    val label = SimpleDateFormat("dd/MM", Locale.US)
    val days = (-6..0).map { dayStart(it) to (if (it == 0) System.currentTimeMillis() else dayStart(it + 1)) }
    val km = days.map { (from, to) -> label.format(Date(from)) to distance(vehicle, from, to) }
    val perLitre = vehicle["kmPerLitre"]?.asDouble
    return listOf(km.map { (day, d) -> pair(day, round1(d)) }, km.map { (day, d) -> pair(day, if (perLitre == null) 0.0 else round1(d / perLitre)) })
}

/** The user's stored place that holds the position ("*" + its name, as the app marks a saved place), else null. */
private fun StubServer.placeAt(user: JsonObject, p: JsonObject?): String? =
    p?.let { ownPlaces(user).firstOrNull { km(it, p) * 1000 <= it["radius"].asDouble } }?.let { "*" + it["name"].asString }

/** What the fleet list shows of a vehicle beside its position (model VehicleListView). */
fun StubServer.listDetails(vehicle: JsonObject): Map<String, Any?> {
    val today = dayStart(0)
    val now = System.currentTimeMillis()
    return mapOf("movDur" to durationText(sinceChange(vehicle, this::positionState)), "igDur" to durationText(sinceChange(vehicle) { it["ig"].asString }),
        "distance_covered" to round1(distance(vehicle, today, now)),
        "hoursPlied" to durationText(timeIn(vehicle, today, now).getValue("M")))
}

/** The live position (model VehicleLocator). */
private fun StubServer.vehicleLocator(user: JsonObject, vehicle: JsonObject): Map<String, Any?> {
    val last = positions(vehicle).lastOrNull()
    val at = last?.get("at")?.asLong?.let { Date(it) }
    return mapOf("vehicleId" to vehicle["vehicleID"].asLong, "speed" to (last?.get("speed")?.asDouble ?: 0.0),
        "angle" to last?.get("angle")?.asDouble, "latitude" to (last?.get("lat")?.asDouble ?: 0.0),
        "longitude" to (last?.get("lon")?.asDouble ?: 0.0), "datetime" to at?.let { SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(it) },
        "datetimedisp" to at?.let { StubServer.DISPLAY.format(it) }, "locationname" to (placeAt(user, last) ?: last?.let { placeName(it) }),
        "odometervalue" to vehicle["odometer"]?.asDouble, "driver" to vehicle["driverName"]?.asString,
        "disConnected" to if (state(vehicle) == "D") "Y" else "N", "parkfence" to (vehicle["parkfence"]?.asString ?: "N"),
        "igOn" to (last?.get("ig")?.asString ?: "N"), "status" to state(vehicle)) + listDetails(vehicle)
}

/** The vehicle's details for the info panel (model VehicleLite). */
private fun StubServer.vehicleLite(user: JsonObject, vehicle: JsonObject): Map<String, Any?> {
    val shown = positions(vehicle)
    val last = shown.lastOrNull()
    val (today, now) = dayStart(0) to System.currentTimeMillis()
    val staff = store["staff"]?.asJsonArray?.map { it.asJsonObject }?.firstOrNull { it["hrCode"].asString == vehicle["driverHrCode"]?.asString }
    val moving = shown.filter { it["at"].asLong >= today && positionState(it) == "M" }
    // A trip under way started at the first of the latest moving positions; it set off from the one before.
    val trip = if (state(vehicle) == "M") shown.takeLastWhile { positionState(it) == "M" }.first() else null
    val tripFrom = trip?.let { shown.getOrNull(shown.indexOf(it) - 1) ?: it }
    val ignition = if (last?.get("ig")?.asString == "Y") shown.takeLastWhile { it["ig"].asString == "Y" }.first() else null
    val places = ownPlaces(user)
    val command = vehicle["immobilisation"]?.asJsonObject
    return mapOf("vehicle_id" to vehicle["vehicleID"].asLong, "vehicleName" to vehicle["vehicleName"].asString,
        "plateNumber" to vehicle["plateNumber"].asString, "make" to vehicle["make"]?.asString, "model" to vehicle["model"]?.asString,
        "vType" to vehicle["vehicleType"].asString, "imei" to vehicle["imeiNumber"]?.asString,
        "odometer_reading" to vehicle["odometer"]?.asDouble,
        "odoUpdated" to (vehicle["odoUpdatedAt"]?.asLong?.let { SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(it)) } ?: "due"),
        "status" to state(vehicle), "ig" to last?.get("ig")?.asString, "speed" to (last?.get("speed")?.asDouble ?: 0.0).toInt(),
        "lastUpdate" to last?.let { StubServer.DISPLAY.format(Date(it["at"].asLong)) },
        "driver" to (staff?.get("name")?.asString ?: vehicle["driverName"]?.asString), "mobile" to staff?.get("mobile")?.asString,
        "driverHrCode" to staff?.get("hrCode")?.asString, "driverIdent" to staff?.get("tag")?.asString, "driverIdType" to staff?.get("tagType")?.asString,
        "trips" to trips(vehicle, today, now).toDouble(), "tripDur" to durationText(timeIn(vehicle, today, now).getValue("M")),
        "tripStartTime" to trip?.let { SimpleDateFormat("hh:mm a", Locale.US).format(Date(it["at"].asLong)) },
        "tripStartLoc" to placeAt(user, tripFrom)?.removePrefix("*"), "ignStartLoc" to placeAt(user, ignition)?.removePrefix("*"),
        "avgSpeed" to if (moving.isEmpty()) 0.0 else round1(moving.sumOf { it["speed"].asDouble } / moving.size),
        "violation" to overSpeed(vehicle, today, now).size, "cnt" to overSpeed(vehicle, today, now).size.toLong(),
        "yesterDayAlertCount" to overSpeed(vehicle, dayStart(-1), today).size.toLong(),
        "fuelSensorEnabled" to if (vehicle.has("tankCap")) "Y" else "N", "tankCap" to vehicle["tankCap"]?.asDouble,
        "fuel_reading" to vehicle["fuelLevel"]?.asDouble, "temp" to if (vehicle.has("temperatures")) "Y" else "N",
        "poiZoneCount" to places.size.toLong(), "fencedPoiZoneCount" to places.count { it["fence"].asString == "Y" }.toLong(),
        "device_immobilise_supported" to (vehicle["immobiliser"]?.asString ?: "N"), "immobalizationStatus" to immobilisation(vehicle),
        "lastRemoteImmobilizeTimeDisplay" to command?.let { StubServer.DISPLAY.format(Date(commandTime(it))) }) + listDetails(vehicle)
}

/** A command's time: "at" once sent, or "min" (minutes before the server started) in the data. */
private fun StubServer.commandTime(command: JsonObject): Long =
    command["at"]?.asLong ?: (startedAt + command["min"].asLong * StubServer.MINUTE)
