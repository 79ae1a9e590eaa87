// The stub server's places and geofences: the account's places (data "places") with their fence
// state and category (data "poiTypes"). Also the stand-in for Google's
// geocoding and Places web services (outside servers that aren't here), which answer from the
// data's "googlePlaces".
package com.map.avlview.stub

import com.google.gson.JsonObject
import kotlin.math.cos

/** The endpoints about places; null for other actions. */
fun StubServer.geofences(action: String, q: Map<String, String>, user: JsonObject, body: String): String? = when (action) {
    "getFenceList" -> gson.toJson(ownPlaces(user).map { place ->
        mapOf("keyName" to place["name"].asString, "keyValue" to place["radius"].asDouble, "keyId" to place["id"].asLong,
            "keyTag1" to place["fence"].asString, "keyTag2" to poiType(place["poiTypeId"]?.asLong)?.get("name")?.asString)
    })
    "getPOITypes" -> gson.toJson(store["poiTypes"].asJsonArray.map { it.asJsonObject }.map {
        mapOf("keyName" to it["name"].asString, "keyValue" to 0.0, "keyId" to it["id"].asLong)
    })
    "setSpotFenceEnable" -> setFence(user, q["wayPointId"], q["status"])
    "saveAsPOI" -> saveAsPOI(user, q)
    "getWayPointDetails" -> gson.toJson(ownPlaces(user).firstOrNull { it["id"].asString == q["wayPointId"] }?.let { wayPoint(it) })
    else -> null
}

fun StubServer.ownPlaces(user: JsonObject): List<JsonObject> =
    store["places"].asJsonArray.map { it.asJsonObject }.filter { it["user"].asString == user["user"].asJsonObject["uname"].asString }

private fun StubServer.poiType(id: Long?): JsonObject? =
    store["poiTypes"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asLong == id }

/** "Y" sets the place's fence, "N" takes it off, "D" removes the place. */
private fun StubServer.setFence(user: JsonObject, id: String?, status: String?): String {
    val place = ownPlaces(user).firstOrNull { it["id"].asString == id } ?: return "E"
    when (status) {
        "Y", "N" -> place.addProperty("fence", status)
        "D" -> store["places"].asJsonArray.remove(place)
        else -> return "E"
    }
    return "S"
}

/**
 * Stores a new place, with the vehicle it was saved from, its fence off; a name the user's places already
 * have (ignoring case) answers "way_point_exists", a bad point, radius or category "E".
 */
private fun StubServer.saveAsPOI(user: JsonObject, q: Map<String, String>): String {
    val name = q["name"].orEmpty().trim()
    val lat = q["lat"]?.toDoubleOrNull()
    val lon = q["lon"]?.toDoubleOrNull()
    val radius = q["radius"]?.toDoubleOrNull()
    if (vehicles(user).none { it["vehicleID"].asString == q["vehicleId"] }) return "E"
    if (ownPlaces(user).any { it["name"].asString.equals(name, ignoreCase = true) }) return "way_point_exists"
    if (name == "" || lat == null || lon == null || radius == null || radius <= 0 || poiType(q["poiTypeId"]?.toLongOrNull()) == null) return "E"
    val places = store["places"].asJsonArray
    val place = JsonObject()
    place.addProperty("id", (places.maxOfOrNull { it.asJsonObject["id"].asLong } ?: 0) + 1)
    place.addProperty("user", user["user"].asJsonObject["uname"].asString)
    place.addProperty("name", name)
    place.addProperty("lat", lat)
    place.addProperty("lon", lon)
    place.addProperty("radius", radius)
    place.addProperty("poiTypeId", q["poiTypeId"]!!.toLong())
    place.addProperty("fence", "N")
    place.addProperty("vehicleId", q["vehicleId"])
    places.add(place)
    return "S"
}

/**
 * A place as the model WayPoint: its circle, and the rectangle that bounds it. The zone type is
 * left out: the app's zone-type codes are blanked in its code, so there is no code to send.
 */
private fun wayPoint(place: JsonObject): Map<String, Any?> {
    val lat = place["lat"].asDouble
    val lon = place["lon"].asDouble
    val radius = place["radius"].asDouble
    val dLat = Math.toDegrees(radius / EARTH_RADIUS)
    val dLon = Math.toDegrees(radius / (EARTH_RADIUS * cos(Math.toRadians(lat))))
    return mapOf("wayPointId" to place["id"].asLong, "wayPointName" to place["name"].asString, "wayPointBuffer" to radius,
        "wayPointLat" to lat, "wayPointLng" to lon, "wayPointCategory" to place["poiTypeId"]?.asLong, "polyGeometry" to "",
        "latXY" to lat + dLat, "lngXY" to lon - dLon, "latXY1" to lat - dLat, "lngXY1" to lon + dLon)
}

/**
 * Google's geocoding and Places web services, on the paths after their base URL: a reverse
 * geocode answers the nearest known place within a kilometre, an autocomplete the places whose
 * name or address holds the text, details a place's position. Null for other paths.
 */
fun StubServer.googleMaps(path: String, q: Map<String, String>): String? {
    // Requests are never checked for an API key here, so a call without a valid key still gets
    // results, whereas Google's web services answer such a call with the status REQUEST_DENIED.
    val known = store["googlePlaces"].asJsonArray.map { it.asJsonObject }
    return when (path) {
        "/maps/api/geocode/json" -> {
            val point = q["latlng"].orEmpty().split(",").mapNotNull { it.toDoubleOrNull() }
            if (point.size != 2) return gson.toJson(mapOf("results" to emptyList<Any>(), "status" to "INVALID_REQUEST"))
            val (lat, lon) = point
            // A point gets at most one result here, the single nearest stored place if it lies
            // within 1000 m, whereas Google's reverse geocoding answers a list of addresses of
            // several kinds for a point and is not limited to a fixed set of places.
            val near = known.minByOrNull { StubServer.metres(lat, lon, it["lat"].asDouble, it["lon"].asDouble) }
                ?.takeIf { StubServer.metres(lat, lon, it["lat"].asDouble, it["lon"].asDouble) <= 1000 }
            gson.toJson(mapOf("results" to listOfNotNull(near?.let { mapOf("formatted_address" to it["address"].asString, "place_id" to it["place_id"].asString) }),
                "status" to if (near == null) "ZERO_RESULTS" else "OK"))
        }
        "/maps/api/place/autocomplete/json" -> {
            val text = q["input"].orEmpty().trim()
            if (text == "") return gson.toJson(mapOf("predictions" to emptyList<Any>(), "status" to "INVALID_REQUEST"))
            val found = known.filter { it["name"].asString.contains(text, true) || it["address"].asString.contains(text, true) }
            gson.toJson(mapOf("predictions" to found.map { mapOf("description" to it["name"].asString + ", " + it["address"].asString, "place_id" to it["place_id"].asString) },
                "status" to if (found.isEmpty()) "ZERO_RESULTS" else "OK"))
        }
        "/maps/api/place/details/json" -> {
            val place = known.firstOrNull { it["place_id"].asString == q["placeid"] } ?: return gson.toJson(mapOf("status" to "NOT_FOUND"))
            gson.toJson(mapOf("result" to mapOf("place_id" to place["place_id"].asString, "name" to place["name"].asString,
                "formatted_address" to place["address"].asString,
                "geometry" to mapOf("location" to mapOf("lat" to place["lat"].asDouble, "lng" to place["lon"].asDouble))), "status" to "OK"))
        }
        else -> null
    }
}

private const val EARTH_RADIUS = 6371000.0

