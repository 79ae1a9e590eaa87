// The stub backend's part for the alerts home and its drawer: alerts derived from the vehicles'
// positions, the subscription countries and the country switch, and the feedback store.
package com.map.avlview.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val gson = Gson()

fun StubServer.alerts(action: String, q: Map<String, String>, user: JsonObject, body: String): String? = when (action) {
    "getAllVehiclesWithAlertCount" -> gson.toJson(vehicles(user).map {
        mapOf("plateCode" to it["vehicleID"].asString, "plate" to it["plateNumber"].asString,
            "vehicleName" to it["vehicleName"].asString, "alertCount" to alertsOn(it, q["date"]).size)
    })
    "getAllSetAlerts" -> alertsOn(ownVehicle(user, q["vehicleId"]), q["date"]).let { found ->
        gson.toJson(alertTypes().map { type ->
            mapOf("alertTypeCode" to type["code"].asString, "alertTypeName" to type["name"].asString, "alertCount" to found.count { it.first === type })
        })
    }
    "getAlertDetails" -> gson.toJson(alertsOn(ownVehicle(user, q["vehicleId"]), q["date"])
        .filter { it.first["code"].asString == q["alertTypeCode"] }.map { (type, p) ->
            mapOf("keyName" to type["name"].asString + ", " + p["speed"].asInt + " km/h", "keyValue" to p["speed"].asDouble,
                "keyId" to p["at"].asLong, "keyTag1" to SimpleDateFormat("hh:mm a", Locale.US).format(Date(p["at"].asLong)))
        })
    // One row (model MyPlans) per country the user has a subscription in.
    "getSubscriptionCountries" -> gson.toJson(ownSubscriptions(user).distinctBy { it["countryId"].asString }.map {
        mapOf("plan" to it["plan"].asString, "servicePlanId" to it["servicePlanId"].asInt, "serviceId" to it["serviceId"].asInt,
            "country" to it["country"].asString, "countryCode" to it["countryId"].asString)
    })
    // The user's country (and with it the plan the log-in reports) becomes that of a subscription.
    "switchCountry" -> ownSubscriptions(user).firstOrNull { it["countryId"].asString == q["countryCode"] }?.let {
        user["user"].asJsonObject.addProperty("countryCode", q["countryCode"])
        user["user"].asJsonObject.addProperty("vtplanCd", it["servicePlanId"].asInt)
        "S"
    } ?: "E"
    "updateFeedback" -> if (q["feedback"].isNullOrBlank()) "E" else {
        if (!store.has("feedback")) store.add("feedback", JsonArray())
        store["feedback"].asJsonArray.add(gson.toJsonTree(mapOf("user" to user["user"].asJsonObject["uname"].asString,
            "feedback" to q["feedback"], "at" to System.currentTimeMillis())))
        "S"
    }
    else -> null
}

private fun StubServer.alertTypes(): List<JsonObject> = store["alertTypes"].asJsonArray.map { it.asJsonObject }

/**
 * The vehicle's alerts on a day ("dd/MM/yyyy ..." or "yyyy-MM-dd"), each with its type and
 * position: a speed above the vehicle's "speedLimit" (else the over-speed type's "overSpeed"), or
 * the ignition turning to a type's "ignition".
 * As position times are minutes before the server started, a day is the 24 hours up to the
 * start, counted back from today: today is the last 24 hours, yesterday the 24 before.
 */
fun StubServer.alertsOn(vehicle: JsonObject, date: String?): List<Pair<JsonObject, JsonObject>> {
    val format = if (date.orEmpty().contains("/")) "dd/MM/yyyy" else "yyyy-MM-dd"
    val picked = SimpleDateFormat(format, Locale.US).parse(date.orEmpty().substringBefore(" "))!!.time
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).let { it.parse(it.format(Date(startedAt)))!!.time }
    val end = startedAt + Math.round((picked - today).toDouble() / StubServer.DAY) * StubServer.DAY
    val shown = positions(vehicle)
    return shown.withIndex().flatMap { (i, p) ->
        alertTypes().filter { type ->
            (type.has("overSpeed") && p["speed"].asDouble > (vehicle["speedLimit"] ?: type["overSpeed"]).asDouble) ||
                (type.has("ignition") && i > 0 && p["ig"].asString == type["ignition"].asString && shown[i - 1]["ig"].asString != p["ig"].asString)
        }.map { it to p }
    }.filter { it.second["at"].asLong in (end - StubServer.DAY + 1)..end }
}
