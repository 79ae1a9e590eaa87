// The stub server's trip-history endpoints (issue 7): the trips of a vehicle in a window, computed
// from its stored positions, and the vehicle's latest position (model VehicleLocator).
package com.map.avlview.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val QUERY = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)
private val CLOCK = SimpleDateFormat("hh:mm a", Locale.US)
private val DAY_FORMAT = SimpleDateFormat("dd/MM/yyyy", Locale.US)

fun StubServer.trips(action: String, q: Map<String, String>, user: JsonObject, body: String): String? = when (action) {
    "getVehicleTripHistory" -> gson.toJson(tripHistory(ownVehicle(user, q["vehicleId"]), QUERY.parse(q["from"]).time, QUERY.parse(q["to"]).time))
    else -> null
}

private fun moving(p: JsonObject) = p["ig"].asString == "Y" && p["speed"].asDouble > 0

/**
 * The trips (model TrackListMob) in [from, to]: a trip starts at a fix where the vehicle moves with
 * the ignition on and runs to the first fix where it no longer does (or to the window's last fix).
 */
internal fun StubServer.tripHistory(vehicle: JsonObject, from: Long, to: Long): List<Map<String, Any?>> {
    val all = positions(vehicle)
    val trips = ArrayList<MutableList<JsonObject>>()
    var current: MutableList<JsonObject>? = null
    for (p in all.filter { it["at"].asLong in from..to }) {
        if (moving(p)) {
            if (current == null) current = ArrayList<JsonObject>().also { trips.add(it) }
            current.add(p)
        } else if (current != null) {
            current.add(p)
            current = null
        }
    }
    return trips.map { fixes -> trip(vehicle, all, fixes) }
}

private fun StubServer.trip(vehicle: JsonObject, all: List<JsonObject>, fixes: List<JsonObject>): Map<String, Any?> {
    val first = fixes.first()
    val last = fixes.last()
    val metres = track(fixes)
    val ms = last["at"].asLong - first["at"].asLong
    return mapOf(
        "pCode" to vehicle["plateNumber"].asString,
        "frmLoc" to placeName(first), "toLoc" to placeName(last),
        "isPoiF" to if (namedPlace(first) != null) "Y" else "N", "isPoiT" to if (namedPlace(last) != null) "Y" else "N",
        "frmTm" to CLOCK.format(Date(first["at"].asLong)), "toTm" to CLOCK.format(Date(last["at"].asLong)),
        "frmQTm" to QUERY.format(Date(first["at"].asLong)), "toQTm" to QUERY.format(Date(last["at"].asLong)),
        "day" to DAY_FORMAT.format(Date(first["at"].asLong)),
        "sta" to if (moving(last)) "M" else "S",
        "dist" to Math.round(metres / 10.0) / 100.0, "distMtr" to Math.round(metres),
        "dur" to ms.toDouble(), "durFor" to minutes(ms),
        "maxSp" to fixes.maxOf { it["speed"].asDouble },
        "idlDurFor" to minutes(0), "idleLst" to emptyList<Any>(), "stripColor" to "",
        "vLocator" to fixes.map { fix(vehicle, all, it) })
}

/** One fix (model VehicleLocatorMobileLite), its odometer worked back from the vehicle's reading at its last position. */
private fun StubServer.fix(vehicle: JsonObject, all: List<JsonObject>, p: JsonObject): Map<String, Any?> {
    val odometer = vehicle["odometer"].asDouble - track(all.dropWhile { it !== p }) / 1000
    return mapOf("drv" to vehicle["driverName"]?.asString, "dtDis" to StubServer.DISPLAY.format(Date(p["at"].asLong)),
        "ang" to p["angle"].asDouble, "lat" to p["lat"].asDouble, "lon" to p["lon"].asDouble,
        "odo" to Math.round(odometer * 10) / 10.0, "spd" to p["speed"].asDouble, "loc" to placeName(p), "index" to 0,
        "igOnOff" to p["ig"].asString, "movOnOff" to minutes(p["at"].asLong - stateSince(all, p)),
        "rfIbVal" to "NA", "status" to positionState(p))
}

/** When the state of fix p (moving, idling, stopped) began: the first of the fixes up to p that show it. */
private fun StubServer.stateSince(all: List<JsonObject>, p: JsonObject): Long =
    all.takeWhile { it !== p }.plus(p).takeLastWhile { positionState(it) == positionState(p) }.first()["at"].asLong

private fun minutes(ms: Long) = (ms / StubServer.MINUTE).toString() + " min"

/** Metres along the fixes, point to point. */
private fun track(fixes: List<JsonObject>): Double = fixes.zipWithNext { a, b -> metres(a, b) }.sum()

private fun metres(a: JsonObject, b: JsonObject): Double =
    StubServer.metres(a["lat"].asDouble, a["lon"].asDouble, b["lat"].asDouble, b["lon"].asDouble)

/** The stored place (data "placeNames") within PLACE_RADIUS metres of a fix, nearest first. */
private fun StubServer.namedPlace(p: JsonObject): String? =
    (store["placeNames"]?.asJsonArray ?: JsonArray()).map { it.asJsonObject }
        .map { it to metres(it, p) }.filter { it.second <= PLACE_RADIUS }.minByOrNull { it.second }?.first?.get("name")?.asString

/** A fix's place: the stored place's name, else its coordinates (trip ends and the live position). */
fun StubServer.placeName(p: JsonObject): String =
    namedPlace(p) ?: String.format(Locale.US, "%.4f, %.4f", p["lat"].asDouble, p["lon"].asDouble)

private const val PLACE_RADIUS = 500.0
