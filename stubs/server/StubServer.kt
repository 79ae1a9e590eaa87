// Stand-in for the tracking service's backend (vehicleService/ and userService/), which isn't
// here: a small HTTP server on loopback that keeps its store in memory, loaded from a JSON data
// file, and answers the app's calls from it. Position times in the data are minutes before the
// server started ("min": -30), so statuses and summaries stay the same whenever it runs.
package com.map.avlview.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class StubServer(dataFile: String) {
    val store: JsonObject = JsonParser.parseString(File(dataFile).readText()).asJsonObject
    val startedAt = System.currentTimeMillis()
    private val tokens = HashMap<String, JsonObject>()
    /** Tokens handed out by the forgot-password step: they serve only the reset calls. */
    private val resetTokens = HashMap<String, JsonObject>()
    private val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base URL that APIService.baseUrl takes. */
    val url: String get() = "http://127.0.0.1:" + server.address.port + "/"

    fun start(): StubServer {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val action = exchange.requestURI.path.substringAfterLast('/').removePrefix("mobile_").removeSuffix("_v1")
            val query = parseQuery(exchange.requestURI.rawQuery)
            val token = exchange.requestHeaders.getFirst("pvtToken") ?: ""
            val sent = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            200 to answer(action, query, token, sent)
        } catch (e: NoSuchElementException) {
            404 to (e.message ?: "")
        } catch (e: SecurityException) {
            401 to ""
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong().coerceAtLeast(1))
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(action: String, q: Map<String, String>, token: String, body: String): String {
        when (action) {
            "verifyUserName" -> return if (findUser(q["userName"]) != null) "S" else "E"
            "login" -> return login(q)
            "getUserDetailsByUserName" -> return userDetails(q)
            "generatePasswordOTP", "verifyPassword", "resetPwd" -> return passwordReset(action, q, resetTokens[token] ?: throw SecurityException())
        }
        val user = tokens[token] ?: throw SecurityException()
        return when (action) {
            "getusercurrency" -> gson.toJson(store["currency"])
            "updatePushNotificationKey" -> { user.addProperty("pushKey", q["key"]); "S" }
            "removePushNotificationKey" -> { user.remove("pushKey"); "S" }
            "getDashBoard" -> gson.toJson(dashBoard(user))
            else -> throw NoSuchElementException("no endpoint $action")
        }
    }

    fun findUser(userName: String?): JsonObject? =
        store["users"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["user"].asJsonObject["uname"].asString == userName }

    private fun login(q: Map<String, String>): String {
        val user = findUser(q["userName"]) ?: return "E"
        if (user["password"].asString != q["password"]) return "E"
        val orgCode = q["orgCode"].orEmpty()
        val orgs = user["org_unit"].asJsonArray
        if (orgCode != "" && orgs.none { it.asJsonObject["account_org_code"].asString == orgCode }) return "E"
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        val reply = JsonObject()
        val info = user["user"].asJsonObject.deepCopy()
        info.addProperty("vtCount", vehicles(user).size)
        reply.add("user", info)
        reply.add("subscriptions", subscriptions(user))
        reply.add("assignedPrivileges", user["assignedPrivileges"])
        reply.add("assignedSubPrivileges", JsonArray())
        reply.add("org_unit", orgs)
        reply.addProperty("pvtToken", token)
        return gson.toJson(reply)
    }

    /** The account behind a user name (model UserModelInfo), with a new reset token. */
    private fun userDetails(q: Map<String, String>): String {
        val user = findUser(q["userName"]) ?: return "E"
        val token = UUID.randomUUID().toString()
        resetTokens[token] = user
        val info = user["user"].asJsonObject
        return gson.toJson(mapOf("type" to info["utype"]?.asString, "pvtToken" to token, "user_id" to info["userId"]?.asString,
            "first_name" to info["fname"]?.asString, "email" to info["email"]?.asString))
    }

    /**
     * generatePasswordOTP keeps a new 4-digit code on the account and answers it with the mail
     * settings (model OTPSendDetails); verifyPassword checks a code sent by e-mail (mode "E");
     * resetPwd stores the new password once a code was verified.
     */
    private fun passwordReset(action: String, q: Map<String, String>, user: JsonObject): String = when (action) {
        "generatePasswordOTP" -> {
            val otp = (1000..9999).random()
            user.addProperty("otp", otp.toString())
            user.remove("otpVerified")
            val details = store["mail"].asJsonObject.deepCopy()
            details.addProperty("otp", otp)
            gson.toJson(details)
        }
        "verifyPassword" -> if (q["mode"] == "E" && q["otp"] != null && user["otp"]?.asString == q["otp"]) {
            user.addProperty("otpVerified", true)
            "S"
        } else "E"
        else -> if (user["otpVerified"]?.asBoolean == true && !q["password"].isNullOrEmpty()) {
            user.addProperty("password", q["password"])
            user.remove("otp")
            user.remove("otpVerified")
            "S"
        } else "E"
    }

    /** The user's subscriptions, with end dates counted from today and their expiry state. */
    fun subscriptions(user: JsonObject): JsonArray {
        val list = JsonArray()
        for (item in user["subscriptions"]?.asJsonArray ?: JsonArray()) {
            val sub = item.asJsonObject.deepCopy()
            val days = sub["endInDays"].asInt
            sub.addProperty("endDt", SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US).format(Date(startedAt + days * DAY)))
            sub.addProperty("expStatus", if (days <= EXPIRY_NOTICE_DAYS) "Y" else "N")
            list.add(sub)
        }
        return list
    }

    fun vehicles(user: JsonObject): List<JsonObject> {
        val ids = user["vehicles"].asJsonArray.map { it.asString }
        return store["vehicles"].asJsonArray.map { it.asJsonObject }.filter { it["vehicleID"].asString in ids }
    }

    /** Positions up to now, oldest first; each with its time in milliseconds under "at". */
    fun positions(vehicle: JsonObject): List<JsonObject> =
        vehicle["positions"].asJsonArray.map { it.asJsonObject }
            .onEach { it.addProperty("at", startedAt + it["min"].asLong * MINUTE) }
            .filter { it["at"].asLong <= System.currentTimeMillis() }
            .sortedBy { it["at"].asLong }

    /** "green" moving, "blue" idling, "red" stopped, "" disconnected (no fix for an hour). */
    fun status(vehicle: JsonObject): String {
        val last = positions(vehicle).lastOrNull() ?: return ""
        return when {
            System.currentTimeMillis() - last["at"].asLong > DISCONNECTED_AFTER -> ""
            last["ig"].asString != "Y" -> "red"
            last["speed"].asDouble > 0 -> "green"
            else -> "blue"
        }
    }

    private fun dashBoard(user: JsonObject): Map<String, Any?> {
        val report = vehicles(user).map { vehicleListView(it) }
        fun count(status: String) = report.count { it["disconnected"] == status }.toLong()
        return mapOf(
            "o_no_of_vehicles" to report.size.toLong(),
            "o_moving_vehicles" to count("green"),
            "o_stopped_vehicles" to count("red"),
            "o_idling" to count("blue"),
            "o_disconnected_devices" to count(""),
            "o_alerts" to 0L,
            "o_report" to report
        )
    }

    fun vehicleListView(vehicle: JsonObject): Map<String, Any?> {
        val last = positions(vehicle).lastOrNull()
        val map = HashMap<String, Any?>()
        for (key in listOf("vehicleID", "vehicleName", "plateNumber", "driverName", "vehicleType", "groupName", "make", "model", "imeiNumber"))
            map[key] = vehicle[key]?.asString
        map["vehicleID"] = vehicle["vehicleID"].asLong
        map["vehicleDisplayName"] = vehicle["vehicleName"].asString
        map["vehicleType_en"] = vehicle["vehicleType"].asString
        map["disconnected"] = status(vehicle)
        map["speed"] = last?.get("speed")?.asDouble ?: 0.0
        map["latitude"] = last?.get("lat")?.asDouble ?: 0.0
        map["longitude"] = last?.get("lon")?.asDouble ?: 0.0
        map["angle"] = last?.get("angle")?.asDouble ?: 0.0
        map["ignitionOn"] = last?.get("ig")?.asString ?: "N"
        map["lastUpdate"] = last?.let { DISPLAY.format(Date(it["at"].asLong)) }
        map["odometer_reading"] = vehicle["odometer"]?.asDouble
        map["parkfence"] = vehicle["parkfence"]?.asString ?: "N"
        return map
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        (raw ?: "").split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    companion object {
        const val MINUTE = 60_000L
        const val DAY = 24 * 60 * MINUTE
        const val DISCONNECTED_AFTER = 60 * MINUTE
        const val EXPIRY_NOTICE_DAYS = 7
        val DISPLAY = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US)

        /** Runs the server alone: StubServer <data file>; prints its URL. */
        @JvmStatic
        fun main(args: Array<String>) {
            println(StubServer(args[0]).start().url)
        }
    }
}
