/*
 * Reads and caches the signed-in worker, and sends worker actions and device state to the worker
 * API. Each remote method builds a request body, calls ApiClient.workerApi(), and maps the
 * response into a Single of a domain value or Unit. Response status strings are upper-cased and
 * resolved with WorkerStatusType.valueOf, so an unexpected status fails that Single. The remote
 * getWorker stores its result in Hawk, and getLocalWorker and getWorker(true) later read that
 * stored worker. postPing and postDeviceSetting sample battery, power, storage, permission and
 * network state on the calling thread, when the method is called.
 */
package run.flare.dash.app.data.repository

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.TrafficStats
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager

import androidx.core.content.ContextCompat

import com.orhanobut.hawk.Hawk

import io.reactivex.Single

import java.util.Date
import java.util.Locale

import run.flare.dash.app.Constant
import run.flare.dash.app.DomingerApplication
import run.flare.dash.app.data.converter.RecordConverter
import run.flare.dash.app.data.converter.WorkerConverter
import run.flare.dash.app.data.model.RegionEvent
import run.flare.dash.app.data.model.Worker
import run.flare.dash.app.data.model.WorkerStatus
import run.flare.dash.app.data.model.WorkerStatusType
import run.flare.dash.app.data.remote.ApiClient
import run.flare.dash.app.data.remote.requestData.PingData
import run.flare.dash.app.data.remote.requestData.RegionEventData
import run.flare.dash.app.data.remote.requestData.StampData
import run.flare.dash.app.data.remote.requestData.WorkerDeviceData
import run.flare.dash.app.data.remote.requestData.WorkerDeviceSettingData
import run.flare.dash.app.util.AppUtil
import run.flare.dash.app.util.ConnectivityUtil
import run.flare.dash.app.util.DeviceUtil
import run.flare.dash.app.util.LocationUtil
import run.flare.dash.app.util.StorageUtil
import run.flare.hgrx_flare_analytics_app.flareAnalytics.FlareAnalyticsManager

/**
 * ワーカーリポジトリ実装
 */
class WorkerRepositoryImpl : WorkerRepository {
    /**
     * ワーカーIDを取得
     */
    override fun getWorkerId(): Int {
        // Synchronous read from Hawk local storage, with no network call.
        return Hawk.get(Constant.HAWK_USER_ID)
    }

    /**
     * ローカルに保持しているワーカーを取得する
     */
    override fun getLocalWorker(): Worker {
        // Returns whatever the last remote getWorker stored, so it reflects the worker as of the
        // last successful fetch.
        return Hawk.get(Constant.HAWK_USER)
    }

    /**
     * ワーカーを取得する
     */
    override fun getWorker(isLocal: Boolean): Single<Worker> {
        if (isLocal) {
            // The local read does not call the API. With no worker stored under "hawk.user" it
            // fails with NoSuchElementException.
            return Single.create { emitter ->
                val worker: Worker? = Hawk.get(Constant.HAWK_USER)
                if (worker != null) {
                    // On success the stored worker is emitted as is, with no refresh from the
                    // server.
                    emitter.onSuccess(worker)
                } else {
                    emitter.onError(NoSuchElementException("No worker is stored"))
                }
            }
        } else {
            // WorkerConverter applies the defaults. A present but unknown policy value makes
            // valueOf throw, so the Single fails and nothing is cached.
            return ApiClient.workerApi().getWorker().map { response ->
                val worker = WorkerConverter.toWorker(response.data)
                // The worker is written to Hawk before it is emitted, so subscribers that read
                // Hawk after onSuccess see the new value.
                Hawk.put(Constant.HAWK_USER, worker)
                return@map worker
            }
        }
    }

    /**
     * ワーカーAPIStatusを取得する
     */
    override fun getStatus(latitude: Double?, longitude: Double?): Single<WorkerStatus> {
        // Latitude and longitude are nullable and passed through unchanged, so the call works
        // without a location fix.
        return ApiClient.workerApi().getStatus(latitude, longitude).map { response ->
            WorkerStatus(
                WorkerStatusType.valueOf(response.data.status.toUpperCase(Locale.ENGLISH)),
                RecordConverter.toNullableRecord(response.data.record)
            )
        }
    }

    /**
     * ワーカーAPI PINGを送信する
     * @param actionedAt Pingを送信した時間
     * @param longitude 経度の取得
     * @param latitude 緯度の取得
     * @param startLocationServiceDate GPSサービス開始日時
     */
    override fun postPing(
        type: String,
        actionedAt: Long,
        longitude: Double?,
        latitude: Double?,
        speed: Double?,
        startLocationServiceDate: Date
    ): Single<Unit> {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
        // last battery intent without subscribing to updates. The result can be null.
        val intent = DomingerApplication.instance.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        // With a null intent the safe call yields null and toString gives "null". With the extra
        // missing it gives "-1". Otherwise it gives the level, such as "57".
        val level: String = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1).toString()
        val status: Int = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // Counts as charging when the status is CHARGING or FULL. The -1 fallback for a missing
        // intent or extra reads as not charging.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
        // Only USB and AC are distinguished. Any other plug value, or -1, leaves both flags false.
        val chargePlug: Int = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        val usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
        val acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC

        // Every value here is read now, while postPing runs, not when the returned Single is
        // subscribed. A delayed subscription therefore reports the earlier state.
        val powerManager = DomingerApplication.instance.getSystemService(PowerManager::class.java)
        val isDeviceIdleMode = powerManager.isDeviceIdleMode
        val isInteractive = powerManager.isInteractive
        val isPowerSave = powerManager.isPowerSaveMode
        val isIgnore = powerManager.isIgnoringBatteryOptimizations(DomingerApplication.instance.packageName)
        // Storage sizes are measured for the partition holding the data directory.
        val dataDir = Environment.getDataDirectory()
        val totalSpace = StorageUtil.getTotalSize(dataDir.path)
        val freeSpace = StorageUtil.getAvailableSize(dataDir.path)
        val appVersion = AppUtil.getAppVersion()
        val isFlareRunning = FlareAnalyticsManager.isRunning()

        // The TrafficStats mobile byte counters are also read while this argument list is built,
        // so they are captured together with the other values.
        return ApiClient.workerApi().postPing(
            PingData(
                type,
                actionedAt,
                longitude,
                latitude,
                speed,
                level,
                startLocationServiceDate,
                TrafficStats.getMobileTxBytes(),
                TrafficStats.getMobileRxBytes(),
                isCharging,
                usbCharge,
                acCharge,
                isDeviceIdleMode,
                isInteractive,
                isPowerSave,
                isIgnore,
                totalSpace,
                freeSpace,
                appVersion,
                LocationUtil.isBackgroundLocationPermission(DomingerApplication.instance),
                ContextCompat.checkSelfPermission(
                    DomingerApplication.instance,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED,
                LocationUtil.isDeviceLocationEnabled(DomingerApplication.instance),
                "device: ${Build.DEVICE}, model: ${Build.MODEL}, os: ${Build.VERSION.SDK_INT}",
                isFlareRunning,
                ConnectivityUtil.getConnectivityStatus(DomingerApplication.instance),
                DeviceUtil.hasLinearAccelerationSensor(),
                DeviceUtil.hasRotationVectorSensor(),
                DeviceUtil.getSensorDetail()
            )
        ).map {
            // The response body is discarded. Only success or failure reaches the caller.
            Unit
        }
    }

    /**
     * ジオフェンスの結果を登録
     */
    override fun postRegionEvent(regionEvent: List<RegionEvent>): Single<Unit> {
        // The whole list goes in one request, and an empty list is still sent.
        return ApiClient.workerApi().postRegionEvent(RegionEventData(regionEvent)).map {
            Unit
        }
    }

    /**
     * Deviceの登録を行う
     */
    override fun postDevice(deviceUuid: String, fcmToken: String): Single<Unit> {
        // Sends the device UUID and the FCM token together in one request body.
        return ApiClient.workerApi().postDevice(WorkerDeviceData(deviceUuid, fcmToken)).map {
            Unit
        }
    }

    /**
     * デバイスの設定値の結果を登録
     */
    override fun postDeviceSetting(recordId: Int?): Single<Unit> {
        // Reads a subset of the same power, permission, location and network checks that postPing
        // sends. The values are also taken at call time.
        val powerManager = DomingerApplication.instance.getSystemService(PowerManager::class.java)
        val isDeviceIdleMode = powerManager.isDeviceIdleMode
        val isPowerSave = powerManager.isPowerSaveMode
        val isIgnore = powerManager.isIgnoringBatteryOptimizations(DomingerApplication.instance.packageName)
        val isLocationPermission = ContextCompat.checkSelfPermission(
            DomingerApplication.instance,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val isBackgroundLocation = LocationUtil.isBackgroundLocationPermission(DomingerApplication.instance)
        val deviceLocationServices = LocationUtil.isDeviceLocationEnabled(DomingerApplication.instance)
        val networkStatus = ConnectivityUtil.getConnectivityStatus(DomingerApplication.instance)

        // recordId may be null and is passed to the request unchanged.
        val workerDeviceSettingData = WorkerDeviceSettingData(
            recordId,
            isDeviceIdleMode,
            isPowerSave,
            isIgnore,
            isLocationPermission,
            isBackgroundLocation,
            deviceLocationServices,
            networkStatus
        )
        // As with the other posts, only completion or the error is passed on.
        return ApiClient.workerApi().postDeviceSettingCheck(workerDeviceSettingData).map {
            Unit
        }
    }

    /**
     * 出勤
     */
    override fun postWorkStart(
        stampTime: Date,
        longitude: Double?,
        latitude: Double?,
        distance: Int?
    ): Single<WorkerStatus> {
        // The stamp time is sent as epoch milliseconds from Date.time. The empty string fills the
        // pass code position for an ordinary stamp without approval.
        val stampData = StampData(
            stampTime.time,
            longitude,
            latitude,
            "",
            distance
        )
        // Here the status is upper-cased with the device default locale, where getStatus fixes
        // Locale.ENGLISH. A status such as "abc" is looked up as ABC.
        return ApiClient.workerApi().postWorkStart(stampData).map { response ->
            WorkerStatus(
                WorkerStatusType.valueOf(response.data.status.toUpperCase()),
                RecordConverter.toNullableRecord(response.data.record)
            )
        }
    }

    /**
     * 退勤
     */
    override fun postWorkFinish(
        stampTime: Date,
        longitude: Double?,
        latitude: Double?,
        distance: Int?
    ): Single<WorkerStatus> {
        // Same body as the work start stamp, with an empty pass code. Only the endpoint differs.
        val stampData = StampData(
            stampTime.time,
            longitude,
            latitude,
            "",
            distance
        )
        // A status name with no matching WorkerStatusType makes valueOf throw, and the returned
        // Single fails with that exception.
        return ApiClient.workerApi().postWorkFinish(stampData).map { response ->
            WorkerStatus(
                WorkerStatusType.valueOf(response.data.status.toUpperCase()),
                RecordConverter.toNullableRecord(response.data.record)
            )
        }
    }

    /**
     * 出勤
     * 打刻時に承認もする
     */
    override fun postApproveWorkStart(
        passCode: String,
        stampTime: Date,
        longitude: Double?,
        latitude: Double?,
        distance: Int?
    ): Single<WorkerStatus> {
        // Unlike postWorkStart, the caller's passCode fills the pass code position, so approval is
        // requested in the same call as the stamp.
        val stampData = StampData(
            stampTime.time,
            longitude,
            latitude,
            passCode,
            distance
        )
        // Maps the response the same way as the other stamp calls. record may be absent, so
        // toNullableRecord can give null.
        return ApiClient.workerApi().postApproveWorkStart(stampData).map { response ->
            WorkerStatus(
                WorkerStatusType.valueOf(response.data.status.toUpperCase()),
                RecordConverter.toNullableRecord(response.data.record)
            )
        }
    }

    /**
     * 退勤
     * 打刻時に承認もする
     */
    override fun postApproveWorkFinish(
        passCode: String,
        stampTime: Date,
        longitude: Double?,
        latitude: Double?,
        distance: Int?
    ): Single<WorkerStatus> {
        // Same body as postApproveWorkStart, sent to the finish endpoint.
        val stampData = StampData(
            stampTime.time,
            longitude,
            latitude,
            passCode,
            distance
        )
        // The returned WorkerStatus carries the server's status after the finish stamp and its
        // record, if any.
        return ApiClient.workerApi().postApproveWorkFinish(stampData).map { response ->
            WorkerStatus(
                WorkerStatusType.valueOf(response.data.status.toUpperCase()),
                RecordConverter.toNullableRecord(response.data.record)
            )
        }
    }

    /**
     * 未打刻処理
     */
    override fun postWorkSkip(
    ): Single<WorkerStatus> {
        // Sends no body, so the server decides which stamp is skipped. The response is mapped like
        // the stamp calls.
        return ApiClient.workerApi().postWorkSkip().map { response ->
            WorkerStatus(
                WorkerStatusType.valueOf(response.data.status.toUpperCase()),
                RecordConverter.toNullableRecord(response.data.record)
            )
        }
    }
}
