/*
 * Request body holding the approval passcode sent when an approver approves.
 */
package run.flare.dash.app.data.remote.requestData

data class ApproverApproveData(
    var approval_passcode: String
)
