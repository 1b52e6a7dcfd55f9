/*
 * Collects location fixes, activity-recognition results, screen-lock events and readings from the
 * device's motion and environment sensors, buffers each kind in its own in-memory list, and hands
 * full batches to DynamoClient tagged with a stored driver id. connect obtains that id through
 * FlareAnalyticsRepositoryImpl and keeps it, with the app user id and code, in
 * FlareAnalyticsPreferencesHelper, where getDriverId and isConnect read it back. startTracking
 * needs a stored id; it sets up DynamoClient and registers one SensorEventListener. That listener
 * forwards each event to the optional FlareAnalyticsManagerSensorListener and to a per-kind send
 * method, which thins samples by a stored interval and flushes when the list reaches its cap.
 * Location, activity and lock events enter from outside through the public send methods, and
 * stopTracking sends every partly filled list, stops activity updates and sensor delivery, and
 * empties the caches.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build

import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.LocationResult

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.Date

import run.flare.dash.app.DomingerApplication
import run.flare.dash.app.service.DetectedActivitiesIntentService
import run.flare.dash.flareAnalytics.FlareAnalyticsPreferencesHelper
import run.flare.dash.flareAnalytics.repository.FlareAnalyticsRepositoryImpl
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.DynamoClient
import run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data.DynamoAcceleration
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
 * A single process-wide instance holds the tracking flag, driver id, sensor manager and all
 * caches, so every caller shares the same buffers; tracking state lives only in memory, while
 * connection data lives in preferences.
 */
object FlareAnalyticsManager {

    /**
     * True only between a startTracking call that found a driver id and the next stopTracking; the
     * sensor send methods and sendLockedScreen drop their input while it is false.
     */
    private var isStartTracking = false

    /**
     * Optional observer that receives every raw sensor, location and activity callback before any
     * sampling or batching; null means nothing is forwarded.
     */
    private var listener: FlareAnalyticsManagerSensorListener? = null

    /**
     * True between a startTracking that found a driver id and the following stopTracking.
     */
    fun isRunning(): Boolean {
        return isStartTracking
    }

    fun getListener(): FlareAnalyticsManagerSensorListener? {
        return listener
    }

    /**
     * Replacing or clearing the observer takes effect on the next callback; stopTracking does not
     * clear it.
     */
    fun setListener(listener: FlareAnalyticsManagerSensorListener?) {
        this.listener = listener
    }

    /**
     * Returns the stored sample spacing in milliseconds, replacing a missing, zero or over-5000
     * value with 100: a stored 250 gives 250, and a stored 6000 gives 100. Negative values are
     * returned unchanged. It is read from preferences on every sensor event, so a change made
     * through setSensorDuration applies to the next event.
     */
    private fun getSensorIntervalMillisecond(): Int {
        var interval = FlareAnalyticsPreferencesHelper.read(
            FlareAnalyticsPreferencesHelper.FA_SENSOR_MS_DURATION,
            100
        )
        if (interval == null || interval > 5000 || interval == 0) {
            interval = 100
        }
        return interval
    }

    /**
     * Set by startTracking and kept afterwards; stopTracking uses it to unregister the shared
     * listener from every sensor.
     */
    private var sensorManager: SensorManager? = null

    /**
     * Used only by connect to obtain the driver id.
     */
    private val flareAnalyticsRepository = FlareAnalyticsRepositoryImpl()
    /**
     * Holds the subscription made by connect.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Batch size for the accelerometer, gravity, gyroscope, linear acceleration, magnetic field,
     * orientation and rotation vector lists; the other kinds use their own caps below. Each send
     * method appends at most one item and then flushes when the size equals the cap, so a list
     * never grows past it.
     */
    private var maxSensorDataCount: Int = 1000
    private var maxCacheLocationCount: Int = 60
    private var maxCacheDetectedActivityCount: Int = 50
    private var maxCacheLightCount: Int = 70
    private var maxCachePressureCount: Int = 1000
    private var maxCacheProximityCount: Int = 50
    private var maxCacheLockedScreenCount: Int = 50


    /**
     * Sentinel until startTracking copies the stored id in; every DynamoClient call passes this
     * value, and stopTracking does not reset it.
     */
    private var driverId: Long = Long.MIN_VALUE

    /**
     * One buffer per data kind, appended to by the matching send method and emptied on flush, by
     * sendAllData or by clearCacheData.
     */
    private var cacheLocationList = mutableListOf<DynamoLocation>()
    private var cacheDetectedActivityList = mutableListOf<DynamoDetectedActivity>()
    private var cacheAccelerationList = mutableListOf<DynamoAcceleration>()
    private var cacheGravityList = mutableListOf<DynamoGravity>()
    private var cacheGyroscopeList = mutableListOf<DynamoGyroscope>()
    private var cacheLinearAccelerationList = mutableListOf<DynamoLinearAcceleration>()
    private var cacheMagneticFieldDBList = mutableListOf<DynamoMagneticField>()
    private var cacheOrientationDBList = mutableListOf<DynamoOrientation>()
    private var cacheRotationVectorDBList = mutableListOf<DynamoRotationVector>()
    private var cacheLightList = mutableListOf<DynamoLight>()
    private var cachePressureList = mutableListOf<DynamoPressure>()
    private var cacheProximityList = mutableListOf<DynamoProximity>()
    private var cacheLockedScreenList = mutableListOf<DynamoLockedScreen>()


    /**
     * True only when a driver id is stored and the stored app user id equals appUserId, so a
     * different user on the same device counts as not connected even if a driver id is stored.
     */
    fun isConnect(context: Context, appUserId: String): Boolean {
        FlareAnalyticsPreferencesHelper.init(context)
        val savedAppUserId =
            FlareAnalyticsPreferencesHelper.read(
                FlareAnalyticsPreferencesHelper.APP_USER_ID,
                ""
            )
        return getDriverId() != null && savedAppUserId == appUserId
    }

    /**
     * Links appUserId to a driver id. It reports success at once when already connected; otherwise
     * it stores the user id and code, requests the repository connect on the io scheduler and
     * delivers the result to listener on the main thread.
     */
    fun connect(
        context: Context,
        appCode: String,
        appUserId: String,
        listener: FlareAnalyticsConnectListener
    ) {

        if (isConnect(context, appUserId)) {
            listener.success()
            return
        }

        FlareAnalyticsPreferencesHelper.init(context)
        FlareAnalyticsPreferencesHelper.write(
            FlareAnalyticsPreferencesHelper.APP_USER_ID,
            appUserId
        )
        FlareAnalyticsPreferencesHelper.write(
            FlareAnalyticsPreferencesHelper.APP_CODE,
            appCode
        )


        // Until onSuccess stores the driver id, a first-time connection still reads as not
        // connected, because getDriverId finds no id; success writes the id before calling
        // listener.success, so isConnect and startTracking already see it inside that callback.
        flareAnalyticsRepository.connect()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    listener.error(it)

                    // 失敗したのでデータは削除する。 削除しないと連携チェック時にtrueになってしまう
                    FlareAnalyticsPreferencesHelper.init(context)
                    FlareAnalyticsPreferencesHelper.remove(
                        FlareAnalyticsPreferencesHelper.APP_USER_ID
                    )
                    FlareAnalyticsPreferencesHelper.remove(
                        FlareAnalyticsPreferencesHelper.APP_CODE
                    )

                },
                onSuccess = {
                    FlareAnalyticsPreferencesHelper.write(
                        FlareAnalyticsPreferencesHelper.FA_DRIVER_ID,
                        it.driver.driver_id
                    )

                    listener.success()

                }
            ).addTo(compositeDisposable)


    }


    /**
     * Stores the per-sensor sample spacing in milliseconds. It is read on each event, so it also
     * takes effect during tracking, and 0 or values over 5000 are read back as 100.
     */
    fun setSensorDuration(msDuration: Int) {
        FlareAnalyticsPreferencesHelper.init(DomingerApplication.instance)
        FlareAnalyticsPreferencesHelper.write(FlareAnalyticsPreferencesHelper.FA_SENSOR_MS_DURATION, msDuration)
    }

    /**
     * トラッキング開始
     */
    fun startTracking(context: Context) {
        // A second call while tracking returns here, so sensors are never registered twice.
        if (isStartTracking) {
            return
        }
        // Without a stored driver id the method does nothing and isStartTracking stays false, so
        // connect must have succeeded first.
        val driverId = getDriverId()
        if (driverId != null) {
            // The flag and driverId are set before sensors are registered so that the send methods
            // accept the first delivered events and tag them with this id.
            isStartTracking = true
            this.driverId = driverId
            // DynamoClient is prepared before any event can reach a send method that calls it.
            DynamoClient.setUpDynamoDB()
            sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // Activity recognition is not started here; startDetectedActivity is a separate call.
            startDetectSensor()
        }
    }


    /**
     * 停止
     */
    fun stopTracking(context: Context) {
        // Sends the partly filled lists first, while driverId is still set, because clearCacheData
        // below would otherwise discard them; this also runs when tracking was never started.
        sendAllData()

        // Built with the same request code, intent and flag as in startDetectedActivity, so it
        // equals that PendingIntent and removeActivityUpdates cancels those updates.
        val pendingDetectedActivityIntent = PendingIntent.getService(
            context, 0,
            Intent(context, DetectedActivitiesIntentService::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        ActivityRecognitionClient(context).removeActivityUpdates(pendingDetectedActivityIntent)
        // Unregistering the listener without naming a sensor removes it from every sensor it was
        // registered for.
        sensorManager?.unregisterListener(sensorEventListener)
        clearCacheData()


        // From here on, sensor and lock-screen input is dropped, while sendLocation and
        // sendDetectedActivities still append.
        isStartTracking = false
    }

    /**
     * Asks the activity recognition client for results about every 1000 ms, delivered to
     * DetectedActivitiesIntentService through a PendingIntent with request code 0. The outcome is
     * only logged, so a failed request is not reported to the caller, and the method checks
     * neither connection nor tracking state.
     */
    fun startDetectedActivity(context: Context) {
        // detectedActivity
        // 行動認識
        val pendingDetectedActivityIntent = PendingIntent.getService(
            context, 0,
            Intent(context, DetectedActivitiesIntentService::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        ActivityRecognitionClient(context).requestActivityUpdates(
            1000, pendingDetectedActivityIntent
        ).apply {
            this.addOnSuccessListener {
                Timber.d("onSuccess")
            }
            this.addOnFailureListener {
                print("startDetectedActivity $it")
                Timber.d("startDetectedActivity $it")
            }
        }
    }

    /**
     * Empties all thirteen buffers without sending anything.
     */
    private fun clearCacheData() {
        this.cacheLocationList.clear()
        this.cacheDetectedActivityList.clear()
        this.cacheAccelerationList.clear()
        this.cacheGravityList.clear()
        this.cacheGyroscopeList.clear()
        this.cacheLinearAccelerationList.clear()
        this.cacheMagneticFieldDBList.clear()
        this.cacheOrientationDBList.clear()
        this.cacheRotationVectorDBList.clear()
        this.cacheLightList.clear()
        this.cachePressureList.clear()
        this.cacheProximityList.clear()
        this.cacheLockedScreenList.clear()
    }

    /**
     * Registers the one shared listener at SENSOR_DELAY_NORMAL for each of twelve sensor types the
     * device has; a missing sensor is only logged by its type name. Ambient temperature and
     * relative humidity are registered but only forwarded to the observer, never cached or sent.
     */
    private fun startDetectSensor() {

        // Copied into a local val so the null check in each condition smart-casts it to non-null
        // for registerListener; a null manager skips every sensor and logs each type.
        val sensorManager = this.sensorManager


        // 加速度センサー (Accelerometer)
        if (sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            // SENSOR_DELAY_NORMAL sets the delivery rate. How many samples are kept is decided
            // later by the interval check in sendAccelerometer.
            sensorManager.registerListener(
                sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        } else {
            Timber.d("TYPE_ACCELEROMETER")
        }

        // 気温センサー (Ambient temperature)
        if (sensorManager?.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {
            sensorManager.registerListener(
                sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        } else {
            Timber.d("TYPE_AMBIENT_TEMPERATURE")
        }

        // 重力センサー (gravity Sensor)
        if (sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) {
            sensorManager.registerListener(
                sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        } else {
            Timber.d("TYPE_GRAVITY")
        }

        // ジャイロスコープセンサー (Gyroscope)
        if (sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            sensorManager.registerListener(
                sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        } else {
            Timber.d("TYPE_GYROSCOPE")
        }

        // 明るさセンサー (Light)
        if (sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
            sensorManager.registerListener(
                sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        } else {
            Timber.d("TYPE_LIGHT")
        }

        // 線形加速度センサー (Linear Acceleration)
        if (sensorManager?.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null) {
            sensorManager.registerListener(
                sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        } else {
            Timber.d("TYPE_LINEAR_ACCELERATION")
        }

        // 磁気センサー（geomagnetic field)
        if (sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            sensorManager.registerListener(
                sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        } else {
            Timber.d("TYPE_MAGNETIC_FIELD")
        }

        // 方位センサー（orientation）
        if (sensorManager?.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null) {
            sensorManager.registerListener(
                sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        } else {
            Timber.d("TYPE_ORIENTATION")
        }

        // 気圧センサー（pressure)
        if (sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
            sensorManager.registerListener(
                sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        } else {
            Timber.d("TYPE_PRESSURE")
        }

        // 近接センサー（proximity)
        if (sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) {
            sensorManager.registerListener(
                sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        } else {
            Timber.d("TYPE_PROXIMITY")
        }

        // 相対湿度センサー（relative humidity)
        if (sensorManager?.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null) {
            sensorManager.registerListener(
                sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        } else {
            Timber.d("TYPE_RELATIVE_HUMIDITY")
        }

        // 回転ベクトルセンサー（rotation vector)
        if (sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
            sensorManager.registerListener(
                sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        } else {
            Timber.d("TYPE_ROTATION_VECTOR")
        }

    }

    /**
     * Dispatches each event by sensor type. The observer is notified first, then the matching send
     * method samples and buffers the event. A null event is ignored, and accuracy changes are not
     * handled.
     */
    private val sensorEventListener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

        override fun onSensorChanged(event: SensorEvent?) {
            event?.let {

                // The checks are independent ifs, but a sensor has one type, so at most one branch
                // runs per event.
                if (event.sensor != null && event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    listener?.notifyAccelerometer(event)
                    sendAccelerometer(event)
                }
                if (event.sensor != null && event.sensor.type == Sensor.TYPE_AMBIENT_TEMPERATURE) {
                    listener?.notifyAmbientTemperature(event)
                }
                if (event.sensor != null && event.sensor.type == Sensor.TYPE_GRAVITY) {
                    listener?.notifyGravity(event)
                    sendGravity(event)
                }
                if (event.sensor != null && event.sensor.type == Sensor.TYPE_GYROSCOPE) {
                    listener?.notifyGyroscope(event)
                    sendGyroscope(event)
                }
                if (event.sensor != null && event.sensor.type == Sensor.TYPE_LIGHT) {
                    listener?.notifyLight(event)
                    sendLight(event)
                }
                if (event.sensor != null && event.sensor.type == Sensor.TYPE_LINEAR_ACCELERATION) {
                    listener?.notifyLinearAcceleration(event)
                    sendLinearAcceleration(event)
                }
                if (event.sensor != null && event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    listener?.notifyMagneticField(event)
                    sendMagneticField(event)
                }
                if (event.sensor != null && event.sensor.type == Sensor.TYPE_ORIENTATION) {
                    listener?.notifyOrientation(event)
                    sendOrientation(event)
                }
                if (event.sensor != null && event.sensor.type == Sensor.TYPE_PRESSURE) {
                    listener?.notifyPressure(event)
                    sendPressure(event)
                }
                if (event.sensor != null && event.sensor.type == Sensor.TYPE_PROXIMITY) {
                    listener?.notifyProximity(event)
                    sendProximity(event)
                }
                if (event.sensor != null && event.sensor.type == Sensor.TYPE_RELATIVE_HUMIDITY) {
                    listener?.notifyRelativeHumidity(event)
                }
                if (event.sensor != null && event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
                    listener?.notifyRotationVector(event)
                    sendRotationVector(event)
                }
            }
        }
    }

    /**
     * Reads the stored id as an Int, with Int.MIN_VALUE as the missing marker, and maps a null
     * read to the same marker. A stored 42 returns 42L, and no stored value returns null. It uses
     * the application instance, so it needs no caller context.
     */
    fun getDriverId(): Long? {
        FlareAnalyticsPreferencesHelper.init(DomingerApplication.instance)
        val savedDriverId =
            FlareAnalyticsPreferencesHelper.read(
                FlareAnalyticsPreferencesHelper.FA_DRIVER_ID,
                Int.MIN_VALUE
            ) ?: Int.MIN_VALUE

        return if (savedDriverId == Int.MIN_VALUE) {
            null
        } else {
            savedDriverId.toLong()
        }
    }

    // -- Location --

    fun sendLocation(locationResult: LocationResult) {

        // Called from outside with each location result, and only lastLocation is kept. There is
        // no isStartTracking check, so fixes are buffered and sent with whatever driverId holds,
        // which is Long.MIN_VALUE before the first startTracking.
        listener?.notifyLocation(locationResult)

        // bearingAccuracyDegrees exists only from API 26 (O), so older devices store null in that
        // slot.
        val location =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DynamoLocation(
                    locationResult.lastLocation.time,
                    locationResult.lastLocation.latitude,
                    locationResult.lastLocation.longitude,
                    locationResult.lastLocation.accuracy,
                    locationResult.lastLocation.speed.toDouble(),
                    locationResult.lastLocation.bearing.toDouble(),
                    locationResult.lastLocation.bearingAccuracyDegrees.toDouble(),
                    locationResult.lastLocation.provider
                )
            } else {
                DynamoLocation(
                    locationResult.lastLocation.time,
                    locationResult.lastLocation.latitude,
                    locationResult.lastLocation.longitude,
                    locationResult.lastLocation.accuracy,
                    locationResult.lastLocation.speed.toDouble(),
                    locationResult.lastLocation.bearing.toDouble(),
                    null,
                    locationResult.lastLocation.provider
                )
            }


        cacheLocationList.add(location)

        // Flushes at 60 fixes. The batch is copied into a new list before the cache is cleared, so
        // the list handed to DynamoClient still holds the fixes.
        if (cacheLocationList.size == maxCacheLocationCount) {
            val locations = mutableListOf<DynamoLocation>()
            locations.addAll(cacheLocationList)
            cacheLocationList.clear()
            DynamoClient.sendLocation(
                driverId,
                locations
            )
        }

    }

    // -- DetectedActivity --
    fun sendDetectedActivities(detectedActivityList: ArrayList<DetectedActivity>) {

        // Collapses one recognition result into a single record of confidences per activity type,
        // stamped with the current time rather than the result's own time. Types absent from the
        // list stay 0, and a type listed twice keeps its last confidence. Example: [STILL 80,
        // ON_FOOT 15, WALKING 15] gives still 80, onFoot 15, walking 15 and 0 for the other five.
        // Like sendLocation, it does not check isStartTracking.
        listener?.notifyDetectedActivityList(detectedActivityList)

        var inVehicleConfidence: Int = 0
        var onBicycleConfidence: Int = 0
        var onFootConfidence: Int = 0
        var stillConfidence: Int = 0
        var unknownConfidence: Int = 0
        var tiltingConfidence: Int = 0
        var walkingConfidence: Int = 0
        var runningConfidence: Int = 0

        run forEach@{
            detectedActivityList.forEach {

                // Types outside these eight pass through the when without effect.
                when (it.type) {
                    DetectedActivity.IN_VEHICLE -> {
                        // 自動車
                        inVehicleConfidence = it.confidence
                    }

                    DetectedActivity.ON_BICYCLE -> {
                        // 自転車
                        onBicycleConfidence = it.confidence
                    }
                    DetectedActivity.ON_FOOT -> {
                        // 徒歩
                        onFootConfidence = it.confidence
                    }
                    DetectedActivity.STILL -> {
                        // 静止中
                        stillConfidence = it.confidence
                    }
                    DetectedActivity.UNKNOWN -> {
                        // 不明
                        unknownConfidence = it.confidence
                    }
                    DetectedActivity.TILTING -> {
                        // 傾いている
                        tiltingConfidence = it.confidence
                    }
                    DetectedActivity.WALKING -> {
                        // 歩行
                        walkingConfidence = it.confidence
                    }
                    DetectedActivity.RUNNING -> {
                        // 走っている
                        runningConfidence = it.confidence
                    }
                }
            }
        }

        val activity =
            DynamoDetectedActivity(
                Date().time,
                inVehicleConfidence,
                onBicycleConfidence,
                onFootConfidence,
                stillConfidence,
                unknownConfidence,
                tiltingConfidence,
                walkingConfidence,
                runningConfidence
            )

        cacheDetectedActivityList.add(activity)

        // Flushes at 50 records. The copy is sent and the cache is cleared afterwards, so the list
        // passed to DynamoClient is not the one being emptied.
        if (cacheDetectedActivityList.size == maxCacheDetectedActivityCount) {
            val detectedActivities = mutableListOf<DynamoDetectedActivity>()
            detectedActivities.addAll(cacheDetectedActivityList)
            DynamoClient.sendActivityRecognition(
                driverId,
                detectedActivities
            )
            cacheDetectedActivityList.clear()
        }

    }

    // -- Sensor --

    private fun sendAccelerometer(event: SensorEvent) {

        // Ignores events unless tracking is active.
        if (!isStartTracking) return

        // An empty cache, at start or right after a flush, yields 0, so the next event is always
        // kept.
        val previousActionedAt = if (cacheAccelerationList.isNotEmpty()) {
            cacheAccelerationList.last().actioned_at
        } else {
            0L
        }

        // Keeps a sample only if more than the interval has passed since the last kept one, using
        // wall-clock time rather than event.timestamp. With 100 ms and a last sample at 1000, an
        // event at 1080 is dropped and one at 1101 is kept, so a 1000-item batch spans roughly 100
        // seconds or more.
        if (Date().time - previousActionedAt > getSensorIntervalMillisecond()) {
            val acceleration = DynamoAcceleration(
                Date().time,
                event.values[0],
                event.values[1],
                event.values[2]
            )
            cacheAccelerationList.add(acceleration)
        }



        // The size check runs on every event, but the size only changes after an append, so it
        // equals the cap once per batch.
        if (maxSensorDataCount == cacheAccelerationList.size) {
            val accelerations = mutableListOf<DynamoAcceleration>()
            accelerations.addAll(cacheAccelerationList)
            DynamoClient.sendAccelerometer(
                driverId,
                data = accelerations
            )
            cacheAccelerationList.clear()
        }
    }


    /**
     * Same interval sampling and 1000-item batching as sendAccelerometer, applied to the gravity
     * vector in values[0..2].
     */
    private fun sendGravity(event: SensorEvent) {

        if (!isStartTracking) return


        val previousActionedAt = if (cacheGravityList.isNotEmpty()) {
            cacheGravityList.last().actioned_at
        } else {
            0L
        }

        if (Date().time - previousActionedAt > getSensorIntervalMillisecond()) {
            val gravity = DynamoGravity(
                Date().time,
                event.values[0],
                event.values[1],
                event.values[2]
            )
            cacheGravityList.add(gravity)

        }

        if (maxSensorDataCount == cacheGravityList.size) {
            val gravities = mutableListOf<DynamoGravity>()
            gravities.addAll(cacheGravityList)
            DynamoClient.sendGravity(
                driverId,
                data = gravities
            )
            cacheGravityList.clear()
        }
    }


    /**
     * Gyroscope readings follow the same interval sampling and flush at maxSensorDataCount.
     */
    private fun sendGyroscope(event: SensorEvent) {
        if (!isStartTracking) return


        val previousActionedAt = if (cacheGyroscopeList.isNotEmpty()) {
            cacheGyroscopeList.last().actioned_at
        } else {
            0L
        }

        if (Date().time - previousActionedAt > getSensorIntervalMillisecond()) {

            val gyroscope = DynamoGyroscope(
                Date().time,
                event.values[0],
                event.values[1],
                event.values[2]
            )
            cacheGyroscopeList.add(gyroscope)

        }

        if (maxSensorDataCount == cacheGyroscopeList.size) {
            val gyr = mutableListOf<DynamoGyroscope>()
            gyr.addAll(cacheGyroscopeList)
            DynamoClient.sendGyroscope(
                driverId,
                data = gyr
            )
            cacheGyroscopeList.clear()
        }

    }


    /**
     * Linear acceleration follows the same interval sampling, and batches of 1000 are sent.
     */
    private fun sendLinearAcceleration(event: SensorEvent) {
        if (!isStartTracking) return

        val previousActionedAt = if (cacheLinearAccelerationList.isNotEmpty()) {
            cacheLinearAccelerationList.last().actioned_at
        } else {
            0L
        }

        if (Date().time - previousActionedAt > getSensorIntervalMillisecond()) {

            val linearAcceleration = DynamoLinearAcceleration(
                Date().time,
                event.values[0],
                event.values[1],
                event.values[2]
            )

            cacheLinearAccelerationList.add(linearAcceleration)
        }

        if (maxSensorDataCount == cacheLinearAccelerationList.size) {
            val linearAccelerations = mutableListOf<DynamoLinearAcceleration>()
            linearAccelerations.addAll(cacheLinearAccelerationList)
            DynamoClient.sendLinearAcceleration(
                driverId,
                linearAccelerations
            )
            cacheLinearAccelerationList.clear()
        }
    }


    /**
     * Magnetic field readings are interval-sampled and sent in batches of maxSensorDataCount.
     */
    private fun sendMagneticField(event: SensorEvent) {
        if (!isStartTracking) return

        val previousActionedAt = if (cacheMagneticFieldDBList.isNotEmpty()) {
            cacheMagneticFieldDBList.last().actioned_at
        } else {
            0L
        }

        if (Date().time - previousActionedAt > getSensorIntervalMillisecond()) {
            val magneticFieldDB = DynamoMagneticField(
                Date().time,
                event.values[0],
                event.values[1],
                event.values[2]

            )
            cacheMagneticFieldDBList.add(magneticFieldDB)
        }

        if (maxSensorDataCount == cacheMagneticFieldDBList.size) {
            val magneticFields = mutableListOf<DynamoMagneticField>()
            magneticFields.addAll(cacheMagneticFieldDBList)
            DynamoClient.sendMagneticField(
                driverId,
                magneticFields
            )
            cacheMagneticFieldDBList.clear()
        }
    }


    /**
     * Orientation readings use the same last-sample time check and 1000-item flush.
     */
    private fun sendOrientation(event: SensorEvent) {

        if (!isStartTracking) return

        val previousActionedAt = if (cacheOrientationDBList.isNotEmpty()) {
            cacheOrientationDBList.last().actioned_at
        } else {
            0L
        }

        if (Date().time - previousActionedAt > getSensorIntervalMillisecond()) {
            val orientation = DynamoOrientation(
                Date().time,
                event.values[0],
                event.values[1],
                event.values[2]
            )
            cacheOrientationDBList.add(orientation)

        }


        if (maxSensorDataCount == cacheOrientationDBList.size) {
            val orientations = mutableListOf<DynamoOrientation>()
            orientations.addAll(cacheOrientationDBList)
            DynamoClient.sendOrientation(
                driverId,
                orientations
            )
            cacheOrientationDBList.clear()
        }
    }

    /**
     * Only the first three rotation vector values are stored; sampling and batching match the
     * other motion sensors.
     */
    private fun sendRotationVector(event: SensorEvent) {

        if (!isStartTracking) return

        val previousActionedAt = if (cacheRotationVectorDBList.isNotEmpty()) {
            cacheRotationVectorDBList.last().actioned_at
        } else {
            0L
        }

        if (Date().time - previousActionedAt > getSensorIntervalMillisecond()) {
            val rotationVector = DynamoRotationVector(
                Date().time,
                event.values[0],
                event.values[1],
                event.values[2]
            )
            cacheRotationVectorDBList.add(rotationVector)
        }

        if (maxSensorDataCount == cacheRotationVectorDBList.size) {
            val rotationVectors = mutableListOf<DynamoRotationVector>()
            rotationVectors.addAll(cacheRotationVectorDBList)
            DynamoClient.sendRotationVector(
                driverId,
                rotationVectors
            )

            cacheRotationVectorDBList.clear()
        }
    }

    /**
     * Both branches append the same record, so every light event is kept with no interval check,
     * and the list is sent at 70 readings.
     */
    private fun sendLight(event: SensorEvent) {

        if (!isStartTracking) return

        if (cacheLightList.isNotEmpty() && cacheLightList.first().value != event.values[0]) {
            cacheLightList.add(
                DynamoLight(
                    Date().time,
                    event.values[0]
                )
            )
        } else {
            cacheLightList.add(
                DynamoLight(
                    Date().time,
                    event.values[0]
                )
            )
        }

        if (maxCacheLightCount == cacheLightList.size) {
            val light = mutableListOf<DynamoLight>()
            light.addAll(cacheLightList)
            DynamoClient.sendLight(driverId, light)
            cacheLightList.clear()
        }
    }


    /**
     * Pressure is interval-sampled like the motion sensors but has its own 1000-item cap and
     * stores only values[0].
     */
    private fun sendPressure(event: SensorEvent) {
        if (!isStartTracking) return


        val previousActionedAt = if (cachePressureList.isNotEmpty()) {
            cachePressureList.last().actioned_at
        } else {
            0L
        }

        if (Date().time - previousActionedAt > getSensorIntervalMillisecond()) {

            val pressure = DynamoPressure(
                Date().time,
                event.values[0]
            )

            cachePressureList.add(pressure)

        }


        if (maxCachePressureCount == cachePressureList.size) {
            val pressures = mutableListOf<DynamoPressure>()
            pressures.addAll(cachePressureList)
            DynamoClient.sendPressure(driverId, pressures)
            cachePressureList.clear()
        }
    }

    /**
     * Every proximity event is buffered without interval sampling, and the list is sent at 50
     * readings.
     */
    private fun sendProximity(event: SensorEvent) {

        if (!isStartTracking) return

        val proximity = DynamoProximity(Date().time, event.values[0])

        cacheProximityList.add(proximity)

        if (maxCacheProximityCount == cacheProximityList.size) {
            val proximities = mutableListOf<DynamoProximity>()
            proximities.addAll(cacheProximityList)
            DynamoClient.sendProximity(driverId, proximities)
            cacheProximityList.clear()
        }
    }

    /**
     * Records a screen lock state from outside; the state is dropped unless tracking is active and
     * otherwise sent in batches of 50.
     */
    fun sendLockedScreen(isLocked: Boolean) {

        if (!isStartTracking) return

        val lockedScreen = DynamoLockedScreen(Date().time, isLocked)

        cacheLockedScreenList.add(lockedScreen)

        if (maxCacheLockedScreenCount == cacheLockedScreenList.size) {
            val lockedScreens = mutableListOf<DynamoLockedScreen>()
            lockedScreens.addAll(cacheLockedScreenList)
            DynamoClient.sendLockedScreen(driverId, lockedScreens)
            cacheLockedScreenList.clear()
        }
    }

    /**
     * 全てのキャッシュデータを送信し、キャッシュデータをクリアする
     */
    fun sendAllData() {
        // For each of the thirteen kinds, the cache is copied and cleared, and the copy is sent
        // only when it is non-empty, so partial batches go out and empty kinds cause no call. It
        // ignores isStartTracking and uses the current driverId.
        val locations = mutableListOf<DynamoLocation>()
        locations.addAll(cacheLocationList)
        cacheLocationList.clear()
        if (locations.isNotEmpty()) {
            DynamoClient.sendLocation(
                driverId,
                locations
            )
        }

        val detectedActivities = mutableListOf<DynamoDetectedActivity>()
        detectedActivities.addAll(cacheDetectedActivityList)
        cacheDetectedActivityList.clear()
        if (detectedActivities.isNotEmpty()) {
            DynamoClient.sendActivityRecognition(
                driverId,
                detectedActivities
            )
        }

        val accelerations = mutableListOf<DynamoAcceleration>()
        accelerations.addAll(cacheAccelerationList)
        cacheAccelerationList.clear()
        if (accelerations.isNotEmpty()) {
            DynamoClient.sendAccelerometer(driverId, accelerations)
        }

        var gravities = mutableListOf<DynamoGravity>()
        gravities.addAll(cacheGravityList)
        cacheGravityList.clear()
        if (gravities.isNotEmpty()) {
            DynamoClient.sendGravity(driverId, gravities)
        }

        var gyrs = mutableListOf<DynamoGyroscope>()
        gyrs.addAll(cacheGyroscopeList)
        cacheGyroscopeList.clear()
        if (gyrs.isNotEmpty()) {
            DynamoClient.sendGyroscope(driverId, gyrs)
        }

        var linearAccelerations = mutableListOf<DynamoLinearAcceleration>()
        linearAccelerations.addAll(cacheLinearAccelerationList)
        cacheLinearAccelerationList.clear()
        if (linearAccelerations.isNotEmpty()) {
            DynamoClient.sendLinearAcceleration(driverId, linearAccelerations)
        }

        var magneticFields = mutableListOf<DynamoMagneticField>()
        magneticFields.addAll(cacheMagneticFieldDBList)
        cacheMagneticFieldDBList.clear()
        if (magneticFields.isNotEmpty()) {
            DynamoClient.sendMagneticField(driverId, magneticFields)
        }

        val orientations = mutableListOf<DynamoOrientation>()
        orientations.addAll(cacheOrientationDBList)
        cacheOrientationDBList.clear()
        if (orientations.isNotEmpty()) {
            DynamoClient.sendOrientation(driverId, orientations)
        }

        val rotationVectors = mutableListOf<DynamoRotationVector>()
        rotationVectors.addAll(cacheRotationVectorDBList)
        cacheRotationVectorDBList.clear()
        if (rotationVectors.isNotEmpty()) {
            DynamoClient.sendRotationVector(driverId, rotationVectors)
        }

        val lights = mutableListOf<DynamoLight>()
        lights.addAll(cacheLightList)
        cacheLightList.clear()
        if (lights.isNotEmpty()) {
            DynamoClient.sendLight(driverId, lights)
        }

        val pressures = mutableListOf<DynamoPressure>()
        pressures.addAll(cachePressureList)
        cachePressureList.clear()
        if (pressures.isNotEmpty()) {
            DynamoClient.sendPressure(driverId, pressures)
        }

        val proximities = mutableListOf<DynamoProximity>()
        proximities.addAll(cacheProximityList)
        cacheProximityList.clear()
        if (proximities.isNotEmpty()) {
            DynamoClient.sendProximity(driverId, proximities)
        }

        val lockedScreens = mutableListOf<DynamoLockedScreen>()
        lockedScreens.addAll(cacheLockedScreenList)
        cacheLockedScreenList.clear()
        if (lockedScreens.isNotEmpty()) {
            DynamoClient.sendLockedScreen(driverId, lockedScreens)
        }

    }

}
