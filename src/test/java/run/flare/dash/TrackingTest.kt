package run.flare.dash

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.location.Location
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import com.orhanobut.hawk.Hawk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import run.flare.dash.app.data.model.ApproverRegion
import run.flare.dash.app.manager.LocationManager
import run.flare.dash.app.manager.PingManager
import run.flare.dash.app.service.LocationService
import run.flare.dash.app.util.RegionUtil
import run.flare.hgrx_flare_analytics_app.flareAnalytics.FlareAnalyticsManager
import stubserver.StubServer
import java.time.Duration
import android.location.LocationManager as AndroidLocationManager

/** B1, B2: location tracking with its region events, and the pings, from LocationService. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gps = app.getSystemService(AndroidLocationManager::class.java)
    private var service: ServiceController<LocationService>? = null
    private var startId = 0
    private var fixes = 0

    @Before
    fun setUp() {
        TestSupport.startServer()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(gps).setLocationEnabled(true)
    }

    @After
    fun tearDown() {
        service?.destroy()
        FlareAnalyticsManager.stopTracking(app)
    }

    @Test
    fun aFullCachePostsWithoutACrossing() {
        TestSupport.logIn()
        await { Hawk.contains("hawk.user.region.list") }
        Hawk.put("hawk.cached.region.event.limit", 3)
        LocationManager.startGetLocation()
        deliver()
        val posts = LocationService.finishEmitAllLocationPublishSubject.test()
        fix(INSIDE)
        await { posts.valueCount() == 1 }
        repeat(3) { fix(INSIDE) }
        await { posts.valueCount() == 2 }
        assertEquals(4, StubServer.regionEvents().size)
    }

    @Test
    fun insideOnlyStrictlyWithinTheRadiusOfSomeRegion() {
        assertFalse(RegionUtil.isInsideRegion(INSIDE, REGION_LNG))
        val d = FloatArray(1).also { Location.distanceBetween(REGION_LAT, REGION_LNG, INSIDE, REGION_LNG, it) }[0].toDouble()
        Hawk.put("hawk.user.region.list", listOf(ApproverRegion(REGION_LNG, REGION_LAT, d, "office")))
        assertFalse(RegionUtil.isInsideRegion(INSIDE, REGION_LNG))
        Hawk.put("hawk.user.region.list", listOf(ApproverRegion(0.0, 0.0, 1000.0, "far"), ApproverRegion(REGION_LNG, REGION_LAT, d + 0.5, "office")))
        assertTrue(RegionUtil.isInsideRegion(INSIDE, REGION_LNG))
        assertFalse(RegionUtil.isInsideRegion(OUTSIDE, REGION_LNG))
    }

    @Test
    fun theAlarmPingsWithTheDeviceStateAndRearmsUntilTheServiceStops() {
        TestSupport.logIn()
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        LocationManager.startGetLocation()
        deliver()
        fix(INSIDE)
        val first = alarms.scheduledAlarms.single()

        alarms.fireAlarm(first)
        await { StubServer.pings().any { it.get("type").asString == PingManager.PING_TYPE } }
        val ping = StubServer.pings().single()
        assertEquals(INSIDE, ping.get("latitude").asDouble, 0.0)
        assertEquals("57", ping.get("battery_level").asString)
        assertTrue(ping.get("isPowerSaveMode").asBoolean && ping.get("isLocationPermission").asBoolean)
        assertTrue(alarms.scheduledAlarms.single().triggerAtTime >= first.triggerAtTime + PingManager.PING_INTERVAL_MILLIS - 5_000)

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        await { StubServer.pings().any { it.get("type").asString == "Screen ON" } }

        LocationManager.stopLocation()
        await { service == null }
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    /** Plays Android's part for the LocationService starts and stops the app asks for. */
    private fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != LocationService::class.java.name) continue
            val s = service ?: Robolectric.buildService(LocationService::class.java, intent).create().also { service = it }
            s.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            if (intent.component?.className != LocationService::class.java.name) continue
            service?.destroy()
            service = null
        }
    }

    /** Runs the main looper, its clock moving on (delayed dialogs), and the service calls, until [condition] holds. */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            deliver()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in 20 s" }
            Thread.sleep(20)
        }
    }

    /** A GPS fix at [latitude]; each a few seconds and about 10 m east of the last, so the 1 s / 5 m request lets it through. */
    private fun fix(latitude: Double) {
        fixes++
        shadowOf(gps).simulateLocation(Location(AndroidLocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = REGION_LNG + fixes * 0.0001
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = fixes * 3_000_000_000L
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private companion object {
        /** The seed's one work region: radius 300 m. */
        const val REGION_LAT = 35.681236
        const val REGION_LNG = 139.767125
        const val INSIDE = REGION_LAT + 0.001
        const val OUTSIDE = REGION_LAT + 0.01
    }
}
