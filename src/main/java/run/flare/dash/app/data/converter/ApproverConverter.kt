/*
 * Builds an Approver from the id and both name fields of a response, and passes a null response
 * through as null.
 */
package run.flare.dash.app.data.converter

import run.flare.dash.app.data.model.Approver
import run.flare.dash.app.data.remote.response.ApproverResponse

object ApproverConverter {

    fun toApprover(response: ApproverResponse?): Approver? {
        return if (response != null) {
            Approver(
                response.id,
                response.first_name,
                response.last_name
            )
        } else null
    }

}
