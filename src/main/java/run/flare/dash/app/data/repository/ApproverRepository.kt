/*
 * Declares approver operations: listing approver regions and approving with a pass code, each as a
 * Single.
 */
package run.flare.dash.app.data.repository

import io.reactivex.Single
import run.flare.dash.app.data.model.ApproverApprove
import run.flare.dash.app.data.model.ApproverRegion

interface ApproverRepository {
    /**
     * 承認者エリア一覧取得
     */
    fun getApproverRegions(): Single<List<ApproverRegion>>

    /**
     * 承認者承認
     */
    fun postApproverApprove(passCode: String): Single<ApproverApprove>
}
