/*
 * Exercises the analytics manager's collection of sensor, screen-lock, detected-activity and
 * location samples. It checks the items the stub server stores, each with a type, a driver id and
 * a JSON array of samples as contents. connect logs the seed's driver in through the manager's
 * callback. startTracking registers one listener on the shadowed SensorManager for the sensors
 * added beforehand, and emit feeds events to it. Samples are kept per type and written as one item
 * when that type's batch fills; stopTracking writes what is pending and unregisters, and tearDown
 * calls it after every test.
 */
package run.flare.dash

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.LocationResult
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import run.flare.dash.app.manager.LocationManager
import run.flare.dash.app.service.DetectedActivitiesIntentService
import run.flare.dash.app.service.LocationService
import run.flare.dash.app.ui.MainActivity
import run.flare.dash.flareAnalytics.FlareAnalyticsApiClient
import run.flare.dash.flareAnalytics.repository.FlareAnalyticsRepositoryImpl
import run.flare.hgrx_flare_analytics_app.flareAnalytics.FlareAnalyticsConnectListener
import run.flare.hgrx_flare_analytics_app.flareAnalytics.FlareAnalyticsManager
import stubserver.StubServer
import java.util.Date

/** B5, B6, B7, J19: FlareAnalyticsManager's samples, written by DynamoClient as items the server keeps. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the shadow of the SensorManager the application hands out now.
     */
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))

    @Before
    fun setUp() = TestSupport.startServer()

    /**
     * Stops tracking after every test, so a listener or a pending batch doesn't carry into the
     * next.
     */
    @After
    fun tearDown() = FlareAnalyticsManager.stopTracking(app)

    /**
     * A full proximity batch is written on its own, while throttled accelerometer samples are
     * written only by the flush at stop.
     */
    @Test
    fun connectedTrackingWritesFullBatchesAndTheFlushAtTheSensorInterval() {
        connect()
        val login = StubServer.telemetryLogins().single()
        assertEquals("101", login.get("application_user_id").asString)
        // The manager keeps the driver id that the telemetry login returned.
        assertEquals(login.get("driver_id").asLong, FlareAnalyticsManager.getDriverId())

        val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
        val proximity = sensor(Sensor.TYPE_PROXIMITY)
        FlareAnalyticsManager.startTracking(app)
        // One listener object serves both sensors.
        val listener = sensors.listeners.distinct().single()
        assertTrue(sensors.hasListener(listener, accelerometer) && sensors.hasListener(listener, proximity))

        // 50 samples, the proximity batch size seen in the next test, make one complete item.
        repeat(50) { emit(proximity, it.toFloat()) }
        // With a 5,000 ms interval, the sample 2f, arriving right after 1f, is dropped.
        FlareAnalyticsManager.setSensorDuration(5_000)
        emit(accelerometer, 1f, 0f, 0f)
        emit(accelerometer, 2f, 0f, 0f)
        // A 1 ms interval and a 5 ms pause let 3f through, so the kept values are 1f and 3f.
        FlareAnalyticsManager.setSensorDuration(1)
        Thread.sleep(5)
        emit(accelerometer, 3f, 0f, 0f)
        // Writes the two pending accelerometer samples, far short of that kind's batch of 1000,
        // and removes the listener.
        FlareAnalyticsManager.stopTracking(app)
        assertFalse(sensors.hasListener(listener))

        TestSupport.waitUntil { items("proximity").size == 1 && items("accelerometer").size == 1 }
        assertEquals(50, items("proximity").single().size())
        assertEquals(listOf(1f, 3f), items("accelerometer").single().map { it.asJsonObject.get("x").asFloat })
        // Every stored item carries the login's driver id.
        assertEquals(setOf(login.get("driver_id").asString), StubServer.dynamoAttributes().map { it["driver_id"] }.toSet())
    }

    /**
     * Each type has its own batch size: 1000 for each throttled sensor, 70 for light, 50 for
     * proximity, locked screen and activity, and 60 for location. Tracking is not stopped before
     * the check, so each item is a full batch.
     */
    @Test
    fun eachKindIsWrittenInBatchesOfItsOwnSize() {
        connect()
        val throttled = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LINEAR_ACCELERATION,
            Sensor.TYPE_MAGNETIC_FIELD, @Suppress("DEPRECATION") Sensor.TYPE_ORIENTATION, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_PRESSURE).map { sensor(it) }
        val light = sensor(Sensor.TYPE_LIGHT)
        val proximity = sensor(Sensor.TYPE_PROXIMITY)
        FlareAnalyticsManager.startTracking(app)
        FlareAnalyticsManager.setSensorDuration(1)

        // The 3 ms pause keeps rounds beyond the 1 ms interval, so all 1000 samples of each
        // throttled sensor are kept.
        repeat(1000) {
            Thread.sleep(3)
            throttled.forEach { emit(it, 1f, 2f, 3f) }
        }
        repeat(70) { emit(light, it.toFloat()) }
        repeat(50) {
            emit(proximity, 1f)
            // Alternating lock states, one per proximity sample.
            FlareAnalyticsManager.sendLockedScreen(it % 2 == 0)
            FlareAnalyticsManager.sendDetectedActivities(arrayListOf(DetectedActivity(DetectedActivity.STILL, 90)))
        }
        repeat(60) { FlareAnalyticsManager.sendLocation(LocationResult(listOf(Location("gps")))) }

        val sizes = mapOf("accelerometer" to 1000, "gravity" to 1000, "gyroscope" to 1000, "linear_acceleration" to 1000,
            "magnetic_field" to 1000, "orientation" to 1000, "rotation_vector" to 1000, "pressure" to 1000,
            "light" to 70, "proximity" to 50, "locked_screen" to 50, "activity_recognition" to 50, "location" to 60)
        // 13 kinds and 13 items. Since associate keys by type, equality with the 13-entry map
        // means one item per kind, each of the listed size.
        TestSupport.waitUntil { StubServer.dynamoItems().size == sizes.size }
        assertEquals(sizes, StubServer.dynamoAttributes().associate { it["type"] to JsonParser.parseString(it["contents"]).asJsonArray.size() })
    }

    /**
     * Screen-off and screen-on broadcasts, received while the location service runs, become the
     * locked-screen samples true and then false.
     */
    @Test
    fun screenLockAndUnlockReachTheTelemetryAsLockedScreenSamples() {
        connect()
        FlareAnalyticsManager.startTracking(app)
        // This start produces the LocationService intent that the next line takes from the started
        // services.
        LocationManager.startGetLocation()
        val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // Runs the broadcast receivers queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        service.destroy()

        TestSupport.waitUntil { items("locked_screen").isNotEmpty() }
        assertEquals(listOf(true, false), items("locked_screen").single().map { it.asJsonObject.get("locked_screen").asBoolean })
    }

    /**
     * Once the activity-recognition permission is granted, a delivered result reaches the
     * telemetry through the detected-activities service.
     */
    @Test
    fun afterThePermissionRequestDetectedActivitiesReachTheTelemetry() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val main = TestSupport.logIn() as MainActivity
        // Login connects the manager; tracking starts only once the driver id is known.
        TestSupport.waitUntil { FlareAnalyticsManager.getDriverId() != null }
        FlareAnalyticsManager.startTracking(app)

        main.startActivityRecognition()
        val request = shadowOf(main).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // Feeds the grant back as the system would after the permission dialog.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val detected = listOf(DetectedActivity(DetectedActivity.IN_VEHICLE, 80), DetectedActivity(DetectedActivity.STILL, 20))
        // Registrations of earlier tests in this JVM may still be held by the stand-in.
        assertTrue(ActivityRecognitionClient(app).deliver(ActivityRecognitionResult(detected, System.currentTimeMillis(), 0)) >= 1)
        // Reads started services until the queue is empty; other starts are skipped, and first
        // throws if none is the detected-activities service.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == DetectedActivitiesIntentService::class.java.name }
        val service = Robolectric.buildService(DetectedActivitiesIntentService::class.java, intent).create().startCommand(0, 1)
        // The service handles the intent and then stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // This flush writes the single pending activity sample.
        FlareAnalyticsManager.stopTracking(app)

        TestSupport.waitUntil { items("activity_recognition").isNotEmpty() }
        val sample = items("activity_recognition").single().single().asJsonObject
        // Kinds the result didn't include, such as walking, are written as 0.
        assertEquals(listOf(80, 20, 0), listOf("in_vehicle", "still", "walking").map { sample.get(it).asInt })
    }

    /**
     * The trip started through the repository is the one the me endpoint reports.
     */
    @Test
    fun meAnswersTheOngoingTrip() {
        connect()
        val trip = FlareAnalyticsRepositoryImpl().startTrip(Date()).blockingGet()
        assertEquals(trip.id, FlareAnalyticsApiClient.meApi().getMe().blockingGet().data.trip.id)
    }

    /** Connects the seed's driver (worker 101) the way login and Home do. */
    private fun connect() {
        // Set by the callback and polled by waitUntil, which also runs the main looper so a
        // callback posted there can land.
        var connected = false
        FlareAnalyticsManager.connect(app, "dominger", "101", object : FlareAnalyticsConnectListener {
            override fun success() {
                connected = true
            }

            // A failed connect raises an AssertionError carrying the cause.
            override fun error(throwable: Throwable) = throw AssertionError(throwable)
        })
        TestSupport.waitUntil { connected }
    }

    /**
     * Added to the shadowed SensorManager; each test adds its sensors before startTracking.
     */
    private fun sensor(type: Int): Sensor = ShadowSensor.newInstance(type).also { sensors.addSensor(it) }

    /**
     * Builds an event for this sensor with the given values and hands it to the registered
     * listeners.
     */
    private fun emit(sensor: Sensor, vararg values: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())

    /** The contents of each item of [type] the server keeps, in write order. */
    private fun items(type: String): List<JsonArray> =
        StubServer.dynamoAttributes().filter { it["type"] == type }.map { JsonParser.parseString(it["contents"]).asJsonArray }
}
