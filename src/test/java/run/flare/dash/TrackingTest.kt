/*
 * Tests location tracking end to end under Robolectric. open() logs a driver into the home screen,
 * stamp clocks in or out, and locate feeds fixes to the service. The region events and pings the
 * app sends are then read back from StubServer. Most tests subscribe to
 * LocationService.finishEmitAllLocationPublishSubject before the first fix, so its value count
 * numbers the finished posts. The region tests compare only events recorded after a size taken
 * mid-test, so earlier posts do not count.
 */
package run.flare.dash

import android.app.AlarmManager
import android.content.Intent
import android.location.Location
import android.os.BatteryManager
import android.os.PowerManager
import android.widget.Button
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import run.flare.dash.HomeSteps.Companion.REGION_LAT
import run.flare.dash.HomeSteps.Companion.REGION_LNG
import run.flare.dash.app.data.model.ApproverRegion
import run.flare.dash.app.manager.LocationManager
import run.flare.dash.app.manager.PingManager
import run.flare.dash.app.service.LocationService
import run.flare.dash.app.util.RegionUtil
import run.flare.hgrx_flare_analytics_app.flareAnalytics.FlareAnalyticsManager
import stubserver.StubServer

/** B1, B2: location tracking with its region events, and the pings, from LocationService. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule
    internal val home = HomeRule()

    /**
     * Four of the five tests start from this logged-in home screen. The region check works on
     * RegionUtil and Hawk alone.
     */
    private fun open() = home.open(TestSupport.DRIVER, TestSupport.DRIVER_PASSWORD)

    @Test
    fun clockingInTracksRegionEventsUntilClockingOut() = with(open()) {
        stamp("Check in", reading = 12000)
        // The button label flips, and the service reference appears, once clock-in has started
        // LocationService.
        await { view<Button>(R.id.home_time_start_button).text == "Check out" && service != null }
        assertTrue(LocationService.isRunning)
        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
        await { FlareAnalyticsManager.isRunning() }
        val before = StubServer.regionEvents().size

        // The first fix is posted at once, then each crossing posts what was cached. A post still
        // in flight holds the next back, so each is awaited to its end (the service signals it).
        val posts = LocationService.finishEmitAllLocationPublishSubject.test()
        locate(INSIDE)
        await { posts.valueCount() == 1 }
        locate(INSIDE)
        locate(OUTSIDE)
        await { posts.valueCount() == 2 }
        locate(INSIDE)
        await { posts.valueCount() == 3 }
        locate(INSIDE)
        // Fix one is inside and posts at once. The second inside fix is cached, the outside
        // crossing posts it with itself, and the next inside crossing posts itself. The last
        // inside fix stays cached, which gives in, in, out, in.
        assertEquals(listOf("in", "in", "out", "in"), StubServer.regionEvents().drop(before).map { it.get("type").asString })

        // Clocking out (policy while_working) flushes the cached fixes, its own among them, and stops the service.
        stamp("Check out", reading = 12080)
        await { service == null }
        // The flush adds the cached inside fix and the clock-out's own inside fix: two more in
        // events.
        assertEquals(listOf("in", "in", "out", "in", "in", "in"), StubServer.regionEvents().drop(before).map { it.get("type").asString })
        assertFalse(LocationService.isRunning)
        assertFalse(FlareAnalyticsManager.isRunning())
    }

    @Test
    fun aFullCachePostsWithoutACrossing() = with(open()) {
        await { Hawk.contains("hawk.user.region.list") }
        // With a cache limit of 3, the three inside fixes after the first fill the cache and post
        // without any crossing. That makes 1 + 3 = 4 events in all.
        Hawk.put("hawk.cached.region.event.limit", 3)
        LocationManager.startGetLocation()
        val posts = LocationService.finishEmitAllLocationPublishSubject.test()
        locate(INSIDE)
        await { posts.valueCount() == 1 }
        repeat(3) { locate(INSIDE) }
        await { posts.valueCount() == 2 }
        assertEquals(4, StubServer.regionEvents().size)
    }

    @Test
    fun aFixThatArrivesWhileAllIsFlushedIsKeptForTheNextFlush() = with(open()) {
        await { Hawk.contains("hawk.user.region.list") }
        LocationManager.startGetLocation()
        val posts = LocationService.finishEmitAllLocationPublishSubject.test()
        locate(INSIDE)
        await { posts.valueCount() == 1 }
        locate(INSIDE)
        val before = StubServer.regionEvents().size
        // Asks the service to flush the one cached inside fix without a crossing.
        LocationService.emitAllLocationPublishSubject.onNext(true)
        idle()
        // The next fix comes while the flush is on its way: queued now, taken before its answer.
        locate(INSIDE, idleAfter = false)
        val end = System.currentTimeMillis() + 10_000
        // Waits in real time, for up to 10 s, until the flush reaches the server, without idling
        // the main looper first.
        while (StubServer.regionEvents().size == before && System.currentTimeMillis() < end) Thread.sleep(10)
        await { posts.valueCount() == 2 }
        // Only the one cached fix was in that post. The late fix stays cached, and the second
        // flush posts it alone.
        assertEquals(before + 1, StubServer.regionEvents().size)
        LocationService.emitAllLocationPublishSubject.onNext(true)
        await { posts.valueCount() == 3 }
        assertEquals(before + 2, StubServer.regionEvents().size)
    }

    @Test
    fun insideOnlyStrictlyWithinTheRadiusOfSomeRegion() {
        // With no region list stored, no point is inside and there are no distances.
        assertEquals("", RegionUtil.distance(INSIDE, REGION_LNG))
        assertFalse(RegionUtil.isInsideRegion(INSIDE, REGION_LNG))
        // d is the exact distance from the region centre to INSIDE. A radius of d leaves the point
        // on the edge, which counts as outside, while d + 0.5 m puts it inside.
        val d = FloatArray(1).also { Location.distanceBetween(REGION_LAT, REGION_LNG, INSIDE, REGION_LNG, it) }[0].toDouble()
        Hawk.put("hawk.user.region.list", listOf(ApproverRegion(REGION_LNG, REGION_LAT, d, "office")))
        assertFalse(RegionUtil.isInsideRegion(INSIDE, REGION_LNG))
        // The far region first shows that being inside any one region of the list is enough.
        Hawk.put("hawk.user.region.list", listOf(ApproverRegion(0.0, 0.0, 1000.0, "far"), ApproverRegion(REGION_LNG, REGION_LAT, d + 0.5, "office")))
        assertTrue(RegionUtil.isInsideRegion(INSIDE, REGION_LNG))
        assertFalse(RegionUtil.isInsideRegion(OUTSIDE, REGION_LNG))
    }

    @Test
    fun theAlarmPingsWithTheDeviceStateAndRearmsUntilTheServiceStops() = with(open()) {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        LocationManager.startGetLocation()
        locate(INSIDE)
        // Handling the first fix arms exactly one ping alarm.
        val first = alarms.scheduledAlarms.single()

        alarms.fireAlarm(first)
        await { StubServer.pings().any { it.get("type").asString == PingManager.PING_TYPE } }
        val ping = StubServer.pings().single()
        // The ping carries the last fix and the battery level and power-save mode set above.
        assertEquals(INSIDE, ping.get("latitude").asDouble, 0.001)
        assertEquals("57", ping.get("battery_level").asString)
        assertTrue(ping.get("isPowerSaveMode").asBoolean && ping.get("isLocationPermission").asBoolean)
        // Firing rearms a single alarm about PING_INTERVAL_MILLIS later, with 5 s of slack for
        // timing.
        assertTrue(alarms.scheduledAlarms.single().triggerAtTime >= first.triggerAtTime + PingManager.PING_INTERVAL_MILLIS - 5_000)

        // A screen-on broadcast also sends a ping, typed "Screen ON".
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        await { StubServer.pings().any { it.get("type").asString == "Screen ON" } }

        LocationManager.stopLocation()
        await { service == null }
        // Once the service stops, no ping alarm stays armed.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    private companion object {
        /** About 110 m north of the region's centre (each fix moves about 11 m further), and 1.1 km. */
        const val INSIDE = REGION_LAT + 0.001
        const val OUTSIDE = REGION_LAT + 0.01
    }
}
