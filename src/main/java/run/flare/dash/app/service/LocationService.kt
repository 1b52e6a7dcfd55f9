/*
 * Runs as a foreground service that streams high-accuracy location fixes, keeps the latest fix in
 * companion fields and republishes each one on locationDataPublishSubject. Each fix also becomes
 * an "in" or "out" region event. Events gather in regionEventList and move to the
 * postRegionEventList queue, which is posted in batches through WorkerRepository when the region
 * type changes or the list reaches the cached limit. Screen-on broadcasts trigger a ping and a
 * one-shot calibration fix, and a request on emitAllLocationPublishSubject flushes pending events.
 * Updates begin on the first onStartCommand, and onDestroy resets the shared state and releases
 * clients, subscriptions and the receiver.
 */
package run.flare.dash.app.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.Notification.VISIBILITY_PRIVATE
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.os.Looper

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.Date

import run.flare.dash.R
import run.flare.dash.app.Constant
import run.flare.dash.app.DomingerApplication
import run.flare.dash.app.data.model.LocationData
import run.flare.dash.app.data.model.RegionEvent
import run.flare.dash.app.data.repository.WorkerRepository
import run.flare.dash.app.data.repository.WorkerRepositoryImpl
import run.flare.dash.app.manager.PingManager
import run.flare.dash.app.receiver.WakeLockBroadcastReceiver
import run.flare.dash.app.receiver.WakeLockListener
import run.flare.dash.app.util.RegionUtil
import run.flare.hgrx_flare_analytics_app.flareAnalytics.FlareAnalyticsManager

import timber.log.Timber

class LocationService : Service() {

    /**
     * State here is process-wide, so other components can read the last fix without binding;
     * onDestroy returns it to null or zero, and isRunning keeps updates from being started twice.
     */
    companion object {
        /**
         * Emits one LocationData per fix, plus a snapshot of the last fix on each repeated start
         * command; a PublishSubject does not replay, so a late subscriber sees only later
         * emissions.
         */
        val locationDataPublishSubject: PublishSubject<LocationData> = PublishSubject.create()
        val emitAllLocationPublishSubject: PublishSubject<Boolean> = PublishSubject.create()
        /**
         * Receives true after sendAllRegionEvent finishes either way, and after sendRegionEvent
         * drains the queue with a success.
         */
        val finishEmitAllLocationPublishSubject: PublishSubject<Boolean> = PublishSubject.create()
        /**
         * Null until the first fix arrives, and null again after onDestroy.
         */
        var latitude: Double? = null
        var longitude: Double? = null
        var speed: Float = 0F
        var time: Long = 0
        var isRunning = false

        /**
         * Batch size and hand-off threshold used when Hawk holds no value under
         * Constant.HAWK_CACHED_REGION_EVENT_LIMIT; only this class can change it.
         */
        var CACHED_REGION_EVENT_LIMIT = 100
            private set
    }

    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var calibrationFusedLocationClient: FusedLocationProviderClient? = null
    private var calibrationLocationCallback: LocationCallback? = null
    private var locationCallback: LocationCallback? = null
    /**
     * Hard cap on regionEventList; past 3000 entries the unsent events are dropped on the next fix
     * instead of posted.
     */
    private val MAX_CACHED_REGION_EVENT_LIMIT = 3000
    private val NOTIFICATION_ID = 12332

    private val workerRepository: WorkerRepository = WorkerRepositoryImpl()

    /**
     * Queue of events awaiting a post; sendRegionEvent takes batches from its front, and a failed
     * batch is added back at its end.
     */
    private val postRegionEventList = arrayListOf<RegionEvent>()
    /**
     * Events gathered since the last hand-off to the queue; sendAllRegionEvent also posts from
     * here.
     */
    private var regionEventList = mutableListOf<RegionEvent>()
    /**
     * Region type at the last hand-off; it starts empty, so the first fix never matches it and
     * always triggers a hand-off.
     */
    private var previousRegionEventType = ""
    private var disposables: CompositeDisposable? = CompositeDisposable()
    /**
     * True while a sendRegionEvent chain is in flight, so addRegionEvent leaves new events in
     * regionEventList rather than starting a second post; cleared on error or when the queue is
     * drained.
     */
    private var isPostRegionEventList = false

    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }

    /**
     * One receiver instance serves both screen actions; it is registered twice in onCreate and
     * unregistered once in onDestroy.
     */
    private val wakeLockBroadcastReceiver = WakeLockBroadcastReceiver(object : WakeLockListener {
        override fun onScreenOn() {
            calibrationFusedLocation()
            FlareAnalyticsManager.sendLockedScreen(false)
            // The cached fix is sent right away, and may still be null if no update has arrived
            // yet; the calibration request sends a second ping once its own fix comes in.
            postPing("Screen ON", longitude, latitude, speed.toDouble())
        }

        override fun onScreenOff() {
            FlareAnalyticsManager.sendLockedScreen(true)
        }
    })

    override fun onCreate() {
        super.onCreate()

        // Before API 26 notifications have no channels, so the builder gets an empty id.
        val channelId: String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel("location_service", "My Background Service")
            } else {
                ""
            }

        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, channelId)
        val notification: Notification = notificationBuilder.setSmallIcon(R.drawable.ic_car)
            .setContentTitle("Dash App is running to get location data")
            .setContentText("The Dash app is acquired current location data for the ability to get the route and distance traveled")
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "DASH",
                "DASH",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // Entering the foreground at once shows this notification for as long as the service runs.
        startForeground(NOTIFICATION_ID, notification)

        // schedule the ping alarm five seconds from now
        PingManager.register(DomingerApplication.instance, System.currentTimeMillis() + 5000)
        // postPing sends this start time with every ping.
        PingManager.startLocationServiceDate = Date()

        // Screen on and off broadcasts reach only receivers registered at runtime, so they are
        // registered here rather than in the manifest.
        DomingerApplication.instance.registerReceiver(
            wakeLockBroadcastReceiver,
            IntentFilter(Intent.ACTION_SCREEN_ON)
        )

        DomingerApplication.instance.registerReceiver(
            wakeLockBroadcastReceiver,
            IntentFilter(Intent.ACTION_SCREEN_OFF)
        )
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // IMPORTANCE_NONE keeps this channel's notifications from making sound or appearing; the
        // id is returned so onCreate can build its notification on it.
        val channel = NotificationChannel(
            channelId, channelName,
            NotificationManager.IMPORTANCE_NONE
        )
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = VISIBILITY_PRIVATE

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        return channelId
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // isRunning is set before startUpdateLocation, which sets it back to false when the
        // permission is missing, so a later start can retry.
        if (isRunning.not()) {
            isRunning = true
            disposables = CompositeDisposable()
            startUpdateLocation()
        } else {
            // A repeated start only re-emits the cached fix, using Double.MIN_VALUE for each
            // coordinate not yet known.
            locationDataPublishSubject.onNext(
                LocationData(
                    longitude ?: Double.MIN_VALUE,
                    latitude ?: Double.MIN_VALUE,
                    speed.toDouble(),
                    Date().time
                )
            )
        }
        // START_STICKY asks the system to recreate the service after it is killed and call this
        // again with a null intent.
        return START_STICKY
    }

    /**
     * Updates stop first; setting disposables to null then makes postPing and sendRegionEvent do
     * nothing and makes sendAllRegionEvent answer at once, and the companion fields return to idle
     * values.
     */
    override fun onDestroy() {
        super.onDestroy()
        fusedLocationClient?.removeLocationUpdates(locationCallback)
        locationCallback = null
        calibrationLocationCallback?.let { calibrationFusedLocationClient?.removeLocationUpdates(it) }
        disposables?.clear()
        disposables = null
        isRunning = false
        longitude = null
        latitude = null
        speed = 0F
        time = 0
        PingManager.unregister(DomingerApplication.instance)
        FlareAnalyticsManager.stopTracking(DomingerApplication.instance)

        DomingerApplication.instance.unregisterReceiver(wakeLockBroadcastReceiver)
    }

    /**
     * Creates the main client and callback, checks the permission at runtime before requesting
     * updates, and then subscribes to flush requests unless the permission check returned early.
     */
    @SuppressLint("MissingPermission")
    private fun startUpdateLocation() {
        fusedLocationClient = FusedLocationProviderClient(DomingerApplication.instance)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                locationResult ?: return

                // Only the newest location of a result is used; it is recorded as a region event
                // before the cached fields are overwritten and published.
                locationResult.lastLocation?.also {
                    FlareAnalyticsManager.sendLocation(locationResult)

                    addRegionEvent(it.latitude, it.longitude, it.time, it.speed.toDouble())

                    latitude = it.latitude
                    longitude = it.longitude
                    speed = it.speed
                    time = it.time
                    locationDataPublishSubject.onNext(
                        LocationData(
                            it.longitude,
                            it.latitude,
                            speed.toDouble(),
                            it.time
                        )
                    )
                }
            }
        }

        try {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                isRunning = false
                return
            }
            // A fix is delivered only when it is at least 5 m from the last delivered one, so a
            // stopped vehicle gets no updates even with a 1000 ms interval.
            val locationRequest = LocationRequest().apply {
                interval = 1000
                fastestInterval = 1000
                smallestDisplacement = 5F
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            }
            // onStartCommand runs on the main thread, so callbacks arrive there too, the same
            // thread on which the Rx observers touch the event lists.
            fusedLocationClient?.requestLocationUpdates(
                locationRequest, locationCallback,
                Looper.myLooper()
            )

        } catch (e: Exception) {
            isRunning = false
            e.printStackTrace()
        }

        // A request on emitAllLocationPublishSubject posts the events not yet flushed and answers
        // on finishEmitAllLocationPublishSubject.
        disposables?.also { disposables ->
            emitAllLocationPublishSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onNext = {
                        sendAllRegionEvent()
                    }
                )
                .addTo(disposables)
        }
    }

    /**
     * Read on each call, so a new value stored in Hawk takes effect on the next fix.
     */
    private fun getCachedRegionEventLimit(): Int {
        return Hawk.get<Int?>(Constant.HAWK_CACHED_REGION_EVENT_LIMIT) ?: CACHED_REGION_EVENT_LIMIT
    }

    /**
     * Example with limit 100: while fixes stay "in", events only append; when the 100th event is
     * added or an "out" fix arrives, the whole list moves to the queue and is posted unless a post
     * is in flight, and the type is saved.
     */
    private fun addRegionEvent(latitude: Double, longitude: Double, locationTime: Long, speed: Double) {
        // The list grows past the cap only while an in-flight post blocks hand-offs, or when the
        // stored limit exceeds 3000.
        if (regionEventList.size > MAX_CACHED_REGION_EVENT_LIMIT) {
            regionEventList.clear()
        }

        val locationType = if (RegionUtil.isInsideRegion(latitude, longitude)) "in" else "out"

        // A fix is skipped only when latitude, longitude and speed all equal the last event's
        // exactly; a skipped fix still counts for the checks below.
        if (regionEventList.isNotEmpty()) {
            regionEventList.last().also { regionEvent ->
                if (regionEvent.latitude != latitude || regionEvent.longitude != longitude || regionEvent.speed != speed) {
                    regionEventList.add(RegionEvent(locationTime, locationType, longitude, latitude, speed))
                }
            }
        } else {
            regionEventList.add(RegionEvent(locationTime, locationType, longitude, latitude, speed))
        }

        // Returning here means no region change and the limit not yet reached, so events keep
        // accumulating.
        if (previousRegionEventType == locationType &&
            regionEventList.size < getCachedRegionEventLimit()
        ) {
            return
        }

        // Saved even when a post is in flight; the events then wait until a later fix changes type
        // again or the list reaches the limit.
        previousRegionEventType = locationType

        if (isPostRegionEventList.not()) {
            postRegionEventList.addAll(regionEventList)
            regionEventList.clear()
            sendRegionEvent()
        }
    }

    /**
     * Posts at most one batch and, on success, calls itself until the queue is empty. Example with
     * limit 100 and 250 queued: chunked gives 100, 100 and 50, the first 100 are posted, and the
     * other 150 stay queued for the next two calls.
     */
    private fun sendRegionEvent() {
        disposables?.also { disposables ->
            if (postRegionEventList.isEmpty()) return

            // Set before the post starts so that addRegionEvent keeps new events out of the queue
            // meanwhile.
            isPostRegionEventList = true

            val postList = arrayListOf<RegionEvent>()
            val cachedRegionEventLimit = getCachedRegionEventLimit()

            if (postRegionEventList.size > cachedRegionEventLimit) {
                val list = postRegionEventList.chunked(cachedRegionEventLimit)
                postList.addAll(list.first())
                postRegionEventList.clear()
                list.forEachIndexed { index, regionEventListTemp ->
                    if (index != 0) postRegionEventList.addAll(regionEventListTemp)
                }
            } else {
                postList.addAll(postRegionEventList)
                postRegionEventList.clear()
            }
            // A finished post leaves the composite, so its batch is not kept until onDestroy.
            var disposable: Disposable? = null
            // On error the batch returns to the queue's end and the chain stops until the next
            // hand-off; on success the next batch goes out, or, once the queue is empty, the flag
            // clears and finish is signalled.
            disposable = workerRepository.postRegionEvent(postList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        disposable?.let(disposables::delete)
                        isPostRegionEventList = false
                        postRegionEventList.addAll(postList)
                    },
                    onSuccess = {
                        disposable?.let(disposables::delete)
                        if (postRegionEventList.isNotEmpty()) {
                            sendRegionEvent()
                        } else {
                            isPostRegionEventList = false
                            finishEmitAllLocationPublishSubject.onNext(true)
                        }
                    }
                )
                .addTo(disposables)
        }
    }

    private fun sendAllRegionEvent() {
        // No composite means the service has been destroyed, so the caller gets its finish signal
        // at once and nothing is posted.
        if (disposables == null) return finishEmitAllLocationPublishSubject.onNext(true)
        disposables?.also {
            // This sends a copy of the not-yet-flushed events in regionEventList, not the
            // postRegionEventList queue. The finish signal fires on both success and error, and
            // only the sent events are removed, on success: fixes that arrive meanwhile stay.
            val sentList = regionEventList.toList()
            workerRepository.postRegionEvent(sentList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        finishEmitAllLocationPublishSubject.onNext(true)
                    },
                    onSuccess = {
                        finishEmitAllLocationPublishSubject.onNext(true)
                        regionEventList.removeAll(sentList)
                    }
                )
                .addTo(it)
        }
    }

    /**
     * Uses a separate client asking for a high-accuracy fix every 5 s, at most every 1 s, and
     * posts a "Screen ON Location" ping from its first fix.
     */
    @SuppressLint("MissingPermission")
    private fun calibrationFusedLocation() {
        // A new client is made on every screen-on; a request still waiting for its fix is dropped.
        calibrationLocationCallback?.let { calibrationFusedLocationClient?.removeLocationUpdates(it) }
        calibrationFusedLocationClient = FusedLocationProviderClient(DomingerApplication.instance)

        val locationRequest: LocationRequest = LocationRequest()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 5000
        locationRequest.fastestInterval = 1000

        val callback: LocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                locationResult ?: return

                locationResult.lastLocation?.let { locationData ->
                    Timber.d("location : $locationData")

                    postPing(
                        "Screen ON Location",
                        locationData.longitude,
                        locationData.latitude,
                        locationData.speed.toDouble()
                    )

                    // Removing itself after the first result makes each request one-shot.
                    calibrationFusedLocationClient?.removeLocationUpdates(this)
                }
            }
        }
        // Stored so the next screen-on or onDestroy can remove it if no fix has arrived.
        calibrationLocationCallback = callback

        try {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Without the permission no request is made, though the callback stays stored.
                return
            }

            calibrationFusedLocationClient?.requestLocationUpdates(
                locationRequest, callback,
                Looper.myLooper()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The result is ignored, and the subscription removes itself from the composite on either
     * outcome; once the service is destroyed disposables is null and no ping is sent. Coordinates
     * and speed may be null, as on a screen-on before the first fix.
     */
    private fun postPing(type: String, longitude: Double?, latitude: Double?, speed: Double?) {
        disposables?.also { disposables ->
            var disposable: Disposable? = null
            disposable = workerRepository.postPing(
                type,
                Date().time,
                longitude,
                latitude,
                speed,
                PingManager.startLocationServiceDate
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        disposable?.let(disposables::delete)
                    },
                    onSuccess = {
                        disposable?.let(disposables::delete)
                    }
                )
                .addTo(disposables)
        }
    }
}
