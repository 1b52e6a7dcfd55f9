/*
 * One custom field entry: its id plus nullable checkbox and text values.
 */
package run.flare.dash.app.data.remote.requestData

data class CustomFieldPropertyData(
    var id: Int?,
    var checkbox_value: Boolean?,
    var text_value: String?
)
