package run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo

import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.amazonaws.services.dynamodbv2.model.PutItemRequest
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import run.flare.dash.flareAnalytics.FlareAnalyticsConstant
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoAcceleration
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoDB
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoDBConstant
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoDetectedActivity
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoGravity
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoGyroscope
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoLight
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoLinearAcceleration
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoLocation
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoLockedScreen
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoMagneticField
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoOrientation
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoPressure
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoProximity
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoRotationVector

import timber.log.Timber

/**
 * Writes FlareAnalyticsManager's batches to DynamoDB. Each send call stores one DynamoDB item:
 * driver_id (hash key), actioned_at (range key: the time of the batch's first sample), type (what
 * the samples are), os, and contents (the whole batch as a JSON array, with the data classes'
 * field names).
 *
 * Callers run on the main thread, so every write is queued on one background thread, in call
 * order, and a failure is logged and dropped: telemetry never stops the caller.
 *
 * The endpoint is the system property dash.dynamo.url, by default the Tokyo regional endpoint.
 */
object DynamoClient {

    private const val ENDPOINT_PROPERTY = "dash.dynamo.url"
    private const val DEFAULT_ENDPOINT = "https://dynamodb.ap-northeast-1.amazonaws.com"

    /**
     * Placeholder keys, not an account's: only an endpoint that does not check signatures takes them.
     */
    private const val ACCESS_KEY = "local"
    private const val SECRET_KEY = "local"

    private const val TYPE_LOCATION = "location"
    private const val TYPE_ACTIVITY_RECOGNITION = "activity_recognition"
    private const val TYPE_ACCELEROMETER = "accelerometer"
    private const val TYPE_GRAVITY = "gravity"
    private const val TYPE_GYROSCOPE = "gyroscope"
    private const val TYPE_LINEAR_ACCELERATION = "linear_acceleration"
    private const val TYPE_MAGNETIC_FIELD = "magnetic_field"
    private const val TYPE_ORIENTATION = "orientation"
    private const val TYPE_ROTATION_VECTOR = "rotation_vector"
    private const val TYPE_LIGHT = "light"
    private const val TYPE_PRESSURE = "pressure"
    private const val TYPE_PROXIMITY = "proximity"
    private const val TYPE_LOCKED_SCREEN = "locked_screen"

    /**
     * How many recent keys are remembered to keep two batches off the same driver_id and
     * actioned_at. sendAllData flushes every type at once, and two batches whose first samples
     * share a millisecond would otherwise overwrite each other.
     */
    private const val RECENT_KEY_LIMIT = 256

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "DynamoClient").apply { isDaemon = true }
    }

    /**
     * A sensor value can be NaN or infinite, which JSON cannot hold: such a value is left out of
     * its sample (as a null one is) rather than failing the batch.
     */
    private val finiteOrLeftOut = JsonSerializer<Number> { src, _, _ ->
        if (src.toDouble().isFinite()) JsonPrimitive(src) else JsonNull.INSTANCE
    }
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Float::class.javaObjectType, finiteOrLeftOut)
        .registerTypeAdapter(Float::class.javaPrimitiveType, finiteOrLeftOut)
        .registerTypeAdapter(Double::class.javaObjectType, finiteOrLeftOut)
        .registerTypeAdapter(Double::class.javaPrimitiveType, finiteOrLeftOut)
        .create()

    // Touched on the executor thread only.
    private var dynamoDBClient: AmazonDynamoDBClient? = null
    private val recentKeys = LinkedHashSet<String>()

    /**
     * Builds the client once, on the background thread. Sends made earlier build it themselves.
     */
    fun setUpDynamoDB() {
        executor.execute {
            try {
                client()
            } catch (e: Exception) {
                Timber.d("DynamoClient setUp failed: $e")
            }
        }
    }

    fun sendLocation(driverId: Long, data: List<DynamoLocation>) {
        send(driverId, TYPE_LOCATION, data, data.firstOrNull()?.actioned_at)
    }

    fun sendActivityRecognition(driverId: Long, data: List<DynamoDetectedActivity>) {
        send(driverId, TYPE_ACTIVITY_RECOGNITION, data, data.firstOrNull()?.actioned_at)
    }

    fun sendAccelerometer(driverId: Long, data: List<DynamoAcceleration>) {
        send(driverId, TYPE_ACCELEROMETER, data, data.firstOrNull()?.actioned_at)
    }

    fun sendGravity(driverId: Long, data: List<DynamoGravity>) {
        send(driverId, TYPE_GRAVITY, data, data.firstOrNull()?.actioned_at)
    }

    fun sendGyroscope(driverId: Long, data: List<DynamoGyroscope>) {
        send(driverId, TYPE_GYROSCOPE, data, data.firstOrNull()?.actioned_at)
    }

    fun sendLinearAcceleration(driverId: Long, data: List<DynamoLinearAcceleration>) {
        send(driverId, TYPE_LINEAR_ACCELERATION, data, data.firstOrNull()?.actioned_at)
    }

    fun sendMagneticField(driverId: Long, data: List<DynamoMagneticField>) {
        send(driverId, TYPE_MAGNETIC_FIELD, data, data.firstOrNull()?.actioned_at)
    }

    fun sendOrientation(driverId: Long, data: List<DynamoOrientation>) {
        send(driverId, TYPE_ORIENTATION, data, data.firstOrNull()?.actioned_at)
    }

    fun sendRotationVector(driverId: Long, data: List<DynamoRotationVector>) {
        send(driverId, TYPE_ROTATION_VECTOR, data, data.firstOrNull()?.actioned_at)
    }

    fun sendLight(driverId: Long, data: List<DynamoLight>) {
        send(driverId, TYPE_LIGHT, data, data.firstOrNull()?.actioned_at)
    }

    fun sendPressure(driverId: Long, data: List<DynamoPressure>) {
        send(driverId, TYPE_PRESSURE, data, data.firstOrNull()?.actioned_at)
    }

    fun sendProximity(driverId: Long, data: List<DynamoProximity>) {
        send(driverId, TYPE_PROXIMITY, data, data.firstOrNull()?.actioned_at)
    }

    fun sendLockedScreen(driverId: Long, data: List<DynamoLockedScreen>) {
        send(driverId, TYPE_LOCKED_SCREEN, data, data.firstOrNull()?.actioned_at)
    }

    /**
     * Serialises the batch on the caller's thread (the caller hands over a copy, but the samples
     * are mutable data classes) and queues the write. An empty batch, or one made before a
     * driver id is known (Long.MIN_VALUE: FlareAnalyticsManager sends locations before
     * startTracking), is dropped.
     */
    private fun send(driverId: Long, type: String, data: List<Any>, firstActionedAt: Long?) {
        if (firstActionedAt == null) return
        if (driverId == Long.MIN_VALUE) {
            Timber.d("DynamoClient: $type batch dropped, no driver id")
            return
        }

        val contents = try {
            gson.toJson(data)
        } catch (e: Exception) {
            Timber.d("DynamoClient: $type batch not serialised: $e")
            return
        }

        executor.execute {
            try {
                val item = DynamoDB(
                    driver_id = driverId,
                    actioned_at = uniqueActionedAt(driverId, firstActionedAt),
                    type = type,
                    os = FlareAnalyticsConstant.OS_NAME,
                    contents = contents
                )
                putItem(item)
            } catch (e: Exception) {
                Timber.d("DynamoClient: $type batch not written: $e")
            }
        }
    }

    private fun putItem(item: DynamoDB) {
        val attributes = hashMapOf(
            DynamoDBConstant.driver_id to AttributeValue().withN(item.driver_id.toString()),
            DynamoDBConstant.actioned_at to AttributeValue().withN(item.actioned_at.toString()),
            DynamoDBConstant.type to AttributeValue().withS(item.type),
            DynamoDBConstant.os to AttributeValue().withS(item.os),
            DynamoDBConstant.contents to AttributeValue().withS(item.contents)
        )
        // The table DynamoDB.kt is mapped to.
        val request = PutItemRequest()
            .withTableName(DynamoDBConstant.prodTableName)
            .withItem(attributes)
        client().putItem(request)
    }

    /**
     * The first free millisecond from actionedAt on for this driver, among the keys written
     * lately.
     */
    private fun uniqueActionedAt(driverId: Long, actionedAt: Long): Long {
        var candidate = actionedAt
        while (!recentKeys.add("$driverId:$candidate")) {
            candidate++
        }
        if (recentKeys.size > RECENT_KEY_LIMIT) {
            recentKeys.remove(recentKeys.first())
        }
        return candidate
    }

    private fun client(): AmazonDynamoDBClient {
        dynamoDBClient?.let { return it }

        val configuration = ClientConfiguration().apply {
            // Batches queue behind a write in progress, so a dead endpoint is given up on soon.
            maxErrorRetry = 2
            connectionTimeout = 10_000
            socketTimeout = 30_000
        }
        val client = AmazonDynamoDBClient(BasicAWSCredentials(ACCESS_KEY, SECRET_KEY), configuration)
        client.setEndpoint(System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT))
        dynamoDBClient = client
        return client
    }
}
