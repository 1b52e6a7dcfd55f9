/*
 * Declares the worker operations: the worker's id and locally held Worker, status lookups, and
 * work start, finish or skip stamps. It also covers pass-code approved stamps, location pings,
 * device registration and region events. Everything except the two local getters returns an RxJava
 * Single.
 */
package run.flare.dash.app.data.repository

import io.reactivex.Single
import java.util.Date
import run.flare.dash.app.data.model.RegionEvent
import run.flare.dash.app.data.model.Worker
import run.flare.dash.app.data.model.WorkerStatus

interface WorkerRepository {

    /**
     * Synchronous, unlike the Single-returning calls below.
     */
    fun getWorkerId(): Int

    fun getLocalWorker(): Worker

    fun getWorker(isLocal: Boolean): Single<Worker>

    /**
     * Takes latitude before longitude, while the post methods below take longitude first, so check
     * the argument order at call sites.
     */
    fun getStatus(latitude: Double? = null, longitude: Double? = null): Single<WorkerStatus>

    /**
     * Distance is optional and defaults to null, like the coordinates passed here.
     */
    fun postWorkStart(stampTime: Date, longitude: Double?, latitude: Double?, distance: Int? = null): Single<WorkerStatus>

    fun postWorkFinish(stampTime: Date, longitude: Double?, latitude: Double?, distance: Int? = null): Single<WorkerStatus>

    fun postWorkSkip(): Single<WorkerStatus>

    /**
     * Same as postWorkStart with an added passCode for approval.
     */
    fun postApproveWorkStart(passCode: String, stampTime: Date, longitude: Double?, latitude: Double?, distance: Int? = null): Single<WorkerStatus>

    fun postApproveWorkFinish(passCode: String, stampTime: Date, longitude: Double?, latitude: Double?, distance: Int? = null): Single<WorkerStatus>

    /**
     * actionedAt is a Long while startLocationServiceDate is a Date, so the two times arrive in
     * different forms.
     */
    fun postPing(type: String, actionedAt: Long, longitude: Double?, latitude: Double?, speed: Double?, startLocationServiceDate: Date): Single<Unit>

    fun postDevice(deviceUuid: String, fcmToken: String): Single<Unit>

    fun postDeviceSetting(recordId: Int?): Single<Unit>

    fun postRegionEvent(regionEvent: List<RegionEvent>): Single<Unit>
}
