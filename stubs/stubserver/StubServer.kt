/*
 * Stand-in for the app's own server (data/remote/api, /api/v1/...), for the telemetry server (the
 * flareAnalytics Api interfaces: /api/login, /api/me, /api/trips/start|finish) and for the DynamoDB
 * write call DynamoClient makes (POST / with X-Amz-Target PutItem or BatchWriteItem), none of which
 * can be had here. For tests and the start command: StubServer.start() serves all three in-process
 * on a free loopback port; point dash.api.url, dash.telemetry.url and dash.dynamo.url at the URL it
 * returns. In memory, seeded from stubs/stubserver/seed.json (class path /stubserver/seed.json).
 *
 * Only the endpoints the code calls, with the JSON shapes of data/remote/response and
 * flareAnalytics/response. Times on the wire are epoch milliseconds; record dates are "yyyy-MM-dd"
 * in the worker agency's time zone. Errors use the envelope BaseViewModel.handleError reads:
 * {meta:{code,detail}, data:null, errors:[{code,detail}]}. The app's API answers 401 only for
 * login and tokens, because the app logs out on any 401.
 */
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

object StubServer {
    /** An answer that is not 2xx: [code] goes into errors[0].code, [detail] into errors[0].detail. */
    class Fail(val status: Int, val code: String, val detail: String) : RuntimeException(detail)

    private class Worker(val json: JsonObject, val agency: JsonObject?, val company: JsonObject?) {
        val id = json.get("id").asInt
        val email = json.str("email") ?: ""
        val password = json.str("password") ?: ""
        val partTime get() = json.str("assignment_type") == "parttime"
        val zone: ZoneId = agency?.str("time_zone")?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneOffset.UTC
        val distanceSource = json.obj("worker_policy")?.str("distance_source")
            ?: agency?.obj("worker_agency_policy")?.str("distance_source") ?: "gps"
        val editingEnabled get() = agency?.obj("worker_agency_policy")?.str("worker_editing_timesheet") != "disabled"
    }

    /** A request to set the start or the finish ([side]) of a record to [at]; decided by an approver. */
    private class Approval(val id: Int, val side: String, var reasonId: Int?, var detail: String?, var at: Long) {
        var status = "Pending"
    }
    private class Odometer(val id: Int, val type: String, var distance: Int, var actionedAt: Long)

    private class Rec(val id: Int, val workerId: Int, val date: String) {
        var startedAt: Long? = null
        var finishedAt: Long? = null
        var skipped = false
        /** Opened by a stamp (or a start request for today): while unfinished it makes the worker WORKING. */
        var live = false
        var approverId: Int? = null
        var leaveId: Int? = null
        var leaveTypeId: Int? = null
        val approvals = mutableListOf<Approval>()
        val odometers = mutableListOf<Odometer>()
        val values = mutableMapOf<Int, Pair<Boolean?, String?>>()
        fun pending(side: String) = approvals.firstOrNull { it.side == side && it.status == "Pending" }
        fun hasStart() = startedAt != null || pending("start") != null
        fun hasFinish() = finishedAt != null || skipped || pending("finish") != null
        fun hasTimesheet() = startedAt != null || finishedAt != null || skipped || approvals.isNotEmpty() || odometers.isNotEmpty()
        fun isEmpty() = !hasTimesheet() && leaveTypeId == null
    }

    private val gson = GsonBuilder().serializeNulls().create()
    private val lock = Any()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var baseUrl = ""

    private var seed = JsonObject()
    private var workers = listOf<Worker>()
    private val tokens = mutableMapOf<String, Int>()
    private val records = mutableListOf<Rec>()
    private val pings = mutableListOf<JsonObject>()
    private val regionEvents = mutableListOf<JsonObject>()
    private val devices = mutableListOf<JsonObject>()
    private val deviceSettingChecks = mutableListOf<JsonObject>()
    private val telemetryLogins = mutableListOf<JsonObject>()
    private val drivers = mutableListOf<JsonObject>()
    private val trips = mutableListOf<JsonObject>()
    private val dynamoItems = mutableListOf<JsonObject>()
    private val seq = mutableMapOf<String, Int>()

    // ---- life cycle -------------------------------------------------------------------------

    /** Starts (once) on a free loopback port with fresh seeded state; returns the base URL. */
    @Synchronized
    fun start(): String {
        if (server != null) return baseUrl
        reset()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { handle(it) }
        pool = Executors.newCachedThreadPool { r -> Thread(r, "stubserver").apply { isDaemon = true } }
        s.executor = pool
        s.start()
        val a = s.address.address
        baseUrl = "http://${if (a is Inet6Address) "[${a.hostAddress}]" else a.hostAddress}:${s.address.port}"
        server = s
        return baseUrl
    }

    /** Stops serving; the state stays readable until the next start() or reset(). */
    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    fun url(): String = baseUrl

    /** Reloads the seed and forgets everything the calls did. */
    fun reset() = synchronized(lock) {
        seed = JsonParser.parseString(loadSeed()).asJsonObject
        val agencies = seed.arr("worker_agencies").map { it.asJsonObject }
        val companies = seed.arr("companies").map { it.asJsonObject }
        workers = seed.arr("workers").map { e ->
            val w = e.asJsonObject
            Worker(w, agencies.firstOrNull { it.get("id").asInt == w.int("worker_agency_id") },
                companies.firstOrNull { it.get("id").asInt == w.int("company_id") })
        }
        listOf(tokens, seq).forEach { it.clear() }
        listOf(records, pings, regionEvents, devices, deviceSettingChecks, telemetryLogins, drivers, trips, dynamoItems)
            .forEach { it.clear() }
    }

    private fun loadSeed(): String =
        StubServer::class.java.getResourceAsStream("/stubserver/seed.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: File("stubs/stubserver/seed.json").readText()

    /** The start command's way in: serve until killed. */
    @JvmStatic
    fun main(args: Array<String>) {
        println("stub server at ${start()}")
        CountDownLatch(1).await()
    }

    // ---- read-back for tests ----------------------------------------------------------------

    private fun <T> read(f: () -> T): T = synchronized(lock) { f() }
    private fun copies(l: List<JsonObject>) = read { l.map { it.deepCopy() } }

    fun workerId(email: String): Int? = read { workers.firstOrNull { it.email == email }?.id }
    /** Tokens issued by login and not logged out, with the worker id each stands for. */
    fun tokens(): Map<String, Int> = read { tokens.toMap() }
    /** Bodies of POST /api/v1/ping, each with worker_id and received_at added. */
    fun pings() = copies(pings)
    /** Each region event as posted, with worker_id and the matched region_id added. */
    fun regionEvents() = copies(regionEvents)
    /** {id, worker_id, device_uuid, fcm_token}, one per worker and device. */
    fun devices() = copies(devices)
    /** Bodies of POST /api/v1/me/device_setting/check with worker_id and isCorrectDeviceSetting. */
    fun deviceSettingChecks() = copies(deviceSettingChecks)
    /** {application_code, application_user_id, driver_id, at} per telemetry POST /api/login. */
    fun telemetryLogins() = copies(telemetryLogins)
    /** Telemetry trips {id, driver_id, started_at, finished_at, distance, score, label}. */
    fun trips() = copies(trips)
    /** {TableName, Item} per item written through PutItem or BatchWriteItem, Item in DynamoDB JSON. */
    fun dynamoItems() = copies(dynamoItems)
    /** Item attributes flattened to their S / N / BOOL text, e.g. it["driver_id"] == "12". */
    fun dynamoAttributes(table: String? = null): List<Map<String, String>> = read {
        dynamoItems.filter { table == null || it.str("TableName") == table }.map { i ->
            i.getAsJsonObject("Item").entrySet().associate { (k, v) ->
                val o = v.asJsonObject
                k to (o.str("S") ?: o.str("N") ?: o.opt("BOOL")?.asBoolean?.toString() ?: o.toString())
            }
        }
    }
    /** Records as GET /api/v1/records/{id} answers them (RecordResponse JSON), oldest first. */
    fun records(workerId: Int? = null): List<JsonObject> =
        read { records.filter { workerId == null || it.workerId == workerId }.map { tree(recordJson(it, true)) } }
    /** Approvals as GET /api/v1/approvals answers them, over all workers. */
    fun approvals(): List<JsonObject> = read { records.flatMap { r -> r.approvals.map { tree(approvalJson(r, it)) } } }
    /** What GET /api/v1/me/status (no location) would answer for this worker: "working", ... */
    fun status(workerId: Int): String = read { statusOf(worker(workerId), null, null) }

    /** Plays the approver's part: decides a pending approval; approval writes its time to the record. */
    fun decideApproval(approvalId: Int, approve: Boolean, approverId: Int? = null) = read {
        val r = records.firstOrNull { r -> r.approvals.any { it.id == approvalId } } ?: error("no approval $approvalId")
        val a = r.approvals.first { it.id == approvalId }
        check(a.status == "Pending") { "approval $approvalId is ${a.status}" }
        a.status = if (approve) "Approved" else "Rejected"
        if (approve) {
            if (a.side == "start") r.startedAt = a.at else r.finishedAt = a.at
            r.approverId = approverId ?: seed.arr("approvers").first().asJsonObject.get("id").asInt
        }
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private class Call(val ex: HttpExchange, val body: JsonObject, val query: Map<String, String>) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        fun header(name: String): String? = ex.requestHeaders.get(name)?.firstOrNull()
    }

    private class Reply(val status: Int, val body: String, val type: String = "application/json; charset=utf-8")

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).let { it as? JsonObject ?: JsonObject() }
            val call = Call(ex, body, query)
            synchronized(lock) { route(call) }
        } catch (e: Exception) {
            if (e !is Fail) System.err.println("stubserver: ${ex.requestMethod} ${ex.requestURI}: $e")
            val f = e as? Fail ?: Fail(400, "bad_request", "Malformed request: $e")
            val path = ex.requestURI.path
            when {
                path == "/" -> Reply(f.status, gson.toJson(mapOf("__type" to "com.amazonaws.dynamodb.v20120810#${f.code}",
                    "message" to f.detail)), "application/x-amz-json-1.0")
                // The telemetry envelope (FlareAnalyticsErrorResponse) has an Int code, the app's a String one.
                path.startsWith("/api/") && !path.startsWith("/api/v1/") -> envelope(f.status, f.detail, null, f.status)
                else -> envelope(f.status, f.detail, null, f.code)
            }
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", reply.type)
        if (reply.type.startsWith("application/x-amz-json")) {
            ex.responseHeaders.add("x-amz-crc32", CRC32().apply { update(bytes) }.value.toString())
            ex.responseHeaders.add("x-amzn-RequestId", UUID.randomUUID().toString())
        }
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(c: Call): Reply = when {
        c.path.startsWith("/api/v1/") -> app(c)
        c.path == "/" && c.method == "POST" -> dynamo(c)
        c.path.startsWith("/api/") -> telemetry(c)
        else -> fail(404, "not_found", "No such endpoint: ${c.method} ${c.path}")
    }

    /** BaseResponse: {meta, data, errors}; errors holds one {code, detail} unless [errorCode] is null. */
    private fun envelope(status: Int, detail: String, data: Any?, errorCode: Any?) = Reply(status, gson.toJson(mapOf(
        "meta" to mapOf("code" to status, "detail" to detail), "data" to data,
        "errors" to listOfNotNull(errorCode?.let { mapOf("code" to it, "detail" to detail) }))))
    private fun ok(data: Any?) = envelope(200, "OK", data, null)
    /** NoneDataResponse: {meta, errors}. */
    private fun noData() =
        Reply(200, gson.toJson(mapOf("meta" to mapOf("code" to 200, "detail" to "OK"), "errors" to emptyList<Any>())))
    private fun tree(m: Map<String, Any?>) = gson.toJsonTree(m).asJsonObject

    // ---- app API ----------------------------------------------------------------------------

    private fun app(c: Call): Reply {
        if (c.method == "POST" && c.path == "/api/v1/login") return login(c)
        val token = c.ex.requestHeaders.get("Authorization").orEmpty().map { it.removePrefix("Bearer ").trim() }
            .firstOrNull { tokens.containsKey(it) }
            ?: fail(401, "unauthorized", "Missing or invalid access token")
        val w = worker(tokens.getValue(token))
        val b = c.body
        val rec = Regex("/api/v1/records/(\\d+)(/.*)?").matchEntire(c.path)
        return when ("${c.method} ${if (rec != null) "/api/v1/records/{id}" + rec.groupValues[2] else c.path}") {
            "POST /api/v1/logout" -> {
                val correct = b.str("password") == w.password
                if (correct) tokens.remove(token)
                ok(mapOf("is_correct" to correct))
            }
            "GET /api/v1/me" -> ok(workerJson(w))
            "GET /api/v1/me/status" ->
                ok(statusJson(w, c.query["latitude"]?.toDoubleOrNull(), c.query["longitude"]?.toDoubleOrNull(), null))
            "POST /api/v1/me/work_start" -> workStart(w, b, null)
            "POST /api/v1/me/work_start/approve" -> workStart(w, b, approver(b.str("approval_passcode")))
            "POST /api/v1/me/work_finish" -> workFinish(w, b, null)
            "POST /api/v1/me/work_finish/approve" -> workFinish(w, b, approver(b.str("approval_passcode")))
            "POST /api/v1/me/work_skip" -> {
                val open = openRecord(w) ?: fail(409, "not_working", "There is no started work to skip")
                if (!w.partTime) fail(403, "skip_not_allowed", "Only part-time workers can skip the check-out stamp")
                open.skipped = true
                ok(statusJson(w, null, null, open))
            }
            "POST /api/v1/me/device_setting/check" -> {
                val correct = b.bool("is_deviceIdle_mode") != true && b.bool("is_power_save_mode") != true &&
                    b.bool("is_ignoring_battery_optimizations") == true && b.bool("is_location_permission") == true &&
                    b.bool("is_background_location_permission") != false && b.bool("is_device_location_enabled") == true
                deviceSettingChecks += b.deepCopy().apply {
                    addProperty("worker_id", w.id); addProperty("isCorrectDeviceSetting", correct)
                }
                ok(mapOf("isCorrectDeviceSetting" to correct))
            }
            "POST /api/v1/me/region_events" -> {
                val out = b.arr("region_events").map { e ->
                    val ev = e.asJsonObject.deepCopy()
                    val lat = ev.dbl("latitude") ?: 0.0
                    val lng = ev.dbl("longitude") ?: 0.0
                    val region = regions().minByOrNull { km(lat, lng, it.dbl("latitude")!!, it.dbl("longitude")!!) }
                    ev.addProperty("worker_id", w.id)
                    ev.addProperty("region_id", region?.int("id") ?: 0)
                    regionEvents += ev
                    mapOf("worker_id" to w.id, "region_id" to (region?.int("id") ?: 0), "type" to (ev.str("type") ?: ""))
                }
                ok(mapOf("region_event" to out))
            }
            "POST /api/v1/ping" -> {
                pings += b.deepCopy().apply { addProperty("worker_id", w.id); addProperty("received_at", System.currentTimeMillis()) }
                ok(mapOf("success" to true))
            }
            "POST /api/v1/me/devices" -> {
                val uuid = b.str("device_uuid")?.takeIf { it.isNotBlank() } ?: fail(422, "invalid_device", "device_uuid is required")
                val fcm = b.str("fcm_token")?.takeIf { it.isNotBlank() } ?: fail(422, "invalid_device", "fcm_token is required")
                val d = devices.firstOrNull { it.int("worker_id") == w.id && it.str("device_uuid") == uuid }
                    ?: tree(mapOf("id" to next("device"), "worker_id" to w.id, "device_uuid" to uuid)).also { devices += it }
                d.addProperty("fcm_token", fcm)
                ok(mapOf("id" to d.int("id")))
            }
            "GET /api/v1/approvers/regions" -> ok(mapOf("regions" to regions().map {
                mapOf("longitude" to it.dbl("longitude"), "latitude" to it.dbl("latitude"), "radius" to it.dbl("radius"),
                    "type" to it.str("type"))
            }))
            "POST /api/v1/approvers/approve" -> {
                val a = approverOrNull(b.str("approval_passcode"))
                ok(mapOf("approved" to (a != null), "approver" to a?.let { approverJson(it) }))
            }
            "GET /api/v1/approvals" -> ok(mapOf("approvals" to mine(w).flatMap { r -> r.approvals.map { r to it } }
                .sortedByDescending { it.second.id }.map { approvalJson(it.first, it.second) }))
            "GET /api/v1/approval_reasons" -> ok(mapOf("approval_reasons" to seed.arr("approval_reasons")))
            "POST /api/v1/records/approvals/start" -> requestStart(w, b)
            "POST /api/v1/records/approvals/finish" -> requestFinish(w, b)
            "GET /api/v1/leave_types" -> ok(mapOf("leave_types" to seed.arr("leave_types")))
            "POST /api/v1/records/leaves" -> {
                val date = dateParam(b.str("date"), "date")
                val type = leaveType(b.int("leave_type_id"))
                if (mine(w).any { it.date == date && it.leaveTypeId != null })
                    fail(409, "already_has_leave", "There is already a leave on $date")
                val r = mine(w).firstOrNull { it.date == date && it.isEmpty() } ?: newRecord(w, date)
                r.leaveId = next("leave"); r.leaveTypeId = type.int("id")
                ok(recordJson(r, true))
            }
            "GET /api/v1/records", "GET /api/v1/records/minor" -> {
                val from = dateParam(c.query["date_from"], "date_from")
                val to = dateParam(c.query["date_to"], "date_to")
                ok(mapOf("records" to listed(w).filter { it.date in from..to }.sortedWith(compareBy({ it.date }, { it.id }))
                    .map { recordJson(it, !c.path.endsWith("/minor")) }))
            }
            "GET /api/v1/records/incomplete/minor" -> {
                val open = openRecord(w)
                ok(mapOf("records" to listed(w).filter { it !== open && it.hasTimesheet() && (!it.hasStart() || !it.hasFinish()) }
                    .sortedWith(compareBy({ it.date }, { it.id })).map { recordJson(it, false) }))
            }
            "GET /api/v1/records/summary" ->
                ok(summary(w, dateParam(c.query["date_from"], "date_from"), dateParam(c.query["date_to"], "date_to")))
            "POST /api/v1/records/timesheets" -> {
                val date = dateParam(b.str("date"), "date")
                val approver = approver(b.str("approval_passcode"))
                val r = mine(w).firstOrNull { it.date == date && it.isEmpty() } ?: newRecord(w, date)
                editTimes(w, r, b.long("started_at"), b.long("finished_at"), approver)
                ok(recordJson(r, true))
            }
            "POST /api/v1/records/odometers" -> ok(recordJson(odometer(own(w, b.int("record_id")), b), true))
            else -> if (rec != null) recordCall(c, w, own(w, rec.groupValues[1].toInt()), rec.groupValues[2])
            else fail(404, "not_found", "No such endpoint: ${c.method} ${c.path}")
        }
    }

    private fun recordCall(c: Call, w: Worker, r: Rec, sub: String): Reply {
        val b = c.body
        return when ("${c.method} $sub") {
            "GET " -> ok(recordJson(r, true))
            "PUT /timesheets/edit" -> {
                editTimes(w, r, b.long("started_at"), b.long("finished_at"), approver(b.str("approval_passcode")))
                ok(recordJson(r, true))
            }
            "DELETE /timesheets" -> {
                if (!r.hasTimesheet()) fail(404, "no_timesheet", "Record ${r.id} has no timesheet")
                r.startedAt = null; r.finishedAt = null; r.skipped = false; r.live = false; r.approverId = null
                r.approvals.clear(); r.odometers.clear(); r.values.clear()
                if (r.isEmpty()) records.remove(r)
                noData()
            }
            "PUT /leaves" -> {
                val type = leaveType(b.int("leave_type_id"))
                if (r.leaveId == null) r.leaveId = next("leave")
                r.leaveTypeId = type.int("id")
                ok(recordJson(r, true))
            }
            "DELETE /leaves" -> {
                if (r.leaveTypeId == null) fail(404, "no_leave", "Record ${r.id} has no leave")
                r.leaveId = null; r.leaveTypeId = null
                if (r.isEmpty()) records.remove(r)
                noData()
            }
            "PUT /odometers" -> ok(recordJson(odometer(r, b), true))
            "PUT /custom_field/properties" -> { customFields(r, b); ok(recordJson(r, true)) }
            "PUT /approvals/start", "PUT /approvals/finish" -> {
                val side = sub.substringAfterLast('/')
                val at = b.long("${side}ed_at") ?: fail(422, "invalid_time", "${side}_at is required")
                val reason = reason(b.int("${side}_approval_reason_id"))
                checkOrder(r, side, at)
                val a = r.pending(side) ?: Approval(next("approval"), side, null, null, at).also { r.approvals += it }
                a.reasonId = reason; a.detail = b.str("${side}_approval_reason_detail"); a.at = at
                ok(recordJson(r, true))
            }
            "POST /approvals/cancel_start", "POST /approvals/cancel_finish" -> {
                val side = sub.substringAfterLast('_')
                val a = r.pending(side) ?: fail(409, "no_pending_approval", "Record ${r.id} has no pending $side approval")
                r.approvals.remove(a)
                ok(recordJson(r, true))
            }
            else -> fail(404, "not_found", "No such endpoint: ${c.method} ${c.path}")
        }
    }

    private fun login(c: Call): Reply {
        val email = c.body.str("email")?.trim() ?: ""
        val password = c.body.str("password") ?: ""
        if (email.isEmpty() || password.isEmpty()) fail(422, "invalid_params", "Email and password are required")
        val w = workers.firstOrNull { it.email.equals(email, ignoreCase = true) && it.password == password }
            ?: fail(401, "invalid_credentials", "The email or password is incorrect")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = w.id
        return ok(mapOf("worker_id" to w.id, "access_token" to token))
    }

    // ---- stamps, approvals, timesheets --------------------------------------------------------

    private fun workStart(w: Worker, b: JsonObject, approver: JsonObject?): Reply {
        if (openRecord(w) != null) fail(409, "already_working", "Work has already started")
        val at = b.long("stamp_time")?.takeIf { it > 0 } ?: fail(422, "invalid_time", "stamp_time is required")
        if (approver == null) requireInside(b)
        val r = newRecord(w, dateKey(w, at)).apply { startedAt = at; live = true; approverId = approver?.int("id") }
        b.int("odometer_distance")?.let { setOdometer(r, "work_start", it, at) }
        return ok(statusJson(w, null, null, r))
    }

    private fun workFinish(w: Worker, b: JsonObject, approver: JsonObject?): Reply {
        val r = openRecord(w) ?: fail(409, "not_working", "Work has not started")
        val at = b.long("stamp_time")?.takeIf { it > 0 } ?: fail(422, "invalid_time", "stamp_time is required")
        if (approver == null) requireInside(b)
        checkOrder(r, "finish", at)
        b.int("odometer_distance")?.let { setOdometer(r, "work_finish", it, at) }
        r.finishedAt = at
        if (approver != null) r.approverId = approver.int("id")
        return ok(statusJson(w, null, null, r))
    }

    private fun requireInside(b: JsonObject) {
        val lat = b.dbl("latitude")
        val lng = b.dbl("longitude")
        if (lat != null && lng != null && !inside(lat, lng))
            fail(403, "approval_required", "Outside every work region: use an approver passcode or request approval")
    }

    private fun requestStart(w: Worker, b: JsonObject): Reply {
        val reason = reason(b.int("start_approval_reason_id"))
        val at = b.long("started_at") ?: fail(422, "invalid_time", "started_at is required")
        val date = b.str("date")?.let { dateParam(it, "date") } ?: dateKey(w, at)
        val r = mine(w).lastOrNull { it.date == date && !it.hasStart() && it.leaveTypeId == null }
            ?: newRecord(w, date).apply { live = openRecord(w) == null && date == today(w) }
        checkOrder(r, "start", at)
        r.approvals += Approval(next("approval"), "start", reason, b.str("start_approval_reason_detail"), at)
        return ok(recordJson(r, true))
    }

    private fun requestFinish(w: Worker, b: JsonObject): Reply {
        val reason = reason(b.int("finish_approval_reason_id"))
        val at = b.long("finished_at") ?: fail(422, "invalid_time", "finished_at is required")
        val date = b.str("date")?.let { dateParam(it, "date") } ?: dateKey(w, at)
        val open = openRecord(w)?.takeIf { o -> (o.startedAt ?: o.pending("start")?.at ?: 0) <= at }
        val r = open ?: mine(w).lastOrNull { it.date == date && it.hasTimesheet() && !it.hasFinish() } ?: newRecord(w, date)
        checkOrder(r, "finish", at)
        r.approvals += Approval(next("approval"), "finish", reason, b.str("finish_approval_reason_detail"), at)
        return ok(recordJson(r, true))
    }

    /**
     * Timesheet edit with an approver passcode; a DISABLED editing policy may only fill missing times.
     * A time left out stays as it is: the app sends only the side it edits.
     */
    private fun editTimes(w: Worker, r: Rec, start: Long?, finish: Long?, approver: JsonObject) {
        if (start == null && finish == null) fail(422, "invalid_time", "started_at or finished_at is required")
        val s = start ?: r.startedAt
        val f = finish ?: r.finishedAt
        if (s != null && f != null && f < s) fail(422, "invalid_time", "The finish time is before the start time")
        if (!w.editingEnabled && (r.startedAt != null && start != null && start != r.startedAt ||
                r.finishedAt != null && finish != null && finish != r.finishedAt))
            fail(403, "editing_disabled", "Editing stamped times is not allowed for this worker")
        if (start != null) r.startedAt = start
        if (finish != null) r.finishedAt = finish
        r.approverId = approver.int("id")
    }

    private fun checkOrder(r: Rec, side: String, at: Long) {
        val start = if (side == "finish") r.startedAt ?: r.pending("start")?.at else at
        val finish = if (side == "start") r.finishedAt ?: r.pending("finish")?.at else at
        if (start != null && finish != null && finish < start) fail(422, "invalid_time", "The finish time is before the start time")
    }

    private fun odometer(r: Rec, b: JsonObject): Rec {
        val type = b.str("type")?.takeIf { it == "work_start" || it == "work_finish" }
            ?: fail(422, "invalid_odometer", "type must be work_start or work_finish")
        val distance = b.int("distance")?.takeIf { it >= 0 } ?: fail(422, "invalid_odometer", "distance must be 0 or more")
        setOdometer(r, type, distance, b.long("actioned_at") ?: System.currentTimeMillis())
        return r
    }

    private fun setOdometer(r: Rec, type: String, distance: Int, at: Long) {
        val other = r.odometers.firstOrNull { it.type != type }?.distance
        if (other != null && (if (type == "work_finish") distance < other else distance > other))
            fail(422, "meter_input_validation", "The check-out reading must not be below the check-in reading")
        val o = r.odometers.firstOrNull { it.type == type }
            ?: Odometer(next("odometer"), type, distance, at).also { r.odometers += it }
        o.distance = distance; o.actionedAt = at
    }

    private fun customFields(r: Rec, b: JsonObject) {
        val components = seed.arr("custom_field_groups")
            .flatMap { g -> g.asJsonObject.obj("custom_field")!!.arr("component_wrappers").map { it.asJsonObject } }
        val propIds = components.flatMap { c -> properties(c).map { it.int("id") } }.toSet()
        val sent = b.arr("properties").map { it.asJsonObject }
        sent.forEach { if (it.int("id") !in propIds) fail(422, "unknown_property", "Unknown custom field property ${it.int("id")}") }
        val after = r.values.toMutableMap()
        sent.forEach { after[it.int("id")!!] = Pair(it.bool("checkbox_value"), it.str("text_value")) }
        components.filter { it.obj("checkbox_component")?.bool("is_multiple") == false }.forEach { c ->
            if (properties(c).count { after[it.int("id")]?.first == true } > 1)
                fail(422, "single_choice", "Only one choice is allowed for \"${c.str("title")}\"")
        }
        r.values.clear(); r.values.putAll(after)
    }

    private fun properties(component: JsonObject): List<JsonObject> =
        (component.obj("checkbox_component")?.arr("properties")?.map { it.asJsonObject } ?: emptyList()) +
            listOfNotNull(component.obj("text_component")?.obj("property"))

    // ---- state queries ----------------------------------------------------------------------

    private fun worker(id: Int) = workers.first { it.id == id }
    private fun mine(w: Worker) = records.filter { it.workerId == w.id }
    private fun listed(w: Worker) = mine(w).filter { !it.isEmpty() }
    private fun own(w: Worker, id: Int?) =
        records.firstOrNull { it.id == id && it.workerId == w.id } ?: fail(404, "record_not_found", "Record $id not found")
    private fun openRecord(w: Worker) = mine(w).lastOrNull { it.live && it.hasStart() && !it.hasFinish() }
    private fun newRecord(w: Worker, date: String) = Rec(next("record"), w.id, date).also { records += it }
    private fun next(kind: String): Int = ((seq[kind] ?: 0) + 1).also { seq[kind] = it }
    private fun today(w: Worker) = LocalDate.now(w.zone).toString()
    private fun dateKey(w: Worker, ms: Long) = Instant.ofEpochMilli(ms).atZone(w.zone).toLocalDate().toString()
    private fun dateParam(s: String?, name: String): String =
        s?.let { runCatching { LocalDate.parse(it).toString() }.getOrNull() }
            ?: fail(422, "invalid_date", "$name must be a yyyy-MM-dd date")
    private fun regions() = seed.arr("regions").map { it.asJsonObject }
    private fun inside(lat: Double, lng: Double) = regions().isEmpty() ||
        regions().any { km(lat, lng, it.dbl("latitude")!!, it.dbl("longitude")!!) * 1000 < it.dbl("radius")!! }
    private fun approvers() = seed.arr("approvers").map { it.asJsonObject }
    private fun approverOrNull(code: String?) = approvers().firstOrNull { !code.isNullOrEmpty() && it.str("passcode") == code }
    private fun approver(code: String?) = approverOrNull(code) ?: fail(422, "invalid_passcode", "The approver passcode is not correct")
    private fun reason(id: Int?) = seed.arr("approval_reasons").map { it.asJsonObject }.firstOrNull { it.int("id") == id }?.int("id")
        ?: fail(422, "invalid_reason", "Unknown approval reason $id")
    private fun leaveType(id: Int?) = seed.arr("leave_types").map { it.asJsonObject }.firstOrNull { it.int("id") == id }
        ?: fail(422, "invalid_leave_type", "Unknown leave type $id")

    private fun statusOf(w: Worker, lat: Double?, lng: Double?): String {
        val open = openRecord(w)
        val needsApproval = open?.approvals?.any { it.status == "Pending" } == true || lat != null && lng != null && !inside(lat, lng)
        return (if (open != null) "working" else "before_work") + if (needsApproval) "_approval_required" else ""
    }

    private fun statusJson(w: Worker, lat: Double?, lng: Double?, stamped: Rec?): Map<String, Any?> {
        val r = stamped ?: openRecord(w) ?: listed(w).lastOrNull { it.date == today(w) }
        return mapOf("status" to statusOf(w, lat, lng), "record" to r?.let { recordJson(it, true) })
    }

    private fun hours(r: Rec): Double {
        val s = r.startedAt ?: return 0.0
        val f = r.finishedAt ?: return 0.0
        return round2((f - s) / 3_600_000.0)
    }

    private fun overtime(r: Rec) = round2(maxOf(0.0, hours(r) - (seed.dbl("overtime_after_hours") ?: 8.0)))

    /** Kilometres: odometer difference, or the GPS track from pings and region events. */
    private fun distance(w: Worker, r: Rec): Double {
        if (w.distanceSource == "odometer") {
            val s = r.odometers.firstOrNull { it.type == "work_start" }?.distance ?: return 0.0
            val f = r.odometers.firstOrNull { it.type == "work_finish" }?.distance ?: return 0.0
            return maxOf(0, f - s).toDouble()
        }
        val s = r.startedAt ?: return 0.0
        val f = r.finishedAt ?: return 0.0
        val track = (pings + regionEvents).filter { it.int("worker_id") == w.id && (it.long("actioned_at") ?: -1) in s..f }
            .mapNotNull { p -> val lat = p.dbl("latitude"); val lng = p.dbl("longitude")
                if (lat == null || lng == null || lat * lat + lng * lng < 1e-12) null else Triple(p.long("actioned_at")!!, lat, lng) }
            .sortedBy { it.first }
        return Math.round(track.zipWithNext { a, b -> km(a.second, a.third, b.second, b.third) }.sum() * 1000) / 1000.0
    }

    private fun summary(w: Worker, from: String, to: String): Map<String, Any?> {
        if (from > to) fail(422, "invalid_date", "date_from is after date_to")
        val rs = listed(w).filter { it.date in from..to }
        return mapOf(
            "time_from" to LocalDate.parse(from).atStartOfDay(w.zone).toInstant().toEpochMilli(),
            "time_to" to LocalDate.parse(to).plusDays(1).atStartOfDay(w.zone).toInstant().toEpochMilli() - 1,
            "date_from" to from, "date_to" to to,
            "working_hours" to round2(rs.sumOf { hours(it) }), "over_times" to round2(rs.sumOf { overtime(it) }),
            "distance" to Math.round(rs.sumOf { distance(w, it) } * 1000) / 1000.0)
    }

    // ---- JSON shapes of data/remote/response --------------------------------------------------

    private fun workerJson(w: Worker) = mapOf(
        "id" to w.id, "first_name" to w.json.str("first_name"), "last_name" to w.json.str("last_name"),
        "assignment_type" to w.json.str("assignment_type"), "worker_policy" to w.json.obj("worker_policy"),
        "worker_agency" to w.agency, "company" to w.company)

    private fun approverJson(a: JsonObject) =
        mapOf("id" to a.int("id"), "first_name" to a.str("first_name"), "last_name" to a.str("last_name"))

    private fun recordJson(r: Rec, withWorker: Boolean): Map<String, Any?> {
        val w = worker(r.workerId)
        val odometers = r.odometers.map {
            mapOf("id" to it.id, "timesheet_id" to r.id, "type" to it.type, "distance" to it.distance, "actioned_at" to it.actionedAt)
        }
        val timesheet = if (!r.hasTimesheet()) null else mapOf(
            "id" to r.id, "date" to r.date, "started_at" to r.startedAt, "finished_at" to r.finishedAt,
            "working_hours" to hours(r), "over_times" to overtime(r), "distance" to distance(w, r),
            "distance_source" to w.distanceSource, "odometers" to odometers,
            "approver" to approvers().firstOrNull { it.int("id") == r.approverId }?.let { approverJson(it) })
        val leave = r.leaveTypeId?.let {
            mapOf("id" to r.leaveId, "leave_type" to leaveType(it), "date" to r.date, "started_at" to null, "finished_at" to null)
        }
        val groups = seed.arr("custom_field_groups").map { g ->
            g.deepCopy().asJsonObject.also { group ->
                group.obj("custom_field")!!.arr("component_wrappers").map { it.asJsonObject }.forEach { c ->
                    c.obj("checkbox_component")?.arr("properties")?.map { it.asJsonObject }?.forEach { p ->
                        p.addProperty("checkbox_value", r.values[p.int("id")]?.first ?: false)
                        p.addProperty("text_value", r.values[p.int("id")]?.second)
                    }
                    c.obj("text_component")?.obj("property")?.let { p -> p.addProperty("text_value", r.values[p.int("id")]?.second) }
                }
            }
        }
        return mapOf("id" to r.id, "date" to r.date, "worker" to if (withWorker) workerJson(w) else null,
            "timesheet" to timesheet, "leave" to leave, "approvals" to r.approvals.map { approvalJson(r, it) },
            "odometers" to odometers, "custom_field_groups" to groups)
    }

    private fun approvalJson(r: Rec, a: Approval): Map<String, Any?> {
        val reason = seed.arr("approval_reasons").map { it.asJsonObject }.firstOrNull { it.int("id") == a.reasonId }
        val start = a.side == "start"
        return mapOf("id" to a.id, "timesheet_id" to r.id,
            "start_approval_reason" to if (start) reason else null, "start_approval_reason_detail" to if (start) a.detail else null,
            "finish_approval_reason" to if (start) null else reason, "finish_approval_reason_detail" to if (start) null else a.detail,
            "status" to a.status, "date" to r.date,
            "started_at" to if (start) a.at else null, "finished_at" to if (start) null else a.at)
    }

    // ---- telemetry API ----------------------------------------------------------------------

    private fun telemetry(c: Call): Reply {
        val code = c.header("X-APPLICATION-CODE") ?: ""
        val userId = c.header("X-APPLICATION-USER-ID") ?: ""
        if (code !in seed.obj("telemetry")!!.arr("application_codes").map { it.asString })
            fail(401, "unknown_application", "Unknown application code \"$code\"")
        if (userId.isBlank()) fail(401, "no_user", "X-APPLICATION-USER-ID is required")
        val known = drivers.firstOrNull { it.str("application_code") == code && it.str("application_user_id") == userId }
        if (c.method == "POST" && c.path == "/api/login") {
            val w = workers.firstOrNull { it.id.toString() == userId }
            val driver = known ?: tree(mapOf("id" to 1000 + next("driver"), "application_code" to code, "application_user_id" to userId,
                "first_name" to (w?.json?.str("first_name") ?: ""), "last_name" to (w?.json?.str("last_name") ?: "")))
                .also { drivers += it }
            telemetryLogins += tree(mapOf("application_code" to code, "application_user_id" to userId, "driver_id" to driver.int("id"),
                "at" to System.currentTimeMillis()))
            return ok(mapOf("driver" to driver))
        }
        val d = known ?: fail(401, "not_logged_in", "Log in to the telemetry server first")
        val ongoing = trips.lastOrNull { it.int("driver_id") == d.int("id") && it.long("finished_at") == null }
        fun trip(t: JsonObject) = t.deepCopy().apply { remove("driver_id") }
        return when ("${c.method} ${c.path}") {
            "GET /api/me" -> ok(mapOf("id" to d.int("id"), "name" to "${d.str("first_name")} ${d.str("last_name")}".trim(),
                "ongoing_trip" to ongoing?.let { trip(it) }))
            "POST /api/trips/start" -> {
                if (ongoing != null) fail(409, "trip_ongoing", "Trip ${ongoing.int("id")} is still ongoing")
                val at = c.body.long("started_at") ?: fail(422, "invalid_time", "started_at is required")
                val t = tree(mapOf("id" to next("trip"), "driver_id" to d.int("id"), "started_at" to at, "finished_at" to null,
                    "distance" to null, "score" to null, "label" to null))
                trips += t
                ok(trip(t))
            }
            "POST /api/trips/finish" -> {
                val t = ongoing ?: fail(409, "no_trip", "There is no ongoing trip")
                val at = c.body.long("finished_at")?.takeIf { it >= t.long("started_at")!! }
                    ?: fail(422, "invalid_time", "finished_at is missing or before started_at")
                t.addProperty("finished_at", at)
                ok(trip(t))
            }
            else -> fail(404, "not_found", "No such endpoint: ${c.method} ${c.path}")
        }
    }

    // ---- DynamoDB low-level JSON protocol -----------------------------------------------------

    private fun dynamo(c: Call): Reply {
        // In this stub, PutItem and BatchWriteItem accept any table name and append every item to
        // dynamoItems. DynamoDB instead rejects a table that does not exist
        // (ResourceNotFoundException), checks the key attributes against the table's schema, and
        // replaces an earlier item that has the same primary key. Writing one key twice therefore
        // leaves two entries here but one item in DynamoDB.
        fun put(table: String?, item: JsonObject?) {
            if (table.isNullOrBlank() || item == null || item.size() == 0)
                fail(400, "ValidationException", "TableName and Item are required")
            // This check only requires each attribute value to be a JSON object with one member.
            // The type descriptor's name and its contents are not checked, whereas DynamoDB
            // rejects unknown descriptors and malformed values, such as a non-numeric N, with a
            // ValidationException.
            item.entrySet().forEach { (k, v) ->
                if (!v.isJsonObject || v.asJsonObject.size() != 1) fail(400, "ValidationException", "Bad attribute value for $k")
            }
            dynamoItems += JsonObject().apply { addProperty("TableName", table); add("Item", item.deepCopy()) }
        }
        // Only PutItem and BatchWriteItem are served. Any other target, including operations that
        // DynamoDB supports such as GetItem, Query or DeleteItem, gets UnknownOperationException
        // here. The ReturnValues and ReturnConsumedCapacity parameters are ignored, so PutItem
        // always answers {}, where DynamoDB would include the requested attributes or capacity.
        val reply = when (c.header("X-Amz-Target")) {
            "DynamoDB_20120810.PutItem" -> { put(c.body.str("TableName"), c.body.obj("Item")); "{}" }
            "DynamoDB_20120810.BatchWriteItem" -> {
                // BatchWriteItem here reads only PutRequest entries. A DeleteRequest has no
                // PutRequest, so it reaches put with a null item and fails the whole call with
                // ValidationException, where DynamoDB would delete that key. DynamoDB also rejects
                // more than 25 requests per call; this stub has no limit. UnprocessedItems is
                // always answered empty, so retry paths for unprocessed items are never exercised.
                val items = c.body.obj("RequestItems") ?: fail(400, "ValidationException", "RequestItems is required")
                items.entrySet().forEach { (table, requests) ->
                    requests.asJsonArray.forEach { put(table, it.asJsonObject.obj("PutRequest")?.obj("Item")) }
                }
                "{\"UnprocessedItems\":{}}"
            }
            else -> fail(400, "UnknownOperationException", "Unsupported operation ${c.header("X-Amz-Target")}")
        }
        return Reply(200, reply, "application/x-amz-json-1.0")
    }

    // ---- small helpers ----------------------------------------------------------------------

    private fun fail(status: Int, code: String, detail: String): Nothing = throw Fail(status, code, detail)

    private fun round2(v: Double) = (v * 100).roundToLong() / 100.0

    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = Math.toRadians(1.0)
        val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
        return 2 * 6371.0088 * asin(sqrt(minOf(1.0, h)))
    }

    private fun JsonObject.opt(k: String): JsonElement? = get(k)?.takeUnless { it.isJsonNull }
    private fun JsonObject.str(k: String): String? = opt(k)?.asString
    private fun JsonObject.int(k: String): Int? = opt(k)?.asInt
    private fun JsonObject.long(k: String): Long? = opt(k)?.asLong
    private fun JsonObject.dbl(k: String): Double? = opt(k)?.asDouble
    private fun JsonObject.bool(k: String): Boolean? = opt(k)?.asBoolean
    private fun JsonObject.obj(k: String): JsonObject? = opt(k)?.takeIf { it.isJsonObject }?.asJsonObject
    private fun JsonObject.arr(k: String): JsonArray = opt(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
}
