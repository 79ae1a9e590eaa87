// The stub server's service-and-maintenance part (issues 10 and 11): per vehicle it keeps fuel
// entries with their bill images, completed services, service reminders and renewal reminders
// (data.json "servMaint", keyed by vehicle id; dates there are days from the day the server
// started), lists and changes them, and works out due dates and overdue states from the intervals
// and the vehicle's odometer and engine hours. Service and renewal types come from "serviceTypes"
// and "renewalTypes".
package com.map.avlview.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Nulls are sent as null, as the screens tell a missing due date by it. */
private val nullGson = GsonBuilder().serializeNulls().create()
private val SLASH get() = SimpleDateFormat("dd/MM/yyyy", Locale.US)
private val SLASH_TIME get() = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US)
private val TIME get() = SimpleDateFormat("hh:mm a", Locale.US)
private val ISO get() = SimpleDateFormat("yyyy-MM-dd", Locale.US)
private val HYPHEN get() = SimpleDateFormat("dd-MMM-yyyy", Locale.US)

/** Answers the service-and-maintenance actions; null for any other action. */
fun StubServer.servMaint(action: String, q: Map<String, String>, user: JsonObject, body: String): String? = when (action) {
    "getServiceTypeList" -> nullGson.toJson(store["serviceTypes"])
    "getCompletedFuelLog" -> nullGson.toJson(section(user, q).list("fuel").sortedBy { it["refuelTime"].asLong }.map { fuelEntry(it, bills = false) })
    "getFuelEntriesBillImage" -> nullGson.toJson(section(user, q).list("fuel").firstOrNull { it["refuelTime"].asString == q["refuelTime"] }?.let { fuelEntry(it, bills = true) })
    "updateFuelEntry" -> updateFuel(section(user, q), JsonParser.parseString(body).asJsonObject)
    "deleteCompletedFuelLog" -> remove(section(user, q), "fuel") { it["refuelTime"].asString == JsonParser.parseString(body).asJsonObject["refuelTime"]?.asString }
    "getCompletedServices" -> nullGson.toJson(section(user, q).list("services").map { completedService(it) })
    "setCompletedServices" -> setCompletedService(user, section(user, q), q)
    "deleteCompletedServices" -> remove(section(user, q), "services") { it["servDatetime"].asString == q["servDatetime"] }
    "getServiceReminder" -> nullGson.toJson(section(user, q).list("serviceReminders").map { serviceReminder(vehicle(user, q), section(user, q), it) })
    "setServiceReminder" -> setServiceReminder(section(user, q), q)
    "deleteServiceReminder" -> remove(section(user, q), "serviceReminders") { it["serviceId"].asString == q["serviceId"] }
    "getRenewalReminder" -> nullGson.toJson(renewals(user, q))
    "setRenewalReminder" -> setRenewal(section(user, q), q)
    "deleteRenewalReminder" -> remove(section(user, q), "renewals") { it["serviceId"].asString == q["serviceId"] }
    else -> null
}

/** The user's vehicle named by the query's vehicleId; another's is refused. */
private fun StubServer.vehicle(user: JsonObject, q: Map<String, String>): JsonObject =
    vehicles(user).firstOrNull { it["vehicleID"].asString == q["vehicleId"] } ?: throw SecurityException()

/** The vehicle's records; seeded entries have their day offsets turned into dates on first use. */
private fun StubServer.section(user: JsonObject, q: Map<String, String>): JsonObject {
    val id = vehicle(user, q)["vehicleID"].asString
    if (store["servMaint"] == null) store.add("servMaint", JsonObject())
    val all = store["servMaint"].asJsonObject
    if (all[id] == null) all.add(id, JsonObject())
    val section = all[id].asJsonObject
    for (key in listOf("fuel", "services", "serviceReminders", "renewals")) {
        if (section[key] == null) section.add(key, JsonArray())
        section.list(key).filter { it.has("day") || it.has("dueDay") || it.has("toDay") }.forEach { seed(key, it) }
    }
    return section
}

/** Midnight of the day `days` away from the day the server started. */
private fun StubServer.day(days: Int): Long = Calendar.getInstance().apply {
    timeInMillis = startedAt
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    add(Calendar.DAY_OF_YEAR, days)
}.timeInMillis

private fun StubServer.seed(key: String, item: JsonObject) {
    when (key) {
        "fuel" -> item.addProperty("refuelTime", day(item.remove("day").asInt) + TIME.parse(item.remove("time").asString).time - TIME.parse("12:00 AM").time)
        "services" -> { item.addProperty("date", day(item.remove("day").asInt)); item.addProperty("servDatetime", item["date"].asLong + 12 * 60 * StubServer.MINUTE) }
        "serviceReminders" -> item.remove("dueDay")?.let { item.addProperty("dueDate", day(it.asInt)) }
        "renewals" -> { item.addProperty("validFrom", day(item.remove("fromDay").asInt)); item.addProperty("validTo", day(item.remove("toDay").asInt)) }
    }
}

private fun JsonObject.list(key: String): List<JsonObject> = this[key].asJsonArray.map { it.asJsonObject }

private fun JsonObject.num(key: String): Double? = this[key]?.takeUnless { it.isJsonNull }?.asDouble

private fun number(text: String?): Double? = text?.trim()?.replace(",", ".")?.toDoubleOrNull()

private fun remove(section: JsonObject, key: String, match: (JsonObject) -> Boolean): String {
    val items = section[key].asJsonArray
    val item = items.firstOrNull { match(it.asJsonObject) } ?: return "E"
    items.remove(item)
    return "S"
}

/** A stored refuel as the list shows it: "Y"/"N" marks for the bills, or the images themselves. */
private fun fuelEntry(item: JsonObject, bills: Boolean): Map<String, Any?> {
    val at = Date(item["refuelTime"].asLong)
    val map = mutableMapOf<String, Any?>("refuelTime" to item["refuelTime"].asLong, "displayrefuelDate" to SLASH_TIME.format(at),
        "displayrefuelTime" to TIME.format(at), "odometer" to item.num("odometer"), "fuelinLitre" to item.num("fuelinLitre"),
        "fuelCostPerLitre" to item.num("fuelCostPerLitre"), "amount" to item.num("amount"), "isFull" to item["isFull"]?.asString,
        "serviceTypeCategoryCode" to "FUEL")
    for (key in listOf("billPath", "billPath1", "billPath2")) {
        val bill = item[key]?.asString.orEmpty()
        map[key] = if (!bills) (if (bill == "") "N" else "Y") else if (bill == "") "" else "data:image/png;base64,$bill"
    }
    return map
}

/**
 * Stores a refuel sent by FuelLogAdd: a new one when it has no refuelTime, else the one with that
 * refuelTime is replaced. Its time comes from the date and time sent; "NA" is no bill.
 */
private fun updateFuel(section: JsonObject, sent: JsonObject): String {
    val at = try { SLASH_TIME.parse(sent["displayrefuelDate"].asString + " " + sent["displayrefuelTime"].asString).time } catch (e: Exception) { return "E" }
    val old = sent["refuelTime"]?.takeUnless { it.isJsonNull }?.asLong
    val items = section["fuel"].asJsonArray
    val current = items.map { it.asJsonObject }.firstOrNull { it["refuelTime"].asLong == old }
    if (old != null && current == null) return "E"
    if (items.any { it.asJsonObject !== current && it.asJsonObject["refuelTime"].asLong == at }) return "E"
    val item = JsonObject()
    item.addProperty("refuelTime", at)
    for (key in listOf("odometer", "fuelinLitre", "fuelCostPerLitre", "amount")) item.addProperty(key, sent.num(key) ?: return "E")
    item.addProperty("isFull", sent["isFull"]?.asString ?: "N")
    for (key in listOf("billPath", "billPath1", "billPath2")) item.addProperty(key, sent[key]?.asString?.takeUnless { it == "NA" }.orEmpty())
    if (current != null) items.remove(current)
    items.add(item)
    return "S"
}

private fun StubServer.typeNames(ids: String): String =
    ids.split(",").mapNotNull { id -> store["serviceTypes"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["periodicServiceId"].asString == id } }
        .joinToString(", ") { it["periodicServiceDesc"].asString }

private fun StubServer.completedService(item: JsonObject): Map<String, Any?> {
    val date = Date(item["date"].asLong)
    return mapOf("servDatetime" to item["servDatetime"].asLong, "completedServiceId" to item["completedServiceId"].asString,
        "periodicServiceIds" to item["serviceIds"].asString, "periodicServiceDesc" to typeNames(item["serviceIds"].asString),
        "lastServiceDate" to ISO.format(date), "lastServiceDateStr" to HYPHEN.format(date),
        "odometerValue" to item.num("odometer").toString(), "odometerValueDouble" to item.num("odometer"),
        "amountSpentDouble" to item.num("amount"), "engineHrValue" to item.num("engineHr").toString(), "engineHrValueDouble" to item.num("engineHr"))
}

/**
 * Records a completed service (servDatetime 0) or changes the one with that servDatetime. A new
 * one moves on the vehicle's reminders for its service types; a non-zero id names the reminder
 * marked done, which must exist.
 */
private fun StubServer.setCompletedService(user: JsonObject, section: JsonObject, q: Map<String, String>): String {
    val date = try { SLASH.parse(q["date"]).time } catch (e: Exception) { return "E" }
    val ids = q["serviceIds"].orEmpty().split(",").map { it.trim() }.filter { it != "" }.distinct()
    val known = store["serviceTypes"].asJsonArray.map { it.asJsonObject["periodicServiceId"].asString }
    val odometer = number(q["odometer"]) ?: return "E"
    val amount = number(q["amount"]) ?: return "E"
    val engineHr = number(q["engineHours"]) ?: return "E"
    if (ids.isEmpty() || !known.containsAll(ids)) return "E"
    val items = section["services"].asJsonArray
    val key = q["servDatetime"]?.toLongOrNull() ?: return "E"
    val item = if (key == 0L) JsonObject() else items.map { it.asJsonObject }.firstOrNull { it["servDatetime"].asLong == key } ?: return "E"
    if (key == 0L) {
        val reminderId = q["id"]?.toLongOrNull() ?: 0L
        if (reminderId != 0L && section.list("serviceReminders").none { it["id"].asLong == reminderId }) return "E"
        val all = store["servMaint"].asJsonObject.entrySet().flatMap { it.value.asJsonObject.list("services") }
        item.addProperty("servDatetime", maxOf(System.currentTimeMillis(), (all.maxOfOrNull { it["servDatetime"].asLong } ?: 0L) + 1))
        item.addProperty("completedServiceId", ((all.maxOfOrNull { it["completedServiceId"].asLong } ?: 0L) + 1).toString())
        items.add(item)
        section.list("serviceReminders").filter { it["serviceId"].asString in ids }.forEach { moveOn(it, date, odometer, engineHr) }
    }
    item.addProperty("date", date)
    item.addProperty("serviceIds", ids.joinToString(","))
    item.addProperty("odometer", odometer)
    item.addProperty("amount", amount)
    item.addProperty("engineHr", engineHr)
    return "S"
}

private fun StubServer.serviceType(id: String?): JsonObject? =
    store["serviceTypes"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["periodicServiceId"].asString == id }

private fun JsonObject.yes(key: String) = this[key]?.asString == "Y"

/** The next due date after `from`, by the reminder's time interval. */
private fun nextDate(reminder: JsonObject, from: Long): Long = Calendar.getInstance().apply {
    timeInMillis = from
    val n = reminder["timeInterval"].asInt
    when (reminder["timeUnit"].asString) { "Y" -> add(Calendar.YEAR, n); "M" -> add(Calendar.MONTH, n); else -> add(Calendar.DAY_OF_YEAR, n) }
}.timeInMillis

/** A service done on `date` at `odometer` and `engineHr` moves the reminder's dues one interval on. */
private fun StubServer.moveOn(reminder: JsonObject, date: Long, odometer: Double, engineHr: Double) {
    val type = serviceType(reminder["serviceId"].asString) ?: return
    if (type.yes("time_based_frequency")) reminder.addProperty("dueDate", nextDate(reminder, date))
    if (type.yes("mileage_based_frequency")) reminder.addProperty("dueOdometer", odometer + reminder["distanceInterval"].asDouble)
    if (type.yes("engineHr_based_frequency")) reminder.addProperty("dueEngineHr", engineHr + reminder["engineHrInterval"].asDouble)
}

/**
 * Sets the vehicle's reminder for a service type (one per type): its intervals, the next due
 * date, odometer and engine hours the type's frequencies call for, the "remind before"
 * thresholds and the e-mail and SMS choices.
 */
private fun StubServer.setServiceReminder(section: JsonObject, q: Map<String, String>): String {
    val type = serviceType(q["serviceId"]) ?: return "E"
    val dueDate = if (type.yes("time_based_frequency")) try { SLASH.parse(q["serviceDate"]).time } catch (e: Exception) { return "E" } else null
    val dueOdometer = if (type.yes("mileage_based_frequency")) number(q["odometer"]) ?: return "E" else null
    val dueEngineHr = if (type.yes("engineHr_based_frequency")) number(q["nextEngineHrDue"]) ?: return "E" else null
    val items = section["serviceReminders"].asJsonArray
    val item = items.map { it.asJsonObject }.firstOrNull { it["serviceId"].asString == q["serviceId"] } ?: JsonObject().also {
        it.addProperty("id", (store["servMaint"].asJsonObject.entrySet().flatMap { s -> s.value.asJsonObject.list("serviceReminders") }
            .maxOfOrNull { r -> r["id"].asLong } ?: 0L) + 1)
        it.addProperty("serviceId", q["serviceId"])
        items.add(it)
    }
    item.addProperty("dueDate", dueDate)
    item.addProperty("dueOdometer", dueOdometer)
    item.addProperty("dueEngineHr", dueEngineHr)
    for ((key, param) in listOf("timeInterval" to "timeInterval", "distanceInterval" to "distanceInterval", "engineHrInterval" to "engineHrInterval",
            "thresholdDays" to "thresholdDays", "thresholdOdometer" to "thresholdOdometer", "thresholdEngineHrs" to "thresholdEngineHrs"))
        item.addProperty(key, number(q[param]) ?: 0.0)
    for (key in listOf("timeUnit", "manuallySetNextReminder", "sms", "email")) item.addProperty(key, q[key].orEmpty())
    return "S"
}

private fun whole(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

/**
 * A reminder as the list shows it: its dues, each one overdue once passed (the date by today, the
 * odometer and engine hours by the vehicle's), "R" when any is overdue, "A" when any is within its
 * "remind before" threshold.
 */
private fun StubServer.serviceReminder(vehicle: JsonObject, section: JsonObject, item: JsonObject): Map<String, Any?> {
    val type = serviceType(item["serviceId"].asString) ?: JsonObject()
    val odometer = vehicle["odometer"]?.asDouble ?: 0.0
    val engineHr = section.num("engineHr") ?: 0.0
    val today = day(0)
    val dueDate = item["dueDate"]?.takeUnless { it.isJsonNull }?.asLong
    val dueOdometer = item.num("dueOdometer")
    val dueEngineHr = item.num("dueEngineHr")
    val daysLeft = dueDate?.let { ((it - today) / StubServer.DAY).toInt() }
    val dateOverdue = daysLeft != null && daysLeft < 0
    val mileageOverdue = dueOdometer != null && odometer >= dueOdometer
    val engineOverdue = dueEngineHr != null && engineHr >= dueEngineHr
    val soon = (daysLeft != null && daysLeft <= item.num("thresholdDays")!!) ||
        (dueOdometer != null && dueOdometer - odometer <= item.num("thresholdOdometer")!!) ||
        (dueEngineHr != null && dueEngineHr - engineHr <= item.num("thresholdEngineHrs")!!)
    val unit = mapOf("Y" to "years", "M" to "months")[item["timeUnit"].asString] ?: "days"
    val every = listOfNotNull(
        if (type.yes("time_based_frequency")) "${whole(item.num("timeInterval")!!)} $unit" else null,
        if (type.yes("mileage_based_frequency")) "${whole(item.num("distanceInterval")!!)} km" else null,
        if (type.yes("engineHr_based_frequency")) "${whole(item.num("engineHrInterval")!!)} hrs" else null)
    val last = section.list("services").filter { item["serviceId"].asString in it["serviceIds"].asString.split(",") }.maxByOrNull { it["date"].asLong }
    return mapOf("id" to item["id"].asLong, "periodicServiceId" to item["serviceId"].asString, "periodicServiceDesc" to type["periodicServiceDesc"]?.asString.orEmpty(),
        "vehicleId" to vehicle["vehicleID"].asLong,
        "timeBasedFrequency" to if (dueDate != null) "Y" else "N", "distanceBasedFrequency" to if (dueOdometer != null) "Y" else "N",
        "engineHrBasedFrequency" to if (dueEngineHr != null) "Y" else "N",
        "timeInterval" to whole(item.num("timeInterval")!!), "timeUnit" to item["timeUnit"].asString,
        "distanceInterval" to whole(item.num("distanceInterval")!!), "engineHrInterval" to whole(item.num("engineHrInterval")!!),
        "service_interval_text" to "Every " + every.joinToString(" / "),
        "serviceDueDate" to dueDate?.let { ISO.format(Date(it)) }, "serviceDueDateStr" to dueDate?.let { HYPHEN.format(Date(it)) },
        "serviceDueMileage" to dueOdometer?.toString(), "serviceDueMileageDouble" to dueOdometer,
        "serviceDueEngineHr" to dueEngineHr?.toString(), "serviceDueEngineHrDouble" to dueEngineHr,
        "date_overdue" to if (dateOverdue) "Y" else "N", "mileage_overdue" to if (mileageOverdue) "Y" else "N",
        "engineHrOverdue" to if (engineOverdue) "Y" else "N",
        "next_service_time_text" to dueDate?.let { (if (dateOverdue) "overdue since " else "on ") + HYPHEN.format(Date(it)) },
        "next_service_distance_text" to dueOdometer?.let { if (mileageOverdue) "overdue by ${whole(odometer - it)} km" else "at ${whole(it)} km" },
        "next_service_engineHr_text" to dueEngineHr?.let { if (engineOverdue) "overdue by ${whole(engineHr - it)} hrs" else "at ${whole(it)} hrs" },
        "last_service_date_text" to last?.let { "last done " + HYPHEN.format(Date(it["date"].asLong)) },
        "dueStatus" to if (dateOverdue || mileageOverdue || engineOverdue) "R" else if (soon) "A" else "",
        "reminderDays" to item.num("thresholdDays")!!.toInt(), "reminderDistanceDouble" to item.num("thresholdOdometer"),
        "engineHr_threshold" to item.num("thresholdEngineHrs")!!.toLong(), "manuallySetNextReminder" to item["manuallySetNextReminder"].asString,
        "email" to item["email"].asString, "sms" to item["sms"].asString,
        "currentOdometer" to odometer.toLong(), "currentEngineHr" to engineHr)
}

/** Every renewal type with the vehicle's reminder for it, if one is set: overdue ("R") once past, due soon ("A") within its days. */
private fun StubServer.renewals(user: JsonObject, q: Map<String, String>): List<Map<String, Any?>> {
    val section = section(user, q)
    return store["renewalTypes"].asJsonArray.map { it.asJsonObject }.map { type ->
        val id = type["periodic_service_id"].asString
        val item = section.list("renewals").firstOrNull { it["serviceId"].asString == id }
        val map = mutableMapOf<String, Any?>("periodic_service_id" to id, "periodic_service_desc" to type["periodic_service_desc"].asString)
        if (item != null) {
            val to = item["validTo"].asLong
            val daysLeft = ((to - day(0)) / StubServer.DAY).toInt()
            map += mapOf("vehicle_id" to vehicle(user, q)["vehicleID"].asLong,
                "service_due_date" to ISO.format(Date(to)), "service_due_date_str" to HYPHEN.format(Date(to)),
                "start_renewal_date" to ISO.format(Date(item["validFrom"].asLong)), "start_renewal_date_str" to HYPHEN.format(Date(item["validFrom"].asLong)),
                "renewa_cost" to item.num("cost"), "time_threshold" to item["remindDays"].asLong,
                "email" to item["email"].asString, "sms" to item["sms"].asString,
                "due_status" to if (daysLeft < 0) "R" else if (daysLeft <= item["remindDays"].asInt) "A" else "",
                "service_due_date_text" to "valid to " + HYPHEN.format(Date(to)),
                "next_service_time_text" to if (daysLeft < 0) "expired ${-daysLeft} days ago" else "$daysLeft days left")
        }
        map
    }
}

/** Sets the vehicle's reminder for a renewal type: valid from and to (from not after to), cost, days before, e-mail and SMS. */
private fun StubServer.setRenewal(section: JsonObject, q: Map<String, String>): String {
    if (store["renewalTypes"].asJsonArray.none { it.asJsonObject["periodic_service_id"].asString == q["serviceId"] }) return "E"
    val to = try { SLASH.parse(q["validTo"]).time } catch (e: Exception) { return "E" }
    val from = try { SLASH.parse(q["renewedValidTo"]).time } catch (e: Exception) { return "E" }
    val days = q["remindDays"]?.trim()?.toIntOrNull() ?: return "E"
    val cost = number(q["cost"]) ?: return "E"
    if (from > to) return "E"
    val items = section["renewals"].asJsonArray
    val item = items.map { it.asJsonObject }.firstOrNull { it["serviceId"].asString == q["serviceId"] }
        ?: JsonObject().also { it.addProperty("serviceId", q["serviceId"]); items.add(it) }
    item.addProperty("validFrom", from)
    item.addProperty("validTo", to)
    item.addProperty("remindDays", days)
    item.addProperty("cost", cost)
    item.addProperty("sms", q["sms"].orEmpty())
    item.addProperty("email", q["email"].orEmpty())
    return "S"
}

/** The vehicle's engine hours, kept with its service records. */
fun StubServer.engineHours(vehicle: JsonObject): Long? =
    store["servMaint"]?.asJsonObject?.get(vehicle["vehicleID"].asString)?.asJsonObject?.get("engineHr")?.asLong
