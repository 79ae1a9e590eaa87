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
    internal val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Card payments are declined, as by a billing service that isn't here, unless a test sets this. */
    var paymentsPaid = false

    /** The base URL that APIService.baseUrl (and googleBaseUrl, for the Google web services) takes. */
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
            200 to (googleMaps(exchange.requestURI.path, query) ?: answer(action, query, token, sent))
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
            "invoice" -> return invoice(q["id"])
        }
        val user = tokens[token] ?: throw SecurityException()
        alerts(action, q, user, body)?.let { return it }
        return when (action) {
            "getusercurrency" -> gson.toJson(store["currency"])
            "updatePushNotificationKey" -> { user.addProperty("pushKey", q["key"]); "S" }
            "removePushNotificationKey" -> { user.remove("pushKey"); "S" }
            "getDashBoard" -> gson.toJson(dashBoard(user))
            "getCouponDiscount" -> coupon(q["couponCode"])
            "getCards" -> gson.toJson(if (ownSubscriptions(user).any { it["stripeId"]?.asString == q["stripeCustomerId"] }) cards(q["stripeCustomerId"]) else JsonArray())
            "doPaymentProcessStripe", "doPaymentProcessInstamojo" -> gson.toJson(pay(user, JsonParser.parseString(body).asJsonObject))
            "getSubscriptionVehicleList" -> gson.toJson(subscriptionVehicles(user, q["subscriptionId"]))
            else -> fleet(action, q, user, body) ?: trips(action, q, user, body) ?: geofences(action, q, user, body)
                ?: servMaint(action, q, user, body) ?: throw NoSuchElementException("no endpoint $action")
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
        val subscriptions = subscriptions(user)
        // The user's valid subscriptions are counted from their end dates.
        val valid = subscriptions.count { it.asJsonObject["endInDays"].asInt > 0 }
        val account = user["user"].asJsonObject.deepCopy()
        account.addProperty("vtCount", vehicles(user).size)
        account.addProperty("validSubscription", valid)
        account.addProperty("hasvalidSubscription", if (valid > 0) "Y" else "N")
        orgs.firstOrNull { it.asJsonObject["account_org_code"].asString == orgCode }?.let { account.add("orgName", it.asJsonObject["org_unit_name"]) }
        reply.add("user", account)
        reply.add("subscriptions", subscriptions)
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

    fun ownSubscriptions(user: JsonObject): List<JsonObject> =
        (user["subscriptions"]?.asJsonArray ?: JsonArray()).map { it.asJsonObject }

    /**
     * The user's subscriptions, with end dates counted from today, their expiry state ("Y" once
     * ended) and the number of vehicles they cover.
     */
    fun subscriptions(user: JsonObject): JsonArray {
        val list = JsonArray()
        for (item in ownSubscriptions(user)) {
            val sub = item.deepCopy()
            val days = sub["endInDays"].asInt
            sub.addProperty("endDt", SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US).format(Date(startedAt + days * DAY)))
            sub.addProperty("expStatus", if (days <= 0) "Y" else "N")
            sub.addProperty("qty", sub["vehicles"].asJsonArray.size())
            list.add(sub)
        }
        return list
    }

    /** "S~<percent>" for a stored coupon code, else "E~0". */
    private fun coupon(code: String?): String {
        val coupon = store["coupons"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["code"].asString.equals(code?.trim(), ignoreCase = true) }
        return if (coupon != null) "S~" + coupon["percent"].asString else "E~0"
    }

    fun cards(customer: String?): List<JsonObject> =
        store["cards"].asJsonArray.map { it.asJsonObject }.filter { it["customer"].asString == customer }

    /**
     * Charges a renewal: the subscription must be the user's and a Stripe payment must carry a card
     * token or one of the customer's saved cards. Declined unless paymentsPaid; once paid, the
     * subscription runs a year past its end (or today) and the payment is kept as an invoice.
     */
    private fun pay(user: JsonObject, payment: JsonObject): Map<String, Any?> {
        val sub = ownSubscriptions(user).firstOrNull { it["subscriptionId"].asString == payment["subscriptionId"]?.asString }
            ?: return mapOf("status" to "E")
        if (payment["paymentSource"]?.asString == "stripe") {
            val customer = sub["stripeId"]?.asString
            val token = payment["stripeToken"]?.asString.orEmpty()
            val card = payment["stripeCardId"]?.asString.orEmpty()
            if (!token.startsWith("tok_") && cards(customer).none { it["id"].asString == card }) return mapOf("status" to "E")
        }
        if (!paymentsPaid) return mapOf("status" to "E", "chargeStatus" to "failed", "renewStatus" to "N")
        sub.addProperty("endInDays", maxOf(sub["endInDays"].asInt, 0) + RENEWAL_DAYS)
        val invoice = payment.deepCopy()
        val id = "INV-" + (store["payments"].asJsonArray.size() + 1)
        invoice.addProperty("id", id)
        store["payments"].asJsonArray.add(invoice)
        return mapOf("status" to "S", "chargeStatus" to "succeeded", "renewStatus" to "S",
            "invoiceStatus" to url + "vehicleService/mobile_invoice_v1?id=" + id)
    }

    private fun invoice(id: String?): String {
        val p = store["payments"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asString == id }
            ?: throw NoSuchElementException("no invoice $id")
        val amount = p["totalAmount"].asDouble / p["convFactor"].asDouble
        return "Invoice ${p["id"].asString}\nSubscription ${p["subscriptionId"].asString}\n" +
            "${p["cardHolderName"].asString}, ${p["addressLine1"].asString}, ${p["country"].asString}\n" +
            "Paid ${String.format(Locale.US, "%.2f", amount)} ${p["currency"].asString}\n"
    }

    /** The vehicles of one of the user's subscriptions, with their state as the list shows it. */
    private fun subscriptionVehicles(user: JsonObject, subscriptionId: String?): Map<String, Any?> {
        val sub = ownSubscriptions(user).firstOrNull { it["subscriptionId"].asString == subscriptionId }
            ?: return mapOf("vehicles" to emptyList<Any>())
        val ids = sub["vehicles"].asJsonArray.map { it.asString }
        val list = store["vehicles"].asJsonArray.map { it.asJsonObject }.filter { it["vehicleID"].asString in ids }.map { vehicle ->
            val shown = positions(vehicle)
            val state = mapOf("green" to "M", "blue" to "I", "red" to "S", "" to "D")[status(vehicle)]
            // The state has lasted since the first of the latest positions that show it.
            val since = if (state == "D") shown.lastOrNull()?.get("at")?.asLong
                else shown.takeLastWhile { positionState(it) == positionState(shown.last()) }.firstOrNull()?.get("at")?.asLong
            mapOf("vehicle_id" to vehicle["vehicleID"].asLong, "vehicleName" to vehicle["vehicleName"].asString,
                "plate" to vehicle["plateNumber"].asString, "imei" to vehicle["imeiNumber"].asString, "status" to state,
                "statusValue" to since?.let { ((System.currentTimeMillis() - it) / MINUTE).toString() + " min" },
                "lastUpdateStr" to shown.lastOrNull()?.let { DISPLAY.format(Date(it["at"].asLong)) })
        }
        return mapOf("vehicles" to list)
    }

    /** "M" moving, "I" idling, "S" stopped (ignition off), for one position. */
    internal fun positionState(p: JsonObject): String =
        if (p["ig"].asString != "Y") "S" else if (p["speed"].asDouble > 0) "M" else "I"

    fun vehicles(user: JsonObject): List<JsonObject> {
        val ids = user["vehicles"].asJsonArray.map { it.asString }
        return store["vehicles"].asJsonArray.map { it.asJsonObject }.filter { it["vehicleID"].asString in ids }
    }

    /** One of the user's vehicles; 404 for any other id. */
    fun ownVehicle(user: JsonObject, id: String?): JsonObject =
        vehicles(user).firstOrNull { it["vehicleID"].asString == id } ?: throw NoSuchElementException("no vehicle $id")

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
        map["engineHr"] = engineHours(vehicle)
        map["vehicleType_en"] = vehicle["vehicleType"].asString
        map["disconnected"] = status(vehicle)
        map["speed"] = last?.get("speed")?.asDouble ?: 0.0
        map["latitude"] = last?.get("lat")?.asDouble ?: 0.0
        map["longitude"] = last?.get("lon")?.asDouble ?: 0.0
        map["angle"] = last?.get("angle")?.asDouble ?: 0.0
        map["ignitionOn"] = if (last?.get("ig")?.asString == "Y") "ignition-icon" else "ignition-icon-red"
        map["lastUpdate"] = last?.let { DISPLAY.format(Date(it["at"].asLong)) }
        map["odometer_reading"] = vehicle["odometer"]?.asDouble
        map["parkfence"] = vehicle["parkfence"]?.asString ?: "N"
        map.putAll(listDetails(vehicle))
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
        const val RENEWAL_DAYS = 365
        /** Great-circle distance in metres between two points given in degrees (haversine). */
        fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val h = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2.0) + Math.cos(Math.toRadians(lat1)) *
                    Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2.0)
            return 2 * 6_371_000 * Math.asin(Math.sqrt(h))
        }

        val DISPLAY = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US)

        /** Runs the server alone: StubServer <data file>; prints its URL. */
        @JvmStatic
        fun main(args: Array<String>) {
            println(StubServer(args[0]).start().url)
        }
    }
}
