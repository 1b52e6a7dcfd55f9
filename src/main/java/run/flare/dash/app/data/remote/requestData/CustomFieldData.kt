/*
 * Request body wrapping a list of custom field property values to send.
 */
package run.flare.dash.app.data.remote.requestData

data class CustomFieldData(
    var properties: List<CustomFieldPropertyData>
)
