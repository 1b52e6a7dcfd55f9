/*
 * Callback interface the approval request dialog uses to hand back the chosen reason type and the
 * detail text.
 */
package run.flare.dash.app.ui.common.dialog.RequestApproveDialog

import run.flare.dash.app.data.model.ApprovalReasonType

internal interface RequestApprovalDialogListener {
    /**
     * 申請ダイアログのOKボタンをタップしたときのリスナー
     * @param approvalReasonType: 選択された申請タイプ
     * @param approvalReasonDetail: 申請理由詳細
     */
    fun clickOKButton(approvalReasonType: ApprovalReasonType, approvalReasonDetail: String)
}
